/*
 * Shows the details of one bill entry passed in through the intent. startActivity in the companion
 * puts the item under the "data" extra. The lazy data property reads it back on first use in
 * initView, which then fills in the icon, texts, formatted time and flow id.
 */
package com.renvovan.lan.activity.wallet

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.response.BillResponse
import com.renvovan.rbchat.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BillInfoActivity : BaseActivity() {
    override fun getActivityName(): String = getString(R.string.BillInfoActivity)

    val data: BillResponse.BillResponseItem by lazy {
        // The cast to a non-null type throws if the extra is missing or of another type, so this
        // screen must be started with an item under the "data" key.
        intent.getSerializableExtra("data") as BillResponse.BillResponseItem
    }

    override fun initView() {
        setContentView(R.layout.activity_bill_info)
        findViewById<ImageView>(R.id.ivMain).setImageResource(data.icon)
        findViewById<TextView>(R.id.tvContent).text = data.content
        findViewById<TextView>(R.id.tvMoney).text = data.transfer_amount
        findViewById<TextView>(R.id.tvStatus).text = data.message
        findViewById<TextView>(R.id.tvTime).text =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(
                    Calendar.getInstance().apply {
                        // transfer_time is in seconds; a null one falls back to 0, the epoch.
                        timeInMillis = data.transfer_time?.times(1000) ?: "0".toLong()
                    }.time
                )
        findViewById<TextView>(R.id.tvPayType).text = data.remarks
        findViewById<TextView>(R.id.tvPayId).text = data.flow_id.toString()
    }

    companion object {
        fun startActivity(context: Context, data: BillResponse.BillResponseItem) {
            context.startActivity(Intent(context, BillInfoActivity::class.java).apply {
                putExtra("data", data)
            })
        }
    }

}
