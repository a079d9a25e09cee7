/*
 * Shows the user's pending friend requests and lets each one be opened for processing. queryData
 * fetches the requests in the background, and refreshToView parses them into FriendsReqItemValue
 * rows. A row is flagged unread when its time is later than the stored last-read timestamp.
 * refreshToView then collapses the alarm, zeroes the unread count and saves the first entry's time
 * as read. When a request is processed and returns RESULT_OK, the rows for that user's uid are
 * removed and the alarm and unread counters are lowered once per removed row. The inner adapter
 * draws each row and switches between the list and the empty-state layout every time it is
 * notified.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.sns_friend.model.FriendsReqItemValue;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.network.http.async.QueryOfflineFriendsReqAsync;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.util.ArrayList;

/** 用户查看添加好友验证提醒协议列表的界面 */
public class FriendsReqListActivity extends DataLoadableActivity
{
    private static final String TAG = FriendsReqListActivity.class.getSimpleName();

    /** 用于启动Intent时的响应码~ */
    public final static int REQUEST_CODE_FOR_PROCESS = 1;

    /**
     * The adapter's notifyDataSetChanged toggles llNoAlarms and listView, so both views must be
     * assigned before the first refresh reaches the adapter.
     */
    private FriendsReqListAdapter listAdapter = null;
    private ListView listView = null;

    // 提醒列表无数据时的提醒布局
    private LinearLayout llNoAlarms = null;

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        customeTitleBarResId = R.id.main_verification_reminders_list_titleBar;
        setContentView(R.layout.sns_friends_req_list_activity);

        // These lookups only work after setContentView has inflated the layout; called earlier,
        // findViewById would return null.
        this.llNoAlarms = findViewById(R.id.main_verification_reminders_list_noAlarmsLL);
        this.listView = findViewById(R.id.main_verification_reminders_list_listView);
        this.listAdapter = new FriendsReqListAdapter(this);
        this.listView.setAdapter(listAdapter);

        setTitle((R.string.verification_reminders_title));
    }

    @Override
    protected void initListeners()
    {
        // Only rows that carry user info can be processed, and they are started with
        // REQUEST_CODE_FOR_PROCESS so that onActivityResult can later remove them. Rows without
        // user info just show a notice.
        this.listView.setOnItemClickListener((parent, view, position, id) ->
        {
            FriendsReqItemValue irv = listAdapter.getItem(position);
            if(irv.getUserInfo() != null)
                startActivityForResult(IntentFactory.createFriendReqProcessIntent(this, irv.getUserInfo()),
                        REQUEST_CODE_FOR_PROCESS);
            else
            {
                new AlertDialog.Builder(FriendsReqListActivity.this)
                        .setCancelable(false)
                        .setTitle($$(R.string.general_prompt))
                        .setMessage($$(R.string.verification_reminders_goto_friendinfo_invalid_data))
                        .setPositiveButton($$(R.string.general_got_it), null)
                        .show();
            }
        });
    }

    /**
     * Runs off the UI thread, so it does no view work and only returns the server query.
     */
    @Override
    protected DataFromServer queryData(String... params)
    {
        // ** 本方法内的代码块运行在非UI线程中 **/

        return QueryOfflineFriendsReqAsync.queryOfflineBeAddFriendsReq(this);
    }

    @Override
    protected void refreshToView(Object fromServerObj)
    {
        // A null result leaves the current list and counters untouched.
        if(fromServerObj != null)
        {
            // The payload is expected to be the raw String response; any other type makes this
            // cast throw.
            String dataObj = (String)fromServerObj;
            ArrayList<UserEntity> respList = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer(dataObj);

            ArrayList<FriendsReqItemValue> reqList = new ArrayList<FriendsReqItemValue>();
            if (respList.size() > 0)
            {
                // Rows strictly newer than this timestamp are unread. For example, if the stored
                // value is 1000, a request at 1500 is unread and one at exactly 1000 is read.
                long latestReadFriendReqTimestamp = PreferencesToolkits.getHasReadLatestFriendReqTimestamp(MyApplication.getInstance2());

                for(UserEntity ue : respList)
                {
                    // Ex10 holds the request time and Ex1 the request message, as parsed from the
                    // server list.
                    long thisTime = CommonUtils.getLongValue(ue.getEx10());
                    String content = ue.getEx1();
                    if(CommonUtils.isStringEmpty(content, true))
                        content = $$(R.string.verification_reminders_list_item_content);

                    // The unread flags are computed before the new timestamp is saved below, so
                    // this opening still marks the requests as unread and the next opening shows
                    // them as read.
                    reqList.add(new FriendsReqItemValue(content, thisTime, thisTime > latestReadFriendReqTimestamp, ue));
                }

                // 将离线添加好友验证通知重置为仅仅一条记录（显示最近一条的内容）
                UserEntity userInfo = respList.get(0);
                // The first entry of the server list supplies the time and user for the single
                // merged alarm, and that time becomes the new last-read mark.
                long firstReqTime = CommonUtils.getLongValue(userInfo.getEx10());
                MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider()
                        .addAddFriendReqMergeAlarm(userInfo.getUser_uid(), userInfo.getNickname(), firstReqTime, 0, true, false);
                MyApplication.getInstance(this).getIMClientManager().getFriendsReqProvider()
                        .setUnreadCount(0, true);
                PreferencesToolkits.setHasReadLatestFriendReqTimestamp(this, firstReqTime);
            }
            else
            {
                // With no requests left, the home-screen alarm flag and the unread count are both
                // cleared.
                MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider()
                        .resetAddFriendReqAlarmFlagNum();
                MyApplication.getInstance(this).getIMClientManager().getFriendsReqProvider()
                        .clearUnreadCount(true);
            }

            // The data is replaced first and then notified, because the notify override decides
            // list versus empty view from getCount().
            listAdapter.setListData(reqList);
            listAdapter.notifyDataSetChanged();
        }
    }

    /** 清除列表项时，同时也要清除对应的“有你的好友请求”首页红条提醒 */
    private void clearAddFriendReqItems(String userUID)
    {
        // The loop runs backwards so that removing at index does not shift rows it has not yet
        // visited. Each matching row, including duplicates for the same uid, decrements the alarm
        // flag and the unread count by one.
        for (int index = listAdapter.getListData().size() - 1; index >= 0; index--)
        {
            FriendsReqItemValue irvi = listAdapter.getListData().get(index);
            if(irvi.getUserInfo() !=null && irvi.getUserInfo().getUser_uid().equals(userUID))
            {
                ((FriendsReqListAdapter) listAdapter).removeItem(index);

                // 清除对应的“有你的好友请求”首页红条提醒
                MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().accumulateFlagNum(1,
                        null, -1);
                MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().addUnreadCount(-1, true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 添加好友完成或拒绝后返回到此处，则立即从当前界面清除对应的添加好友请求项
        if (requestCode == REQUEST_CODE_FOR_PROCESS && resultCode == Activity.RESULT_OK)
        {
            // The processing screen returns the handled user's uid under this extra key, and that
            // uid is matched against each row's user uid.
            String userInfoForInit = (String)data.getStringExtra("__friendInfoForInit__");
            String userUID = userInfoForInit;
            clearAddFriendReqItems(userUID);
        }
    }

    /**
     * 用户邀请请求或其它通知信息列表的适配器类(适用于用户界面中直接列出所有好友的情况)。
     */
    private class FriendsReqListAdapter extends AListAdapter2<FriendsReqItemValue>
    {
        public FriendsReqListAdapter(Activity context)
        {
            super(context, R.layout.sns_friends_req_list_item);
        }

        /**
         * Rows are recycled: the layout is inflated only when convertView is null, and every field
         * is rewritten on each call so that no stale values from a reused row remain.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            boolean isCreate = false;
            if (convertView == null)
            {
                isCreate = true;
            }

            FriendsReqItemValue item = listData.get(position);

            if(isCreate)
                convertView = layoutInflater.inflate(itemResId, null);

            TextView userNickName = convertView.findViewById(R.id.main_verification_reminders_list_item_titleView);
            TextView content = convertView.findViewById(R.id.main_verification_reminders_list_item_msgView);
            TextView dateHumanView = convertView.findViewById(R.id.main_verification_reminders_list_item_dateView);
            ImageView iconView = convertView.findViewById(R.id.main_verification_reminders_list_item_iconView);
            ImageView arrowIco = convertView.findViewById(R.id.multi_chatting_list_view_arrowIco);
            Button rightBtn = convertView.findViewById(R.id.multi_chatting_list_view_agreeBtn);

            userNickName.setText(item.getUserInfo() != null ? item.getUserInfo().getNickname() : null);
            content.setText(item.getContent());
            dateHumanView.setText(item.getDateHuman());

            // Unread requests show the action button and hide the arrow and date. Read ones show
            // the reverse.
            if(item.isUnread())
            {
                rightBtn.setVisibility(ListView.VISIBLE);
                arrowIco.setVisibility(ListView.GONE);
                dateHumanView.setVisibility(ListView.GONE);
            }
            else
            {
                rightBtn.setVisibility(ListView.GONE);
                arrowIco.setVisibility(ListView.VISIBLE);
                dateHumanView.setVisibility(ListView.VISIBLE);
            }

            // 先清除该控件上可能存在的旧加载请求
            Glide.with((Context) context).clear(iconView);

            // 先设置一个通用默认图像
            iconView.setImageResource(R.drawable.default_avatar_yuan_50_3x);

            // 加载头像
            String avatarFileName = null, userUid = null;
            if (item.getUserInfo() != null)
            {
                avatarFileName = item.getUserInfo().getUserAvatarFileName();
                userUid = item.getUserInfo().getUser_uid();
            }

            // Without an avatar file name, the default avatar set above stays in place.
            if (!CommonUtils.isStringEmpty(avatarFileName))
            {
                ImageCacheLoader.loadAvatarImgWithGlide(context, userUid, avatarFileName, iconView, 25,
                        R.drawable.default_avatar_yuan_50_3x, false, false);
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();

            // Any notify, including those from row removal, re-evaluates the empty state. Zero
            // rows hides the list and shows the no-data layout.
            if(this.getCount() <= 0)
            {
                // 无列表项时，显示无数据提示
                llNoAlarms.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            else
            {
                // 否则隐藏之~
                llNoAlarms.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

        }
    }
}
