/*
 * Collects bank card details, checks that the required fields are filled, and submits them through
 * the addAccount API call. On each click the checks run top to bottom and stop at the first blank
 * field, so the request is built only once account, name and bank all hold text. On the result,
 * the screen shows a success toast and finishes.
 */
package com.renvovan.lan.activity.wallet

import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.AddAccountRequest
import com.renvovan.rbchat.R

class AddBankActivity : BaseActivity() {
    override fun getActivityName(): String = getString(R.string.AddBankActivity)
    var choice = 0
    override fun initView() {
        setContentView(R.layout.activity_add_bank)
        findViewById<AppCompatButton>(R.id.btnEnter).setOnClickListener {
            // Each check shows a pleaseInput toast naming the missing field and returns from the
            // listener, so the user sees one message per click.
            if (findViewById<EditText>(R.id.etBankAccount).text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.pleaseInput, getString(R.string.account)))
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.etAccountName).text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.pleaseInput, getString(R.string.name)))
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.tvBank).text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.pleaseInput, getString(R.string.bank)))
                return@setOnClickListener
            }
            // Branch and remark are optional and may be sent as empty strings; the order here is
            // name, bank, account number, branch, remark.
            doPost(
                HttpClient.api.addAccount(
                    AddAccountRequest(
                        findViewById<EditText>(R.id.etAccountName).text.toString(),
                        findViewById<EditText>(R.id.tvBank).text.toString(),
                        findViewById<EditText>(R.id.etBankAccount).text.toString(),
                        findViewById<EditText>(R.id.etBranchBank).text.toString(),
                        findViewById<EditText>(R.id.etRemark).text.toString()
                    )
                )
            ) {
                ToastMessage.show(getString(R.string.add_success))
                finish()
            }
        }
    }
}
