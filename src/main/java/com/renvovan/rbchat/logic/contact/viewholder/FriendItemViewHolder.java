/*
 * Binds one FriendItemValue to a contact row. It shows the category header only on flagged rows,
 * sets the display name, leaves both presence labels hidden, and resets and then reloads the
 * avatar through Glide. View references are looked up once in the constructor and reused each time
 * RecyclerView rebinds the holder to another row.
 */
package com.renvovan.rbchat.logic.contact.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.logic.contact.FriendListAdapter;
import com.renvovan.rbchat.logic.contact.model.FriendItemValue;

/**
 * 好友列表的的RecyclerView中的每个item的item view的绑定类（rebind, recycler处理）。类似于BaseAdapter的getView方法的实现。
 *
 */
public class FriendItemViewHolder extends RecyclerView.ViewHolder {
    private FriendListAdapter adapter;
    private Fragment fragment;

    private TextView tvNickname;
    private TextView tvCatlog;
    private ImageView ivAvatar;

    /** “在线”状态标识 */
    private TextView tvOnlineFlag = null;
    /** “离线”状态标识 */
    private TextView tvOfflineFlag = null;

    /**
     * The fragment is kept so that the avatar requests in onBind are tied to its lifecycle.
     */
    public FriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view) {
        super(view);
        this.fragment = fragment;
        this.adapter = adapter;

        ivAvatar = view.findViewById(R.id.contact_item_avatarView);
        tvNickname = view.findViewById(R.id.contact_item_nameView);
        tvCatlog = view.findViewById(R.id.contact_item_categoryTextView);
        tvOnlineFlag = view.findViewById(R.id.contact_item_friend_statusOnlineFlagView);
        tvOfflineFlag = view.findViewById(R.id.contact_item_friend_statusOfflineFlagView);
    }

    /** 此方法替代传统的BaseAdapter.getView(...)方法的语义 */
    public void onBind(FriendItemValue contactObj) {
        // 显示目录名
        if (contactObj.isShowCategory()) {
            tvCatlog.setVisibility(View.VISIBLE);
            tvCatlog.setText(contactObj.getCategory());
        } else {
            // GONE removes the header's space entirely. It must be set explicitly, because a
            // recycled holder may still show the header from its previous row.
            tvCatlog.setVisibility(View.GONE);
        }

        // 显示名称
        String nameWithRemark = contactObj.getFriendInfo().getNickNameWithRemark();
        tvNickname.setText(nameWithRemark);

        // 显示在线/离线状态
        int oo = contactObj.getFriendInfo().getLiveStatus();
        if(oo == 0) {
            tvOnlineFlag.setVisibility(View.GONE);
            tvOfflineFlag.setVisibility(View.VISIBLE);
        }
        else if(1 == contactObj.getFriendInfo().getLiveStatus()) {
            tvOnlineFlag.setVisibility(View.VISIBLE);
            tvOfflineFlag.setVisibility(View.GONE);
        }
        // 在线/离线标识最终都不显示
        tvOnlineFlag.setVisibility(View.GONE);
        tvOfflineFlag.setVisibility(View.GONE);

        // 显示Avatar头像
        {
            // 先清空，避免看到残影（因为没有avatar图片文件名的也要显示默认头像图片）
            Glide.with(fragment).clear(ivAvatar);
            // Glide's clear cancels any load still pending on this ImageView from the holder's
            // previous row, so that older image cannot land here after the new request starts.
            ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

            // 用Glide异步加载头像
            final String avatarFileName = contactObj.getFriendInfo().getUserAvatarFileName();
            // The asynchronous load is identified by the friend's uid and avatar file name, and
            // the fragment passed in scopes the request to that fragment.
            ImageCacheLoader.loadAvatarImgWithGlide(fragment, contactObj.getFriendInfo().getUser_uid(), avatarFileName, ivAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
        }
    }
}
