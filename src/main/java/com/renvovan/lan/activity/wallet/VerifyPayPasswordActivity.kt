/*
 * Asks for the payment password as soon as the screen opens by showing the keyboard on the
 * PasswordInput. Once the input reports a password, it posts it for verification. On success it
 * returns RESULT_OK to the caller and finishes.
 */
package com.renvovan.lan.activity.wallet

import com.renvovan.lan.LanUtil
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.PasswordRequest
import com.renvovan.lan.view.PasswordInput
import com.renvovan.rbchat.R

class VerifyPayPasswordActivity: BaseActivity() {

    override fun getActivityName(): String {
        return getString(R.string.PayPassword)
    }

    override fun initView() {
        setContentView(R.layout.activity_pay_password)
        LanUtil.showKeyboard(activity, findViewById<PasswordInput>(R.id.passwordInput).editText)
        findViewById<PasswordInput>(R.id.passwordInput).addPasswordListener {
            // The middle lambda clears the input so the password can be typed again, and the
            // trailing lambda reports RESULT_OK.
            doPost(HttpClient.getApi().verifyPayPassword(PasswordRequest(it)), true, {
                findViewById<PasswordInput>(R.id.passwordInput).clear()
            }) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

}
