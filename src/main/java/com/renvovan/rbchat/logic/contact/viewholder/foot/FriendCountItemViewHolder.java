/*
 * Footer row that shows how many contacts the list holds, reading the count from the adapter on
 * every bind rather than from the bound value.
 */
package com.renvovan.rbchat.logic.contact.viewholder.foot;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.contact.FriendListAdapter;
import com.renvovan.rbchat.logic.contact.model.FooterItemValue;

/**
 * 联系人数据列表的Footer布局ViewHolder子类：用于显示好友人数统计。
 *
 */
public class FriendCountItemViewHolder extends FooterItemViewHolder<FooterItemValue> {

    private FriendListAdapter adapter;
    private TextView countTextView;


    public FriendCountItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view) {
        super(fragment, adapter, view);
        this.adapter = adapter;
        countTextView = view.findViewById(R.id.countTextView);
    }

    /** 此方法替代传统的BaseAdapter.getView(...)方法的语义 */
    @Override
    public void onBind(FooterItemValue dto) {
        // The dto argument is not read. A count of 0 shows a fixed message; otherwise the number
        // is prefixed to a string resource, so 12 gives "12" followed by that resource text.
        int contactCount = adapter.getContactCount();
        if (contactCount == 0) {
            countTextView.setText("暂无好友");
        } else {
            countTextView.setText(contactCount + countTextView.getContext().getString(R.string.contact_list_footer_count_tips));
        }
    }
}
