/*
 * Lists group members and lets a tap grant or revoke administrator rights. The click handler picks
 * the API call from the member's is_manager value and, on success, calls manager() on the item and
 * redraws its row so convert shows the matching label. The owner's row cannot be toggled and is
 * marked by tvIdentify.
 */
package com.renvovan.lan.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.lan.BaseViewModel
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.TeamMangerRequest
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.http.logic.dto.GroupEntity
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper

class TeamManagerAdapter (val group : GroupEntity) :
    BaseAdapter<GroupMemberEntity>(R.layout.team_member_list_item) {
    init {
        setOnItemClickListener { _, _, position ->
            val item = getItem(position)
            // The owner's role is not changeable, so taps on that row are ignored.
            if (item.user_uid == group.g_owner_user_uid){
                return@setOnItemClickListener
            }
            // 0 means not an administrator, so the tap grants the role; any other value, e.g. 1,
            // revokes it.
            when(item.is_manager){
                0->{
                    // Sends the acting user's uid as a string, the target member's uid and the
                    // group id.
                    BaseViewModel.doPost(HttpClient.getApi().setAdministrator(TeamMangerRequest(MyApplication.user.user_uid.toString(),item.user_uid,group.g_id))){
                        ToastMessage.show(context.getString(R.string.setting_success))
                        item.manager()
                        notifyItemChanged(position)
                    }
                }
                else->{
                    BaseViewModel.doPost(HttpClient.getApi().delAdministrator(TeamMangerRequest(MyApplication.user.user_uid.toString(),item.user_uid,group.g_id))){
                        ToastMessage.show(context.getString(R.string.setting_success))
                        item.manager()
                        notifyItemChanged(position)
                    }
                }
            }
        }

    }

    override fun convert(holder: BaseViewHolder, item: GroupMemberEntity) {
        // Failed avatar loads fall back to the default round avatar.
        Glide.with(context).load(AvatarHelper.getUserAvatarDownloadURL2022(item.user_uid))
            .error(R.drawable.default_avatar_yuan_50_3x)
            .into(holder.getView<ImageView>(R.id.cavUserIcon))
        holder.setText(R.id.tvUserName,item.nickname)
        holder.setText(R.id.tvCheck,context.getString(R.string.set_manager))
        holder.setText(R.id.tvUnCheck,context.getString(R.string.manager))
        holder.setVisible(R.id.tvIdentify,item.user_uid == group.g_owner_user_uid)
        // One label shows for is_manager 0 or 1; other values hide both.
        holder.setVisible(R.id.tvCheck,item.is_manager == 0)
        holder.setVisible(R.id.tvUnCheck,item.is_manager == 1)
    }
}
