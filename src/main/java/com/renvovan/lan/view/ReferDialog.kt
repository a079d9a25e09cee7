/*
 * Shows a bottom dialog listing group members, each row with an avatar and a nickname. Tapping a
 * row hands that nickname to action and closes the dialog, while the cancel button closes it
 * without calling action.
 */
package com.renvovan.lan.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.rbchat.R
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper

class ReferDialog(context: Context, list: List<GroupMemberEntity>, action:(String)->Unit) : Dialog(context, R.style.BottomDialogTheme) {

    init {
        window?.decorView?.setPadding(0, 0, 0, 0)
        // Full width, content height, docked at the bottom; with the decor padding zeroed the
        // sheet reaches both screen edges. The edited attributes are assigned back so the window
        // applies them.
        window?.apply {
            val attributes: WindowManager.LayoutParams? = window?.attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM
                horizontalMargin = 0f
            }
            this.attributes = attributes
        }

        setContentView(R.layout.dialog_refer)

        val rvMain = findViewById<RecyclerView>(com.white.sugar.im.R.id.rvMain)
        // The adapter works on its own mutable copy of the list.
        rvMain.adapter = object: BaseAdapter<GroupMemberEntity>(R.layout.team_member_list_item, list.toMutableList()) {
            init {
                // The index is the tapped position in that copy.
                setOnItemClickListener { _, _, index ->
                    action(getItem(index).nickname)
                    dismiss()
                }
            }

            override fun convert(holder: BaseViewHolder, item: GroupMemberEntity) {
                // If the avatar URL fails to load, the default avatar drawable is shown instead.
                Glide.with(context).load(
                    AvatarHelper.getUserAvatarDownloadURL2022(item.user_uid)
                ).error(R.drawable.default_avatar_yuan_50_3x).into(holder.getView<ImageView>(R.id.cavUserIcon))

                holder.setText(R.id.tvUserName, item.nickname)
            }
        }
        rvMain.layoutManager = LinearLayoutManager(context)
        rvMain.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // Closes the dialog without calling action.
        findViewById<View>(R.id.btnCancel).setOnClickListener {

            dismiss()
        }

    }


}
