/*
 * Lets the user enter a packet amount, an optional count and a message, shows a running total, and
 * sends the packet to the server only after the payment password has been checked. initView wires
 * the input listeners and the send button. The button launches VerifyPayPasswordActivity through
 * verifyPay. When that returns RESULT_OK, a SendPacketRequest is built from the fields, turned
 * into JSON with Gson and posted on a DataLoadingAsyncTask. The type and account come from the
 * launch intent, and tab holds the chosen packet kind, which both refreshMoney and the request
 * read.
 */
package com.renvovan.lan.activity.wallet

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromClient
import com.selsatec.framework.dto.DataFromServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.network.network.ErrorCode
import com.renvovan.lan.network.network.request.SendPacketRequest
import com.renvovan.lan.network.network.response.BaseResponse
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.http.logic.dto.GroupEntity
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl

class SendPacketActivity: BaseActivity()  {

    /**
     * Read lazily from the intent and defaults to 0. A value of 0 selects the request without
     * count and tab in verifyPay, and 2 also reveals the team section.
     */
    val type: Int by lazy { intent.getIntExtra("type", 0) }// 2-群
    val account: String? by lazy { intent.getStringExtra("account") }
    /**
     * Looked up with account as the group id. It is lazy and only touched when type == 2, so other
     * screens never query the groups provider.
     */
    val team: GroupEntity by lazy { MyApplication.getInstance2().imClientManager.groupsProvider.getGroupInfoByGid(account) }

    /**
     * Starts at 2, so until a radio button changes, the total mirrors the amount and requests
     * carry kind 2.
     */
    var tab = 2

    override fun getActivityName(): String {
        return getString(R.string.SendPacketActivity)
    }

    override fun initView() {
        setContentView(R.layout.activity_packet)
        if (type == 2) {
            findViewById<LinearLayout>(R.id.llTeam).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvCount).text = getString(R.string.teamCount, team.g_member_count)
        }
        // Clearing the amount disables sending but does not refresh tvMoney, so the last total
        // stays visible.
        addTextChangedListener(findViewById<EditText>(R.id.etMoney)) {
            if (it.text.isNullOrEmpty()) {
                findViewById<AppCompatButton>(R.id.btnSendPacket).isEnabled = false
            } else {
                findViewById<AppCompatButton>(R.id.btnSendPacket).isEnabled = true
                refreshMoney()
            }
        }
        addTextChangedListener(findViewById<EditText>(R.id.etCount)) {
            refreshMoney()
        }
        // The callback arguments are ignored and the checked id is read again: rbNormal gives 1,
        // rbRandom gives 2, and anything else gives 0.
        findViewById<RadioGroup>(R.id.rgType).setOnCheckedChangeListener { _, _ ->
            tab = when (findViewById<RadioGroup>(R.id.rgType).checkedRadioButtonId) {
                R.id.rbNormal -> 1
                R.id.rbRandom -> 2
                else -> 0
            }
            findViewById<TextView>(R.id.tvPacket).text = getString(if (tab == 2) R.string.tvPacketMoney else R.string.tvPacketNormal)
            refreshMoney()
        }
        findViewById<AppCompatButton>(R.id.btnSendPacket).setOnClickListener {
            // The amount must parse as a Double ("12.5" passes, "." fails). A count is demanded
            // only for type 2.
            if (findViewById<EditText>(R.id.etMoney).text.toString().toDoubleOrNull() == null) {
                ToastMessage.show(getString(R.string.etMoney))
                return@setOnClickListener
            }
            if (type == 2 && findViewById<EditText>(R.id.etCount).text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.etHint))
                return@setOnClickListener
            }
            // Nothing is sent here; the request is built only in verifyPay once the password
            // screen reports success.
            verifyPay.launch(Intent(context, VerifyPayPasswordActivity::class.java))
        }
    }

    /**
     * For tab 2 the amount text is copied as the total. Otherwise the total is amount × count, so
     * 1.5 and 4 give "6.0". If either value fails to parse, tvMoney keeps its previous text.
     */
    private fun refreshMoney() {
        val money = findViewById<EditText>(R.id.etMoney).text.toString().toDoubleOrNull()
        if (tab == 2) {
             findViewById<TextView>(R.id.tvMoney).text = findViewById<EditText>(R.id.etMoney).text
        } else {
            val count = findViewById<EditText>(R.id.etCount).text.toString().toIntOrNull()
            if (money != null && count != null) {
                findViewById<TextView>(R.id.tvMoney).text = (money * count).toString()
            }
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, which
     * registerForActivityResult requires. Any result other than RESULT_OK is ignored.
     */
    val verifyPay: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            if (type == 0) {
                // A null account is sent as "", and an empty message falls back to the default
                // etPacket string. chat_type is set after construction because this constructor
                // form takes no count or kind.
                val request = SendPacketRequest(findViewById<EditText>(R.id.etMoney).text.toString().toDouble(), account ?: "",
                    if (findViewById<EditText>(R.id.etPacket).text.isNullOrEmpty()) getString(R.string.etPacket) else findViewById<EditText>(R.id.etPacket).text.toString()).apply {
                    chat_type = type
                }
                // The JSON request arrives as params[0]. The three ids are parsed from the
                // dash-separated string before the call.
                object : DataLoadingAsyncTask<String, Int, DataFromServer>(context) {
                    override fun doInBackground(vararg params: String): DataFromServer {
                        // processorId-jobDispatchId-actionId
                        val ids = "1019-28-38".split("-")
                        return HttpServiceFactory4AJASONImpl.getInstance().defaultService.sendObjToServer(
                            DataFromClient.n()
                                .setProcessorId(ids[0].toInt())
                                .setJobDispatchId(ids[1].toInt())
                                .setActionId(ids[2].toInt())
                                .setNewData(params[0])
                        )
                    }

                    override fun onPostExecuteImpl(result: Any) {
                        // Code 0 closes the screen. Any other code logs msg and toasts the mapped
                        // description when ErrorCode has one, leaving the form open for another
                        // try.
                        val response: BaseResponse<Any> = Gson().fromJson(result.toString(), object : TypeToken<BaseResponse<Any>>() {}.type)
                        if (response.code == 0) {
                            this@SendPacketActivity.finish()
                        } else {
                            Log.e("HttpServiceJASONImpl", response.msg)
                            val errorDesc = ErrorCode.getErrorDesc(response.code)
                            if (errorDesc != null) {
                                ToastMessage.show(errorDesc)
                            }
                        }
                    }

                    override fun onPostExecuteFailImpl(result: Any?) {}
                }.execute(Gson().toJson(request))
            } else {
                // This form also takes etCount parsed with toInt and tab as the packet kind.
                // chat_type is not set on this request.
                val request = SendPacketRequest(findViewById<EditText>(R.id.etMoney).text.toString().toDouble(), account ?: "",
                    if (findViewById<EditText>(R.id.etPacket).text.isNullOrEmpty()) getString(R.string.etPacket) else findViewById<EditText>(R.id.etPacket).text.toString(),
                    findViewById<EditText>(R.id.etCount).text.toString().toInt(), tab)
                object : DataLoadingAsyncTask<String, Int, DataFromServer>(context) {
                    override fun doInBackground(vararg params: String): DataFromServer {
                        // processorId-jobDispatchId-actionId
                        val ids = "1019-28-38".split("-")
                        return HttpServiceFactory4AJASONImpl.getInstance().defaultService.sendObjToServer(
                            DataFromClient.n()
                                .setProcessorId(ids[0].toInt())
                                .setJobDispatchId(ids[1].toInt())
                                .setActionId(ids[2].toInt())
                                .setNewData(params[0])
                        )
                    }

                    override fun onPostExecuteImpl(result: Any) {
                        val response: BaseResponse<Any> = Gson().fromJson(result.toString(), object : TypeToken<BaseResponse<Any>>() {}.type)
                        if (response.code == 0) {
                            this@SendPacketActivity.finish()
                        } else {
                            Log.e("HttpServiceJASONImpl", response.msg)
                            val errorDesc = ErrorCode.getErrorDesc(response.code)
                            if (errorDesc != null) {
                                ToastMessage.show(errorDesc)
                            }
                        }
                    }

                    override fun onPostExecuteFailImpl(result: Any?) {}
                }.execute(Gson().toJson(request))
            }
        }
    }

    companion object {
        /**
         * Builds the launch intent with the extras that the lazy type and account properties read
         * back.
         */
        fun getIntent(context: Context, type: Int, account: String): Intent {
            return Intent(context, SendPacketActivity::class.java).apply {
                putExtra("type", type)
                putExtra("account", account)
            }
        }
    }

}
