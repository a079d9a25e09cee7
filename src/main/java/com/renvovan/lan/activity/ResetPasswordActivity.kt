/*
 * Collects a new password and its confirmation and checks them locally. Only when every check
 * passes does it send the new password to the server. After that call, the success callback shows
 * a confirmation toast and closes the screen.
 */
package com.renvovan.lan.activity

import android.widget.Button
import android.widget.EditText
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.SavePasswordRequest
import com.renvovan.rbchat.R

class ResetPasswordActivity : BaseActivity() {

    override fun getActivityName(): String = getString(R.string.ResetPasswordActivity)

    override fun initView() {
        setContentView(R.layout.activity_reset_password)
        findViewById<Button>(R.id.titleRight).text = getString(R.string.general_ok)
        // The checks run in order, and each failure shows its own message and stops there, so an
        // empty field reports the empty-field message rather than the length one.
        findViewById<Button>(R.id.titleRight).setOnClickListener {
            val etPassword = findViewById<EditText>(R.id.etPassword)
            val etConfirm = findViewById<EditText>(R.id.etConfirm)
            if (etPassword.text.isEmpty()) {
                ToastMessage.show(getString(R.string.user_info_update_user_psw_new_psw))
                return@setOnClickListener
            }
            // The length bounds are inclusive: 6 and 18 characters pass, while 5 or 19 are
            // rejected.
            if (etPassword.text.length < 6 || etPassword.text.length > 18) {
                ToastMessage.show(getString(R.string.etPasswordLength))
                return@setOnClickListener
            }
            // Comparison is on the string contents, so the two fields must match exactly,
            // including case and spaces.
            if (etPassword.text.toString() != etConfirm.text.toString()) {
                ToastMessage.show(getString(R.string.etPasswordDifferent))
                return@setOnClickListener
            }
            doPost(HttpClient.api.saveUserPassword(SavePasswordRequest(etPassword.text.toString()))) {
                ToastMessage.show(getString(R.string.setting_success))
                finish()
            }
        }
    }
}
