/*
 * Common base for contact-list footer rows: it stores the fragment and adapter for subclasses and
 * leaves binding to onBind, whose parameter type T each subclass fixes to the FooterItemValue kind
 * it displays.
 */
package com.renvovan.rbchat.logic.contact.viewholder.foot;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rbchat.logic.contact.FriendListAdapter;
import com.renvovan.rbchat.logic.contact.model.FooterItemValue;

/**
 * 联系人数据列表的Footer布局ViewHolder抽象父类。
 *
 */
public abstract class FooterItemViewHolder<T extends FooterItemValue> extends RecyclerView.ViewHolder {
    protected Fragment fragment;
    protected FriendListAdapter adapter;

    public FooterItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view) {
        super(view);
        this.fragment = fragment;
        this.adapter = adapter;
    }

    /** 此方法替代传统的BaseAdapter.getView(...)方法的语义 */
    public abstract void onBind(T headerDataObj);
}
