/*
 * Common base for contact-list header rows: it stores the fragment and adapter where subclasses
 * can reach them and leaves binding to onBind, whose parameter type T each subclass fixes to the
 * HeaderItemValue kind it shows.
 */
package com.renvovan.rbchat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rbchat.logic.contact.FriendListAdapter;
import com.renvovan.rbchat.logic.contact.model.HeaderItemValue;

/**
 * 联系人数据列表的Header布局ViewHolder抽象父类。
 *
 */
public abstract class HeaderItemViewHolder<T extends HeaderItemValue> extends RecyclerView.ViewHolder {
    protected Fragment fragment;
    protected FriendListAdapter adapter;

    public HeaderItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view) {
        super(view);
        this.fragment = fragment;
        this.adapter = adapter;
    }

    /** 此方法替代传统的BaseAdapter.getView(...)方法的语义 */
    public abstract void onBind(T headerDataObj);
}
