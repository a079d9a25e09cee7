/*
 * Wraps a plain Dialog as a title, content and two-button prompt built from an ADBean, with a
 * secondary constructor that assembles the bean from loose strings. The init block sizes the
 * window, inflates the layout and binds every view once, so setRightColor, show, hide and dismiss
 * only act on that built dialog. The right button runs action and then dismisses; the left one
 * only dismisses.
 */
package com.renvovan.lan.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.renvovan.lan.LanUtil
import com.renvovan.lan.network.network.bean.ADBean
import com.renvovan.rbchat.R

class NormalDialog(
    context: Context,
    adBean: ADBean,
    action: () -> Unit = {},
) {
    // left falls back to the cancel string only when omitted; passing null or an empty string
    // hides the left button.
    constructor(
        context: Context, title: String?, content: String?, left: String? = context.getString(R.string.general_cancel),
        right: String = context.getString(R.string.general_ok), action: () -> Unit = {},
    ) : this(context, ADBean(title, content, left, right), action)

    private var dialog: Dialog

    init {
        dialog = Dialog(context)
        dialog.window?.apply {
            val layoutParams = attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Leaves the window background transparent so only the inflated layout's own drawing
            // shows.
            setBackgroundDrawableResource(R.color.transparent)
            attributes = layoutParams
        }
        dialog.setContentView(R.layout.dialog_normal)
        dialog.findViewById<TextView>(R.id.tv_title).text = adBean.title
        dialog.findViewById<TextView>(R.id.tv_content).text =
            LanUtil.getSpan(adBean.content, ForegroundColorSpan(Color.parseColor("#FFF29E42")))
        dialog.findViewById<TextView>(R.id.btn_dialog_left).setOnClickListener { dismiss() }
        // Content is hidden when null or empty, and otherwise made scrollable so long text fits
        // the wrapped height.
        dialog.findViewById<TextView>(R.id.tv_content).visibility = adBean.content?.let {
            if (it.isEmpty()) View.GONE else View.VISIBLE
        } ?: View.GONE
        dialog.findViewById<TextView>(R.id.tv_content).movementMethod = ScrollingMovementMethod.getInstance()
        dialog.findViewById<TextView>(R.id.btn_dialog_left).visibility = adBean.left?.let {
            if (it.isEmpty()) View.GONE else View.VISIBLE
        } ?: View.GONE
        dialog.findViewById<TextView>(R.id.btn_dialog_left).text = adBean.left
        dialog.findViewById<TextView>(R.id.btn_dialog_right).text = adBean.right
        dialog.findViewById<TextView>(R.id.btn_dialog_right).setOnClickListener {
            action()
            dismiss()
        }
    }

    // Returns this so the call can be chained before show().
    fun setRightColor(color: Int): NormalDialog {
        dialog.findViewById<TextView>(R.id.btn_dialog_right).setTextColor(color)
        return this
    }

    fun show() {
        dialog.show()
    }

    fun hide() {
        // hide keeps the dialog so show can bring it back; dismiss ends it.
        dialog.hide()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
