/*
 * Shows the details of one red packet. The companion's startActivity stores the packet id under
 * the "packet" extra, and initView sends that id in a GetPacketRequest through a
 * PacketInfoQueryTask. When the response arrives, the success callback fills the header views and
 * passes the list of receivers to the adapter field. The adapter binds one row per receiver. The
 * wallet link on the screen opens MyWalletActivity.
 */
package com.renvovan.lan.activity.wallet

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.renvovan.lan.LanUtil
import com.renvovan.lan.activity.BaseActivity
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.lan.network.network.request.GetPacketRequest
import com.renvovan.lan.network.network.response.PacketInfoResponse
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper

class PacketInfoActivity : BaseActivity() {
    companion object {
        /**
         * The packet id is stored as a String extra under "packet", and initView puts this same
         * string into the GetPacketRequest body.
         */
        fun startActivity(context: Context, packetId: String) {
            val intent = Intent(context, PacketInfoActivity::class.java)
            intent.putExtra("packet", packetId)
            context.startActivity(intent)
        }
    }

    private val id: PacketInfoResponse by lazy {
        intent.getSerializableExtra("packet") as PacketInfoResponse
    }

    override fun getActivityName(): String {
        return getString(R.string.packet)
    }

    override fun initView() {
        setContentView(R.layout.activity_packet_info)
        // Restyles the shared title bar for this screen: white back icon and title text, a
        // transparent bar, and a fixed status bar colour set through LanUtil.
        findViewById<ImageView>(R.id.title_back).imageTintList = ColorStateList.valueOf(Color.WHITE)
        findViewById<TextView>(R.id.titleText).setTextColor(Color.WHITE)
        findViewById<FrameLayout>(R.id.titleGroup).setBackgroundColor(Color.TRANSPARENT)
        LanUtil.changeStatusBarColor(window, 0xFFF25542.toInt())

        // The adapter field is initialised when the activity is constructed, before initView runs.
        // It can be attached here and filled later by setList in the query callback.
        findViewById<RecyclerView>(R.id.rvMain).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvMain).adapter = adapter
        findViewById<RecyclerView>(R.id.rvMain).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            ).apply {
                setDrawable(AppCompatResources.getDrawable(context, R.drawable.drawable_divider)!!)
            })
        findViewById<TextView>(R.id.tvWallet).setOnClickListener {
            startActivity(Intent(context, MyWalletActivity::class.java))
        }

        // PacketInfoQueryTask splits the fixed id string on '-' into three integers for request
        // routing. The first lambda gets the parsed response. The empty second lambda ignores
        // error codes that ErrorCode has no description for.
        PacketInfoQueryTask(context, "1019-29-39", { response ->
            Glide.with(context)
                .load(AvatarHelper.getUserAvatarDownloadURL2022(response.src_uid))
                .error(R.mipmap.default_avatar)
                .circleCrop()
                .into(findViewById<ImageView>(R.id.ivHead))
            findViewById<TextView>(R.id.tvName).text = response.nickname
            findViewById<TextView>(R.id.tvContent).text = response.notes
            findViewById<TextView>(R.id.tvCount).text =
                getString(R.string.packet_count, response.amount, response.money)
            // The team label shows only when type is 1 and packet_type is 2. For example, type 1
            // with packet_type 1 hides it.
            findViewById<TextView>(R.id.tvTeam).visibility =
                if (response.type == 1 && response.packet_type == 2) View.VISIBLE else View.GONE
            // Replaces every row with the receivers from this response.
            adapter.setList(response.getredpacketperson)
            // Looks for the signed-in user among the receivers and, if found, shows their amount
            // in tvMoney. The view is never hidden here, so it keeps its layout default when the
            // user received nothing. If several entries match, the last one's amount remains.
            if (!response.getredpacketperson.isNullOrEmpty()) {
                for (info in response.getredpacketperson) {
                    if (MyApplication.user.user_uid == info.src_uid) {
                        findViewById<TextView>(R.id.tvMoney).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvMoney).text = info.money
                    }
                }
            }
        }, { }).execute(Gson().toJson(GetPacketRequest(intent.getStringExtra("packet"))))
    }

    /**
     * Binds one receiver per row with avatar, nickname, time and amount. The avatar falls back to
     * default_avatar when loading fails and is cropped to a circle.
     */
    val adapter = object : BaseAdapter<PacketInfoResponse.Info>(R.layout.item_packet_info) {
        override fun convert(holder: BaseViewHolder, item: PacketInfoResponse.Info) {
            Glide.with(holder.itemView)
                .load(AvatarHelper.getUserAvatarDownloadURL2022(item.src_uid))
                .error(R.mipmap.default_avatar)
                .circleCrop()
                .into(holder.getView<ImageView>(com.white.sugar.im.R.id.ivHead))
            holder.setText(com.white.sugar.im.R.id.tvName, item.src_nickname)
            holder.setText(com.white.sugar.im.R.id.tvTime, item.get_time)
            holder.setText(com.white.sugar.im.R.id.tvMoney, item.money)
        }
    }
}
