/*
 * Shows the wallet balance and opens the bill, withdraw and charge screens. The balance is first
 * drawn from the cached MyApplication.user. onStart then fetches fresh user info, which replaces
 * both the cache and the shown amount. onResume sends a user without a pay password to set one
 * exactly once, and it closes the wallet on any later resume while is_pay is still 0.
 */
package com.renvovan.lan.activity.wallet

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.BaseRequest
import com.renvovan.rbchat.MyApplication

class MyWalletActivity : BaseActivity() {

    /**
     * Stays true until the first onResume that opens the pay password screen, and after that it
     * turns any resume that still sees is_pay == 0 into finish().
     */
    var isfrist = true

    override fun getActivityName(): String {
        return getString(com.renvovan.rbchat.R.string.MyWalletActivity)
    }

    override fun initView() {
        setContentView(com.renvovan.rbchat.R.layout.activity_my_wallet)

        findViewById<Button>(com.renvovan.rbchat.R.id.titleRight).setTextColor(0xff777777.toInt())
        findViewById<Button>(com.renvovan.rbchat.R.id.titleRight).text = getString(com.renvovan.rbchat.R.string.bill)
        findViewById<Button>(com.renvovan.rbchat.R.id.titleRight).setOnClickListener {
            startActivity(Intent(context, BillActivity::class.java))
        }

        findViewById<Button>(com.renvovan.rbchat.R.id.btnWithdraw).setOnClickListener {
            startActivity(Intent(context, WithdrawActivity::class.java))
        }

        findViewById<Button>(com.renvovan.rbchat.R.id.btnCharge).setOnClickListener {
            startActivity(Intent(context, ChargeActivity::class.java))
        }

        // Shows the cached balance until the onStart request returns.
        findViewById<TextView>(com.renvovan.rbchat.R.id.tvMoney).text = "¥${MyApplication.user.balance}"
    }

    override fun onStart() {
        super.onStart()
        // The response replaces the shared user object, so other screens that read
        // MyApplication.user also see the refreshed balance and is_pay.
        doPost(HttpClient.getApi().getUserInfo(BaseRequest()), success = {
            MyApplication.user = it
            findViewById<TextView>(com.renvovan.rbchat.R.id.tvMoney).text = "¥${it?.balance}"
        })
    }

    override fun onResume() {
        super.onResume()
        // No pay password yet: ask for one the first time, leave the wallet afterwards
        if (MyApplication.user.is_pay == 0) {
            if (isfrist.not()) {
                finish()
            } else {
                // The flag is cleared before launching, so that coming back without having set a
                // password closes the wallet.
                isfrist = false
                PayPasswordActivity.newIntent(context, 2)
            }
        }
    }
}
