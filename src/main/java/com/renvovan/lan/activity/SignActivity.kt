/*
 * Runs the daily check-in screen. initView sets up a seven-column grid of this month's days and
 * loads the sign detail. The button posts a check-in with a loading dialog and, on success, shows
 * a toast and reloads the detail. The counter, rules text, button state and grid therefore all
 * come from the same server response.
 */
package com.renvovan.lan.activity

import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.BaseRequest
import com.renvovan.lan.network.network.response.SignResponse
import com.renvovan.rbchat.R

/**
 * Daily check-in: the days in a row, the rules, this month's days (checked-in ones marked) and
 * the check-in button, which is off once today is done.
 */
class SignActivity : BaseActivity() {
    private val monthAdapter = object : BaseAdapter<SignResponse.Month>(R.layout.item_sign_day) {
        override fun convert(holder: BaseViewHolder, item: SignResponse.Month) {
            // Shows only the text after the last dash, so a value ending in "-07" shows "07"; a
            // null date leaves the text null.
            holder.setText(R.id.tvMain, item.date?.substringAfterLast('-'))
            // An is_sign of 1 marks a checked-in day in blue; any other value is grey.
            holder.setTextColor(R.id.tvMain, if (item.is_sign == 1) 0xFF4C7DFF.toInt() else 0xFF777777.toInt())
        }
    }

    override fun getActivityName(): String = getString(R.string.sign)

    override fun initView() {
        setContentView(R.layout.activity_sign)
        findViewById<RecyclerView>(R.id.rvMain).layoutManager = GridLayoutManager(this, 7)
        findViewById<RecyclerView>(R.id.rvMain).adapter = monthAdapter
        findViewById<Button>(R.id.btnSign).setOnClickListener {
            doPost(HttpClient.api.sign(BaseRequest()), true) {
                Toast.makeText(this, R.string.sign_success, Toast.LENGTH_SHORT).show()
                loadDetail()
            }
        }
        loadDetail()
    }

    private fun loadDetail() {
        doPost(HttpClient.api.getSignDetail(BaseRequest())) {
            // A sign_state of 1 means today is already done, so the button is disabled and
            // relabelled; a missing days count shows as 0.
            val signed = it.sign_state == 1
            findViewById<TextView>(R.id.tvCount).text = getString(R.string.sign_days, it.days ?: 0)
            findViewById<TextView>(R.id.tvContent).text = it.sign_detail
            findViewById<Button>(R.id.btnSign).isEnabled = !signed
            findViewById<Button>(R.id.btnSign).setText(if (signed) R.string.sign_done else R.string.sign)
            monthAdapter.setList(it.month_list)
        }
    }
}
