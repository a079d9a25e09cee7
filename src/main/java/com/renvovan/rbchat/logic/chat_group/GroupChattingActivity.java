/*
 * Runs the group chat screen, and a world chat variant that isWorldChat() selects, on top of the
 * shared chatting base activity. initViews builds the message list, face and favourites panels,
 * the more-functions panel, the mute checker and the @ helper, then fetches group info from the
 * server. On each server reply the info is written into the group cache and onResume runs again
 * while the screen is resumed, so all cached group state reaches the UI through onResume. Messages
 * come from a provider list that this activity observes to update the adapter, the unread balloon
 * and the notice banner. Sending goes through GMessageHelper. Results from pickers, the camera and
 * other screens come back through onActivityResult.
 */
package com.renvovan.rbchat.logic.chat_group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.renvovan.lan.LanUtil;
import com.renvovan.lan.activity.wallet.SendPacketActivity;
import com.renvovan.lan.adapter.CollectAdapter;
import com.renvovan.lan.network.network.response.CollectResponse;
import com.renvovan.lan.view.NormalDialog;
import com.renvovan.lan.view.ReferDialog;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.logic.chat_group.at.AtWrapper;
import com.renvovan.rbchat.logic.chat_group.impl.GroupChattingMoreUIWrapperX;
import com.renvovan.rbchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageForwardHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageReSendHelper;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rbchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rbchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.renvovan.rbchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rbchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.network.http.async.QueryGroupInfo;
import com.renvovan.rbchat.permission2.PermissionManager;
import com.renvovan.rbchat.sqlite.MessageLanguageTable;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.ActivityResultCode;
import com.renvovan.rbchat.utils.BroadcastToolKits;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * 群聊界面UI实现类。
 */
public class GroupChattingActivity extends AbstractChattingActivity {
    private static final String TAG = "GroupChattingActivity";

    /**
     * Read by the adapter through isShowNickName(). It starts true and onResume overwrites it,
     * first from the per-group preference and then from the cached group's show-nickname menu flag
     * when that menu exists. The later value wins when the two disagree.
     */
    private boolean isShowUserNick = true;

    // * 状态变量开始
    private Button btnBack = null;
    private ViewGroup layoutUserHint = null;
    /**
     * Holds the message-tone switch. Only world chat makes it visible and attaches a listener to
     * it.
     */
    private ViewGroup layoutSilence = null;
    private CheckBox btnSilence = null;
    /**
     * Holds the group-info button. It is visible only in a normal group chat, where initListeners
     * gives the button its click handler.
     */
    private ViewGroup layoutViewGroupInfo = null;
    private Button btnViewGroupInfo = null;
    private TextView viewTitle;
    private ListView listView;
    private ImageView viewSilentIco;
    private Button btnOpenPlusFunctions;
    private EditText txtMsg;
    private Button btnSendVoice;
    private Button btnSend;//发送按钮
    private Button btnOpenFace;//表情按钮
    /**
     * Shows the remaining mute count that the prohibit-speech observer pushes in. Tapping it shows
     * the muted hint.
     */
    private TextView viewProhibit;//禁言
    /**
     * Notice banner whose text setNotify fills from a background translation. Tapping it opens the
     * full notice in a dialog.
     */
    private TextView tvNotify;
    private FaceBoardView faceBoardView;
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
    private LinearLayout layoutChattingRoot = null;
    private LinearLayout llTab;
    /**
     * Favourites grid that the collect tab shows in place of the face board. initCollect fills it.
     */
    private RecyclerView rvCollect;
    private SendImageWrapper menuWindowForSendPic = null;
    private SendVoiceDialog sendVoiceDialog = null;
    /**
     * Container for the more-functions panel that bbsMoreUIWrapper manages. onResume hides it when
     * the user is muted.
     */
    private FrameLayout layoutbottomContent = null;
    /**
     * More-functions panel wrapper that initChatFunctionsUI builds. The face button, the input box
     * and list touches all hide it, so only one bottom panel is open at a time.
     */
    private AbstractMoreUIWrapper bbsMoreUIWrapper = null;
    /**
     * Stays null in world chat. Every use is guarded, so @ handling is skipped there.
     */
    private AtWrapper atWrapper = null;

    /**
     * Message list shared with the adapter. It starts as an empty placeholder, and initToGroup
     * replaces it with the provider's list for this group.
     */
    private ArrayListObservable<Message> chattingDatas = null;
    /**
     * Registered on chattingDatas in initToGroup and removed in deInitToGroup. Both calls use this
     * same instance, so it must not be recreated in between.
     */
    private ObserverMain chattingDatasObserver = null;

    // * 状态变量结束

    private ReferDialog referDialog;
    /**
     * 消息列表的适配器。
     */
    private GroupChattingListAdapter listAdapter;

    /**
     * 主动刷新文件发送/接收等的状态回调observer。
     */
    private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();
    /**
     * Kept in fields so that onDestroy can unregister the same receiver objects that
     * initBroadCastReciever registered.
     */
    private BroadcastReceiver groupNameChangedBR = null;// 群名字被修改广播接收者
    private BroadcastReceiver groupMuteChangedBR = null;// 群禁言状态改变广播接收者

    // 发红包界面的启动器（返回结果不做处理）
    private ActivityResultLauncher<Intent> redPacket = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {});

    /**
     * The assignment comes before super.onCreate, so anything the base class does during creation
     * already sees the group chat type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.chatType = 2;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataFromIntent() {
        super.initDataFromIntent();
        // The parsed list carries the target group id at index 0 and its display name at index 1.
        ArrayList<String> al = IntentFactory.parseBBSChatIntent(this.getIntent());
        this.toId = al.get(0);
        this.toName = al.get(1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        new DataLoadingAsyncTask2<String, Integer, DataFromServer>(this, false) {
            @Override
            protected DataFromServer doInBackground(String... params) {
                return HttpRestHelper.submitGetGroupMembersListFromServer(toId);
            }

            @Override
            protected void onPostExecuteImpl(Object result) {
                // The background step returns the member list response as a string, which is
                // parsed here into member entities.
                ArrayList<GroupMemberEntity> memberList = HttpRestHelper.parseGetGroupMembersListFromServer((String) result);
                // The copy is taken before the current user is removed below, so groupMembers
                // still includes the user while the @ dialog list does not.
                groupMembers = new ArrayList<>(memberList);

                // Maps the uid of each manager or owner (any non-zero is_manager) to that flag, so
                // the adapter can tag their messages. Ordinary members are left out.
                Map<String, Integer> mapTag = new HashMap<>();
                for (GroupMemberEntity member : memberList) {
                    if (member.getIs_manager() != 0) { //判断是管理员或者群主
                        mapTag.put(member.getUser_uid(), member.getIs_manager());
                    }
                }
                // Removes the current user from the dialog list. The loop breaks right after the
                // removal, so the for-each iterator is never advanced past a change to the list.
                for (GroupMemberEntity groupMem : memberList) {
                    if (groupMem.getUser_uid().equals(MyApplication.user.getUser_uid())) {
                        memberList.remove(groupMem);
                        break;
                    }
                }
                listAdapter.setMapTag(mapTag);
                listAdapter.notifyDataSetChanged();
                // For the group owner, an entry whose uid is the group id and whose name is the
                // "all" string is put first. The owner can then @ everyone from the same dialog.
                if (GroupsProvider.isThisGroupOwner(toId)) {//群主可以@所有人
                    memberList.add(0, new GroupMemberEntity(toId, getString(R.string.general_all), ""));
                }
                // When a member is picked, the chosen text and a trailing space are appended to
                // the input. The cursor moves to the end and the keyboard comes back 250 ms later.
                referDialog = new ReferDialog(GroupChattingActivity.this, memberList
                        , selectedContent -> {
                    txtMsg.setText(txtMsg.getText() + selectedContent + " ");
                    txtMsg.setSelection(txtMsg.getText().length());

                    new Handler().postDelayed(
                            () -> LanUtil.show_keyboard_from(GroupChattingActivity.this, txtMsg), 250);
                    return null;
                });
            }
        }.execute();

        // refresh the UI
        boolean temp = PreferencesToolkits.isGroupShowNick(this, toId);
        // Refreshes the list only when the preference value differs from the current flag.
        if (isShowUserNick != temp) {
            isShowUserNick = temp;
            listAdapter.notifyDataSetChanged();
        }

        boolean isOpen = PreferencesToolkits.isChatMsgToneOpen(this, toId);
        // The silent icon is shown when the message tone for this group is off and hidden when it
        // is on.
        viewSilentIco.setVisibility((isOpen) ? View.GONE : View.VISIBLE);

        // * 设置及当前在聊天界面UI前台标识量
        imc().setCurrentFrontGroupChattingGroupID(toId);
        // 主动刷新正在发送中文件的进度UI界面
        imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

        // 群聊时关于消息提醒数的状态重置
        if (this.isWorldChat()) {
            // * 已在聊天界面，清零提醒数
            imc().getAlarmsProvider().getBBSAlarmData().resetFlagNum(true);
        } else {
            // * 已在聊天界面，清零提醒数
            imc().getAlarmsProvider().resetFlagNum(9, toId, 0, true);
            // 从本地缓存中获取到群组信息
            GroupEntity group = imc().getGroupsProvider().getGroupInfoByGid(toId);
            // With no cached group, the title, mute state, menus and notice keep whatever they
            // showed before.
            if (group != null) {
                // (重新)设置标题栏
                updateTitle(group.getG_name());
                // Muting applies only to a non-VIP member who is not a manager, when either that
                // member is muted or the group's silence menu is on. For example, a VIP user or a
                // manager can still type in a silenced group.
                if (MyApplication.user.is_vip() == 0 && group.getIs_manager() == 0 && (group.getIs_muted() == 1 ||
                        (group.getG_menus() != null && group.getG_menus().is_silence() == 1))) {
                    // Disables the whole bottom bar, and hides the more panel and the face tabs so
                    // that no open panel stays usable while muted.
                    LanUtil.setViewAndChildrenEnabled(findViewById(R.id.llBottom), false);
                    txtMsg.setHint(R.string.muted);
                    layoutbottomContent.setVisibility(View.GONE);//隐藏功能

                    llTab.setVisibility(View.GONE);//隐藏表情
                    btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                } else {
                    LanUtil.setViewAndChildrenEnabled(findViewById(R.id.llBottom), true);
                    txtMsg.setHint(getString(R.string.chat_message_input_hint));
                }
                // Menu flags override the nickname preference read earlier. They also switch the
                // adapter into chat-only mode when adding friends is disabled.
                if (group.getG_menus() != null) {
                    isShowUserNick = group.getG_menus().is_show_nickname() == 1;
                    listAdapter.setOnlyChat(group.getG_menus().getNo_add_friend() == 1);
                }
                listAdapter.notifyDataSetChanged();
                // An empty or null notice hides the banner instead of showing it empty.
                setNotify(group.getG_notice());
            }
        }

        // 群成员列表：由onResume开头的后台请求从服务端取回后填入
        groupMembers = new ArrayList<>();
    }

    /**
     * Shows or hides the notice banner. A non-empty notice has every literal "/n" removed, is
     * translated on a worker thread, and is written to the view on the UI thread.
     */
    void setNotify(String temp) {
        if (!LanUtil.isNullOrEmpty(temp)) {
            String notify = temp.replace("/n", "");
            // The translation lookup runs off the main thread. Only the final setText is posted
            // back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String s = MessageLanguageTable.getInstance(getBaseContext()).translate2(notify);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvNotify.setText(s);
                        }
                    });
                }
            }).start();
            // The banner becomes visible right away, before the translation arrives, so it briefly
            // shows its previous text. Selecting the view lets marquee ellipsizing, when set on
            // it, scroll.
            tvNotify.setSelected(true);
            tvNotify.setVisibility(View.VISIBLE);
        } else {
            tvNotify.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Reverses what onResume set up. The front-group marker is cleared, the file progress
        // observer is detached, and the voice dialog is hidden but kept for reuse.
        super.onPause();

        // * 还原当前在聊天界面UI前台标识量
        imc().setCurrentFrontGroupChattingGroupID(null);

        // Tip: 取消文件发送状态主动查看
        imc().getBigFileUploadManager().setFileStatusChangedObserver(null);
        if (sendVoiceDialog != null) sendVoiceDialog.hide();
    }

    @Override
    protected void onDestroy() {
        // Each teardown step runs inside try, so one failure is only logged, and the finally block
        // still calls super.onDestroy.
        try {
            if (sendVoiceDialog != null) sendVoiceDialog.dismiss();
            if (this.listAdapter != null) {
                this.listAdapter.forParentDestraoy();
            }
            // 注销当前群id的消息接收observer
            this.deInitToGroup(this.toId);
            // 注销禁言反响observer
            ProhibitSpeechCheckerProvider.getInstance().getChecker(this.toId).setProhibitObserver(null);

            // The @ wrapper exists only outside world chat, so its cached selections are cleared
            // only there.
            if (!this.isWorldChat()) {
                if (this.atWrapper != null) {
                    this.atWrapper.reset();// 重置atWrapper内部所有缓存的数据
                }
            }

            // 关闭群名称更改后广播接收者
            BroadcastToolKits.groupNameChanged_UNREGISTER(this, groupNameChangedBR);
            // 关闭群禁言状态更改后广播接收者
            BroadcastToolKits.groupMuteChanged_UNREGISTER(this, groupMuteChangedBR);


        } catch (Exception e) {
            Log.e(TAG, "onDestroy 执行失败", e);
        } finally {
            // Placed in finally so that the base class's destroy always runs, even when a step
            // above throws.
            super.onDestroy();
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        this.setContentView(R.layout.chatting_list_view_group);

        // * 初始化重要数据
        this.viewTitle = this.findViewById(R.id.multi_chatting_list_view_titileView);
        this.viewSilentIco = this.findViewById(R.id.multi_chatting_list_view_silentIconView);
        this.txtMsg = this.findViewById(R.id.multi_chatting_list_view_msgEdit);
        this.btnSendVoice = this.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
        this.btnSend = this.findViewById(R.id.multi_chatting_list_view_sendBtn);
        this.btnOpenPlusFunctions = this.findViewById(R.id.multi_chatting_list_view_plusBtn);
        this.btnBack = this.findViewById(R.id.multi_chatting_list_view_backBtn);
        this.viewProhibit = this.findViewById(R.id.multi_chatting_list_view_prohibitText);
        this.tvNotify = this.findViewById(R.id.tvNotify);

        this.layoutUserHint = this.findViewById(R.id.multi_chatting_list_view_userHintForBBS);
        this.layoutSilence = this.findViewById(R.id.multi_chatting_list_view_silenceLayout);
        this.btnSilence = this.findViewById(R.id.multi_chatting_list_view_silenceBtn);
        this.layoutViewGroupInfo = this.findViewById(R.id.widget_title_viewGroupInfoLayout);
        this.btnViewGroupInfo = this.findViewById(R.id.widget_title_right_viewGroupInfoBtn);
        // World chat shows the tone switch and user hint and hides group info. A normal group does
        // the reverse and takes its title from the intent.
        if (this.isWorldChat()) {
            this.layoutSilence.setVisibility(View.VISIBLE);
            this.layoutViewGroupInfo.setVisibility(View.GONE);
            this.layoutUserHint.setVisibility(View.VISIBLE);
        } else {
            this.layoutSilence.setVisibility(View.GONE);
            this.layoutViewGroupInfo.setVisibility(View.VISIBLE);
            this.layoutUserHint.setVisibility(View.GONE);

            // The title starts as the name from the intent. onResume and the rename broadcast
            // replace it with the cached or new group name.
            this.updateTitle(this.toName);
        }

        //聊天消息用于显示的ListView
        this.listView = this.findViewById(R.id.multi_chatting_list_view_listView);
        // Creates listAdapter, which initToGroup and initFaceUI's listeners rely on. That is why
        // this call runs before them.
        this.initListViewAndAdapter();

        this.layoutChattingRoot = this.findViewById(R.id.multi_chatting_list_view_rootLL);
        this.llTab = this.findViewById(R.id.llTab);
        this.rvCollect = this.findViewById(R.id.rvCollect);
        this.layoutbottomContent = this.findViewById(R.id.multi_chatting_list_view_bottomContentFL);

        // The image wrapper has to exist before the more-panel actions and onActivityResult use
        // it.
        this.menuWindowForSendPic = new SendImageWrapper(this, this.layoutChattingRoot, this.toId, Const.CHAT_TYPE_GROUP$CHAT);

        // initFaceUI, initToGroup and initCollect assign faceBoardView, the message list and
        // rvCollect, which the tab listeners and the showLayout call below use.
        this.initChatFunctionsUI();
        this.initFaceUI();
        this.initToGroup();
        this.initProhibitSpeechChecker();
        initCollect();
        ImageView tabEmoji = findViewById(R.id.tabEmoji);
        ImageView tabCollect = findViewById(R.id.tabCollect);
        // The two tabs switch between the favourites grid and the face board. Only one of the two
        // is visible at a time, and only the selected tab gets the highlight background.
        tabCollect.setOnClickListener(v -> {
            tabEmoji.setBackground(null);
            tabCollect.setBackgroundResource(R.drawable.shape_f6);
            rvCollect.setVisibility(View.VISIBLE);
            faceBoardView.setVisibility(View.GONE);
        });
        tabEmoji.setOnClickListener(v -> {
            tabCollect.setBackground(null);
            tabEmoji.setBackgroundResource(R.drawable.shape_f6);
            faceBoardView.setVisibility(View.VISIBLE);
            rvCollect.setVisibility(View.GONE);
        });
        // Opens a dialog showing whatever the banner currently holds, which may be the translated
        // notice.
        this.tvNotify.setOnClickListener(v -> {
            new NormalDialog(GroupChattingActivity.this, getString(R.string.team_notice),
                    tvNotify.getText().toString(), "", getString(R.string.general_ok), () -> null).show();
        });
        // Opens the face board layout once at start. The llTab row around it still decides whether
        // it is visible.
        faceBoardView.showLayout();

        // Loads group info from the server for this user. The reply refreshes the cache and then
        // the screen.
        new DataLoadingAsyncTask2<String, Integer, DataFromServer>(this) {
            @Override
            protected DataFromServer doInBackground(String... params) {
                DataFromServer d = HttpRestHelper.submitGetGroupInfoToServer(toId, MyApplication.user.getUser_uid());

                return d;
            }

            @Override
            protected void onPostExecuteImpl(Object result) {

                if (result != null) {
                    String json = (String) result;
                    // Three negations equal one, so parsing only goes ahead when the reply string
                    // is non-empty.
                    if (!!!LanUtil.isNullOrEmpty(json)) {
                        GroupEntity g = HttpRestHelper.parseGetGroupInfoFromServer(json);

                        // Stores the fresh group in the cache, and onResume reads it back from
                        // there through getGroupInfoByGid.
                        MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().updateGroup(g);
                        // Calls onResume directly, while the screen is resumed, to rerun its
                        // refresh against the updated cache. This repeats everything in onResume,
                        // including both member-list requests.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            onResume(); //重新刷新数据
                        }
                    }
                }
            }

            @Override
            protected void onPostExecuteFailImpl(Object result) {
            }
        }.execute();

        // The @ wrapper and its text watchers are only set up for normal groups.
        if (!this.isWorldChat()) {
            this.initAtWrapper();
        }
    }

    @Override
    protected void initListeners() {
        // The voice dialog opens only after the record-audio permission is granted. It is created
        // once and reused afterwards.
        this.btnSendVoice.setOnClickListener(view -> {
            PermissionManager.requestPermission_RECORD_AUDIO(GroupChattingActivity.this, (observable, extraData) -> {
                listAdapter.showLastItem();
                if (sendVoiceDialog == null) {
                    sendVoiceDialog = new SendVoiceDialog(GroupChattingActivity.this, toId, Const.CHAT_TYPE_GROUP$CHAT);
                }
                sendVoiceDialog.show();
            }, null);
        });
        // The callback clears the input, drops any quote, counts the send toward the mute checker
        // and clears @ targets. It runs only when the send helper notifies the observer.
        this.btnSend.setOnClickListener((view) -> {
            GroupChattingActivity.this.sendPlainTextMessage(new ObserverMain() {
                @Override
                public void updateInMain(Observable o, Object arg) {
                    // 清空输入框

                    txtMsg.setText("");
                    if (quote4InputWrapper != null) {
                        quote4InputWrapper.cancelQuote();
                    }
                    //更新禁言观察数据
                    ProhibitSpeechCheckerProvider.getInstance().getChecker(toId).updateForSend();
                    // After a send the @ targets are cleared, so they do not carry over into the
                    // next message.
                    if (!isWorldChat() && atWrapper != null) {
                        atWrapper.reset();
                    }
                }
            });
        });

        viewProhibit.setOnClickListener(v -> hintForProhibit()); //点击后提示被禁言

        this.btnBack.setOnClickListener(view -> {
            GroupChattingActivity.this.finish();
        });

        // The tone switch is global to world chat and stored under the key "-1", not under this
        // group's id.
        if (this.isWorldChat()) {
            // * 是否接收消息铃声开关监听处理（只在BBS界面出现有这个开关）
            this.btnSilence.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Checked means the tone is turned off. The switch knob moves right when checked
                // and left when unchecked.
                if (isChecked) {
                    PreferencesToolkits.setChatMsgToneOpen(self(), false, "-1");
                    btnSilence.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
                    btnSilence.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                    WidgetUtils.showToast(self(), $$(R.string.bbs_group_chatting_msg_tone_opend), WidgetUtils.ToastType.OK);
                } else {
                    PreferencesToolkits.setChatMsgToneOpen(self(), true, "-1");
                    btnSilence.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
                    btnSilence.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    WidgetUtils.showToast(self(), $$(R.string.bbs_group_chatting_msg_tone_closed), WidgetUtils.ToastType.OK);
                }
            });
            // * 取出配置文件中是否接收消息铃声的设置信息并显示到UI上
            this.btnSilence.setChecked(!PreferencesToolkits.isChatMsgToneOpen(this, "-1"));
        } else {
            // In a normal group, the title button opens the group info screen for toId.
            this.btnViewGroupInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QueryGroupInfo.gotoWatchGroupInfo(self(), toId, null);
                }
            });
        }

        this.initChatFunctionsLisnter();

        // Hands the list and adapter to the base class, which sets up the shared list listeners.
        super.initListViewListenersImpl(this, this.listView, this.listAdapter);
    }

    @Override
    protected void initBroadCastReciever() {
        super.initBroadCastReciever();

        // 改变群名称的处理
        BroadcastToolKits.groupNameChanged_REGISTER(this, this.groupNameChangedBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other groups are only logged. The title changes only when the gid
                // matches this screen's group.
                String gid = intent.getStringExtra("gid");
                String newGroupName = intent.getStringExtra("newGroupName");

                Log.i(TAG, "【群名称被修改】收到 (gid=" + gid + "，newGroupName=" + newGroupName + ") 已被修改的广播通知！");
                // A null gid never matches, so a broadcast without the extra is ignored.
                if (gid != null && gid.equals(toId)) {
                    updateTitle(newGroupName);

                    Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
                }
            }
        });

        // 改变群禁言状态处理
        BroadcastToolKits.groupMuteChanged_REGISTER(this, this.groupMuteChangedBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String gid = intent.getStringExtra("gid");

                Log.i(TAG, "【群禁言状态】收到 (gid=" + gid + ") 禁言状态变更的广播通知！");
                // Fetches group info again, and onResume then applies the new mute state to the
                // input bar.
                if (gid != null && gid.equals(toId)) {
                    // 刷新界面
                    // Tip: 禁言逻辑在 onResume() 中处理
                    refreshData();

                    Log.i(TAG, "【群禁言状态】当前聊天界面刷新成功！");
                }
            }
        });
    }


    /**
     * 初始化消息ListView相关的状态变量.
     */
    private void initListViewAndAdapter() {
        // An empty placeholder that exists until initToGroup swaps in the provider's list.
        if (this.chattingDatas == null) {
            this.chattingDatas = new ArrayListObservable<>();
        }

        // 实例化主动显示最后一页的bwWrapper
        unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this
                , R.id.multi_chatting_list_view_unreadBallonBtn) {
            @Override
            protected void fireOnClickBallon() {
                if (listAdapter != null) {
                    listAdapter.showLastItem();
                }
            }
        };

        // 实例化listview的adapter
        this.listAdapter = new GroupChattingListAdapter(this, this.listView, this.chatType, this.toId);
        // Binds the adapter. Its data list is set later, in initToGroup.
        this.listView.setAdapter(listAdapter);
    }

    /**
     * 初始化表情UI相关的状态变量.
     */
    private void initFaceUI() {
        // * 初始化表情相关的UI
        this.btnOpenFace = this.findViewById(R.id.multi_chatting_list_view_openFaceBtn);
        this.faceBoardView = this.findViewById(R.id.i_faceboard);
        // Hands the input box to the face board so that the faces it offers can be placed there.
        this.faceBoardView.setInputEt(txtMsg);
        // Whenever the soft keyboard opens, the face tab row is hidden and the face button goes
        // back to its face icon, so the keyboard and the face panel never show together.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(getWindow().getDecorView());
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                llTab.setVisibility(View.GONE);
                btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
            }

            @Override
            public void onSoftKeyboardClosed() {
            }
        });
        // * 给表情按钮相关控件添加事件监听器
        super.initFaceListenersImpl(this, this.faceBoardView, this.txtMsg);
        // The face button closes the more panel first and then, 50 ms later, toggles the face row.
        // Closing it brings the keyboard back, and opening it hides the keyboard and shows the
        // board.
        this.btnOpenFace.setOnClickListener(view -> {
            bbsMoreUIWrapper.hide();
            new Handler().postDelayed(() -> {
                if (llTab.getVisibility() == View.VISIBLE) {
                    llTab.setVisibility(View.GONE);
                    btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                    LanUtil.show_keyboard_from(this, txtMsg);
                } else {
                    llTab.setVisibility(View.VISIBLE);
                    btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
                    LanUtil.hide_keyboard_from(this, txtMsg);
                    faceBoardView.showLayout();
                }
            }, 50);

        });
    }

    /**
     * 初始化逻聊功能相关UI部分
     */
    private void initChatFunctionsUI() {
        // 实例化群聊界面更多功能UI操作包装器
        this.bbsMoreUIWrapper = new GroupChattingMoreUIWrapperX(this, this.layoutbottomContent) {
            // Maps the more-panel action codes, named in the comments, to their flows. Every
            // branch except the red packet hides the panel afterwards, and an unlisted code does
            // nothing.
            @Override
            protected void fireChatFunctionsAction(int actionType) {
                //「相册」
                if (actionType == 1) {
                    menuWindowForSendPic.doChoosePhoto();// 开启从相册选择图片进行发送吧
                    this.hide();
                }
                //「拍照」
                else if (actionType == 2) {
                    menuWindowForSendPic.doTakePhoto();// 开启拍照后再发送的流程吧
                    this.hide();
                }
                //「发送文件」
                else if (actionType == 3) {
                    SendFileHelper.openFileChooser(GroupChattingActivity.this);
                    this.hide();
                }
                //「小视频」
                else if (actionType == 4) {
                    // Recording starts only after both camera and record-audio permissions are
                    // granted. The result comes back under SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY.
                    PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(GroupChattingActivity.this, (observable, extraData) -> {
                        Intent intent = IntentFactory.createShortVideoRecordActivityIntent(GroupChattingActivity.this.self());
                        ActivityCompat.startActivityForResult(GroupChattingActivity.this.self(), intent, ActivityRequestCode.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY, null);
                    }, null);
                    this.hide();
                }
                //「红包」
                else if (actionType == 101) {
                    // Starts the red packet screen through the launcher for this group. Its result
                    // is ignored, and the panel stays open.
                    redPacket.launch(SendPacketActivity.Companion.getIntent(GroupChattingActivity.this, 2, GroupChattingActivity.this.toId));
                }
                //「分享联系人」
                else if (actionType == 7) {
                    // 构造启动通讯录选择界面的Intent（单聊目标过滤器）
                    Intent intent = IntentFactory.createTargetChooseActivityIntent(GroupChattingActivity.this.self(), 2, null,
                            TargetSourceFilterFactory.createTargetSourceFilter4UserContact(GroupChattingActivity.this.chatType, GroupChattingActivity.this.toId),
                            null, null, null, null);
                    // * 启动通讯录选择界面
                    ActivityCompat.startActivityForResult(GroupChattingActivity.this.self(), intent, ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE, null);

                    this.hide();
                }
                //「群名片」
                else if (actionType == 8) {
                    // 构造启动通讯录选择界面的Intent（群聊目标过滤器）
                    Intent intent = IntentFactory.createTargetChooseActivityIntent(GroupChattingActivity.this.self(), 4, null, null,
                            TargetSourceFilterFactory.createTargetSourceFilter4GroupContact(GroupChattingActivity.this.chatType, GroupChattingActivity.this.toId),
                            null, null, null);
                    // * 启动通讯录选择界面
                    ActivityCompat.startActivityForResult(GroupChattingActivity.this.self(), intent, ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE, null);

                    this.hide();
                }
                //「位置共享」
                else if (actionType == 6) {
                    // 构造启动共享位置选择Activity的Intent
                    Intent intent = IntentFactory.createGetLocationActivityIntent(GroupChattingActivity.this.self());
                    // * 启动共享位置选择Activity的Intent
                    ActivityCompat.startActivityForResult(GroupChattingActivity.this.self(), intent, ActivityRequestCode.REQUEST_CODE_FOR_GET_LOCATION, null);

                    this.hide();
                }
                //「@」
                else if (actionType == 9) {
                    if (atWrapper != null) {
                        // * 启动@对像选择Activity
                        atWrapper.showAtUserActivity(true);
                    }

                    this.hide();
                }
            }

            @Override
            protected boolean isForBBS() {
                // Lets the panel wrapper know whether it serves world chat.
                return isWorldChat();
            }
        };
    }

    private void initChatFunctionsLisnter() {
        // The plus button hides the keyboard and the face board. When the more panel is closed,
        // its switch is delayed 50 ms; when it is open, the switch runs at once.
        this.btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ToolKits.hideInputMethod(self(), txtMsg);
                faceBoardView.hideLayout();
                if (!bbsMoreUIWrapper.isShowing()) {
                    layoutbottomContent.postDelayed(this::switchBottomContent, 50);
                } else
                    switchBottomContent();
            }

            // Calls auto() on the panel wrapper, hides the face row and scrolls to the last
            // message.
            private void switchBottomContent() {
                bbsMoreUIWrapper.auto();
                llTab.setVisibility(View.GONE);
                listAdapter.showLastItem();
            }
        });

        this.txtMsg.setOnClickListener(view -> {
            listAdapter.showLastItem();
            bbsMoreUIWrapper.hide();
        });
        this.txtMsg.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                bbsMoreUIWrapper.hide();
            }
        });
        // All three callbacks re-evaluate the input text. beforeTextChanged still sees the old
        // text, but afterTextChanged runs last, so the final state matches the new text.
        this.txtMsg.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                autoSwitchSendAndPlusBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                autoSwitchSendAndPlusBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {
                autoSwitchSendAndPlusBtn();
            }

            // Empty input shows the plus button and hides send; any text does the opposite. So
            // only one of the two buttons is ever visible.
            private void autoSwitchSendAndPlusBtn() {
                String s = txtMsg.getText().toString();
                if (s == null || s.length() <= 0) {
                    btnSend.setVisibility(View.GONE);
                    btnOpenPlusFunctions.setVisibility(View.VISIBLE);
                } else {
                    btnSend.setVisibility(View.VISIBLE);
                    btnOpenPlusFunctions.setVisibility(View.GONE);
                }
            }

        });
        // Down, up and move touches on the list close the keyboard and both bottom panels.
        // Returning false leaves the event unconsumed, so the list still scrolls and handles
        // clicks.
        listView.setOnTouchListener((v, event) -> {
            // 触摸消息列表时收起输入法及底部面板
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
                    bbsMoreUIWrapper.hide();
                    llTab.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    private void initProhibitSpeechChecker() {
        ProhibitSpeechCheckerProvider.getInstance().getChecker(this.toId).setProhibitObserver((observable, extraData) -> {
            // The checker sends an int pair. Anything that is not exactly two ints is ignored.
            int[] d = (int[]) extraData;
            if (d != null && d.length == 2) {
                int dw = d[0];
                // State 0 shows the counter starting at 30. State 1 hides it and toasts that the
                // mute was lifted. State 2 shows the count from the pair's second value, for
                // example 12.
                if (dw == 0) {
                    viewProhibit.setVisibility(View.VISIBLE);
                    viewProhibit.setText(String.valueOf(30));
                } else if (dw == 1) {
                    viewProhibit.setVisibility(View.GONE);
                    WidgetUtils.showToast(GroupChattingActivity.this, $$(R.string.bbs_send_message_prohibit_cancel), WidgetUtils.ToastType.OK);
                } else if (dw == 2) {
                    if (viewProhibit.getVisibility() != View.VISIBLE) {
                        viewProhibit.setVisibility(View.VISIBLE);
                    }
                    viewProhibit.setText(String.valueOf(d[1]));
                }
            }
        });
    }

    /**
     * 初始化当前群的聊天消息处理逻辑相关的.
     */
    private void initToGroup() {
        // The observer is created before the list is fetched, so it can be registered at once and
        // no change is missed before it is attached.
        this.chattingDatasObserver = createChattingDatasObserver();
        // Replaces the placeholder list with the provider's list for this group, which the
        // observer and the adapter both use from here on.
        this.chattingDatas = this.imc().getGroupsMessagesProvider().getMessages(this, this.toId);
        this.chattingDatas.addObserver(this.chattingDatasObserver);

        // 设置要显示消息的数据给listadapter
        this.listAdapter.setListData(this.chattingDatas.getDataList());
        // When no single message is highlighted and jumped to, the list scrolls to the newest item
        // instead.
        listAdapter.notifyDataSetChanged();
        //判断是不是需要跳转到某一行
        if (!doHighlightOnceMessage(listView)) {
            // 启动后立即显示最后一条item(否则默认会显示第一行哦)
            this.listAdapter.showLastItem();
        }
    }

    /**
     * 用于注销当前聊天fid的历史存储消息处理逻辑.
     */
    private void deInitToGroup(String gid) {
        // Looks up the same provider list for the gid again and detaches the observer from it. If
        // either is null, nothing is removed.
        this.chattingDatas = this.imc().getGroupsMessagesProvider().getMessages(this, gid);
        if (this.chattingDatas != null && this.chattingDatasObserver != null) {
            this.chattingDatas.removeObserver(this.chattingDatasObserver);
        }
    }

    /**
     * 初始化AtMessage功能包装器对象.
     */
    private void initAtWrapper() {
        // Created per group id and reset on send and in onDestroy.
        this.atWrapper = new AtWrapper(this, this.toId);

        //监听输入框文本的变化
        TextWatcher atTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (atWrapper != null) {
                    atWrapper.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                if (atWrapper != null) {
                    atWrapper.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (atWrapper != null) {
                    atWrapper.afterTextChanged(s);
                }
            }
        };

        //绑定AtWrapper的输入监听器（以便正确生成复杂文本输入框中的"@网名"数据）
        this.txtMsg.addTextChangedListener(atTextWatcher);

        //监听AtWrapper对输入框的具体操作事件
        AtWrapper.AtTextChangeListener atTextChangeListener = new AtWrapper.AtTextChangeListener() {
            @Override
            public void onTextAdd(String content, int start, int length) {
                // Inserts the wrapper's text at the given offset. The length argument is not used.
                GroupChattingActivity.this.txtMsg.getEditableText().insert(start, content);
                //txtMsg.getEditableText()输入框
                //start从哪一个位置开始
                //length插入内容的长度
            }

            @Override
            public void onTextDelete(int start, int end) {
                GroupChattingActivity.this.txtMsg.getEditableText().replace(start, end + start - 1, "");
            }
        };

        // Lets the wrapper change the input box through the two callbacks above.
        this.atWrapper.setTextChangeListener(atTextChangeListener);
    }

    /**
     * 更新界面的标题栏的显示.
     *
     * @param title
     */
    private void updateTitle(String title) {
        // Also updates toName, so later uses of the name follow a rename.
        this.toName = title;
        this.viewTitle.setText(this.toName);
    }

    private ObserverMain createChattingDatasObserver() {
        return new ObserverMain() {
            @Override
            public void updateInMain(Observable o, Object arg) {
                // Only list-update events are handled. Any other argument type leaves the screen
                // untouched.
                if (arg instanceof ArrayListObservable.UpdateDataToObserver) {
                    GroupChattingActivity.this.listAdapter.notifyDataSetChanged();
                    ArrayListObservable.UpdateDataToObserver arg1 = (ArrayListObservable.UpdateDataToObserver) arg;
                    // Messages the user sent always scroll to the bottom. An incoming add while
                    // the user is reading older items bumps the unread balloon instead, and any
                    // other case scrolls to the bottom.
                    if (arg1.getExtraData() != null
                            && ((Message) arg1.getExtraData()).isOutgoing()) {// 如果是自已发出的消息，则要去显示最后一行
                        if (GroupChattingActivity.this.listAdapter != null) {
                            GroupChattingActivity.this.listAdapter.showLastItem();
                        }
                    }
                    //如果当前列表屏幕显示不是最后一项（即有消息接收时用户手动向上翻看了历史）
                    else if (!GroupChattingActivity.this.listAdapter.isLastItemVisible()) {
                        // 只在消息为添加时
                        if (arg1 != null && arg1.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                            // 就把未读消息条数+1
                            if (unreadMessageBallonWrapper != null) {
                                // Adds one per added message, so three arrivals while scrolled up
                                // show a count of 3.
                                unreadMessageBallonWrapper.addUnreadCount(1);
                            }
                        }
                    } else {
                        if (GroupChattingActivity.this.listAdapter != null) {
                            GroupChattingActivity.this.listAdapter.showLastItem();
                        }
                    }

                    // Only messages whose text starts with the all-members announcement marker
                    // (as GroupInfoActivity sends a new notice) update the cached notice and the
                    // banner; every other update only affects scrolling. The text is the original
                    // one (before any translation), plain or in the chat box's JSON form.
                    Message msg = (Message) arg1.getExtraData();
                    // Prefers getOldText over getText when it is set. An event without a message
                    // yields null, and notice handling is skipped.
                    String raw = msg == null ? null : (msg.getOldText() != null ? msg.getOldText() : msg.getText());
                    // Text sent from this screen is a JSON object with a text key, so the inner
                    // text is pulled out. A parse failure is logged and the raw string is kept.
                    if (raw != null && raw.contains("\"text\"")) {
                        try {
                            raw = (String) new Gson().fromJson(raw, Map.class).get("text");
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                    String noticeMark = "@所有人\n【群公告】";
                    // For a raw string made of the marker followed by "Meeting at noon", newText
                    // becomes "Meeting at noon".
                    if (raw != null && raw.startsWith(noticeMark)) {
                        String newText = raw.substring(noticeMark.length());
                        GroupEntity group = imc().getGroupsProvider().getGroupInfoByGid(toId);
                        if (group != null) {
                            // Writing the notice into the cached group keeps it in place when
                            // onResume later re-reads the cache.
                            group.setG_notice(newText);
                            setNotify(group.getG_notice());
                        }
                    }
                }
            }
        };
    }

    private ObserverMain createFileStatusChangedObserver() {
        return new ObserverMain() {
            @Override
            protected void updateInMain(Observable observable, Object data) {
                // Null updates are ignored. Any other value redraws the whole list, which
                // refreshes file progress rows.
                if (data == null) {
                    return;
                }

                GroupChattingActivity.this.listAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * 发送文本消息统一入口。
     */
    protected void sendPlainTextMessage(ObserverMain uiUpdateObserver) {
        // Non-empty input is wrapped as a JSON object with a language key holding the app language
        // and a text key holding the input. For "hi", text becomes "hi" inside that object.
        String content = txtMsg.getText().toString();
        // Empty input skips the wrapping and is passed on as the empty string unchanged.
        if (!TextUtils.isEmpty(content)) {
            Map<String, Object> mContent = new HashMap<>();
            mContent.put("language", LanUtil.getAppLanguage(GroupChattingActivity.this));
            mContent.put("text", content);

            Gson gson = new Gson();
            content = gson.toJson(mContent);
        }

        this.sendPlainTextMessage(content, uiUpdateObserver);
    }

    /**
     * 发送文本消息统一入口。
     */
    public void sendPlainTextMessage(String str, ObserverMain uiUpdateObserver) {
        // Logs the current @ targets before sending, when the @ wrapper exists.
        if (atWrapper != null) {
            Log.i(TAG, "@@ 当前被@的对象有：" + Arrays.toString(atWrapper.getAtUsers().toArray()));
        }
        // The @ targets and the quote are attached only when their wrappers exist, and null is
        // passed otherwise. The observer receives the send result for the UI update.
        GMessageHelper.sendPlainTextMessageAsync(GroupChattingActivity.this
                , this.toId
                , str
                , atWrapper != null ? atWrapper.getAtUsers() : null
                , (quote4InputWrapper != null) ?
                        quote4InputWrapper.getQuoteMeta(this.chatType, this.toId) : null
                , uiUpdateObserver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests 1001 and 1002, together with PHOTO_EDIT, are all routed to the image wrapper.
        // Any unmatched request code is only seen by the base class.
        if (requestCode == 1001 ||
                requestCode == 1002 ||
                requestCode == ActivityRequestCode.PHOTO_EDIT) {
            // 拍照或选择相册图片后的裁剪后的处理
            this.menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
        } else if (requestCode == ActivityRequestCode.CHOOSE_FILE_RESULT_FROM_ACTIVITY) {
            // 文件选择完成后的发送
            SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, Const.CHAT_TYPE_GROUP$CHAT, this.toId, null);
        } else if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_VIEW_GROUP_INFO) {
            // 返回指定结果码时关闭当前聊天界面
            if (resultCode == ActivityResultCode.RESULT_CODE_FOR_DISMISS_GROUP || resultCode == ActivityResultCode.RESULT_CODE_FOR_QUIT_GROUP) {
                // The screen closes only when the group was dismissed or the user quit it. Other
                // result codes keep it open.
                this.finish();
            }
        }
        // 小视频录制完成后的发送
        else if (requestCode == ActivityRequestCode.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY) {
            super.onActivityResult_shortVideoRecordComplete(data);
        }
        // 联系人（通讯录）选择完成后的发送
        else if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE) {
            super.onActivityResult_contactTargetSelectedComplete(this, this.listAdapter, data);
        }
        // 会话记录转发时目标联系人选择完成后的发送
        else if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_FORWARD_TARGET_CHOOSE) {
            super.onActivityResult_forwardTargetSelectedComplete(this, this.listAdapter, data);
        }
        // 位置共享所选择的位置完成后的发送
        else if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_GET_LOCATION) {
            super.onActivityResult_locationSelectedComplete(this, data);
        }
        // 所@对像目标选择完成后的相应UI动作
        else if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_AT_TARGET_CHOOSE) {
            // With no @ wrapper the result is dropped, and the keyboard is not reopened.
            if (this.atWrapper != null) {
                this.atWrapper.onActivityResult_atTargetSelectedComplete(this, this.listAdapter, this.toId, data);
                showInputMethodForEdit(null);
            }
        }
    }

    @Override
    protected boolean messageCanBeRevoke(Message message) {
        // Null messages and types 90 and 91 can never be revoked, whoever sent them.
        if (message == null
                || message.getMsgType() == 90
                || message.getMsgType() == 91) {
            // 这些类型的消息不支持撤回
            return false;
        } else {
            // 群主可以撤回本群全部成功消息
            if ((GroupsProvider.isThisGroupOwner(toId) &&
                    ((message.isOutgoing() && message.getSendStatus() == 1) || !message.isOutgoing()))) {
                // The owner may revoke any incoming message, and their own messages when
                // sendStatus is 1, with no time limit applied.
                return true;
            }
            // 自已发送的成功消息，可撤回
            if (message.isOutgoing() && message.getSendStatus() == 1) {
                // For a non-owner, their own message with sendStatus 1 can be revoked only while
                // messageIsNotTimeoutForRevoke allows it.
                return this.messageIsNotTimeoutForRevoke(message);
            }
        }

        // Anything else is refused, for example a non-owner's incoming message or an own message
        // whose sendStatus is not 1.
        return false;
    }

    @Override
    protected EditText getMsgEditText() {
        // Hands the base class this screen's input box.
        return this.txtMsg;
    }

    @Override
    protected AbstractChattingListAdapter getChattingListAdapter() {
        // Hands the base class this screen's list adapter.
        return this.listAdapter;
    }

    @Override
    protected void notifyListDataSetChanged() {
        this.listAdapter.notifyDataSetChanged();
    }

    /**
     * Binds this group's message list to the shared chat adapter, and adds bounds checks, sending,
     * resending and the nickname switch.
     */
    private class GroupChattingListAdapter extends AbstractChattingListAdapter {

        public GroupChattingListAdapter(Activity context, ListView listView, int chatType, String cid) {
            super(context, listView, chatType, cid, false);
        }

        /**
         * 异步发送图片或语音消息通知监听器的UI部分回调实现.
         */
        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean originExist, String pathOrSessionId
                , String fileName) {
            // msgType here is the message kind passed in by the adapter, 1 for image and 2 for
            // voice, not the activity's chat type. Nothing is sent when originExist is false.
            if (originExist) {
                // msgType 1 sends an image and 2 sends a voice message to this group. Any other
                // value sends nothing.
                if (msgType == 1)
                    GMessageHelper.sendImageMessageAsync((Activity) this.context, GroupChattingActivity.this.toId, pathOrSessionId, fileName, null);
                else if (msgType == 2)
                    GMessageHelper.sendVoiceMessageAsync((Activity) this.context, GroupChattingActivity.this.toId, pathOrSessionId, fileName, null);
            }
        }

        @Override
        protected ArrayListObservable<Message> getChattingDatas() {
            // Reads the activity's field on every call, so after initToGroup swaps lists the
            // adapter sees the provider's list.
            return GroupChattingActivity.this.chattingDatas;
        }

        @Override
        protected void onScrollToBottom() {
            // 利用ballonWrapper来重置最后一条item的状态
            if (unreadMessageBallonWrapper != null) {
                // Reaching the bottom clears the unread balloon that the data observer counts up.
                unreadMessageBallonWrapper.resetUnreadCount();
            }
        }

        @Override
        protected void reSendImpl(Message msg) {
            // Forwarded messages are sent again through the forward path to this group. All other
            // messages go through the resend helper.
            if (msg.isForwardOutgoing()) {
                GMessageForwardHelper.forward((Activity) this.context, msg,
                        GroupChattingActivity.this.toId, null);
            } else {
                GMessageReSendHelper.reSend((Activity) this.context, msg,
                        GroupChattingActivity.this.toId);
            }
        }

        /**
         * 子类重写父类方法，是为了显示或隐藏用户名称.
         *
         * @return
         */
        @Override
        protected boolean isShowNickName() {
            // Reads the activity flag on every call, so a change followed by notifyDataSetChanged
            // takes effect at once.
            return GroupChattingActivity.this.isShowUserNick;
        }

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions get view type -1 instead of reaching the base lookup.
            if (this.positionValid(position))
                return super.getItemViewType(position);
            else
                return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (this.positionValid(position))
                return super.getView(position, convertView, parent);
            else
                return null;
        }

        /**
         * 防护position参数起标引越界异常的方法.
         *
         * @param position
         * @return
         */
        private boolean positionValid(int position) {
            // Accepts 0 through size minus 1. With 5 messages, 0 to 4 pass while -1 and 5 fail,
            // and a null list fails every position.
            return this.getChattingDatas() != null
                    && position >= 0
                    && position <= (this.getChattingDatas().getDataList().size() - 1);
        }
    }

    /**
     * 提示用户当前已被禁言。
     */
    private void hintForProhibit() {
        // Shown when the user taps the mute counter.
        WidgetUtils.showToast(self(), $$(R.string.bbs_send_message_prohibit_hint), WidgetUtils.ToastType.INFO);
    }

    /**
     * Fetches group info without the first load's null and empty checks, caches it, and reruns
     * onResume while resumed. The rename and mute broadcasts both end in this refresh or in
     * onResume.
     */
    void refreshData() {
        new DataLoadingAsyncTask2<String, Integer, DataFromServer>(this, false) {
            @Override
            protected DataFromServer doInBackground(String... params) {
                return HttpRestHelper.submitGetGroupInfoToServer(toId, MyApplication.user.getUser_uid());
            }

            @Override
            protected void onPostExecuteImpl(Object result) {
                String json = (String) result;
                // The string reply is parsed into a GroupEntity before it goes into the cache.
                GroupEntity g = HttpRestHelper.parseGetGroupInfoFromServer(json);

                MyApplication.getInstance2().getIMClientManager().getGroupsProvider().updateGroup(g);
                // Reruns onResume in the same way as after the first group-info load, but only
                // while the screen is resumed; the mute state of the input bar is applied there.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume();
                }
            }
        }.execute();
    }

    /**
     * Fills the favourites grid and sends a tapped item straight into this group.
     */
    private void initCollect() {
        rvCollect = findViewById(R.id.rvCollect);
        // Lays the favourites out six per row, scrolling vertically.
        rvCollect.setLayoutManager(new GridLayoutManager(this, 6, RecyclerView.VERTICAL, false));
        CollectAdapter adapter = new CollectAdapter(MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().getCollectDatas());
        rvCollect.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            // The same fingerprint is given to both the locally stored copy and the sent message,
            // so the two carry one id.
            String fp = Protocal.genFingerPrint();
            CollectResponse.Item item = adapter.getItem(position);
            // Puts the message into the local list first, as sent by the current user at the
            // current time, so it appears at once through the data observer.
            MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider()
                    .putMessage(GroupChattingActivity.this, toId,
                            new Message(MyApplication.user.getUser_uid(), MyApplication.user.getUsername(), System.currentTimeMillis(),
                                    item.getMsg_content(), item.getMsg_type(), 3,
                                    1, fp));
            // Sends the item's type and content to this group under the fingerprint created above.
            GMessageHelper.sendMessageAsync(GroupChattingActivity.this, toId, item.getMsg_type(), item.getMsg_content(), fp, null);
        });
        MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().setRefreshListener(list -> {
            // Provider refreshes are ignored once the activity is finishing, so a closing screen's
            // adapter is no longer updated.
            if (!isFinishing() && rvCollect != null) {
                adapter.setList(list);
            }
        });
    }
}
