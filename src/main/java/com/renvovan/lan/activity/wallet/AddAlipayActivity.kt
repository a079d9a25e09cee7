/*
 * Collects an Alipay account and holder name and submits them through the addAliPay API call. Once
 * the request's result block runs, it shows a success toast and closes the screen.
 */
package com.renvovan.lan.activity.wallet

import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.AddAccountRequest
import com.renvovan.rbchat.R

class AddAlipayActivity : BaseActivity() {
    override fun getActivityName(): String = getString(R.string.AddAlipayActivity)

    override fun initView() {
        setContentView(R.layout.activity_add_alipay)
        // Both fields are read at click time with no checks, so blank inputs are sent as empty
        // strings; the account goes first and the name second in the request.
        findViewById<AppCompatButton>(R.id.btnEnter).setOnClickListener {
            doPost(
                HttpClient.api.addAliPay(
                    AddAccountRequest(
                        findViewById<EditText>(R.id.etAlipayAccount).text.toString(), findViewById<EditText>(
                            R.id.etAlipayName
                        ).text.toString()
                    )
                )
            ) {
                ToastMessage.show(getString(R.string.add_success))
                finish()
            }
        }
    }
}
