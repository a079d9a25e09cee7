/*
 * Lists the user's groups in a RecyclerView fed by a GroupsViewModel shared with the host
 * activity. Each LiveData emission replaces the full list in models and reruns the current keyword
 * filter into modelGroups, which is what the adapter shows. The list is reloaded on every resume,
 * when the page becomes visible and after a group is created. When the shown list is empty, the
 * add-group panel takes the list's place.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.logic.sns_group.viewmodel.GroupsViewModel;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊列表 Fragment.
 */
public class GroupsFragment extends DataLoadableFragment {
    private final static String TAG = "GroupsFragment";

    /**
     * 添加新群聊.
     */
    private ViewGroup addGroupLL = null;
    /**
     * 群聊列表视图.
     */
    private RecyclerView groupListView;
    private LinearLayoutManager layoutManager = null;
    /**
     * 群聊列表适配器.
     */
    private GroupsListAdapter groupListAdapter;
    /**
     * Full list from the last non-null LiveData emission; never filtered in place.
     */
    private List<GroupEntity> models;
    /**
     * Filtered subset handed to the adapter; cleared and refilled by every doSearch.
     */
    private List<GroupEntity> modelGroups;
    /**
     * Current filter, kept so a reload reapplies it; "" means no filter.
     */
    private String keyword = "";

    /**
     * Obtained from the activity's ViewModelProvider, so the fragment and GroupsActivity share one
     * instance.
     */
    private GroupsViewModel viewModel4Groups;

    @Override
    protected int contentLayout() {
        return R.layout.groupchat_groups_fragment;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter is null until initViews has run, so a visibility change before that triggers
        // no reload.
        if (this.groupListAdapter != null && isVisibleToUser) {
            // 页面可见时刷新群聊列表数据
            Log.i(TAG, "@@@@2 AA-setUserVisibleHint已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
            this.viewModel4Groups.loadGroupsData();
        }
    }

    /**
     * 按群名称过滤群聊列表.
     *
     * @param query
     */
    public void doSearch(String query) {
        // Requires initViews to have run, since the lists and the adapter are created there, and a
        // non-null query. Matching is a case-sensitive substring test on the group name: with
        // groups "Team A" and "Family", the query "Team" keeps only "Team A".
        modelGroups.clear();
        keyword = query;
        if (keyword.length() > 0) {
            for (GroupEntity model : models) {
                if (model.getG_name().contains(keyword)) {
                    modelGroups.add(model);
                }
            }
        } else {
            modelGroups.addAll(models);
        }
        groupListAdapter.setListData(modelGroups);
    }


    /**
     * The view model must be set here, before initViews, because initDatas subscribes to its
     * LiveData.
     */
    @Override
    public void onCreateAfter() {
        // 获得ViewModel： Fragment 和它宿主的 Activity 就共享了同一个 viewModel
        this.viewModel4Groups = new ViewModelProvider(getActivity()).get(GroupsViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "@@@@2 AA-onResume已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
        // The reload result arrives through the LiveData observer set up in initDatas, not as a
        // return value.
        viewModel4Groups.loadGroupsData();
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        View v = super.initViews(inflater,container);

        this.addGroupLL = (ViewGroup) v.findViewById(R.id.groupchat_groups_list_view_addGroupLL);

        // 群聊列表初始化
        initRecyclerView(v);
        // 群聊列表数据初始化
        initDatas();

        return v;
    }
    @Override
    protected void initListeners() {
        // 当需要添加群聊时
        addGroupLL.setOnClickListener(view -> {
            // A null gid is passed on to the member screen's create intent.
            GroupsFragment.gotoCreateGroup(getActivity(), null);
        });
    }

    /**
     * 群聊列表初始化.
     *
     * @param v
     */
    private void initRecyclerView(View v) {
        groupListView = (RecyclerView) v.findViewById(R.id.groupchat_groups_list_listView);
        groupListView.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.groupchat_groups_listview_divider);
        divider.setDrawable(drawable);
        groupListView.addItemDecoration(divider);
        layoutManager = new LinearLayoutManager(getContext());
        groupListView.setLayoutManager(layoutManager);
        // The clicked position is looked up in the adapter's current, filtered list, so it matches
        // the row on screen.
        groupListAdapter = new GroupsListAdapter(getActivity(), position -> {
            GroupEntity model = groupListAdapter.getListData().get(position);
            if (model != null) {
                // 点击群聊列表中某一行时进入群聊界面
                startActivity(IntentFactory.createGroupChatIntent(getActivity(), model.getG_id(), model.getG_name()));
            }
        }
        );
        groupListView.setAdapter(groupListAdapter);
    }

    /**
     * 群聊列表初始化、LiveData数据监听.
     */
    private void initDatas() {
        models = new ArrayList<GroupEntity>();
        modelGroups = new ArrayList<GroupEntity>();
        // Observed with this fragment as the lifecycle owner. A null emission keeps the old models
        // but still refreshes the adapter and shows the content.
        viewModel4Groups.getGroupsLiveData().observe(this, (groupDTOS) -> {
            if (groupDTOS != null) {
                models = groupDTOS;
                // Reapplies the stored keyword, so an active search survives a reload.
                doSearch(keyword);
            }
            groupListAdapter.notifyDataSetChanged();
            showContent();

            Log.i(TAG, "@@@@2【GroupsFragment】收到reload完成的postValue！");
        });
    }

    /**
     * 去创建新群聊.
     *
     * @param activity
     */
    public static void gotoCreateGroup(Activity activity, String gid) {
        // Started from the activity with REQUEST_CODE_FOR_CREATE_GROUP, so the result reaches the
        // activity's onActivityResult, which GroupsActivity forwards here.
        activity.startActivityForResult(IntentFactory.createGroupMemberActivityIntent(activity, 0, null, true, gid),
                ActivityRequestCode.REQUEST_CODE_FOR_CREATE_GROUP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_CREATE_GROUP) {
            // Only a RESULT_OK return reloads the list (with the new group); a cancelled creation
            // changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                // 数据重新刷新
                viewModel4Groups.loadGroupsData();
            }
        } else {
            // Other request codes are only logged.
            Log.d(TAG, "!!! onActivityResult-> requestCode="+requestCode);
        }
    }

    /**
     * 返回群头像的下载地址.
     */
    public static String getGroupAvatarDownloadURL(String g_id) {
        // The file name is the group id plus ".jpg", for example g_id "123" gives "123.jpg",
        // resolved to a GROUP_AVATAR download URL.
        StringBuilder sb = new StringBuilder();
        sb.append(AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.GROUP_AVATAR, g_id + ".jpg"));
        return sb.toString();
    }


    /**
     * 本地群聊列表数据源.
     */
    private class GroupsListAdapter extends ARecyclerViewAdapter<GroupEntity> {


        public GroupsListAdapter(Activity context, OnItemClickListener onItemClickListener) {
            super(context, R.layout.groupchat_groups_fragment_list_item, onItemClickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // itemResId and layoutInflater come from the base adapter; attachToRoot is false
            // because RecyclerView attaches the row itself.
            View view = layoutInflater.inflate(itemResId, parent, false);
            return new LinearViewHolder(view);
        }

        /**
         * 列表内容填充.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            LinearViewHolder linearViewHolder = (LinearViewHolder) holder;
            GroupEntity model = listData.get(position);
            linearViewHolder.viewGroupName.setText(model.getG_name());
            // For example, a member count of 8 shows as "(8人)".
            linearViewHolder.viewMemberCount.setText("(" + model.getG_member_count() + "人)");
            // INVISIBLE, not GONE, so the icon's space is kept and rows line up whether or not the
            // user owns the group.
            linearViewHolder.viewOwnerIcon.setVisibility(GroupsProvider.isGroupOwner(model.getG_owner_user_uid()) ? View.VISIBLE : View.INVISIBLE);
            linearViewHolder.viewCreateTime.setText("创建于：" + model.getCreate_time());
            // 显示/隐藏群聊聊天时的声音开关图标
            if (PreferencesToolkits.isChatMsgToneOpen(GroupsFragment.this.getActivity(), model.getG_id()) == true) {
                linearViewHolder.viewSilentIcon.setVisibility(View.GONE);
            } else {
                linearViewHolder.viewSilentIcon.setVisibility(View.VISIBLE);
            }

            // 显示群聊头像控件
            Glide.with((Context) context).clear(linearViewHolder.viewGroupIcon);
            // 先重置为默认头像
            linearViewHolder.viewGroupIcon.setImageResource(R.drawable.groupchat_groups_icon_default);
            // Without an id the default icon set above stays; the remaining loader arguments are
            // passed through unchanged.
            if (model.getG_id() != null)
                ImageCacheLoader.loadGroupImgWithGlide(Glide.with(getContext()), model.getG_id(), linearViewHolder.viewGroupIcon, 7, false, -1);
        }

        @Override
        protected void dataSetChanged() {
            // Called when the list data changes: an empty list hides the list and shows the
            // add-group panel, while any rows do the reverse.
            boolean hasDate = getListData().size() > 0;
            GroupsFragment.this.addGroupLL.setVisibility(hasDate ? View.GONE : View.VISIBLE);
            GroupsFragment.this.groupListView.setVisibility(hasDate ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Caches each row's child views once, so binding does not look them up again.
     */
    private class LinearViewHolder extends RecyclerView.ViewHolder {

        ViewGroup layoutOfGotochat = null;
        TextView viewGroupName = null;
        TextView viewCreateTime = null;
        TextView viewMemberCount = null;
        ImageView viewGroupIcon = null;
        ImageView viewOwnerIcon = null;
        ImageView viewSilentIcon = null;

        public LinearViewHolder(View view) {
            super(view);
            this.layoutOfGotochat = (ViewGroup) view.findViewById(R.id.groupchat_groups_list_item_contentLL);
            this.viewGroupName = (TextView) view.findViewById(R.id.groupchat_groups_list_item_nameView);
            this.viewMemberCount = (TextView) view.findViewById(R.id.groupchat_groups_list_item_membernumView);
            this.viewGroupIcon = (ImageView) view.findViewById(R.id.groupchat_groups_list_item_imageView);
            this.viewOwnerIcon = (ImageView) view.findViewById(R.id.groupchat_groups_list_item_ownerView);
            this.viewCreateTime = (TextView) view.findViewById(R.id.groupchat_groups_list_item_createTimeView);
            this.viewSilentIcon = (ImageView) view.findViewById(R.id.groupchat_groups_list_item_silentIconView);
        }
    }
}
