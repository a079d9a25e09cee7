/*
 * Shows a paged list of wallet bill entries, filtered by a tab chosen in a radio group, and opens
 * a detail screen when an entry is tapped. The page and tab fields are shared state, and every
 * fetch goes through getList. getList replaces the adapter's data for page 1 and appends for later
 * pages. Scrolling to the end bumps page and fetches the next one, while pulling up at the top and
 * switching tabs both reset page to 1.
 */
package com.renvovan.lan.activity.wallet

import android.widget.RadioGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.module.UpFetchModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.gzuliyujiang.wheelpicker.DatePicker
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.BillRequest
import com.renvovan.lan.network.network.response.BillResponse
import com.renvovan.rbchat.R
import java.util.Calendar

class BillActivity : BaseActivity() {
    override fun getActivityName(): String = getString(R.string.BillActivity)

    /**
     * Last page requested; load-more pre-increments it, and a tab change or up-fetch sets it back
     * to 1.
     */
    var page = 1
    /**
     * Filter code sent in BillRequest: 0 for all, 2 for sent, 3 for received.
     */
    var tab = 0

    private val billAdapter = object : BaseAdapter<BillResponse.BillResponseItem>(R.layout.item_bill),
        LoadMoreModule,
        UpFetchModule {
        val calendar: Calendar = Calendar.getInstance()
        val lastCalendar: Calendar = Calendar.getInstance()

        override fun convert(holder: BaseViewHolder, item: BillResponse.BillResponseItem) {
            holder.setImageResource(R.id.ivHead, item.icon)
            // transfer_time is in seconds
            calendar.timeInMillis = item.transfer_time?.times(1000) ?: 0
            lastCalendar.timeInMillis = (if (holder.layoutPosition > 0)
                getItem(holder.layoutPosition - 1).transfer_time
            else 0)?.times(1000) ?: 0
            // The group header shows year and month; Calendar.MONTH is zero-based, so index 2 is
            // shown as 3.
            holder.setText(
                R.id.tvGroup,
                getString(
                    R.string.time,
                    calendar.get(Calendar.YEAR).toString(),
                    (calendar.get(Calendar.MONTH) + 1).toString()
                )
            )
            holder.setText(R.id.tvContent, item.content)
            holder.setText(R.id.tvMoney, item.transfer_amount)
            holder.setText(R.id.tvMessage, item.message)
            holder.setText(
                R.id.tvTime,
                "${(calendar.get(Calendar.MONTH) + 1)}-${calendar.get(Calendar.DAY_OF_MONTH)} ${
                    calendar.get(
                        Calendar.HOUR_OF_DAY
                    )
                }:${calendar.get(Calendar.MINUTE)}"
            )
        }

        init {
            addChildClickViewIds(R.id.clMain, R.id.tvGroup)
            // Only taps on clMain open the detail screen; tvGroup is registered for child clicks,
            // but the listener ignores it.
            setOnItemChildClickListener { _, view, i ->
                if (view.id == R.id.clMain) BillInfoActivity.startActivity(context, getItem(i))
            }
        }
    }.apply {
        loadMoreModule.setOnLoadMoreListener {
            getList(++page)
        }
        upFetchModule.setOnUpFetchListener {
            page = 1
            getList(1)
        }
    }

    override fun initView() {
        setContentView(R.layout.activity_bill)
        findViewById<RecyclerView>(R.id.rvMain).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvMain).adapter = billAdapter
        findViewById<RadioGroup>(R.id.rgTab).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbSend -> {
                    tab = 2
                }

                R.id.rbReceive -> {
                    tab = 3
                }

                R.id.rbAll -> {
                    tab = 0
                }
            }
            page = 1
            getList(1)
        }
        getList(page)
    }

    private fun showTimeDialog() {
        DatePicker(activity).apply {
            setTitle(getString(R.string.DatePicker))
            // year-month mode
            wheelLayout.setDateMode(1)
        }.apply {

            setOnDatePickedListener { year, month, day ->

            }
        }.show()
    }

    /**
     * The page parameter, not the field, decides whether the results replace or extend the list.
     */
    private fun getList(page: Int) {
        doPost(HttpClient.api.getAmountLogList(BillRequest(tab, page)), false, null) {
            if (page == 1)
                billAdapter.setList(it)
            else {
                billAdapter.addData(it)
                billAdapter.loadMoreModule.loadMoreComplete()
            }
            // A page with fewer than 10 items counts as the last one. For example, 7 results on
            // page 3 are appended, and then load-more is ended, so no request for page 4 follows.
            if (it.size < 10) {
                billAdapter.loadMoreModule.loadMoreEnd(true)
            }
        }
    }


}
