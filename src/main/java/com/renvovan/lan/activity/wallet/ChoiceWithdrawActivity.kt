/*
 * Lets the user pick a saved withdrawal account from two lists, Alipay accounts loaded with
 * GetAccountRequest(1) and bank cards loaded with GetAccountRequest(2), or unbind one of them.
 * initView sets up the layout, the two add buttons and both RecyclerViews once, and onStart
 * reloads both lists from the server, so they refresh after returning from the add screens or
 * after a delete. Tapping a row stores that item as JSON under a per-user key and closes the
 * screen. Tapping a row's delete view asks for confirmation, posts the delete and clears the
 * stored choice.
 */
package com.renvovan.lan.activity.wallet

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.white.sugar.im.R as WhiteR
import com.renvovan.lan.LanUtil
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.DeleteAccountRequest
import com.renvovan.lan.network.network.request.GetAccountRequest
import com.renvovan.lan.network.network.response.GetAccountResponse
import com.renvovan.lan.view.NormalDialog
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R

class ChoiceWithdrawActivity : BaseActivity() {

    companion object {
        /**
         * Suffix of the stored-choice key, which is prefixed with the current user's uid so each
         * user keeps a separate choice; for example, uid 42 gives the key "42WithDrawAccount".
         */
        const val WithDrawAccount = "WithDrawAccount"
    }

    /**
     * Adapter for the type-1 list; each row shows the item's alipay_username and alipay_account.
     */
    private val alipayAdapter =
        object : BaseAdapter<GetAccountResponse.GetAccountResponseItem>(R.layout.item_alipay) {

            override fun convert(holder: BaseViewHolder, item: GetAccountResponse.GetAccountResponseItem) {
                holder.setText(WhiteR.id.tvName, item.alipay_username)
                holder.setText(WhiteR.id.tvAccount, item.alipay_account)
            }

            // getItem(i) is the tapped entry, and Gson writes the whole item so that whatever
            // reads this key can rebuild it; finish then returns to the screen that opened this
            // one.
            private fun onItemClick(
                activity: ChoiceWithdrawActivity,
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                i: Int
            ) {
                // Remember the chosen account for the withdraw screen, keyed by user
                LanUtil.saveData(context, "${MyApplication.user.user_uid}$WithDrawAccount", Gson().toJson(getItem(i)))
                activity.finish()
            }

            private fun onItemChildClick(
                activity: ChoiceWithdrawActivity,
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                i: Int
            ) {
                when (view.id) {
                    R.id.tvDelete -> {
                        // The request is sent only from the dialog's action, with status 1 and the
                        // item id as a string. On success the stored choice is removed even if it
                        // pointed at a different account, and onStart is called directly to
                        // refetch both lists.
                        NormalDialog(context, activity.getString(R.string.unbinding), null, action = {
                            activity.doPost(
                                HttpClient.getApi().delAliPay(DeleteAccountRequest(status = 1, id = "${getItem(i).id}")),
                                success = {
                                    LanUtil.removeData(context, "${MyApplication.user.user_uid}$WithDrawAccount")
                                    activity.onStart()
                                }
                            )
                        }).show()
                    }
                }
            }

            init {
                // tvDelete has to be registered as a child click view, or the child click listener
                // below never receives its taps.
                addChildClickViewIds(R.id.tvDelete)

                setOnItemChildClickListener { adapter, view, i ->
                    onItemChildClick(this@ChoiceWithdrawActivity, adapter, view, i)
                }
                setOnItemClickListener { adapter, view, i ->
                    onItemClick(this@ChoiceWithdrawActivity, adapter, view, i)
                }
            }
        }

    /**
     * Adapter for the type-2 list, built like the Alipay one but filled from bank_name and
     * card_no.
     */
    private val bankAdapter =
        object : BaseAdapter<GetAccountResponse.GetAccountResponseItem>(R.layout.item_bank) {

            override fun convert(holder: BaseViewHolder, item: GetAccountResponse.GetAccountResponseItem) {
                holder.setText(WhiteR.id.tvName, item.bank_name)
                holder.setText(WhiteR.id.tvAccount, item.card_no)
                // The type label is fixed text on every row and does not come from the item.
                holder.setText(com.renvovan.rbchat.R.id.tvType, "储蓄卡")
            }

            private fun onItemClick(
                activity: ChoiceWithdrawActivity,
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                i: Int
            ) {
                // Remember the chosen account for the withdraw screen, keyed by user
                LanUtil.saveData(context, "${MyApplication.user.user_uid}$WithDrawAccount", Gson().toJson(getItem(i)))
                activity.finish()
            }

            private fun onItemChildClick(
                activity: ChoiceWithdrawActivity,
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                i: Int
            ) {
                when (view.id) {
                    R.id.tvDelete -> {
                        // Same flow as the Alipay delete, but it goes through delBankAccount with
                        // status 2; on success it clears the same per-user key and reloads both
                        // lists.
                        NormalDialog(context, activity.getString(R.string.unbinding), null, action = {
                            activity.doPost(
                                HttpClient.getApi().delBankAccount(DeleteAccountRequest(status = 2, id = "${getItem(i).id}")),
                                success = {
                                    LanUtil.removeData(context, "${MyApplication.user.user_uid}$WithDrawAccount")
                                    activity.onStart()
                                }
                            )
                        }).show()
                    }
                }
            }

            init {
                addChildClickViewIds(R.id.tvDelete)

                setOnItemChildClickListener { adapter, view, i ->
                    onItemChildClick(this@ChoiceWithdrawActivity, adapter, view, i)
                }
                setOnItemClickListener { adapter, view, i ->
                    onItemClick(this@ChoiceWithdrawActivity, adapter, view, i)
                }
            }
        }

    override fun getActivityName(): String {
        return getString(com.renvovan.rbchat.R.string.ChoiceWithdrawActivity)
    }

    /**
     * Runs only view setup; the list data arrives later, from onStart.
     */
    override fun initView() {
        setContentView(com.renvovan.rbchat.R.layout.activity_choice_withdraw)
        findViewById<FrameLayout>(R.id.flAddAlipay).setOnClickListener {
            startActivity(Intent(context, AddAlipayActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.flAddBank).setOnClickListener {
            startActivity(Intent(context, AddBankActivity::class.java))
        }

        findViewById<RecyclerView>(R.id.rvAlipay).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvAlipay).adapter = alipayAdapter

        findViewById<RecyclerView>(R.id.rvBank).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvBank).adapter = bankAdapter
    }

    override fun onStart() {
        super.onStart()
        // The two requests run independently, and each one replaces only its own adapter's list,
        // so the order in which they finish does not matter.
        doPost(HttpClient.getApi().getAccount(GetAccountRequest(1)), success = {
            alipayAdapter.setList(it)
        })
        doPost(HttpClient.getApi().getAccount(GetAccountRequest(2)), success = {
            bankAdapter.setList(it)
        })
    }
}
