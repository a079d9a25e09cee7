/*
 * Shows a full-width dialog docked at the bottom of the screen with one button per string in list.
 * Tapping a button passes that string to action and then dismisses, while the cancel view only
 * dismisses.
 */
package com.renvovan.lan.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import com.renvovan.lan.LanUtil
import com.renvovan.rbchat.R

class ChoiceDialog(context:Context,list:List<String>,action:(String)->Unit) : Dialog(context, R.style.BottomDialogTheme) {
    init {
        window?.decorView?.setPadding(0,0,0,0)
        val lp = window?.attributes
        lp?.apply {
            this.width = ViewGroup.LayoutParams.MATCH_PARENT //设置Dialog宽度充满屏幕
            this.height = WindowManager.LayoutParams.WRAP_CONTENT //设置高度自适应
            this.gravity = Gravity.BOTTOM//设置Dialog位于底部
            this.horizontalMargin = 0f
        }
        // The width, height and gravity changes take effect on the window only once the attributes
        // are assigned back.
        window?.attributes = lp
        setContentView(R.layout.dialog_choice)
        val llMain=findViewById<LinearLayout>(R.id.llMain)
        // Buttons follow list order; duplicate strings give duplicate buttons that report the same
        // value, and an empty list leaves only cancel.
        for (i in list){
            val btn=Button(context,null,0,R.style.ChoiceItemPopWindow_common_btn_style)
            btn.text=i
            btn.height=LanUtil.dip2px(context,50f)
            btn.setOnClickListener {
                action(i)
                dismiss()
            }
            llMain.addView(btn)
        }
        findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
    }
}
