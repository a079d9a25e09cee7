/*
 * A security settings menu that routes each of three taps to another screen: password change,
 * security question setup and pay password reset.
 */
package com.renvovan.lan.activity

import android.content.Intent
import android.widget.TextView
import com.renvovan.lan.activity.wallet.PayPasswordActivity
import com.renvovan.rbchat.R

class SafeSettingActivity : BaseActivity() {
    override fun getActivityName(): String = getString(R.string.SafeSettingActivity)

    override fun initView() {
        setContentView(R.layout.activity_safe_setting)
        findViewById<TextView>(R.id.tvChangePassword).setOnClickListener {
            startActivity(Intent(getContext(), ResetPasswordActivity::class.java))
        }
        findViewById<TextView>(R.id.tvSetQuestion).setOnClickListener {
            startActivity(Intent(getContext(), PasswordQuestionActivity::class.java))
        }
        findViewById<TextView>(R.id.tvResetPayPassword).setOnClickListener {
            // The pay password screen is reached through its own newIntent helper with the value
            // 2, not through an Intent built here.
            PayPasswordActivity.newIntent(getContext(), 2)
        }
    }
}
