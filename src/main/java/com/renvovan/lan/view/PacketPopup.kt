/*
 * Shows a popup for a red-packet chat message: it reads the packet from the message's JSON text,
 * dims the host activity while open and lets the user open the packet through a server request.
 * Status 0 shows the notes with an open button; any other status shows the ended text and a
 * details link. Request results are written back into message.text as updated JSON, so the
 * caller's Message object carries the new status.
 */
package com.renvovan.lan.view

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.bumptech.glide.Glide
import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromClient
import com.selsatec.framework.dto.DataFromServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.activity.wallet.PacketInfoActivity
import com.renvovan.lan.network.network.ErrorCode
import com.renvovan.lan.network.network.request.GetPacketRequest
import com.renvovan.lan.network.network.response.BaseResponse
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.chat_root.model.Message
import com.renvovan.rbchat.logic.chat_root.model.RedPacket
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl

/**
 * -2 is WRAP_CONTENT for both width and height.
 */
class PacketPopup(activity: Activity, message: Message) : PopupWindow(
    LayoutInflater.from(activity).inflate(
        R.layout.popup_packet,
        null
    ), -2, -2
) {

    init {
        val packet = Gson().fromJson(message.text, RedPacket::class.java)
        // Window attribute changes take effect only once assigned back; the dismiss listener below
        // restores alpha to 1.
        activity.window.apply {
            attributes.apply {
                alpha = 0.5f
                attributes = this
            }
        }
        if (packet.status == 0) {
            contentView.findViewById<TextView>(R.id.tvContent).text = packet.notes
        } else {
            contentView.findViewById<ImageView>(R.id.ivOpen).visibility = View.GONE
            contentView.findViewById<TextView>(R.id.tvInfo).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id.tvContent).text = activity.getString(R.string.packetEnd)
        }
        contentView.findViewById<TextView>(R.id.tvTitle).text = message.senderDisplayName+activity.getString(R.string.rbSend)
        Glide.with(activity).load(AvatarHelper.getUserAvatarDownloadURL2022(message.senderId))
            .error(R.drawable.default_avatar)
            .circleCrop().into(contentView.findViewById<ImageView>(R.id.ivHead))
        setOnDismissListener {
            activity.window.apply {
                attributes.apply {
                    alpha = 1f
                    attributes = this
                }
            }
        }
        // Outside-touchable plus focusable lets a tap outside close the popup, which also runs the
        // alpha restore.
        this.isOutsideTouchable = true
        this.isFocusable = true
        contentView.findViewById<ImageView>(R.id.ivOpen).setOnClickListener {
            val request = Gson().toJson(GetPacketRequest(packet.reb_packet_id))
            // Success does not read the response data: it marks the packet opened (status 1),
            // saves it into the message and moves to the details screen.
            val action: (Any?) -> Unit = { response ->
                packet.status = 1
                message.text = Gson().toJson(packet)
                PacketInfoActivity.startActivity(activity, packet.reb_packet_id)
                dismiss()
            }
            // Marks the packet ended (status 2) and switches the popup to the ended layout in
            // place, without dismissing.
            val failed: (Int) -> Unit = { code ->
                packet.status = 2
                message.text = Gson().toJson(packet)
                contentView.findViewById<ImageView>(R.id.ivOpen).visibility = View.GONE
                contentView.findViewById<TextView>(R.id.tvInfo).visibility = View.VISIBLE
                contentView.findViewById<TextView>(R.id.tvContent).text = activity.getString(R.string.packetEnd)
            }
            object : DataLoadingAsyncTask<String, Int, DataFromServer>(activity) {
                override fun doInBackground(vararg params: String): DataFromServer {
                    // processor id, job dispatch id and action id of the request
                    val ids = "1019-28-38".split("-")
                    // Each id part must parse as an Int; the request JSON passed to execute
                    // arrives as params[0].
                    val client = DataFromClient.n().setProcessorId(ids[0].toInt())
                        .setJobDispatchId(ids[1].toInt())
                        .setActionId(ids[2].toInt()).setNewData(params[0])
                    return HttpServiceFactory4AJASONImpl.getInstance().defaultService
                        .sendObjToServer(client)
                }

                override fun onPostExecuteImpl(result: Any) {
                    val response: BaseResponse<Any> = Gson().fromJson(
                        result.toString(),
                        object : TypeToken<BaseResponse<Any>>() {}.type
                    )
                    // A code of 0 is success; for other codes a known error description only shows
                    // a toast and leaves the packet unchanged, while a code with no description is
                    // handled as the packet having ended.
                    if (response.code == 0) {
                        action(response.data)
                    } else {
                        Log.e("HttpServiceJASONImpl", response.msg)
                        val errorDesc = ErrorCode.getErrorDesc(response.code)
                        if (errorDesc != null) {
                            ToastMessage.show(errorDesc)
                        } else {
                            failed(response.code)
                        }
                    }
                }

                /**
                 * A failed request changes nothing, so the open button stays on screen.
                 */
                override fun onPostExecuteFailImpl(result: Any?) {}
            }.execute(request)
        }
        // Dismisses first, which restores the activity's alpha, then opens the details screen for
        // this packet.
        contentView.findViewById<TextView>(R.id.tvInfo).setOnClickListener {
            dismiss()
            PacketInfoActivity.startActivity(activity, packet.reb_packet_id)
        }
    }
}
