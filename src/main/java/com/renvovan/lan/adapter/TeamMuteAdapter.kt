/*
 * Lists a group's members with avatar and name, and lets the user mute or release each one by
 * tapping the row. convert sets up each row from the GroupEntity passed at construction and the
 * member's is_muted flag. The click listener registered in init sends setEstoppel or delEstoppel
 * through BaseViewModel.doPost and, on success, updates the item and rebinds only that row.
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

class TeamMuteAdapter(val group: GroupEntity) :
    BaseAdapter<GroupMemberEntity>(R.layout.team_member_list_item) {

    override fun convert(holder: BaseViewHolder, item: GroupMemberEntity) {
        // If the avatar URL fails to load, Glide shows the default round avatar instead.
        Glide.with(context).load(
            AvatarHelper.getUserAvatarDownloadURL2022(item.user_uid)
        ).error(R.drawable.default_avatar_yuan_50_3x)
            .into(holder.getView<ImageView>(R.id.cavUserIcon))
        holder.setText(R.id.tvUserName, item.nickname)
        holder.setText(R.id.tvCheck, context.getString(R.string.mute))
        holder.setText(R.id.tvUnCheck, context.getString(R.string.release))

        // The group owner gets the identity badge and no action labels; the click handler also
        // skips the owner.
        if (item.user_uid == group.g_owner_user_uid) {
            holder.setVisible(R.id.tvIdentify, true)
            holder.setVisible(R.id.tvCheck, false)
            holder.setVisible(R.id.tvUnCheck, false)
        } else {
            holder.setVisible(R.id.tvIdentify, false)
            // Only 0 shows the mute label and only 1 the release label, so any other is_muted
            // value hides both.
            holder.setVisible(R.id.tvCheck, item.is_muted == 0)
            holder.setVisible(R.id.tvUnCheck, item.is_muted == 1)
        }
    }

    init {
        setOnItemClickListener { _, _, position ->
            val item = getItem(position)
            if (item.user_uid == group.g_owner_user_uid) return@setOnItemClickListener
            // Any is_muted other than 0, not only 1, takes the release path below.
            if (item.is_muted == 0)
            {
                // The request carries the current user's uid as a string, the target member's uid
                // and the group id, and the trailing block runs only on success.
                BaseViewModel.doPost(
                    HttpClient.api.setEstoppel(
                        TeamMangerRequest(
                            MyApplication.user.user_uid.toString(),
                            item.user_uid,
                            group.g_id
                        )
                    )
                )
                {
                    ToastMessage.show(context.getString(R.string.setting_success))
                    // Updates the member through mute() and then rebinds this position, so convert
                    // re-reads is_muted.
                    item.mute()
                    notifyItemChanged(position)
                }
            }
            else
            {
                BaseViewModel.doPost(
                    HttpClient.api.delEstoppel(
                        TeamMangerRequest(
                            MyApplication.user.user_uid.toString(),
                            item.user_uid,
                            group.g_id
                        )
                    )
                )
                {
                    ToastMessage.show(context.getString(R.string.setting_success))
                    // This is the same local update and single-row rebind as in the mute branch.
                    item.mute()
                    notifyItemChanged(position)
                }
            }
        }
    }
}
