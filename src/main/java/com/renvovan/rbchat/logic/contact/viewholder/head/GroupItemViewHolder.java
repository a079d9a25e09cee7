/*
 * Header row whose onBind sets nothing, so the row shows its inflated layout as is; it stores only
 * the fragment and adapter kept by HeaderItemViewHolder.
 */
package com.renvovan.rbchat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvovan.rbchat.logic.contact.FriendListAdapter;
import com.renvovan.rbchat.logic.contact.model.HeaderItemValue;

public class GroupItemViewHolder extends HeaderItemViewHolder<HeaderItemValue> {

    public GroupItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view) {
        super(fragment, adapter, view);
    }

    /**
     * 此方法替代传统的BaseAdapter.getView(...)方法的语义
     */
    @Override
    public void onBind(HeaderItemValue dto) {

    }
}
