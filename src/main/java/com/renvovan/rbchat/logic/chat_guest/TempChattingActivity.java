/*
 * Runs a temporary chat with a peer who may not be in the friend roster. The intent supplies the
 * peer's UID and name. initViews wires the views, and initToGuest binds the provider's message
 * list for that UID to a list adapter. An observer on that list refreshes the rows, scrolls to the
 * bottom, or counts unread arrivals in a balloon. Text, voice, image, file, short-video, location
 * and contact-card sends use helpers keyed by the same UID and name. The send button, the voice
 * button and every extra-panel action first call checkIsMyFriend, which offers to switch to the
 * normal friend chat once the peer is a friend. onResume and onPause register and clear this
 * screen as the front temporary chat and as the file-status observer, and pickers launched here
 * report back through onActivityResult by request code.
 */
package com.renvovan.rbchat.logic.chat_guest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageForwardHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageReSendHelper;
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
import com.renvovan.rbchat.logic.sns_friend.impl.SendFriendReqUIWrapper;
import com.renvovan.rbchat.permission2.PermissionManager;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class TempChattingActivity extends AbstractChattingActivity
{
    private Button btnBack = null;
    private Button btnMore = null;
    private TextView viewTitleHint = null;
    private ImageView viewSilentIco = null;
    private TextView viewNickName = null;
    private ListView listView = null;
    private EditText txtMsg = null;
    private Button btnSendVoice = null;
    private Button btnSend = null;
    private Button btnOpenPlusFunctions = null;
    private Button btnOpenFace = null;
    private FaceBoardView faceBoardView = null;

    private TempChattingListAdapter listAdapter = null;
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;//未读提示气泡的支持类
    private LinearLayout layoutChattingRoot = null;
    private SendImageWrapper menuWindowForSendPic = null;
    private SendVoiceDialog sendVoiceDialog = null;
    private FrameLayout layoutbottomContent = null;
    private AbstractMoreUIWrapper tempMoreUIWrapper = null;


    /**
     * Starts as an empty placeholder made in initListViewAndAdapter and is replaced by the
     * provider's list in initToGuest. The adapter's getChattingDatas returns this field itself, so
     * the adapter sees the replacement without being rebuilt.
     */
    private ArrayListObservable<Message> chattingDatas = null;
    /**
     * Kept in a field so that deInitToGuest can remove the exact instance that initToGuest
     * registered.
     */
    private ObserverMain chattingDatasObserver = null;

    private String tempChatUIDForInit = null;
    private String tempChatFriendName = null;
    /**
     * Passed to the add-friend request dialog. It is parsed from the string "1" when lu() returns
     * null.
     */
    private int tempChatMaxFriendForInit = 0;

    /**
     * Built in a field initializer, so it exists before onCreate. It reads listAdapter only when
     * called back. onResume registers it and onPause clears it, so the upload manager reaches it
     * only while this screen is in front.
     */
    private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so that anything the base class does during creation
        // already sees the temporary-chat type. The list adapter and the chat-info intent both
        // read chatType later.
        this.chatType = 1;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The silent icon is the inverse of the per-UID tone setting. It is shown when the message
        // tone is off for this peer and hidden when the tone is on.
        viewSilentIco.setVisibility(PreferencesToolkits.isChatMsgToneOpen(this, tempChatUIDForInit)?View.GONE:View.VISIBLE);

        // Paired with the null assignment in onPause, so this UID is marked as the front temporary
        // chat only while the screen is resumed.
        imc().setCurrentFrontTempChattingUserUID(tempChatUIDForInit);

        // Uses the same resume and pause pairing, so file-transfer status changes redraw the list
        // only while this screen is visible.
        imc().getBigFileUploadManager().setFileStatusChangedObserver(this.fileStatusChangedObserver);

        // 清除临时聊天的未读提醒数
        imc().getAlarmsProvider().resetFlagNum(8, tempChatUIDForInit, 0, true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        imc().setCurrentFrontTempChattingUserUID(null);

        imc().getBigFileUploadManager().setFileStatusChangedObserver(null);

        // 界面进入后台时隐藏录音面板
        if(sendVoiceDialog != null) sendVoiceDialog.hide();
    }

    @Override
    protected void onDestroy()
    {
        // onPause only hides the recording dialog so it can be shown again. Here it is dismissed
        // for good, along with the adapter's teardown call.
        if(sendVoiceDialog != null) sendVoiceDialog.dismiss();
        if(listAdapter != null) listAdapter.forParentDestraoy();
        // Removes the list observer before super.onDestroy runs, so provider changes no longer
        // call into this finished screen.
        deInitToGuest(tempChatUIDForInit);
        super.onDestroy();
    }

    @Override
    protected void initDataFromIntent()
    {
        super.initDataFromIntent();

        // Intent values are read by position: 0 is the UID, 1 is the display name. The max-friend
        // value is the local user's, as the profile screen reads it.
        ArrayList paramsFromIntent = IntentFactory.parseTempChatIntent(this.getIntent());
        this.tempChatUIDForInit = (String) paramsFromIntent.get(0);
        this.tempChatFriendName = (String) paramsFromIntent.get(1);
        // The result is stored as an int for the add-friend dialog, whichever string it was parsed
        // from.
        this.tempChatMaxFriendForInit = CommonUtils.getIntValue(lu() == null ? "1" : lu().getMaxFriend());

        // The adapter takes this.toId as its chat ID when it is built in initListViewAndAdapter.
        // That means these base fields must be set before that method runs.
        super.toId = tempChatUIDForInit;
        super.toName = tempChatFriendName;
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        super.initViews(savedInstanceState);

        // Must come before every findViewById below, because none of those views exist until the
        // layout is inflated.
        setContentView(R.layout.chatting_list_view_guest);

        this.txtMsg = (EditText) findViewById(R.id.temp_chatting_list_view_msgEdit);
        this.btnSendVoice = (Button) findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
        this.btnSend = (Button) findViewById(R.id.temp_chatting_list_view_sendBtn);
        this.btnOpenPlusFunctions = (Button) findViewById(R.id.temp_chatting_list_view_plusBtn);
        this.viewNickName = (TextView) findViewById(R.id.temp_chatting_list_view_nickNameView);
        this.btnBack = (Button) findViewById(R.id.temp_chatting_list_view_backBtn);
        this.btnMore = (Button) findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
        this.viewTitleHint = (TextView)findViewById(R.id.temp_chatting_list_view_titleHintView);
        this.viewSilentIco = (ImageView)findViewById(R.id.temp_chatting_list_view_silentIconView);
        this.listView = (ListView) findViewById(R.id.temp_chatting_list_view_listView);
        // Called only after listView is found, because the adapter is attached to that view.
        this.initListViewAndAdapter();

        this.layoutChattingRoot = (LinearLayout)findViewById(R.id.chatting_list_view_rootLL);
        this.layoutbottomContent = (FrameLayout)findViewById(R.id.temp_chatting_list_view_bottomContentFL);
        // The image wrapper is created before initChatFunctionsUI because the panel's photo-album
        // and camera actions call into it. onActivityResult also hands image results back to it.
        this.menuWindowForSendPic = new SendImageWrapper(this, this.layoutChattingRoot, tempChatUIDForInit, Const.CHAT_TYPE_GUEST$CHAT);
        // Builds tempMoreUIWrapper before initFaceUI registers callbacks that hide it, and before
        // initListeners wires the plus button that toggles it.
        this.initChatFunctionsUI();
        this.initFaceUI();

        // Runs last because it fills viewNickName and the adapter, both of which are created
        // above.
        this.initToGuest();
    }

    @Override
    protected void initListeners()
    {
        // 按钮：查看聊天对象的信息
        View.OnClickListener enterFriendInfoUiListener = (view) -> startActivity(IntentFactory.createChatInfoIntent(self(), tempChatUIDForInit, viewNickName.getText().toString(), chatType));
        viewNickName.setOnClickListener(enterFriendInfoUiListener);
        viewTitleHint.setOnClickListener(enterFriendInfoUiListener);
        btnMore.setOnClickListener(enterFriendInfoUiListener);

        // 按钮：发送语音
        this.btnSendVoice.setOnClickListener((view) -> {
            // 检查本地好友列表的缓存中，对方是否已经成为了本人的好友，
            // 如果是则让用户选择进入好友聊天界面或者继续？
            if(checkIsMyFriend()) return;

            // The dialog is created lazily on first use with this peer's UID and then reused.
            // onPause hides it and onDestroy dismisses it.
            PermissionManager.requestPermission_RECORD_AUDIO(self(), (observable, o) -> {
                // Scrolls to the newest message before the recording dialog is shown.
                listAdapter.showLastItem();

                if(null == sendVoiceDialog)
                    sendVoiceDialog = new SendVoiceDialog(self(), tempChatUIDForInit, Const.CHAT_TYPE_GUEST$CHAT);
                sendVoiceDialog.show();
            }, null);
        });

        // 按钮：发送
        this.btnSend.setOnClickListener((view) ->{

            // 检查本地好友列表的缓存中，对方是否已经成为了本人的好友，
            // 如果是则让用户选择进入好友聊天界面或者继续？
            if(checkIsMyFriend()) return;

            // Input and quote are reset inside the observer handed to the asynchronous send, not
            // after this call returns. That way the typed text stays until the helper calls back.
            sendPlainTextMessage((o, arg)->{
                // 清空输入框中的文字（已经真正发送成功后）
                txtMsg.setText("");
                //////////////////////////////////////////////////////////////////////////////////////////
                // 重置“回复消息”UI
                if(TempChattingActivity.super.quote4InputWrapper != null)
                {
                    // Dropping the quote here stops the next message from carrying the same reply
                    // metadata that sendPlainTextMessage attaches.
                    TempChattingActivity.super.quote4InputWrapper.cancelQuote();
                }
                //////////////////////////////////////////////////////////////////////////////////////////
            });
        });

        // 按钮：返回
        this.btnBack.setOnClickListener((view) -> finish());

        // 增加好友按钮点击事件
        View.OnClickListener addFriendOnClickListener = (view) -> SendFriendReqUIWrapper.sendAddFriendRequestWidthDialog(self(), tempChatUIDForInit, tempChatFriendName, tempChatMaxFriendForInit);

        // The add-friend button in the hint bar sends a request to this peer, using the max-friend
        // value read in initDataFromIntent.
        this.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn).setOnClickListener(addFriendOnClickListener);

        // 按钮：展开更多功能（如发送图片、定位等）
        initChatFunctionsLisnter();

        // 处理聊天面板视图中的聊天历史列表的单击/双击......事件
        super.initListViewListenersImpl(this, this.listView,  this.listAdapter);
    }

    /**
     * 初始化聊天面板中的聊天消息集合列表视图
     */
    private void initListViewAndAdapter()
    {
        // Gives the adapter a non-null list to read until initToGuest swaps in the provider's list
        // for this UID.
        if(chattingDatas == null)
            this.chattingDatas = new ArrayListObservable<>();

        // Tapping the unread balloon jumps to the newest message. The adapter's onScrollToBottom
        // resets the balloon count when the bottom is reached.
        this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.temp_chatting_list_view_unreadBallonBtn) {
            @Override
            protected void fireOnClickBallon()
            {
                if(listAdapter != null)
                    listAdapter.showLastItem();
            }
        };
        // chatType must already be set from onCreate, and toId from initDataFromIntent, because
        // both are handed to the adapter here.
        this.listAdapter = new TempChattingListAdapter(this, this.listView, this.chatType, this.toId);
        this.listView.setAdapter(listAdapter);
    }

    /**
     * 界面初始：表情UI支持类相关初始化
     */
    private void initFaceUI()
    {
        btnOpenFace = (Button)findViewById(R.id.temp_chatting_list_view_openFaceBtn);
        faceBoardView = (FaceBoardView) findViewById(R.id.i_faceboard);
        // Gives the board the message input so its selections act on txtMsg. The base-class
        // listeners below get the same input.
        faceBoardView.setInputEt(this.txtMsg);

        super.initFaceListenersImpl(this, faceBoardView, txtMsg);
        faceBoardView.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener()
        {
            @Override
            public void onShowFace()
            {
                // Opening the face board closes the extra-functions panel, so only one of the two
                // bottom panels is open at a time. It also scrolls to the newest message.
                tempMoreUIWrapper.hide();
                listAdapter.showLastItem();
                // 切换表情按钮背景为键盘图标
                btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
            }
            @Override
            public void onHideFace()
            {
                listAdapter.showLastItem();
                // 切换表情按钮背景为表情图标
                btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
            }
        });
        // 注册表情的按钮监听类（由FaceBoardView创建）
        btnOpenFace.setOnClickListener(faceBoardView.getFunctionBtnListener(1));
    }

    /**
     * 界面初始：聊天功能面板UI的初始化
     */
    private void initChatFunctionsUI()
    {
        // An anonymous subclass decides what each grid ID does. Every matched case launches its
        // screen or picker and then calls hide() to close the panel. An ID with no case does
        // nothing after the friend check.
        this.tempMoreUIWrapper = new TMoreUIWrapperX(this, this.layoutbottomContent)
        {
            @Override
            protected void fireChatFunctionsAction(int actionId)
            {
                // 检查本地好友列表的缓存中，对方是否已经成为了本人的好友，
                // 如果是则让用户选择进入好友聊天界面或者继续？
                if(checkIsMyFriend()) return;

                switch(actionId)
                {
                    // The location picker reports back in onActivityResult under
                    // REQUEST_CODE_FOR_GET_LOCATION.
                    case MORE_ACTION_ID_LOCATION:
                    {
                        Intent showMapIntent = IntentFactory.createGetLocationActivityIntent(TempChattingActivity.this);
                        ActivityCompat.startActivityForResult(self(), showMapIntent
                                , ActivityRequestCode.REQUEST_CODE_FOR_GET_LOCATION, null);

                        hide();

                        break;
                    }
                    case MORE_ACTION_ID_CONTACT_FRIEND:
                    {
                        // Opens the target chooser with a filter built from chatType and toId. The
                        // result comes back as REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE and is
                        // treated as a chosen contact card.
                        Intent intent = IntentFactory.createTargetChooseActivityIntent(self()
                                , 2
                                , null/* target source */
                                , TargetSourceFilterFactory.createTargetSourceFilter4UserContact(chatType, toId)
                                , null
                                , null
                                , null
                                , null);
                        ActivityCompat.startActivityForResult(self(), intent
                                , ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE, null);

                        hide();

                        break;
                    }
                    case MORE_ACTION_ID_CONTACT_GROUP:
                    {
                        // Uses the same request code as the friend card, so onActivityResult
                        // handles both in one branch. This case passes no filter.
                        Intent intent = IntentFactory.createTargetChooseActivityIntent(self()
                                , 4
                                , null/* target source */
                                , null
                                , null
                                , null
                                , null
                                , null);
                        ActivityCompat.startActivityForResult(self(), intent
                                , ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE, null);

                        hide();

                        break;
                    }
                    case MORE_ACTION_ID_SHORTVIDEO:
                    {
                        // Only the recording launch sits inside the permission callback. hide()
                        // below runs straight away, not from the callback.
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(self(), (observable, o) -> {
                            ActivityCompat.startActivityForResult(self(), IntentFactory.createShortVideoRecordActivityIntent(self())
                                    , ActivityRequestCode.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY, null);
                        }, null);

                        hide();

                        break;
                    }
                    case MORE_ACTION_ID_IMAGE:
                    {
                        // Photo-album and camera picking are delegated to the image wrapper, whose
                        // results come back under request codes that onActivityResult passes to
                        // it.
                        menuWindowForSendPic.doChoosePhoto();

                        hide();

                        break;
                    }
                    case MORE_ACTION_ID_PHOTO:
                    {
                        menuWindowForSendPic.doTakePhoto();

                        hide();

                        break;
                    }
                    case MORE_ACTION_ID_FILE:
                    {
                        // The file chooser reports back as CHOOSE_FILE_RESULT_FROM_ACTIVITY, which
                        // onActivityResult sends to SendFileHelper with this peer's UID and name.
                        SendFileHelper.openFileChooser(self());

                        hide();

                        break;
                    }
                }
            }
        };
    }

    /**
     * 聊天面板：“聊天功能面板”单击事件监听器初始化
     */
    private void initChatFunctionsLisnter()
    {
        this.btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏软键盘（避免当软件盘显示时无法即时显示功能面板的bug）
                ToolKits.hideInputMethod(TempChattingActivity.this
                        .self(), TempChattingActivity.this.txtMsg);
                // 如果表情面板当前是打开的，则先关闭它
                TempChattingActivity.this.faceBoardView.hideLayout();

                if(!TempChattingActivity.this.tempMoreUIWrapper.isShowing())
                {
                    // 当“聊天功能面板”当前没打开时，延迟后再打开
                    TempChattingActivity.this.layoutbottomContent.postDelayed(() -> {
                        switchBottomContent();
                    }, 50);//tip:注意这里的延迟时间要小于键盘切换动画时间，否则还是有明显的布局替换跳动的现象
                }
                else
                {
                    // When the panel is already open the toggle runs at once to close it. Only
                    // opening waits for the keyboard to go away.
                    switchBottomContent();
                }
            }

            private void switchBottomContent()
            {
                // 隐藏或显示聊天功能面板
                TempChattingActivity.this.tempMoreUIWrapper.auto();
                // Keeps the newest message in view after the panel has been shown or hidden.
                TempChattingActivity.this.listAdapter.showLastItem();
            }
        });

        // Tapping the input gives the bottom area to the keyboard, so the face board and the
        // extra-functions panel both close.
        this.txtMsg.setOnClickListener((view) ->{
            listAdapter.showLastItem();
            // 隐藏表情板
            faceBoardView.hideLayout();
            // 隐藏聊天功能面板
            tempMoreUIWrapper.hide();
        });

        // eidttext 输入焦点改变监听器
        this.txtMsg.setOnFocusChangeListener((view, hasFoucs) ->{
            // Does the same closing on focus gain, which also covers focus arriving without a tap.
            if (hasFoucs){
                // 隐藏表情面板
                faceBoardView.hideLayout();
                // 隐藏聊天功能面板
                tempMoreUIWrapper.hide();
            }
        });

        // eidttext 值变化监听器
        this.txtMsg.addTextChangedListener(new TextWatcher()
        {
            // All three callbacks run the same check, which reads txtMsg directly. In
            // beforeTextChanged it therefore sees the old text. For example, when the first
            // character "a" is typed, beforeTextChanged sees "" and shows plus, then onTextChanged
            // and afterTextChanged see "a" and show send.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                autoSwitchSendAndPlusBtn();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                autoSwitchSendAndPlusBtn();
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                autoSwitchSendAndPlusBtn();
            }

            /** 根据输入框中是否有正文字符自动显示/隐藏 “发送”按钮 和 “聊天功能面板”按钮 */
            private void autoSwitchSendAndPlusBtn()
            {
                String empotyChattingButtonWapper = TempChattingActivity.this.txtMsg.getText().toString();
                // Length decides, not trimmed content. A lone space still shows send and hides
                // plus, and sendPlainTextMessage then treats it as non-empty.
                if(empotyChattingButtonWapper != null && empotyChattingButtonWapper.length() > 0)
                {
                    TempChattingActivity.this.btnSend.setVisibility(TextView.VISIBLE);
                    TempChattingActivity.this.btnOpenPlusFunctions.setVisibility(TextView.GONE);
                }
                else
                {
                    TempChattingActivity.this.btnSend.setVisibility(TextView.GONE);
                    TempChattingActivity.this.btnOpenPlusFunctions.setVisibility(TextView.VISIBLE);
                }
            }
        });

        // Any down, move or up on the list closes the keyboard and both panels. Returning false
        // leaves the event to the ListView, so scrolling and item clicks still work.
        this.listView.setOnTouchListener((v, event) -> {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:

                    //隐藏软键盘
                    ToolKits.hideInputMethod(TempChattingActivity.this, TempChattingActivity.this.txtMsg);
                    // 隐藏“聊天功能面板”
                    TempChattingActivity.this.tempMoreUIWrapper.hide();
                    // 隐藏表情面板
                    TempChattingActivity.this.faceBoardView.hideLayout();

                    break;
            }

            return false;
        });
    }

    //=======================================================

    private void initToGuest()
    {
        // 呢称显示
        this.viewNickName.setText(tempChatFriendName);

        // The observer is created before the list is fetched and is registered immediately after,
        // so later changes to that list reach the adapter.
        chattingDatasObserver = createChattingDatasObserver();
        // 数据源初始化
        this.chattingDatas = imc().getMessagesProvider()
                .getMessages(this, tempChatUIDForInit);
        this.chattingDatas.addObserver(chattingDatasObserver);//register

        // The adapter gets the underlying list and is refreshed once here, because addObserver
        // does not notify about existing items. Afterwards the screen either highlights a
        // requested message or scrolls to the bottom.
        this.listAdapter.setListData(this.chattingDatas.getDataList());
        this.listAdapter.notifyDataSetChanged();

        // 如果需要定位并高亮显示则先处理好
        boolean doHighlightOnce = doHighlightOnceMessage(listView);
        // 如果没有要定位并高亮显示就滚到底部显示即可
        if(!doHighlightOnce)
            this.listAdapter.showLastItem();
    }

    /**
     * 聊天数据集被改变时，本方法将被自动调用。
     *
     * @return
     */
    private ObserverMain createChattingDatasObserver()
    {
        // Every notification refreshes the adapter first. A null change object does nothing more.
        // Otherwise an outgoing message always scrolls to the bottom. If the newest row is
        // off-screen, an add bumps the balloon by one and keeps the position. In any other case
        // the list scrolls. For example, if the user has scrolled up and a peer message arrives as
        // an add, the balloon goes from 2 to 3.
        return new ObserverMain()
        {
            public void updateInMain(Observable observable, Object data)
            {
                listAdapter.notifyDataSetChanged();

                if (data != null)
                {
                    // The cast assumes every non-null notification is an UpdateDataToObserver
                    // whose extra data, when present, is a Message.
                    ArrayListObservable.UpdateDataToObserver dataa = (ArrayListObservable.UpdateDataToObserver) data;
                    // 自己发出的消息，无条件滚动到最后一条
                    if(dataa.getExtraData() != null && ((Message) dataa.getExtraData()).isOutgoing())
                    {
                        if(listAdapter != null)
                            listAdapter.showLastItem();
                    }
                    // 判断消息列表是否处在最底部(即最新消息是否可见)，以决定是否执行自动
                    // 滚动到底部(这样做是给人更好的交互体验)
                    else if (!listAdapter.isLastItemVisible())
                    {
                        // 处理未读消息气泡
                        if(dataa != null
                                && dataa.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add
                                && unreadMessageBallonWrapper != null)
                        {
                            unreadMessageBallonWrapper.addUnreadCount(1);
                        }
                    }
                    else
                    {
                        if(listAdapter != null)
                            listAdapter.showLastItem();
                    }
                }
            }
        };
    }

    /** 文件传输状态变更时的监听器 */
    private ObserverMain createFileStatusChangedObserver()
    {
        // Any file-transfer status change just redraws the list, so rows show the new status.
        return new ObserverMain()
        {
            @Override
            public void updateInMain(Observable o, Object arg) {
                listAdapter.notifyDataSetChanged();
            }
        };
    }

    private void deInitToGuest(String tempChatUIDForInit)
    {
        // The parameter shadows the field, and onDestroy passes the field's value. The provider's
        // list for that UID is fetched again, and the instance registered in initToGuest is
        // removed from it. Removal is skipped if either the list or the observer is null.
        this.chattingDatas = imc().getMessagesProvider().getMessages(this, tempChatUIDForInit);
        if(this.chattingDatas != null && this.chattingDatasObserver != null) this.chattingDatas.removeObserver(this.chattingDatasObserver);
    }

    /**
     * 发送输入框中的文本消息。
     */
    protected void sendPlainTextMessage(Observer observer)
    {
        String messageContent = txtMsg.getText().toString();

        // Non-empty input is wrapped in a JSON object with keys "language" (the app language) and
        // "text". Typing hi gives an object whose text is "hi". Empty input passes to the
        // two-argument overload unchanged.
        if(!TextUtils.isEmpty(messageContent))
        {
            // 构造放到content里面的对象消息
            HashMap<String, Object> msgToContent = new HashMap<>();
            msgToContent.put("language", LanUtil.getAppLanguage(this));
            msgToContent.put("text", messageContent);
            messageContent = new Gson().toJson(msgToContent);
        }

        sendPlainTextMessage(messageContent, observer);
    }

    /**
     * 发送文本消息。
     *
     * @param messageContent 消息正文
     */
    public void sendPlainTextMessage(String messageContent, Observer observer)
    {
        // Reply-quote metadata is attached when quote4InputWrapper exists, otherwise null is
        // passed. The observer goes to the asynchronous helper, which calls it back.
        TMessageHelper.sendPlainTextMessageAsync(this, tempChatUIDForInit, tempChatFriendName, messageContent, super.quote4InputWrapper != null ? super.quote4InputWrapper.getQuoteMeta(this.chatType, toId) : null, observer);
    }

    /**
     * 检查本地好友列表的缓存中，对方是否已经成为了本人的好友，
     * 如果是则让用户选择进入好友聊天界面或者继续？
     *
     * @return true表示对方当前已经是本人好友且本方法已处理交互过程，否则false
     */
    private boolean checkIsMyFriend()
    {
        // Returns true as soon as the dialog is shown, before the user answers, and callers
        // abandon their action on true. Confirming opens the friend chat and finishes this screen.
        // Cancelling leaves the user here with the action dropped.
        if(isMyFriend())
        {
            ToolKits.hideInputMethod(self(), this.txtMsg);
            WidgetUtils.areYouSure(TempChattingActivity.this, MessageFormat.format($$(R.string.temp_chat_has_already_be_friend_confirm), tempChatFriendName), $$(R.string.temp_chat_has_already_be_friend_confirm_title), o -> {
                gotoFriendChatting();
                finish();
            }, null);
            return true;
        }

        return false;
    }

    /**
     * 判断对方是否已经是自己的好友。
     *
     * @return true表示已经是好友否则未是
     */
    private boolean isMyFriend()
    {
        // Asks the friends-list provider whether this peer's UID is in the roster. Each gated
        // action repeats this check.
        return imc().getFriendsListProvider().isUserInRoster2(tempChatUIDForInit);
    }

    /**
     * 进入和当前临时聊天中另一方进行好友聊天界面。
     *
     */
    private void gotoFriendChatting()
    {
        // Only starts the friend chat for the same UID. checkIsMyFriend finishes this activity
        // right after calling it.
        startActivity(IntentFactory.createChatIntent(this, tempChatUIDForInit));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The base class handles the result first. Then request codes route it: 1001, 1002 and
        // PHOTO_EDIT go to the image wrapper, file picks go to SendFileHelper, and the rest go to
        // base-class completion handlers. Any other code is left to the base call alone.
        super.onActivityResult(requestCode, resultCode, data);

        // 选择“图片发送”、“拍照发送”及裁剪后的返回处理
        if(requestCode == 1001
                || requestCode == 1002
                || requestCode == ActivityRequestCode.PHOTO_EDIT
        )
        {
            menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
        }
        else if(requestCode == ActivityRequestCode.CHOOSE_FILE_RESULT_FROM_ACTIVITY)
        {
            // 选择“文件”后的返回处理
            SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, Const.CHAT_TYPE_GUEST$CHAT, tempChatUIDForInit, tempChatFriendName);
        }
        else if(requestCode == ActivityRequestCode.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY)
        {
            // 短视频录制完成后的返回处理
            super.onActivityResult_shortVideoRecordComplete(data);
        }
        else if(requestCode == ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE) // 选择了要发送的名片后
        {
            super.onActivityResult_contactTargetSelectedComplete(this, listAdapter, data);
        }
        else if(requestCode == ActivityRequestCode.REQUEST_CODE_FOR_FORWARD_TARGET_CHOOSE) // 在“转发”操作中选择了新的聊天对象后
        {
            super.onActivityResult_forwardTargetSelectedComplete(this, listAdapter, data);
        }
        else if(requestCode == ActivityRequestCode.REQUEST_CODE_FOR_GET_LOCATION)
        {
            // 选择位置后的返回处理
            super.onActivityResult_locationSelectedComplete(this, data);
        }
    }

    /**
     * These hooks are how base-class code reaches this screen's input field and adapter, and how
     * it triggers a list refresh.
     */
    @Override
    protected EditText getMsgEditText()
    {
        return txtMsg;
    }

    @Override
    protected AbstractChattingListAdapter getChattingListAdapter()
    {
        return listAdapter;
    }

    @Override
    protected void notifyListDataSetChanged()
    {
        listAdapter.notifyDataSetChanged();
    }

    //=======================================================

    private class TempChattingListAdapter extends AbstractChattingListAdapter
    {
        public TempChattingListAdapter(Activity context, ListView listView, int chatType, String chattingListChatId)
        {
            super(context, listView, chatType, chattingListChatId, false);
        }

        @Override
        protected ArrayListObservable<Message> getChattingDatas()
        {
            // Returns the activity's field rather than a list of its own, so the list swapped in
            // by initToGuest is what the adapter reads.
            return TempChattingActivity.this.chattingDatas;
        }

        @Override
        protected void onScrollToBottom()
        {
            // 处理未读消息气泡
            if(unreadMessageBallonWrapper != null)
                unreadMessageBallonWrapper.resetUnreadCount();
        }

        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean originExist, String pathOrSessionId, String fileName)
        {
            // Sends only when the original exists. If originExist is false, or the type is
            // anything other than image or voice, nothing is sent. Both sends use this peer's UID
            // and name and pass no observer.
            if(originExist)
            {
                // 1：图片
                if(msgType == 1)
                {
                    TMessageHelper.sendImageMessageAsync((Activity) this.context
                            , tempChatUIDForInit
                            , tempChatFriendName
                            , pathOrSessionId
                            , fileName
                            , null);
                }
                // 2：语音
                else if(msgType == 2)
                {
                    TMessageHelper.sendVoiceMessageAsync((Activity) this.context
                            , tempChatUIDForInit
                            , tempChatFriendName
                            , pathOrSessionId
                            , fileName
                            , null);
                }
            }
        }

        @Override
        protected void reSendImpl(Message currentChatMsg)
        {
            // 转发出去的消息：重新转发
            if(currentChatMsg.isForwardOutgoing())
            {
                TMessageForwardHelper.forward((Activity)this.context, currentChatMsg, tempChatUIDForInit, tempChatFriendName, null);
            }
            // 否则为普通的消息重发
            else
            {
                TMessageReSendHelper.reSend((Activity)this.context, currentChatMsg, tempChatUIDForInit, tempChatFriendName);
            }
        }
    }
}
