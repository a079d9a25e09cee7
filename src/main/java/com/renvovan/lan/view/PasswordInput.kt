/*
 * Shows a six-digit numeric PIN field: a hidden EditText takes the keystrokes while a row of six
 * TextView cells, split by thin divider views and laid over it, shows one asterisk per digit.
 * Watchers redraw the cells on each change, and registered listeners get the first six digits once
 * six are typed.
 */
package com.renvovan.lan.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 密码输入框
 */
class PasswordInput(context: Context, attr: AttributeSet? = null) : FrameLayout(context, attr) {

    val linearLayout = LinearLayout(context)

    /**
     * The setter repaints only tagged children, which are the dividers, and leaves the digit cells
     * alone.
     */
    var lineColor = -0x272728
        set(value) {
            field = value
            for (i in 0..linearLayout.childCount) {
                if (linearLayout.getChildAt(i)?.tag != null) {
                    linearLayout.getChildAt(i)?.setBackgroundColor(value)
                }
            }
        }

    val editText = EditText(context)

    val textViews = mutableListOf(
        TextView(context),
        TextView(context),
        TextView(context),
        TextView(context),
        TextView(context),
        TextView(context),
    )

    init {
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.background = background

        // Width 0 with weight 1 splits the width equally among the six cells, while each divider
        // is 2 pixels wide and full height.
        val layoutParams = LinearLayout.LayoutParams(0, -1, 1F)
        val lineLayoutParams = LinearLayout.LayoutParams(2, -1)

        for (i in 0..5) {
            if (i != 0) {
                val view = View(context)
                view.tag = "line"
                view.setBackgroundColor(lineColor)
                linearLayout.addView(view, lineLayoutParams)
            }
            textViews[i].gravity = Gravity.CENTER
            linearLayout.addView(textViews[i], layoutParams)
        }

        // The row covers the EditText and takes the taps. The cast needs an Activity context, or
        // it throws.
        linearLayout.setOnClickListener {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

            (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        editText.also {
            it.inputType = InputType.TYPE_CLASS_NUMBER
        }
        editText.addTextChangedListener {
            for (i in 0..5) {
                val textView = textViews[i]
                // With 3 digits, cells 0 to 2 show an asterisk and cells 3 to 5 stay blank; longer
                // input still shows six asterisks.
                textView.text = if (i < it.length()) {
                    "*"
                } else {
                    ""
                }
            }
        }

        val frameLayoutParams = LayoutParams(-1, -1)
        // The EditText is added first so the row is drawn above it.
        addView(editText, frameLayoutParams)
        addView(linearLayout, frameLayoutParams)
    }

    override fun setBackground(background: Drawable?) {
        super.setBackground(background)
        // called by the View constructor before linearLayout is assigned
        linearLayout?.background = background
    }

    /**
     * Each call adds another watcher that fires on every change while the length is at least 6, so
     * typing a seventh digit calls action again with the same first six.
     */
    fun addPasswordListener(action: (String) -> Unit) {
        editText.addTextChangedListener {
            if (it.length() >= 6) {
                action(it.text.subSequence(0, 6).toString())
            }
        }
    }

    fun clear() {
        editText.setText("")
    }
}

/**
 * 文本变化后回调当前输入框
 */
fun EditText.addTextChangedListener(action: (EditText) -> Unit) {
    // Calls action after every edit with the EditText itself rather than the Editable.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            action(this@addTextChangedListener)
        }
    })
}
