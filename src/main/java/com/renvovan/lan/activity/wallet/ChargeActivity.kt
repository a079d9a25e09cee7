/*
 * Reads an amount and submits it through the addRechargeByApp API call. It then shows the returned
 * text in a dialog whose block finishes the screen.
 */
package com.renvovan.lan.activity.wallet

import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.RechargeRequest
import com.renvovan.lan.view.NormalDialog
import com.renvovan.rbchat.R

class ChargeActivity : BaseActivity() {
    override fun getActivityName(): String = getString(R.string.charge)

    override fun initView() {
        setContentView(R.layout.activity_charge)
        findViewById<AppCompatButton>(R.id.btnEnter).setOnClickListener {
            // An empty or non-numeric amount gives null, and the click is ignored with no message;
            // "12.5" is sent as 12.5.
            val money = findViewById<EditText>(R.id.etMoney).text.toString().toDoubleOrNull() ?: return@setOnClickListener
            doPost(HttpClient.api.addRechargeByApp(RechargeRequest(money))) {
                NormalDialog(context, getString(R.string.general_tip), it, null, getString(R.string.general_ok)) {
                    finish()
                }.show()
            }
        }
    }
}
