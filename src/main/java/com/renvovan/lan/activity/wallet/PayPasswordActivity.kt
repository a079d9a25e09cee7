/*
 * Walks the user through setting a payment password in up to three entries, tracked by the step
 * field: verify the current password with the server, enter a new one, then repeat it. Each
 * completed entry on the PasswordInput goes to the listener set in initView. That listener either
 * posts to the server or advances step locally, then calls refreshView to update the prompt and
 * the input style. The new password is held in the password field between steps 2 and 3 and is
 * sent only when both entries match.
 */
package com.renvovan.lan.activity.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.renvovan.lan.LanUtil
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.PasswordRequest
import com.renvovan.lan.network.network.request.SavePayPasswordRequest
import com.renvovan.lan.view.PasswordInput
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R

class PayPasswordActivity : BaseActivity() {
    companion object {
        /**
         * Starts the activity itself rather than returning an intent. step chooses the first
         * stage, so passing 2 skips verifying the old password. Any value other than 1–3 leaves
         * the listener doing nothing but clearing the input.
         */
        fun newIntent(context: Context, step: Int) {
            val intent = Intent(context, PayPasswordActivity::class.java)
            intent.putExtra("step", step)
            context.startActivity(intent)
        }
    }

    override fun getActivityName(): String {
        return getString(R.string.PayPasswordActivity)
    }

    override fun initView() {
        setContentView(R.layout.activity_pay_password)
        // Opens the keyboard on the input's editText at once, so typing can start without tapping
        // the field.
        LanUtil.showKeyboard(getActivity() as Activity, findViewById<PasswordInput>(R.id.passwordInput).editText)
        // The listener is registered before step is read from the intent. This works because it
        // only runs on user input, and by then step already holds the intent value.
        findViewById<PasswordInput>(R.id.passwordInput).addPasswordListener { password ->
            when (step) {
                1 -> {
                    // Only a successful verification moves to step 2. Otherwise step stays 1 and
                    // the entry is cleared below for another try.
                    doPost(HttpClient.getApi().verifyPayPassword(PasswordRequest(password)), true) {
                        step = 2
                        refreshView()
                    }
                }
                2 -> {
                    this.password = password
                    step = 3
                    refreshView()
                }
                // A mismatch keeps step at 3 and keeps the first entry, so only the confirmation
                // is retried. For example, entering 123456 and then 654321 shows the toast and
                // waits for 123456 again.
                3 -> {
                    if (password != this.password) {
                        ToastMessage.show(getString(R.string.etPasswordDifferent))
                        findViewById<PasswordInput>(R.id.passwordInput).clear()
                        return@addPasswordListener
                    }
                    doPost(HttpClient.getApi().setPayPassword(SavePayPasswordRequest(this.password)), true) {
                        ToastMessage.show(getString(R.string.setting_success))
                        // Sets the cached user's is_pay flag to 1 locally, once the server has
                        // accepted the new password.
                        MyApplication.user.is_pay = 1
                        finish()
                    }
                }
            }
            // Clears the input after every entry except a mismatch, which clears and returns early
            // above.
            findViewById<PasswordInput>(R.id.passwordInput).clear()
        }
        step = intent.getIntExtra("step", 1)
        refreshView()
    }

    var step = 1

    var password = ""

    fun refreshView() {
        // Returns without touching any views once the activity is finishing.
        if (isFinishing) return
        // Step 1 uses its own line colour and bg_pay_password. Steps 2 and 3 share a second line
        // colour and bg_pay_password_reset, and differ only in the prompt text.
        when (step) {
            1 -> {
                findViewById<TextView>(R.id.tvMessage).text = getString(R.string.PayPasswordStep1)
                findViewById<PasswordInput>(R.id.passwordInput).lineColor = 0xffd8d8d8.toInt()
                findViewById<PasswordInput>(R.id.passwordInput).background = ContextCompat.getDrawable(context, R.drawable.bg_pay_password)
            }
            2 -> {
                findViewById<TextView>(R.id.tvMessage).text = getString(R.string.PayPasswordStep2)
                findViewById<PasswordInput>(R.id.passwordInput).lineColor = 0xff5382ff.toInt()
                findViewById<PasswordInput>(R.id.passwordInput).background = ContextCompat.getDrawable(context, R.drawable.bg_pay_password_reset)
            }
            3 -> {
                findViewById<TextView>(R.id.tvMessage).text = getString(R.string.PayPasswordStep3)
                findViewById<PasswordInput>(R.id.passwordInput).lineColor = 0xff5382ff.toInt()
                findViewById<PasswordInput>(R.id.passwordInput).background = ContextCompat.getDrawable(context, R.drawable.bg_pay_password_reset)
            }
        }
    }
}
