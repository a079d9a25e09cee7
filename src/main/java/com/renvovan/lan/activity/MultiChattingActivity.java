/*
 * A chat screen that sends one conversation's messages to several contacts at once. The uids
 * passed in the intent are joined with commas, and that joined string is the key for the shown
 * history, the target for text sends, and the target for images, voice and files. Text is wrapped
 * in JSON with the app language and echoed into the list once. Uploaded images and voice are
 * fanned out through multiSend, and collected items are sent to each uid with its own fingerprint.
 * Bottom panels (emoji board, collection grid, "more" functions) switch against each other and the
 * soft keyboard through the visibility of llTab.
 */
package com.renvovan.lan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.AProgressDialog;
import com.google.gson.Gson;
import com.renvovan.lan.LanUtil;
import com.renvovan.lan.ToastMessage;
import com.renvovan.lan.adapter.CollectAdapter;
import com.renvovan.lan.network.network.response.CollectResponse;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rbchat.logic.chat_friend.impl.MoreUIWrapperX;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageForwardHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageReSendHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageForwardHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageReSendHelper;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rbchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rbchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.renvovan.rbchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rbchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rbchat.permission2.PermissionManager;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * Group-send variant of the chatting screen; the base class drives the lifecycle hooks it
 * overrides.
 */
public class MultiChattingActivity extends AbstractChattingActivity {
    private static final String TAG = MultiChattingActivity.class.getSimpleName();

    /**
     * The list goes under the "data" extra and must hold at least one uid, because
     * initDataFromIntent joins it and cuts one trailing comma.
     */
    public static void newIntent(Context c, ArrayList<String> data) {
        Intent intent = new Intent(c, MultiChattingActivity.class);
        intent.putStringArrayListExtra("data",data);
        c.startActivity(intent);
    }

    private ListView listView = null;
    private FriendChattingListAdapter listAdapter = null;
    private Button btnSend = null;
    private Button btnBackToFriends = null;
    private Button btnSeeMore = null;
    private Button btnOpenFace = null;
    private Button btnOpenPlusFunctions = null;
    private Button btnSendVoice = null;
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
    private EditText txtMsg = null;
    private FaceBoardView faceBoardView = null;

    private SendImageWrapper menuWindowForSendPic = null;
    private SendVoiceDialog sendVoiceDialog = null;

    private LinearLayout layoutChattingRoot = null;
    private LinearLayout llTab = null;

    /**
     * The comma-joined target uids, for example "u1,u2". The same string keys the message
     * provider, the adapter and the send helpers, and initCollect splits it back into single uids.
     */
    private String friendUIDForInit = "";
    private boolean startupRealTimeVoiceBeCallingForInit = false;
    private long startupRealTimeVoiceBeCallingTimeForInit = 0;

    // 记录聊天消息
    private ArrayListObservable<Message> chattingDatas = null;


    private FrameLayout layoutbottomContent = null;

    private AbstractMoreUIWrapper moreUIWrapper = null;

    private RecyclerView rvCollect = null;
    private AProgressDialog aProgressDialog = null;
    // 获取礼物监听
    private GiftsToolsPopupWindow giftsToolsPopupWindow = null;
    /**
     * Registered with the transfer-data listener in onCreate and cleared again in onDestroy.
     */
    private Observer receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(this);

    private Observer realTimeVoiceChatRequestObserver = null;

    // 文件传输状态变化的observer
    private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();
    // 聊天消息变化（发出的图片和语音）时刷新列表
    private ObserverMain chattingDatasObserver = createFileStatusChangedObserver();

    /**
     * Used only to run the emoji-panel toggle 50 ms after a click.
     */
    private Handler handler=new Handler();

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult.
     * REQUEST_SHANGPIN_DETAIL goes to the image wrapper together with the gallery and camera
     * codes.
     */
    private static final int REQUEST_IMAGES_CODE = 1001;
    private static final int REQUEST_CAMERA_CODE = 1002;
    private static final int REQUEST_GIFTS_CODE = 1003;
    private static final int REQUEST_FILE_CODE = 1004;
    private static final int REQUEST_SHORTVIDEO_CODE = 1006;
    private static final int REQUEST_COMMON_TARGET_CONTACT_SELECTED_CODE = 1011;
    private static final int REQUEST_LOCATION_SELECTED_CODE = 1015;
    private static final int REQUEST_MESSAGE_FORWARD_SETTING_CODE = 1017;
    private static final int REQUEST_SHANGPIN_DETAIL = 1021;

    @Override
    public void onCreate(Bundle save) {
        // chatType is fixed to 0 before the base onCreate runs, and initDataFromIntent sets it to
        // 0 again.
        chatType = 0;
        super.onCreate(save);

        // observer
        imc().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);

        if(giftsToolsPopupWindow != null)
            giftsToolsPopupWindow.forParentResume();

    }


    @Override
    protected void onDestroy() {
        // 界面销毁时要做的事情
        if(sendVoiceDialog != null)
            sendVoiceDialog.dismiss();
        if(listAdapter != null)
            listAdapter.forParentDestraoy();
        // Needs chattingDatas to be non-null, which initListViewAndAdapter ensures. Removing the
        // observer stops list refreshes after the screen is gone.
        chattingDatas.removeObserver(chattingDatasObserver);
        // Drops the collection refresh callback so the provider no longer pushes lists into this
        // screen's grid adapter.
        MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().setRefreshListener(null);
        imc().getTransDataListener().setReceivedGiftObserverForCommonUI(null);
        super.onDestroy();
    }



    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void initDataFromIntent() {
        super.initDataFromIntent();
        IntentFactory.parseChatIntent(getIntent());

        // 将传入的多个uid拼成以逗号分隔的字符串
        StringBuffer stringBuffer = new StringBuffer();
        // Each uid is followed by a comma: ["u1","u2"] builds "u1,u2,".
        for (String s : getIntent().getStringArrayListExtra("data")){
            stringBuffer.append(s).append(",");
        }
        // Cutting the last character turns "u1,u2," into "u1,u2". With an empty list, the end
        // index would be -1 and substring would throw.
        String substring = stringBuffer.substring(0, stringBuffer.length() - 1);
        this.friendUIDForInit = substring;
        // Text sends use the joined string as their single target id.
        toId = substring;
        toName = null;
        chatType = 0;
    }


    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // The layout is set after the base initViews and before any findViewById.
        setContentView(R.layout.chatting_list_view);


        llTab = findViewById(R.id.llTab);
        aProgressDialog = new AProgressDialog(this);
        // find views
        txtMsg = (EditText) findViewById(R.id.chatting_list_view_msgEdit);
        btnSendVoice = (Button) findViewById(R.id.chatting_list_view_voiceRecordBtn);
        btnSend = (Button) findViewById(R.id.chatting_list_view_sendBtn);
        btnOpenPlusFunctions = (Button) findViewById(R.id.chatting_list_view_plusBtn);
        btnBackToFriends = (Button) findViewById(R.id.chatting_list_view_backToFriendsBtn);
        btnSeeMore = (Button) findViewById(R.id.chatting_list_view_seeMoreBtn);
        layoutChattingRoot = (LinearLayout)findViewById(R.id.chatting_list_view_rootLL);
        layoutbottomContent = (FrameLayout)findViewById(R.id.chatting_list_view_bottomContentFL);

        listView = (ListView) findViewById(R.id.chatting_list_view_listView);



        // 本方法中的执行先后顺序不要随意变动，可能有依赖关系哦
        // 初始化列表和列表适配器
        initListViewAndAdapter();

        // 初始化聊天功能界面
        this.initChatFunctionsUI();
        // 初始化表情面板
        this.initFaceUI();
        // Must run before the tab listeners below, because they toggle rvCollect's visibility.
        initCollect();
        ImageView tabEmoji = findViewById(R.id.tabEmoji);
        ImageView tabCollect = findViewById(R.id.tabCollect);
        // The two tabs are exclusive: the tapped one gets the shape_f6 background and its panel,
        // and the other loses both.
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
        // The emoji board starts laid out, so the emoji panel is ready when llTab first opens.
        faceBoardView.showLayout();

        // 初始化拍照、发图
        this.menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, friendUIDForInit, Const.CHAT_TYPE_FREIDN$CHAT);
    }

    /**
     * The base class reads the input box and the list adapter through this hook and
     * getChattingListAdapter.
     */
    @Override
    protected EditText getMsgEditText() {
        return this.txtMsg;
    }

    @Override
    protected AbstractChattingListAdapter getChattingListAdapter() {
        return this.listAdapter;
    }

    @Override
    protected void initListeners() {
        // “发送”按钮
        btnSend.setOnClickListener(view -> {
            // 执行消息发送
            doSendTextMessage();
            // 隐藏输入法
            LanUtil.hide_keyboard_from(this, txtMsg);
        });

        // “返回”按钮
        btnBackToFriends.setOnClickListener(view -> finish());
        // "发送语音按钮"
        btnSendVoice.setOnClickListener(view -> PermissionManager.requestPermission_RECORD_AUDIO(self(), new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Runs only after the record-audio permission is granted. The list scrolls to the
                // end first, and one voice dialog is made lazily and reused; onDestroy dismisses
                // it.
                listAdapter.showLastItem();
                if(sendVoiceDialog == null)
                    sendVoiceDialog = new SendVoiceDialog(MultiChattingActivity.this, friendUIDForInit, Const.CHAT_TYPE_FREIDN$CHAT);
                sendVoiceDialog.show();
            }
        }, null));

        // 初始化聊天功能按钮的监听器
        this.initChatFunctionsLisnter();

        // Called last, because it needs listView and the listAdapter that initListViewAndAdapter
        // made.
        super.initListViewListenersImpl(this, this.listView, this.listAdapter);
    }

    private void initListViewAndAdapter() {
        // The images and voices sent here are kept under the joined uids, so they show in this
        // list, which starts their upload.
        if(chattingDatas == null) {
            // Loaded only on the first call, keyed by the joined uid string. The observer then
            // refreshes the adapter on each change to this list.
            chattingDatas = imc().getMessagesProvider().getMessages(this, friendUIDForInit);
            chattingDatas.addObserver(chattingDatasObserver);
        }

        // "未读信息条数"按钮：点击后滚动到最后一条
        this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.chatting_list_view_unreadBallonBtn)
        {
            @Override
            protected void fireOnClickBallon()
            {
                if (listAdapter != null)
                    listAdapter.showLastItem();
            }
        };

        // Built after chattingDatas is set, because the adapter's getChattingDatas returns that
        // field.
        this.listAdapter = new FriendChattingListAdapter(this, this.listView, chatType, friendUIDForInit);

        listView.setAdapter(this.listAdapter);
    }

    private void initFaceUI() {
        this.btnOpenFace = (Button) findViewById(R.id.chatting_list_view_openFaceBtn);
        this.faceBoardView = (FaceBoardView)findViewById(R.id.i_faceboard);


        // Watches the decor view for keyboard changes. When the keyboard opens, the
        // emoji/collection tab bar closes and the face button shows its normal icon again.
        SoftKeyboardStateHelper helper = new SoftKeyboardStateHelper(getWindow().getDecorView());

        // 软键盘弹出时收起表情/收藏面板
        helper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                llTab.setVisibility(View.GONE);
                btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
            }

            @Override
            public void onSoftKeyboardClosed() {

            }
        });

        // 初始化一些表情的监听器
        super.initFaceListenersImpl(this, faceBoardView, txtMsg);

        // 在表情面板与输入法之间切换
        this.btnOpenFace.setOnClickListener(view -> {
            // The "more" panel is hidden at once. After 50 ms, the visibility of llTab decides the
            // switch: if it is visible, the panel closes and the keyboard opens; if not, the panel
            // opens, the keyboard closes and the button shows the keyboard icon.
            moreUIWrapper.hide();
            handler.postDelayed(()->{
                if(llTab.getVisibility()==View.VISIBLE) {
                    llTab.setVisibility(View.GONE);
                    btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                    LanUtil.show_keyboard_from(this,txtMsg);
                }else {
                    llTab.setVisibility(View.VISIBLE);
                    btnOpenFace.setBackgroundResource(R.drawable.bbs_chatting_keyboard_btn);
                    LanUtil.hide_keyboard_from(this,txtMsg);
                    faceBoardView.showLayout();
                }
            },50);
        });
    }

    /**
     * 初始化聊天界面中的功能按钮
     */
    private void initChatFunctionsUI() {
        // Codes from the "more" panel: 1 gallery, 2 camera, 8 location picker, 6 file chooser, 7
        // short video, 3 a "not open" toast, 9 just hides. Other codes do nothing, and code 3
        // leaves the panel open.
        this.moreUIWrapper = new MoreUIWrapperX(this, layoutbottomContent) {
            @Override
            protected void fireChatFunctionsAction(int code) {
                switch (code) {
                    case 1: {     //图片
                        menuWindowForSendPic.doChoosePhoto();
                        hide();
                    }break;
                    case 2:{ //拍摄
                        // 执行拍照
                        menuWindowForSendPic.doTakePhoto();
                        hide();
                    }break;
                    case 8:{
                        Intent intent = IntentFactory.createGetLocationActivityIntent(MultiChattingActivity.this);
                        ActivityCompat.startActivityForResult(MultiChattingActivity.this.self(), intent, REQUEST_LOCATION_SELECTED_CODE, null);
                        hide();
                    }break;
                    case 6: {
                        // 发送文件
                        SendFileHelper.openFileChooser(MultiChattingActivity.this);
                        hide();
                    }break;

                    case 7: {        //小视频
                        // 打开录制小视频界面：打开前必须要先申请摄像头和麦克风录音权限，不然录制视频就会没有声音的哦
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(MultiChattingActivity.this, new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                                // Recording starts only from the permission callback. The hide()
                                // below runs at once, without waiting for the grant.
                                ActivityCompat.startActivityForResult(MultiChattingActivity.this.self()
                                        , IntentFactory.createShortVideoRecordActivityIntent(MultiChattingActivity.this)
                                        , REQUEST_SHORTVIDEO_CODE
                                        , null);
                            }
                        }, null);
                        hide();
                    }break;
                    case 3:
                        ToastMessage.show(MultiChattingActivity.this.getString(R.string.un_open));
                        break;
                    case 9:
                        hide();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 初始化聊天界面功能按钮的事件监听器
     */
    private void initChatFunctionsLisnter() {
        // Hides the keyboard and toggles the "more" panel. It also closes the emoji/collection tab
        // bar, so only one bottom panel is open, and scrolls to the newest message.
        this.btnOpenPlusFunctions.setOnClickListener(view -> {
            // 隐藏输入法
            ToolKits.hideInputMethod(MultiChattingActivity.this, txtMsg);

            // 展示/隐藏 "更多功能"面板
            moreUIWrapper.auto();
            llTab.setVisibility(View.GONE);
            btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
            listAdapter.showLastItem();
        });

        // 点击文本输入框时的处理监听器
        this.txtMsg.setOnClickListener(view -> {
            // Tapping the input box scrolls to the newest message and closes the "more" panel.
            listAdapter.showLastItem();
            moreUIWrapper.hide();
        });

        // 文本输入框获得焦点时，也要隐藏"更多功能"面板
        this.txtMsg.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
                moreUIWrapper.hide();
        });

        // 输入框有内容时显示“发送”按钮，为空时显示“更多”按钮
        txtMsg.addTextChangedListener(new TextWatcher() {
            // All three callbacks call the same check, so the buttons follow the current box
            // content on every edit.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                autoSwitchSendAndPlusBtn();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                autoSwitchSendAndPlusBtn();
            }
            @Override
            public void afterTextChanged(Editable s) {
                autoSwitchSendAndPlusBtn();
            }
            private void autoSwitchSendAndPlusBtn()
            {
                // Decided only by the current length: typing "a" shows Send and hides the plus
                // button, and deleting it back to "" swaps them again.
                String strInput = txtMsg.getText().toString();
                if (strInput != null && strInput.length() > 0) {
                    btnSend.setVisibility(View.VISIBLE);
                    btnOpenPlusFunctions.setVisibility(View.GONE);
                } else {
                    btnSend.setVisibility(View.GONE);
                    btnOpenPlusFunctions.setVisibility(View.VISIBLE);
                }
            }
        });

        // 触摸消息列表时要做的事：隐藏输入法和表情面板
        listView.setOnTouchListener((view, event) -> {
            // Any down, up or move on the list hides the keyboard and all bottom panels.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    ToolKits.hideInputMethod(MultiChattingActivity.this, txtMsg);
                    moreUIWrapper.hide();
                    llTab.setVisibility(View.GONE);
                    btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                    break;
            }

            // Returning false leaves the event unconsumed, so the list still scrolls and gets item
            // clicks.
            return false;
        });
    }

    /**
     * 创建一个文件传输状态变化的observer.
     *
     * @return observer
     */
    private ObserverMain createFileStatusChangedObserver() {
        // Builds the observer used by both observer fields. updateInMain refreshes the whole
        // adapter, so listAdapter must have been created before any update comes in.
        return new ObserverMain()
        {
            @Override
            public void updateInMain(Observable o, Object arg)
            {
                listAdapter.notifyDataSetChanged();
            }
        };
    }


    // 显示等待框
    public void showLoading() {
        aProgressDialog.show();
    }
    //取消等待框
    public void hideLoading() {
        aProgressDialog.dismiss();
    }


    /**
     * List adapter that shows the activity's chattingDatas and decides how images, voice and
     * resends are sent for this group screen.
     */
    private class FriendChattingListAdapter extends AbstractChattingListAdapter
    {

        /**
         * readId1 receives the joined uid string from the activity.
         */
        public FriendChattingListAdapter(Activity context, ListView listView, int chatType, String readId1) {
            super(context, listView, chatType, readId1, false);
        }

        @Override
        protected ArrayListObservable<Message> getChattingDatas() {
            return MultiChattingActivity.this.chattingDatas;
        }

        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean originExist, String pathOrSessionId, String fileName)
        {
            // When originExist is false, nothing is sent. chatType 3 routes to the private helpers,
            // and any other type to the ordinary ones.
            if (originExist)
            {
                if(MultiChattingActivity.this.chatType == 3)
                {
                    // msgType 1 sends an image and 2 sends voice; any other type sends nothing on
                    // this private path.
                    if (msgType == 1)
                        PrivateMessageHelper.sendImageMessageAsync((Activity)this.context, friendUIDForInit, pathOrSessionId, fileName, null);
                    else if (msgType == 2)
                        PrivateMessageHelper.sendVoiceMessageAsync((Activity)this.context, friendUIDForInit, pathOrSessionId, fileName, null);
                }
                else
                {
                    // The uploaded image or voice goes to each of the joined uids.
                    MessageHelper.multiSend((Activity)this.context, msgType, friendUIDForInit, pathOrSessionId);
                }

            }
        }

        @Override
        protected void onScrollToBottom()
        {
            // Reaching the bottom of the list clears the unread balloon count.
            if (unreadMessageBallonWrapper != null)
                unreadMessageBallonWrapper.resetUnreadCount();
        }

        @Override
        protected void reSendImpl(final Message entryObj)
        {

            // chatType 3 uses the private helpers and any other type the ordinary ones. In both, a
            // forwarded outgoing message is forwarded again and any other message is resent, to
            // the adapter's theToId.
            if(MultiChattingActivity.this.chatType == 3)
            {
                if(entryObj.isForwardOutgoing()) {
                    PrivateMessageForwardHelper.forward((Activity) this.context
                            , entryObj
                            , theToId
                            , null);
                }else {
                    PrivateMessageReSendHelper.reSend((Activity) this.context
                            , entryObj
                            , theToId);
                }
            }
            else
            {
                if(entryObj.isForwardOutgoing()) {
                    MessageForwardHelper.forward((Activity) this.context
                            , entryObj
                            , theToId
                            , null);
                }else {
                    MessageReSendHelper.reSend((Activity) this.context
                            , entryObj
                            , theToId);
                }
            }
        }
    }

    /**
     * 执行文本消息的发送.
     */
    private void doSendTextMessage()
    {
        // The callback clears the input box and any quote once the send reports back.
        sendPlainTextMessageImpl((o, obj) -> {
            // 清空输入框
            txtMsg.setText("");
            if(quote4InputWrapper != null) quote4InputWrapper.cancelQuote();
        });
    }

    /**
     * 发送一条普通文本消息的实现代码.
     *
     * @param obsevererForSendResult 发送完成时的结果通知Observerer
     */
    protected void sendPlainTextMessageImpl(Observer obsevererForSendResult)
    {
        // For example, "hi" becomes a JSON object with the app language under "language" and "hi"
        // under "text".
        String msg = txtMsg.getText().toString();
        // Non-empty text is wrapped as JSON with "language" and "text" keys, e.g. "hi" becomes an
        // object holding the app language and "hi". Empty or blank text is passed on unchanged, so
        // the sender drops it.
        if (!TextUtils.isEmpty(msg.trim())) {
            Map<String,Object> data = new HashMap<>();
            data.put("language", LanUtil.getAppLanguage(this));
            data.put("text", msg);
            msg = new Gson().toJson(data);
        }
        // needTranslate is true here, so the quote meta is attached if a quote wrapper exists.
        this.sendPlainTextMessageImpl(msg, true, obsevererForSendResult);
    }

    /**
     * 发送一条普通文本消息的实现代码.
     *
     * @param text 要发送的消息文本内容
     * @param needTranslate 是否带上当前输入框的引用内容
     * @param obsevererForSendResult 发送完成时的结果通知Observerer
     */
    public void sendPlainTextMessageImpl(String text, boolean needTranslate, Observer obsevererForSendResult) {
        // The helper is chosen by the server setting private_chat_switch, not by chatType: 1 goes
        // through PrivateMessageHelper and any other value through MessageHelper.
        if(MyApplication.serviceSetting.getPrivate_chat_switch() == 1){
            PrivateMessageHelper.sendPlainTextMessageAsync(this, toId,
                    text, (needTranslate && quote4InputWrapper != null) ? quote4InputWrapper.getQuoteMeta(chatType, toId) : null,
                    obsevererForSendResult);
        }else {
            MessageHelper.sendPlainTextMessageAsync(this, toId,
                    text, (needTranslate && quote4InputWrapper != null) ? quote4InputWrapper.getQuoteMeta(chatType, toId) : null,
                    obsevererForSendResult);
        }
        // The local echo of non-blank text is added right after the async send is started, before
        // any result is known. The JSON-wrapped text is what gets shown.
        if (text != null && !TextUtils.isEmpty(text.trim()))
            addData(text, 0);
    }

    /**
     * Appends a message built with the current user's uid and name, a -1L argument and the given
     * type. It sets send status 1 and redraws the list. Text sends call it with type 0, and
     * collection sends with the item's type.
     */
    public void addData(String content, int type) {
        Message message = MessageExt.prepareChatMessageData_incoming(MyApplication.user.getUser_uid()
                , MyApplication.user.getUsername(), content,this, -1L, type);
        message.setSendStatus(1);
        listAdapter.addItem(message);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Gallery, camera and goods-detail results all go to the image wrapper, which sends to
            // the joined uids.
            case REQUEST_IMAGES_CODE:
            case REQUEST_CAMERA_CODE:
            case REQUEST_SHANGPIN_DETAIL:{
                menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
            }break;
            case REQUEST_GIFTS_CODE:{
                if(giftsToolsPopupWindow != null)
                    giftsToolsPopupWindow.forParentAvtivityResult();
            }break;
            // The picked file is handed over with the friend-chat type and the joined uid string
            // as target.
            case REQUEST_FILE_CODE: {
                SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, Const.CHAT_TYPE_FREIDN$CHAT, friendUIDForInit, null);
            }break;
            case REQUEST_SHORTVIDEO_CODE: {
                super.onActivityResult_shortVideoRecordComplete(data);
            }break;
            case REQUEST_COMMON_TARGET_CONTACT_SELECTED_CODE: {
                super.onActivityResult_contactTargetSelectedComplete(this, listAdapter, data);
            }break;
            case REQUEST_LOCATION_SELECTED_CODE: {
                super.onActivityResult_locationSelectedComplete(this, data);
            }break;
            case REQUEST_MESSAGE_FORWARD_SETTING_CODE: {
                if(resultCode == 2002){
                    finish();
                    return;
                }
            }break;
        }
    }

    @Override
    protected void notifyListDataSetChanged() {
        // Hook the base class calls to redraw the list.
        this.listAdapter.notifyDataSetChanged();
    }


    // 获取收藏
    private void initCollect() {
        rvCollect = (RecyclerView)findViewById(R.id.rvCollect);
        // Collected items appear in a vertical grid with six columns.
        rvCollect.setLayoutManager(new GridLayoutManager(this,6, RecyclerView.VERTICAL,false));
        // The grid starts with the provider's current collection list, and the refresh listener
        // below replaces it later.
        CollectAdapter collectAdapter = new CollectAdapter(MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().getCollectDatas());
        rvCollect.setAdapter(collectAdapter);
        collectAdapter.setOnItemClickListener((adapter, view, position) -> {
            CollectResponse.Item collect = collectAdapter.getItem(position);

            // Each uid gets its own send, and a local copy with that send's fingerprint in its own
            // history, each with its own timestamp. chatType 3 writes to the private provider, any
            // other type to the ordinary one.
            String[] uids = friendUIDForInit.split(",");
            for (String uid : uids){
                // A new fingerprint per uid ties that uid's stored copy to its own send. With
                // "u1,u2" there are two stored messages and two sends.
                String fp = Protocal.genFingerPrint();
                if(chatType == 3){
                    MyApplication.getInstance2().getIMClientManager().getPrivateMessagesProvider().putMessage(this, uid
                            , new Message(MyApplication.user.getUser_uid(), MyApplication.user.getUsername(), System.currentTimeMillis(), collect.getMsg_content(), collect.getMsg_type(), 3, 1, fp));
                }else{
                    MyApplication.getInstance2().getIMClientManager().getMessagesProvider().putMessage(this, uid
                            , new Message(MyApplication.user.getUser_uid(), MyApplication.user.getUsername(), System.currentTimeMillis(), collect.getMsg_content(), collect.getMsg_type(), 3, 1, fp));
                }
                // The send uses the same fingerprint as the copy stored for this uid just above.
                MessageHelper.sendMessageAsync(this, collect.getMsg_type(), uid, true, collect.getMsg_content(), fp, null, null);
            }
            // Only one local echo is added to this screen's list, however many uids were sent to.
            addData(collect.getMsg_content(), collect.getMsg_type());
        });

        MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().setRefreshListener(entities -> {
            // Updates that arrive while the screen is finishing, or before the grid exists, are
            // ignored.
            if(!isFinishing() && rvCollect!=null){
                collectAdapter.setList(entities);
            }
        });

    }
}
