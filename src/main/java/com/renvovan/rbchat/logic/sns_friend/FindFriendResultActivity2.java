/*
 * Shows, as a list, the users that a random find-friend request returns for the online status and
 * gender carried in the launching Intent, and opens a user's detail screen when a row is tapped.
 * The DataLoadableActivity base drives the flow through initDataFromIntent, initViews and
 * initListeners, with queryData fetching from the server and refreshToView putting the result on
 * screen. The refresh button asks for confirmation and then calls loadData again. The activity
 * field friendInfoList and the adapter's list are kept pointing at the same list, so that a
 * clicked position maps to the right user.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 以列表方式展示查找朋友功能的检索结果，点击列表项可进入该用户的详情界面。
 */
public class FindFriendResultActivity2 extends DataLoadableActivity
{
    /** 好友列表容器 */
    private RecyclerView friendListView = null;
    /** 好友列表项适配器 */
    private RecyclerViewLinearAdapter friendListViewAdapter = null;
    /** 本界面没有朋友时的提示View */
    private LinearLayout llNoAlarms = null;

    /** 从Intent中取得的查询条件（在线状态、性别），查询时要用到 */
    private String onlineStatusForInit = null;
    private String maleForInit = null;

    /** 当前加载出来的、展示在当前界面上的所有记录集合 */
    private ArrayList<UserEntity> friendInfoList = new ArrayList<UserEntity>();

    /** 右上角的刷新按钮 */
    private Button btnRefresh = null;

    /**
     * Reads the two query conditions by position: element 0 is the online status and element 1 is
     * the gender. A list with fewer than two elements makes get throw IndexOutOfBoundsException.
     */
    @Override
    protected void initDataFromIntent()
    {
        ArrayList<String> retArray = IntentFactory.parseFriendInfoListIntent(this.getIntent());
        onlineStatusForInit = retArray.get(0);
        maleForInit = retArray.get(1);
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        // Set before getCustomeTitleBar is called below, which is where the refresh button is
        // taken from.
        this.customeTitleBarResId = R.id.sns_friend_list_form_titleBar;

        setContentView(R.layout.sns_friend_result_list2);

        ////////////////////////////////////////////////////////////////////
        // 顶部按钮控制
        setTitle(R.string.sns_friend_list_form_title);
        btnRefresh = this.getCustomeTitleBar().getRightGeneralButton();
        btnRefresh.setVisibility(View.VISIBLE);
        // The text is cleared so that only the refresh icon set as the background shows on the
        // button.
        btnRefresh.setText("");
        btnRefresh.setBackgroundResource(R.drawable.common_title_btn_refresh_t);
        ////////////////////////////////////////////////////////////////////

        // 朋友列表无时的提示“容器”UI
        llNoAlarms = (LinearLayout) findViewById(R.id.sns_friend_list_form_noAlarmsLL);
        // 朋友列表容器初始化
        friendListView = (RecyclerView) findViewById(R.id.sns_friend_list_form_listView);

        // 列表初始化
        _initRecyclerView();
    }

    private void _initRecyclerView()
    {
        // Changes to the items do not change the RecyclerView's own size, so it can skip a full
        // relayout when the data changes.
        friendListView.setHasFixedSize(true);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        mDividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.sns_find_friend_result_recyclerview_divider2));
        friendListView.addItemDecoration(mDividerItemDecoration);

        friendListView.setLayoutManager(new LinearLayoutManager(this));

        // The index passed to the click listener is looked up in friendInfoList. This is only
        // correct while that field and the adapter hold the same list, which refreshToView keeps
        // true by passing the same reference to setListData.
        friendListViewAdapter = new RecyclerViewLinearAdapter(this, new ARecyclerViewAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(int index)
            {
                UserEntity chatInfoEntity = friendInfoList.get(index);
                // A null entry is skipped, so tapping it does nothing.
                if(chatInfoEntity != null)
                {
                    // 进入该用户的详情界面
                    startActivity(IntentFactory.createFriendInfoIntent(FindFriendResultActivity2.this, chatInfoEntity));
                }
            }
        });

        // At this point friendInfoList is still the empty list created with the field, so the
        // first pass renders no rows.
        friendListView.setAdapter(friendListViewAdapter);

        // 数据改变通知
        friendListViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initListeners()
    {
        // 右上角“刷新”按钮点击事件
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The reload runs only after the user confirms. Cancel closes the dialog with no
                // other effect.
                new AlertDialog.Builder(FindFriendResultActivity2.this)
                        .setTitle($$(R.string.general_prompt))
                        .setMessage($$(R.string.find_result_refresh))
                        .setPositiveButton($$(R.string.general_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadData();
                                    }
                                })
                        .setNegativeButton($$(R.string.general_cancel), null).show();
            }
        });
    }

    /**
     * Runs a blocking HTTP call with the local user's uid plus the gender and online status read
     * from the Intent. The params argument is not used.
     */
    @Override
    protected DataFromServer queryData(String... params)
    {
        // 完成随机用户查询（阻塞方式调用）
        return HttpRestHelper.submitGetRandomFindFriendsToServer(MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid()
                                                        , maleForInit, onlineStatusForInit);
    }

    /**
     * Receives the server response. A non-null value is treated as a String and parsed into a user
     * list.
     */
    @Override
    protected void refreshToView(Object dataFromServer)
    {
        if(dataFromServer != null)
        {
            ArrayList<UserEntity> dataList = HttpRestHelper.parseGetRandomFindFriendsFromServer((String)dataFromServer);
            // A null parse result becomes an empty list, so the adapter never receives null and
            // the empty-state view can show.
            this.friendInfoList  = dataList != null ? dataList : new ArrayList<UserEntity>();

            ////////////////////////////////////////////////////////////////////
            // 列表数据刷新
            friendListViewAdapter.setListData(friendInfoList);
            // The field and the adapter now share the same new list object.
            friendListViewAdapter.notifyDataSetChanged();
            ////////////////////////////////////////////////////////////////////
        }
        else
        {
            // On a null response, friendInfoList and the rows already shown stay as they were, and
            // only a "no result" prompt is displayed.
            new AlertDialog.Builder(FindFriendResultActivity2.this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage($$(R.string.fint_result_no_result))
                    .setPositiveButton($$(R.string.general_ok), null).show();
        }
    }

    /**
     * Binds UserEntity rows to the layout sns_friend_result_list_item2. It also switches between
     * the list and the empty-state view based on the item count.
     */
    private class RecyclerViewLinearAdapter extends ARecyclerViewAdapter<UserEntity>
    {
        public RecyclerViewLinearAdapter(Activity context, OnItemClickListener onItemClickListener)
        {
            super(context, R.layout.sns_friend_result_list_item2, onItemClickListener);
        }

        /**
         * Returns the activity's current list. When called from the constructor, this is the
         * initial empty list.
         */
        @Override
        protected List<UserEntity> createListData()
        {
            return friendInfoList;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new LinearViewHolder(layoutInflater.inflate(itemResId, parent, false));
        }

        /**
         * The super call is made first, before the row's own fields are filled in.
         */
        public void onBindViewHolder(final RecyclerView.ViewHolder _holder, final int position)
        {
            super.onBindViewHolder(_holder, position);

            LinearViewHolder holder = (LinearViewHolder)_holder;

            // 取得源数据对象
            UserEntity entity = listData.get(position);

            // The second text line shows the signature when one is present and hides the UID
            // label. Otherwise it shows the label together with the user's UID, so a row with an
            // empty or blank signature still shows something.
            holder.viewNikcName.setText(entity.getNickNameWithRemark());
            // 有个性签名时显示签名
            if(!CommonUtils.isStringEmpty(entity.getWhatsUp(), true))
            {
                holder.viewUserUidLabel.setVisibility(View.GONE);
                holder.viewUserUid.setText(entity.getWhatsUp());
            }
            // 否则显示他的UID
            else
            {
                holder.viewUserUidLabel.setVisibility(View.VISIBLE);
                holder.viewUserUid.setText(entity.getUser_uid());
            }

            holder.viewAdavar.setImageResource(R.drawable.default_avatar_yuan_50_3x);

            holder.viewOnlineFlag.setVisibility(entity.isOnline()?View.VISIBLE:View.GONE);
            holder.viewOfflineFlag.setVisibility(entity.isOnline()?View.GONE:View.VISIBLE);

            holder.viewOnlineFlag.setVisibility(View.GONE);
            holder.viewOfflineFlag.setVisibility(View.GONE);

            // Exactly one of the two gender flags is visible. Any user for whom isMan is false
            // gets the woman flag.
            holder.viewSexManFlag.setVisibility(entity.isMan()?View.VISIBLE:View.GONE);
            holder.viewSexWomanFlag.setVisibility(entity.isMan()?View.GONE:View.VISIBLE);

            ////////////////////////////////////////////////////////////////////
            // 头像显示：先显示默认头像，有头像文件时再加载
            Glide.with((Context) context).clear(holder.viewAdavar);
            holder.viewAdavar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            // The avatar is only requested when a file name is present. Otherwise the default
            // avatar set just above stays in place.
            if(!CommonUtils.isStringEmpty(entity.getUserAvatarFileName(), true))
            {
                ImageCacheLoader.loadAvatarImgWithGlide(context, entity.getUser_uid(), entity.getUserAvatarFileName(), holder.viewAdavar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
            }
            ////////////////////////////////////////////////////////////////////
        }

        /**
         * With zero items, the empty-state hint is shown and the list is hidden. With one or more
         * items, the list is shown and the hint is hidden.
         */
        protected void dataSetChanged()
        {
            // 列表刷新后，根据数据集是否空，来隐藏或显示“朋友列表为空”提示UI
            if (getItemCount() <= 0)
            {
                llNoAlarms.setVisibility(View.VISIBLE);
                friendListView.setVisibility(View.GONE);
            } else
            {
                llNoAlarms.setVisibility(View.GONE);
                friendListView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Looks up each row's child views once, when the row is inflated, so that binding a
         * recycled row does not repeat findViewById.
         */
        class LinearViewHolder extends RecyclerView.ViewHolder
        {
            private TextView viewNikcName = null;
            private TextView viewUserUid = null;
            private ImageView viewAdavar = null;
            private TextView viewUserUidLabel = null;
            private TextView viewSexManFlag = null;
            private TextView viewSexWomanFlag = null;
            private TextView viewOnlineFlag = null;
            private TextView viewOfflineFlag = null;

            /**
             * Each field depends on its view ID being present in the item layout.
             */
            public LinearViewHolder(View itemView)
            {
                super(itemView);

                this.viewNikcName = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
                this.viewUserUid = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_uid);
                this.viewAdavar = (ImageView) itemView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
                this.viewUserUidLabel = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
                this.viewSexManFlag = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
                this.viewSexWomanFlag = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
                this.viewOnlineFlag = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView);
                this.viewOfflineFlag = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_statusOfflineFlagView);
            }
        }
    }
}
