/*
 * Shows a group the user is about to join, reached from a scanned code or the group contacts list,
 * and submits the join request. The intent supplies a "gid_uid" string and the join mode.
 * initViews checks them and calls initDatas. initDatas loads the icon, shows the group from the
 * local list or turns on the server load, works out who shared the group, and subscribes to the
 * three LiveData of JoinGroupViewModel. Results arrive on the main thread through those observers:
 * group details via queryDataAfter, the sharer's profile into sharedByUser, and the join reply
 * into processJoinGroupResult.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rbchat.logic.sns_group.viewmodel.JoinGroupViewModel;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 加群界面（扫码加群或从群通讯录进入）。
 */
public class JoinGroupActivity extends DataLoadableActivity2 {

    // 本界面的ViewModel
    private JoinGroupViewModel viewModel;

    private static final String TAG = JoinGroupActivity.class.getSimpleName();

    /**
     * 通过扫描二维码方式加群的int表示值。
     */
    public static final int JOIN_BY_SCAN_QRCODE = 0;

    /**
     * 通过群通讯录方式加群的int表示值。
     */
    public static final int JOIN_BY_GROUP_CONTACT = 1;

    /**
     * 本次加群的群id。
     */
    private String gid = null;

    /**
     * 二维码分享者的id，可能是本地用户自己，也可能是自己的好友或陌生人。
     */
    private String sharedByUid = null;

    /**
     * 此处为0表示通过扫描二维码加群的，为1表示从通讯录界面点进来的。
     *
     * @see #JOIN_BY_SCAN_QRCODE
     * @see #JOIN_BY_GROUP_CONTACT
     */
    private int joinBy = JOIN_BY_SCAN_QRCODE;

    /**
     * Bound in initViews before initDatas runs; initDatas and the click listener depend on that
     * order.
     */
    private ImageView viewIcon = null;
    private TextView viewName = null;
    private TextView viewDesc = null;
    private Button btnOk = null;
    /**
     * 该群实体对象。
     */
    private GroupEntity groupInfo = null;
    /**
     * 分享者的用户信息对象，可能是以下情况之一：
     * 1 分享者就是自己，则使用本地用户信息对象lu()；
     * 2 分享者是本地好友，则是该好友的信息；
     * 3 分享者是陌生人，则是从网络加载到的用户信息。
     */
    private UserEntity sharedByUser = null;

    @Override
    protected void onCreateAfter() {
        // ViewModelProvider keeps one JoinGroupViewModel for this activity across configuration
        // changes, so requests already running still deliver to a recreated screen.
        viewModel = new ViewModelProvider(this).get(JoinGroupViewModel.class);
    }

    @Override
    protected void initDataFromIntent() {
        // Element 0 is the combined id string and element 1 is the join mode, boxed as an Integer.
        ArrayList list = IntentFactory.parseJoinGroupIntent(getIntent());
        String gidAndUid = (String) list.get(0);
        // 之前约定了gid与sharedByUid硬连接成字符串的格式是"xxxx_uuuu"
        if (gidAndUid != null) {
            try {
                // Splits at the last underscore, so "a_b_42" gives gid "a_b" and sharedByUid "42".
                // With no underscore, lastIndexOf returns -1 and substring(0, -1) throws; the
                // catch logs it and both ids stay null, which initViews then rejects.
                gid = gidAndUid.substring(0, gidAndUid.lastIndexOf("_"));
                sharedByUid = gidAndUid.substring(gidAndUid.lastIndexOf("_") + 1);
                Log.v(TAG, "initDataFromIntent中：gid=" + gid + ", sharedByUid=" + sharedByUid);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        // Read even when the id string was null or failed to split.
        joinBy = (Integer) list.get(1);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        customeTitleBarResId = R.id.groupchat_join_group_title_bar;
        setContentView(R.layout.groupchat_join_group_activity);

        viewIcon = findViewById(R.id.groupchat_join_group_imageView);
        viewName = findViewById(R.id.groupchat_join_group_nameView);
        viewDesc = findViewById(R.id.groupchat_join_group_descView);
        btnOk = findViewById(R.id.groupchat_join_group_okBtn);

        setTitle($$(R.string.join_group_activity_title));

        // 此activity只用于界面显示群信息，数据将由initDatas()中处理
        setLoadDataOnCreate(false);

        // 后续的转发过来gid和分享者uid数据正确性检查
        if (CommonUtils.isStringEmpty(gid, true) || CommonUtils.isStringEmpty(sharedByUid, true)) {
            // promtAndFinish finishes only after the user confirms the dialog; initDatas, and with
            // it every request and observer, is skipped for these ids.
            Log.w(TAG, "无效的群id=" + gid + "、sharedByUid=" + sharedByUid + "(joinBy=" + joinBy + ")！");
            promtAndFinish($$(R.string.join_group_activity_invalid_qrcode));
        } else {
            // 第一子步：尝试加载群基本信息
            initDatas();
        }
    }

    /**
     * Called once from initViews after the ids pass the check; the observers it registers are tied
     * to this activity's lifecycle.
     */
    protected void initDatas() {
        // 加载群头像图片
        loadGroupIcon();
        // 尝试从通讯录中查找此群id是否存在，如果存在说明本地用户已在此群中
        GroupEntity groupInfo = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
        // Found locally means the user is already a member; the grey style marks that state, and a
        // click then opens the chat.
        if (groupInfo != null) {
            btnOk.setText($$(R.string.join_group_activity_btn_text1));
            btnOk.setBackgroundResource(R.drawable.common_btn_lightgray_weixin_2019); // 灰色背景
            btnOk.setTextColor(getResources().getColor(R.color.common_list_light_red_for_text));

            resreshDatas(groupInfo);
        }
        // 本地还无此群信息，则需要从服务器加载
        else {
            btnOk.setText($$(R.string.join_group_activity_btn_text2));
            btnOk.setBackgroundResource(R.drawable.common_btn_lightred_2019);
            btnOk.setTextColor(getResources().getColor(R.color.white));

            // Turns the load-on-create flag, cleared in initViews, back on only for groups missing
            // locally; queryData below is the request that fetches them.
            setLoadDataOnCreate(true);
        }

        // The sharer is resolved in order: the local user, then a roster friend, then a network
        // request whose reply goes to processLoadedSharedByUserInfo.
        if (sharedByUid != null && sharedByUid.equals(lu().getUser_uid())) {
            // 分享者uid恰好是本地用户自己
            sharedByUser = lu();
            Log.v(TAG, "分享者正是本地用户自已：sharedByUid=" + sharedByUid);
        } else {
            if (MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(sharedByUid)) {
                // 分享者恰好是本地好友，从本地好友列表中找到其具体的用户信息
                sharedByUser = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(sharedByUid);
                Log.v(TAG, "分享者是好友：sharedByUid=" + sharedByUid + "，sharedByUser=" + sharedByUser);
            } else {
                Log.v(TAG, "分享者是陌生人，马上开始从网络加载......");
                // 分享者是陌生人：
                // 第二步子步：尝试从网络加载之
                viewModel.loadSharedByUserInfo(sharedByUid);
            }
        }

        // 观察群信息加载请求的结果
        viewModel.getGroupInfoLiveData().observe(this, (dataFromServer) -> {
            queryDataAfter(dataFromServer);
        });

        // 观察发起人用户信息加载请求的结果
        viewModel.getSharedByUserInfoLiveData().observe(this, (dataFromServer) -> {
            // loadSharedByUserInfo may already have run above, but its reply is kept: LiveData
            // hands its latest value to an observer once that observer becomes active.
            processLoadedSharedByUserInfo(dataFromServer);
        });

        // 观察提交加入群聊请求的结果
        viewModel.getJoinGroupSubmitLiveData().observe(this, (dataFromServer) -> {
            processJoinGroupResult(dataFromServer);
        });
    }

    @Override
    protected void initListeners() {
        // The local list is checked again on every click, so a group that reached the list after
        // the screen opened goes straight to the chat without another request.
        btnOk.setOnClickListener(view -> {
            // 进一步查找此群是否已在本地通讯录中
            GroupEntity groupInfo1 = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
            // 已经在群里了，则直接进入群聊天
            if (groupInfo1 != null) {
                startActivity(IntentFactory.createGroupChatIntent(self(), groupInfo1.getG_id(), groupInfo1.getG_name()));
                // 本activity可以从栈中清除了
                finish();
            }
            // 执行到这里说明本群此时还不在通讯录中，则执行加群的网络操作
            else {
                // 显示等待对话框
                showProgress($$(R.string.join_group_activity_join_loading));
                // 执行加群操作
                viewModel.submitJoinGroup(gid, sharedByUid, sharedByUser == null ? sharedByUid : sharedByUser.getNickname(), joinBy);
            }
        });
    }

    /**
     * 处理分享者用户信息的加载结果。
     *
     * @param dataFromServer
     * @see #sharedByUser
     */
    private void processLoadedSharedByUserInfo(DataFromServer dataFromServer) {
        // On any failure sharedByUser stays null, and the join request then sends sharedByUid in
        // place of the sharer's nickname.
        if (dataFromServer != null && dataFromServer.isSuccess()) {
            // 尝试从dataFromServer中解析出sharedByUser对象
            Object jsonOfResult = dataFromServer.getReturnValue();
            if (jsonOfResult != null) {
                // The return value is read as a JSON string; the parsed user, which may be null,
                // replaces sharedByUser.
                this.sharedByUser = HttpRestHelper.parseGetFriendInfoFromServer((String) jsonOfResult);
            } else {
                Log.w(TAG, "processLoadedSharedByUserInfo中jsonOfResult=null!");
            }
        } else {
            Log.w(TAG, "processLoadedSharedByUserInfo中无法解析result内容，因为dataFromServer=" + dataFromServer
                    + "， dataFromServer.isSuccess()?" + (dataFromServer != null ? dataFromServer.isSuccess() : ""));
        }
    }

    /**
     * 显示加群结果。
     *
     * @param dataFromServer 数据结果
     */
    private void processJoinGroupResult(DataFromServer dataFromServer) {
        // The dialog opened by the click is hidden before any check, so an invalid or failed reply
        // does not leave it showing.
        hideProgress();

        // When checkResultValid fails nothing more happens here; the ViewModel has already
        // released its guard, so the user can tap again.
        if (dataFromServer != null && checkResultValid(dataFromServer)) {
            System.out.println("--成功");

            // Only the exact string "1" counts as joined; any other return value, null included,
            // leads to the failure toast.
            boolean joinSucess = "1".equals((String) dataFromServer.getReturnValue());
            // groupInfo must come from the server load in refreshToView; without it even a "1"
            // reply ends in the failure toast, because the steps below store and name the group.
            if (joinSucess && groupInfo != null) {
                // 将此群详细信息添加到本地中
                MyApplication.getInstance2().getIMClientManager().getGroupsProvider().putGroup(groupInfo);
                // 刷新内存中的群(成员信息)数据
                GroupMemberActivity.updateCurrentGroupMemberGroupAfterSubmit(self(), gid, 1);

                // 生成系统提示："你已加群XXX的群聊"
                GChatDataHelper.addSystemInfo_joinGroupSucess(
                        self(), joinBy, (sharedByUser == null ? null : sharedByUser.getNickname())
                        , gid, groupInfo.getG_name(), CommonUtils.getIntValue(groupInfo.getG_member_count()));

                // 刷新此群头像的更新时间戳
                MyApplication.getInstance2().getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(groupInfo);

                WidgetUtils.showToast(this, $$(R.string.join_group_activity_join_sucess), WidgetUtils.ToastType.OK);
                // 进入群聊界面
                startActivity(IntentFactory.createGroupChatIntent(self(), gid, groupInfo.getG_name()));
                // 本activity可以从栈中清除了
                finish();
            } else {
                Log.w(TAG, "扫码加群失败，原因是：joinSucess=" + joinSucess + "， groupInfo=" + groupInfo);
                WidgetUtils.showToast(this, $$(R.string.join_group_activity_join_fail), WidgetUtils.ToastType.WARN);
            }
        }
    }

    private void resreshDatas(GroupEntity groupInfo) {
        if (groupInfo != null) {
            viewName.setText(groupInfo.getG_name());
            viewDesc.setText(ToolKits.i18n(self(), R.string.join_group_activity_group_member_count, groupInfo.getG_member_count()));
        }
    }

    /**
     * 加载群头像图片。
     *
     * @see #gid
     * @see #viewIcon
     */
    public void loadGroupIcon() {
        // The icon is keyed by gid alone, so it can load before the group details arrive; 7 is the
        // corner radius and the drawable is the placeholder.
        ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this), gid,          // 群id
                viewIcon,
                7,    // 圆角半径
                false, R.drawable.groupchat_groups_icon_default_r21px);
    }

    @Override
    protected void queryData(boolean isShowProgressDialog, String loadingTips) {
        super.queryData(isShowProgressDialog, loadingTips);
        // The request runs in JoinGroupViewModel, and its reply comes back through the group-info
        // observer registered in initDatas.
        viewModel.loadGroupInfo(gid);
    }

    @Override
    protected void refreshToView(String result) {
        // A null result and one that does not parse as a group both lead to the not-exists prompt
        // and finish.
        if (result != null) {
            // 尝试将服务器返回的群json字符串转换成GroupEntity对象
            GroupEntity linfo = HttpRestHelper.parseGetGroupInfoFromServer(result);
            if (linfo != null) {
                this.groupInfo = linfo;
                // 显示群信息
                resreshDatas(linfo);
                return;
            }
        }

        // 只要执行到这里来，必定是群不存在或已解散了，显示个提示就finish了，否则后继操作无意义啊
        promtAndFinish($$(R.string.join_group_activity_group_not_exists));
    }

    /**
     * 显示提示框并关闭本activity。
     *
     * @param promptMsg 要提示的内容
     */
    private void promtAndFinish(String promptMsg) {
        // 显示提示内容
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.general_error))
                .setMessage(promptMsg)
                .setPositiveButton(getResources().getString(R.string.general_ok),
                        (dialog, which) -> self().finish())
                .setCancelable(false)
                .show();
    }
}
