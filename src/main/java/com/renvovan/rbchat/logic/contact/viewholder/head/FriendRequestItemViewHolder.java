/*
 * Header row that shows the unread friend-request count as a badge, taken from the
 * FriendRequestHeaderItemValue passed to each bind.
 */
package com.renvovan.rbchat.logic.contact.viewholder.head;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.contact.FriendListAdapter;
import com.renvovan.rbchat.logic.contact.model.FriendRequestHeaderItemValue;

/**
 * 好友列表中的每个item的item view的绑定类（rebind, recycler处理）。类似于BaseAdapter的getView方法的实现。
 *
 */
public class FriendRequestItemViewHolder extends HeaderItemViewHolder<FriendRequestHeaderItemValue> {
    private TextView unreadRequestCountTextView;

    private FriendRequestHeaderItemValue value;

    public FriendRequestItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view) {
        super(fragment, adapter, view);
        unreadRequestCountTextView = view.findViewById(R.id.unreadFriendRequestCountTextView);
    }

    /** 此方法替代传统的BaseAdapter.getView(...)方法的语义 */
    @Override
    public void onBind(FriendRequestHeaderItemValue dto) {
        // The bound value is kept in a field, so it stays reachable after binding until the next
        // onBind replaces it.
        this.value = dto;

        int unreadRequestCount = value.getUnreadRequestCount();
        String unreadRequestCount_str = ToolKits.getBadgeViewString(unreadRequestCount);

        // Text is set before the visibility check, so even a hidden badge holds the latest string.
        // Only a count above zero shows the badge; 0 or a negative count hides it.
        this.unreadRequestCountTextView.setText(unreadRequestCount_str);
        if(unreadRequestCount > 0) {
            this.unreadRequestCountTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.unreadRequestCountTextView.setVisibility(View.GONE);
        }
    }
}
