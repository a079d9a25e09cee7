package com.renvovan.lan.view

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.renvovan.rbchat.R

/**
 * The "send code" button of the SMS sign-up: after a click it stays disabled for a minute and
 * counts the seconds down in its text, then shows its own text again.
 */
class VerifyCodeButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    private val label: CharSequence = text
    private var timer: CountDownTimer? = null

    override fun performClick(): Boolean {
        val handled = super.performClick()
        isEnabled = false
        timer = object : CountDownTimer(COUNTDOWN_MS, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                text = context.getString(R.string.verify_code_countdown, (millisUntilFinished + 999) / 1000)
            }

            override fun onFinish() {
                text = label
                isEnabled = true
            }
        }.start()
        return handled
    }

    override fun onDetachedFromWindow() {
        timer?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val COUNTDOWN_MS = 60_000L
    }
}
