/*
 * Feeds a RecyclerView one flat list made of three parts in order: header rows, friend rows, then
 * footer rows, each kept in its own list. getItemViewType turns a position into a view type that
 * also encodes the row's index within its part. onCreateViewHolder uses that index to find the
 * registered holder class and layout for a header or footer and creates the holder by reflection.
 * Positions are turned back into part indexes by subtracting headerCount() and userCount(). Clicks
 * reach OnItemClickListener as part indexes or as the friend value, and a null list counts as
 * empty.
 */
package com.renvovan.rbchat.logic.contact;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.contact.model.FooterItemValue;
import com.renvovan.rbchat.logic.contact.model.FriendItemValue;
import com.renvovan.rbchat.logic.contact.model.HeaderItemValue;
import com.renvovan.rbchat.logic.contact.viewholder.FriendItemViewHolder;
import com.renvovan.rbchat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.renvovan.rbchat.logic.contact.viewholder.head.HeaderItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //  通讯录头部对应类型的 type 小于 100，尾部对应类型的 type 从 200 开始
    //  通讯录联系人对应类型的 type 为 100
    private static final int TYPE_CONTACT = 100;
    /**
     * Footer view types are 200 plus the footer index. Header types reuse the header index, so
     * they stay below TYPE_CONTACT only while there are at most 100 headers.
     */
    private static final int TYPE_FOOTER_START_INDEX = 200;

    private static final String TAG = "FriendListAdapter";
    protected Fragment fragment;

    protected List<HeaderValueWrapper> headerValues;
    protected List<FooterValueWrapper> footerValues;
    protected List<FriendItemValue> users;
    protected OnItemClickListener onItemClickListener;

    public FriendListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType < TYPE_CONTACT) {  //  通讯录头部
            // A header's view type is its index, so the second header has type 1 and uses
            // headerValues.get(1).
            HeaderValueWrapper wrapper = headerValues.get(viewType);
            View headerView = LayoutInflater
                    .from(fragment.getActivity())
                    .inflate(wrapper.layoutResId, parent, false);
            // The holder class needs a public constructor taking (Fragment, FriendListAdapter,
            // View); without one, creation fails here.
            try {
                viewHolder = wrapper.headerViewHolderClazz
                        .getConstructor(Fragment.class, FriendListAdapter.class, View.class)
                        .newInstance(fragment, this, headerView);
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // Wraps e.getCause() rather than e. When the holder's constructor throws, that is
                // the constructor's own exception; when the constructor is missing, the cause is
                // null.
                throw new RuntimeException("\u521b\u5efa header viewHolder \u5931\u8d25\u4e86", e.getCause());
            }
            headerView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // Passes the adapter position, which equals the header index because headers
                    // come first.
                    onItemClickListener.onHeaderItemClick(viewHolder.getAdapterPosition());
                }
            });
        }
        else if (viewType == TYPE_CONTACT) {   //  通讯录联系人
            View userView = LayoutInflater
                    .from(fragment.getActivity())
                    .inflate(R.layout.contact_item_friend, parent, false);
            viewHolder = new FriendItemViewHolder(fragment, this, userView);
            userView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    int position = viewHolder.getAdapterPosition();
                    // A holder that is being removed or not yet laid out has NO_POSITION (-1);
                    // returning avoids a negative list index.
                    if (position == RecyclerView.NO_POSITION) return;
                    // Adapter position minus the header count gives the friend index: with 2
                    // headers, position 5 maps to users.get(3).
                    FriendItemValue value = users.get(position - headerCount());
                    onItemClickListener.onFriendItemClick(value);
                }
            });
        }
        else {  //  通讯录底部
            // Footer types start at 200, so type 201 selects footerValues.get(1).
            FooterValueWrapper wrapper = footerValues.get(viewType - TYPE_FOOTER_START_INDEX);
            View footerView = LayoutInflater
                    .from(fragment.getActivity())
                    .inflate(wrapper.layoutResId, parent, false);
            try {
                viewHolder = wrapper.footerViewHolderClazz
                        .getConstructor(Fragment.class, FriendListAdapter.class, View.class)
                        .newInstance(fragment, this, footerView);
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                throw new RuntimeException("\u521b\u5efa footer viewHolder \u5931\u8d25\u4e86", e.getCause());
            }
            footerView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // Reports the index within footerValues: with 2 headers and 10 friends,
                    // position 13 gives index 1.
                    onItemClickListener.onFooterItemClick(viewHolder.getAdapterPosition() - headerCount() - userCount());
                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the holder class. The index arithmetic matches getItemViewType, so each
        // holder binds the value of its own part.
        if (viewHolder instanceof FriendItemViewHolder) {
            FriendItemViewHolder userViewHolder = (FriendItemViewHolder) viewHolder;
            userViewHolder.onBind(users.get(position - headerCount()));
        } else if (viewHolder instanceof HeaderItemViewHolder) {
            HeaderValueWrapper wrapper = headerValues.get(position);
            HeaderItemViewHolder headerItemViewHolder = (HeaderItemViewHolder) viewHolder;
            headerItemViewHolder.onBind(wrapper.headerItemValue);
        } else if (viewHolder instanceof FooterItemViewHolder) {
            FooterValueWrapper wrapper = footerValues.get(position - headerCount() - userCount());
            FooterItemViewHolder footerItemViewHolder = (FooterItemViewHolder) viewHolder;
            footerItemViewHolder.onBind(wrapper.footerItemValue);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Worked case with 2 headers, 3 friends and 1 footer: positions 0 and 1 return 0 and 1,
        // positions 2 to 4 return 100, and position 5 returns 200.
        if (position < headerCount()) return position;
        if (position - headerCount() < userCount()) return TYPE_CONTACT;
        return (position - headerCount() - userCount()) + TYPE_FOOTER_START_INDEX;
    }

    @Override
    public int getItemCount() {
        return headerCount() + footerCount() + userCount();
    }

    public void addHeaderViewHolder(@NonNull Class<? extends HeaderItemViewHolder> viewHolderClazz, int layoutResId, HeaderItemValue value) {
        if (headerValues == null) headerValues = new ArrayList<>();
        //  加入到队列后，通知列表在对应位置插入新项
        int index = headerCount();
        headerValues.add(new HeaderValueWrapper(viewHolderClazz, layoutResId, value));
        notifyItemInserted(index);
    }

    /**
     * Keeps the registered holder class and layout and replaces only the value. index must be an
     * existing header index.
     */
    public void updateHeader(int index, HeaderItemValue value) {
        HeaderValueWrapper wrapper = headerValues.get(index);
        HeaderValueWrapper newWrapper = new HeaderValueWrapper(wrapper.headerViewHolderClazz, wrapper.layoutResId, value);
        headerValues.set(index, newWrapper);
        notifyItemChanged(index);
    }

    public void addFooterViewHolder(@NonNull Class<? extends FooterItemViewHolder> viewHolderClazz, int layoutResId, FooterItemValue value) {
        if (footerValues == null) footerValues = new ArrayList<>();
        //  加入到队列后，通知列表在末尾插入新项
        footerValues.add(new FooterValueWrapper(viewHolderClazz, layoutResId, value));
        // Computed after the add, so the count already includes the new footer; subtracting 1
        // gives its position, the last item.
        int index =  headerCount() + userCount() + footerCount() - 1;
        notifyItemInserted(index);
    }

    public void updateFooter(int index, FooterItemValue value) {
        FooterValueWrapper wrapper = footerValues.get(index);
        FooterValueWrapper newWrapper = new FooterValueWrapper(wrapper.footerViewHolderClazz, wrapper.layoutResId, value);
        footerValues.set(index, newWrapper);
        // Turns the footer index into an adapter position by skipping past all headers and
        // friends.
        notifyItemChanged(headerCount() + userCount() + index);
    }

    public List<FriendItemValue> getUsers() {
        return users;
    }

    public int getContactCount() {
        return userCount();
    }

    public void setUsers(List<FriendItemValue> users) {
        this.users = users;
        // Replaces the whole list and refreshes every row. The adapter keeps the caller's list
        // object, so later changes to it show only after a notify call.
        notifyDataSetChanged();
    }

    public int headerCount() {
        return headerValues == null ? 0 : headerValues.size();
    }

    /**
     * Null users count as zero, so headers and footers can show before any friend data is set.
     */
    private int userCount() {
        return users == null ? 0 : users.size();
    }

    public int footerCount() {
        return footerValues == null ? 0 : footerValues.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Registration record for one header: the holder class to create by reflection, the layout to
     * inflate and the value to bind. updateHeader replaces the record rather than changing it.
     */
    static class HeaderValueWrapper {
        Class<? extends HeaderItemViewHolder> headerViewHolderClazz;
        int layoutResId;
        HeaderItemValue headerItemValue;

        public HeaderValueWrapper(Class<? extends HeaderItemViewHolder> headerViewHolderClazz, int layoutResId, HeaderItemValue headerItemValue) {
            this.headerViewHolderClazz = headerViewHolderClazz;
            this.layoutResId = layoutResId;
            this.headerItemValue = headerItemValue;
        }
    }

    /**
     * Same record for a footer, looked up by view type minus 200.
     */
    static class FooterValueWrapper {
        Class<? extends FooterItemViewHolder> footerViewHolderClazz;
        int layoutResId;
        FooterItemValue footerItemValue;

        public FooterValueWrapper(Class<? extends FooterItemViewHolder> footerViewHolderClazz, int layoutResId, FooterItemValue footerItemValue) {
            this.footerViewHolderClazz = footerViewHolderClazz;
            this.layoutResId = layoutResId;
            this.footerItemValue = footerItemValue;
        }
    }

    /**
     * Header and footer clicks get the index within their own part; friend clicks get the bound
     * value.
     */
    public interface OnItemClickListener {
        void onHeaderItemClick(int position);
        void onFooterItemClick(int position);
        void onFriendItemClick(FriendItemValue itemValue);
    }
}
