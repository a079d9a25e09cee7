/*
 * Collects a withdrawal amount and submits it with a previously chosen payout account. initView
 * wires the buttons and shows the balance and an optional notice; onStart reloads the chosen
 * account from local storage whenever the screen becomes visible, setting type and account, which
 * the submit handler reads. Submission needs an amount and a non-zero type; the server reply is
 * shown in a dialog whose OK button closes the screen.
 */
package com.renvovan.lan.activity.wallet

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.google.gson.Gson
import com.renvovan.lan.LanUtil
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.WithdrawRequest
import com.renvovan.lan.network.network.response.GetAccountResponse
import com.renvovan.lan.view.NormalDialog
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R

class WithdrawActivity : BaseActivity() {

    //1支付宝  2银行卡
    var type = 0
    /**
     * Server id of the selected payout account, sent with the request; only onStart assigns it,
     * from the stored account entry.
     */
    var account = 0

    override fun getActivityName(): String = getString(R.string.WithdrawActivity)

    override fun initView() {
        setContentView(R.layout.activity_withdraw)

        findViewById<LinearLayout>(R.id.llChoice).setOnClickListener {
            // No result is requested back; onStart re-reads the stored account when this screen
            // becomes visible again.
            startActivity(Intent(getContext(), ChoiceWithdrawActivity::class.java))
        }
        findViewById<TextView>(R.id.tvAllWithdraw).setOnClickListener {
            findViewById<EditText>(R.id.etMoney).setText(MyApplication.user.balance)
            // Fills in the whole balance and fires the submit handler, so the same amount and
            // account checks run before posting.
            findViewById<AppCompatButton>(R.id.btnEnter).performClick()
        }
        findViewById<TextView>(R.id.tvMessage).text =
            MyApplication.serviceSetting.withdrawMessage
        findViewById<LinearLayout>(R.id.llMessage).visibility =
            if (MyApplication.serviceSetting.withdrawMessage.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<AppCompatButton>(R.id.btnEnter).setOnClickListener {
            if (findViewById<EditText>(R.id.etMoney).text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.etMoney))
                return@setOnClickListener
            }
            // Zero means onStart found no stored account, so there is nothing to pay out to.
            if (type == 0) {
                ToastMessage.show(getString(R.string.WithdrawActivityError))
                return@setOnClickListener
            }
            doPost(
                HttpClient.getApi().withdrawalSubmitByApp(
                    WithdrawRequest(
                        findViewById<EditText>(R.id.etMoney).text.toString(),
                        account,
                        type
                    )
                )
            ) {
                // The server reply it becomes the dialog message; pressing OK finishes the
                // activity.
                NormalDialog(getContext(), getString(R.string.general_tip), it, null,
                    getString(R.string.general_ok)
                ) {
                    finish()
                }.show()
            }
        }


        findViewById<TextView>(R.id.tvBalance).text =
            getString(R.string.tvBalance, MyApplication.user.balance)

    }

    override fun onStart() {
        super.onStart()
        if (LanUtil.contains(
                getContext(),
                MyApplication.user.user_uid.toString() + "WithDrawAccount"
            )
        ) {
            val date = Gson().fromJson(
                LanUtil.getStringData(
                    getContext(),
                    "${MyApplication.user.user_uid}WithDrawAccount"
                ),
                GetAccountResponse.GetAccountResponseItem::class.java
            )
            // An empty or missing Alipay account means the entry is a bank card, e.g.
            // alipay_account "" with a card_no gives type 2 and shows the card number.
            type = if (date.alipay_account.isNullOrEmpty()) 2 else 1
            account = date.id
            findViewById<TextView>(R.id.tvAccount).text =
                if (type == 1) date.alipay_account else date.card_no
        } else {
            findViewById<TextView>(R.id.tvAccount).text = ""
            type = 0
        }
    }

}
