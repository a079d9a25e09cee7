/*
 * Runs a one-to-one chat screen with a single friend, in either the normal mode or the private
 * mode (chatType 3), which picks the private message helpers, providers and read receipts
 * everywhere below. The intent gives the friend uid and chat type, the views are wired up, and the
 * friend's message list is loaded off the main thread and bound to FriendChattingListAdapter. An
 * observer on that list keeps the list view, unread balloon and read receipts current. onResume
 * attaches the live-status, file-upload and front-chat hooks, onPause clears most of them, and
 * onDestroy removes the list observer and receivers. The bottom area switches between the
 * keyboard, the face/collect tab panel and the "+" function panel, showing at most one at a time.
 */
package com.renvovan.rbchat.logic.chat_friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.renvovan.lan.LanUtil;
import com.renvovan.lan.activity.wallet.SendPacketActivity;
import com.renvovan.lan.adapter.CollectAdapter;
import com.renvovan.lan.network.network.response.CollectResponse;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.MsgBody4Friend;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rbchat.logic.chat_friend.impl.MoreUIWrapperX;
import com.renvovan.rbchat.logic.chat_friend.nertc.CallManager;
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
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;
import com.renvovan.rbchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rbchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.permission2.PermissionManager;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.BroadcastToolKits;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * The chat type decides, for every send, resend, read receipt and unread reset, whether the normal
 * or the private helper is used, so a new send path must branch on chatType == 3 the same way.
 */
public class FriendChattingActivity extends AbstractChattingActivity {

	private static final String TAG = "FriendChattingActivity";

	private Button btnOpenFace;
	private Button btnOpenPlusFunctions;
	private Button btnSend;
	private EditText txtMsg;
	private ListView listView;
	private Button btnBackToFriends = null;
	private Button btnSeeMore = null;
	private Button btnSendVoice = null;
	private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
	private TextView viewNickName;
	private ImageView viewPrivateIcon;
	private TextView viewLiveStatus;
	private ImageView viewSilentIco;
	private SendImageWrapper menuWindowForSendPic = null;
	private SendVoiceDialog sendVoiceDialog = null;
	private LinearLayout layoutChattingRoot = null;
	private LinearLayout llTab = null;

	/**
	 * Uid of the chat partner, read from the intent. Every lookup, send, read receipt and status
	 * refresh in this class is keyed on it.
	 */
	private String friendUIDForInit = null;
	/**
	 * Read from the intent with the flag below, but no code in this class reads either field after
	 * that.
	 */
	private boolean startupRealTimeVoiceBeCallingForInit = false;
	private long startupRealTimeVoiceBeCallingTimeForInit = 0;
	private FriendChattingListAdapter listAdapter;
	/**
	 * Backing list of the adapter. It starts as an empty list so the adapter has data before the
	 * load, and initToFriend's background load replaces it with the provider's list for this
	 * friend.
	 */
	private ArrayListObservable<Message> chattingDatas = null;
	/**
	 * Created only once the load completes, so it stays null if the activity is destroyed first.
	 * deInitToFriend relies on that null check.
	 */
	private ObserverMain chattingDatasObserver = null;
	/**
	 * Built during construction so that onResume can register it and deInitToFriend can remove the
	 * same instance.
	 */
	private final ObserverMain friendsLiveStatusChangeObs = createFriendsLiveStatusChangeObs();
	private BroadcastReceiver friendRemarkChangedBR = null;
	/**
	 * 聊天输入信息时+号以右侧的功能选择容器。
	 */
	private FrameLayout layoutbottomContent = null;

	/**
	 * 聊天输入信息时+号以右侧的功能选择容器内的UI具体实现
	 */
	private AbstractMoreUIWrapper moreUIWrapper = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so delayed UI work posted here runs on the UI thread.
	 */
	private Handler handler = new Handler();

	private GiftsToolsPopupWindow giftsToolsPopupWindow = null;

	/**
	 * Registered with the transport listener in onCreate and cleared with null in onDestroy.
	 */
	private Observer receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(this);

	private RecyclerView rvCollect;

	private FaceBoardView faceBoardView;

	/**
	 * Handed to the big-file upload manager in onResume and taken back in onPause, so upload
	 * progress only redraws the list while this screen is in front.
	 */
	private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();

	/**
	 * The activity result API requires registration before the activity is started, so this is
	 * done as a field initializer. Case 100 of the "+" panel launches it.
	 */
	private ActivityResultLauncher<Intent> redPacket = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {

		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Defaults to the normal chat type before the base class runs. The private-chat prompt
		// below reads chatType only after super.onCreate returns.
		this.chatType = 0;
		super.onCreate(savedInstanceState);

		// Gives the common gift UI observer to the transport listener. onDestroy clears it again.
		this.imc().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);

		if(this.giftsToolsPopupWindow != null)
			this.giftsToolsPopupWindow.forParentResume();

        this.imc().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);

        if(this.giftsToolsPopupWindow != null)
            this.giftsToolsPopupWindow.forParentResume();

        // In a normal chat, when the server setting has the private chat switch at 1, the user is
        // offered the private chat instead. The same check guards text sending in
        // doSendTextMessage.
        if(chatType != 3 && MyApplication.serviceSetting.getPrivate_chat_switch() == 1){
			new AlertDialog.Builder(this)
				.setTitle(R.string.private_chat_prompt_title)
				.setMessage(R.string.private_chat_prompt_message)
					.setPositiveButton(R.string.private_chat_prompt_confirm,(dialog, which) -> {
						// Arguments follow the order that initDataFromIntent reads back: uid, a
						// false "being called" flag, time 0, and chat type 3. The new screen is
						// therefore a private chat with the same friend.
						startActivity(IntentFactory.createChatIntent(self(),
								toId,
								false,
								0,
								3));
				})
				.setNegativeButton(R.string.private_chat_prompt_cancel, null)
				.show();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The silent icon shows when the message tone for this friend is turned off in
		// preferences.
		this.viewSilentIco.setVisibility(!PreferencesToolkits.isChatMsgToneOpen(this, this.friendUIDForInit)?View.VISIBLE:View.GONE);

		/**
		 *  标识当前前台聊天界面的用户uid，以便控制聊天对象正确是否一致时才发通知或播放提示音
		 */
		this.imc().setCurrentFrontChattingUserUID(this.friendUIDForInit);

		//** 将当前用户跟这个好友的消息置为已读（发已读命令）

		if(chatType == 3) {
			// Marks this friend's messages as read each time the screen returns to the front,
			// using the helper that matches the chat type.
			PrivateMessageHelper.sendReadMessage(this, this.friendUIDForInit);
		} else {
			MessageHelper.sendReadMessage(this, this.friendUIDForInit);
		}
		// 监听好友在/离线状态变化
		UserEntity.addLiveStatusChangeObs(friendsLiveStatusChangeObs);

		//
		this.imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

		/** 清除未读的chat消息 */
		if(chatType == 3) {
			// Clears the unread alarm count for this friend. The first argument is 5 for a private
			// chat and 4 for a normal one, matching the two message stores.
			this.imc().getAlarmsProvider().resetFlagNum(5, this.friendUIDForInit, 0, true);
		} else {
			this.imc().getAlarmsProvider().resetFlagNum(4, this.friendUIDForInit, 0, true);
		}

		/** 刷新聊天界面title中间的好友好友信息（比如在线状态信息等） */
		this.refreshLiveStatusUIAuto();

		// Fetches the friend's profile on a background thread and posts the parse back to the main
		// looper, so the friends list and adapter are only touched on the UI thread.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executorService.execute(() -> {
			DataFromServer friendInfo = HttpRestHelper.submitGetFriendInfoToServer(false, friendUIDForInit, friendUIDForInit); // 注意：第2个参数friendUIDForInit和第3个参数都是friendUIDForInit
			handler.post(()->{
				// When the server returns no JSON, or it does not parse, the cached friend entry
				// is left unchanged and the list is not redrawn.
				String userJsonStr = (String)friendInfo.getReturnValue();
				if(userJsonStr != null) {
					UserEntity user = HttpRestHelper.parseGetFriendInfoFromServer(userJsonStr);
					if(user != null){
						// The fresh profile replaces the cached friend entry, then the list is
						// redrawn so that rows built from that entry pick up changes.
						MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().putFriend(user);
						listAdapter.notifyDataSetChanged();
					}
				}
			});
		});

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clearing the front uid lets notifications and tones for this friend fire again while the
		// screen is paused.
		this.imc().setCurrentFrontChattingUserUID(null);
		this.imc().getTransDataListener().setViodeoChatRequestObserver(null);
		this.imc().getTransDataListener().setRealTimeVoiceChatRequestObserver(null);
		/** 移除大文件上传状态的观察者 */
		this.imc().getBigFileUploadManager().setFileStatusChangedObserver(null);
		// 录音对话框
		if(this.sendVoiceDialog != null){
			// Only hidden here. The dialog object is kept for reuse and dismissed in onDestroy.
			this.sendVoiceDialog.hide();
		}
	}

	@Override
	protected void onDestroy() {
		// Teardown runs before super.onDestroy: dismiss the voice dialog, release the adapter's
		// audio playback, detach the list and live-status observers, clear the gift observer, then
		// unregister the remark receiver.
		if(this.sendVoiceDialog != null){
			this.sendVoiceDialog.dismiss();
		}
		// 销毁通用的音频播放UI控制逻辑
		if(this.listAdapter != null){
			this.listAdapter.forParentDestraoy();
		}

		// Must run after the adapter teardown and still uses friendUIDForInit to find the same
		// message list that the observer was added to.
		this.deInitToFriend(this.friendUIDForInit);

		this.imc().getTransDataListener().setReceivedGiftObserverForCommonUI(null);
		if(this.giftsToolsPopupWindow != null)
			this.giftsToolsPopupWindow.forParentPause();

		BroadcastToolKits.friendRemarkChanged_UNREGISTER(this, this.friendRemarkChangedBR);

		super.onDestroy();
	}

	@Override
	protected void initDataFromIntent() {
		super.initDataFromIntent();

		/** 从Intent中取出必要的值
		 * <p>
		 * 		比如：聊天对象的uid、是否被动实时语音呼叫及其时间、聊天类型  */
		ArrayList<Object> desData = IntentFactory.parseChatIntent(this.getIntent());
		// Fixed positions from IntentFactory.parseChatIntent: 0 is the uid, 1 the being-called
		// flag, 2 its time, 3 the chat type. The casts throw if the intent was built with other
		// types at those slots.
		this.friendUIDForInit = (String)desData.get(0);
		this.startupRealTimeVoiceBeCallingForInit = (Boolean)desData.get(1);
		this.startupRealTimeVoiceBeCallingTimeForInit = (Long)desData.get(2);
		this.chatType = (Integer) desData.get(3);
		// toId is the send target for the base class. toName stays null until updateTitle fills it
		// with the nickname shown in the title.
		toId = this.friendUIDForInit;
		toName = null;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		// The layout must be set before any findViewById below, or each lookup would return null.
		this.setContentView(R.layout.chatting_list_view_friend);

		this.viewPrivateIcon = findViewById(R.id.simi);

		// The private marker in the title shows only for chat type 3.
		if(this.chatType == 3) {
			this.viewPrivateIcon.setVisibility(View.VISIBLE);
		} else {
			this.viewPrivateIcon.setVisibility(View.GONE);
		}

		this.txtMsg = (EditText) findViewById(R.id.chatting_list_view_msgEdit);

		this.btnSendVoice = (Button) findViewById(R.id.chatting_list_view_voiceRecordBtn);
		this.btnSend = (Button) findViewById(R.id.chatting_list_view_sendBtn);
		this.btnOpenPlusFunctions = (Button) findViewById(R.id.chatting_list_view_plusBtn);
		this.viewNickName = (TextView) findViewById(R.id.chatting_list_view_nickNameView);
		this.viewSilentIco = (ImageView) findViewById(R.id.chatting_list_view_silentIconView);
		this.viewLiveStatus = (TextView) findViewById(R.id.chatting_list_view_liveStatusView);
        // Starts hidden. refreshLiveStatusUI later changes its text and icon but never its
        // visibility.
        this.viewLiveStatus.setVisibility(View.GONE);
		this.btnBackToFriends = (Button) findViewById(R.id.chatting_list_view_backToFriendsBtn);
		this.btnSeeMore = (Button) findViewById(R.id.chatting_list_view_seeMoreBtn);
		layoutChattingRoot = (LinearLayout) findViewById(R.id.chatting_list_view_rootLL);
		llTab = findViewById(R.id.llTab);
		layoutbottomContent = (FrameLayout) findViewById(R.id.chatting_list_view_bottomContentFL);
		listView = (ListView) findViewById(R.id.chatting_list_view_listView);

		// Must come before initToFriend, whose background load hands its data to listAdapter and
		// attaches the observer that redraws it.
		this.initListViewAndAdapter();

		/** 要显示聊天对象的界面标题 */
		this.initToFriend();

		// 功能入口
		this.menuWindowForSendPic = new SendImageWrapper(this,
				layoutChattingRoot,
				this.friendUIDForInit,
				String.valueOf(chatType));

		// 聊天+号功能UI初始化
		this.initChatFunctionsUI(); // 初始化功能实现按钮面板（拍照、照片、实时语音等）
		// The tab listeners below use faceBoardView from initFaceUI and rvCollect from
		// initCollect, so both must run first, and showLayout needs faceBoardView to be assigned.
		this.initFaceUI();
		initCollect();

		ImageView tabEmoji = findViewById(R.id.tabEmoji);
		ImageView tabCollect = findViewById(R.id.tabCollect);

		// The collect and emoji tabs switch each other: the tapped tab gets the highlighted
		// background and its content is shown, while the other tab's background and content are
		// cleared.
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
		faceBoardView.showLayout();
	}

	@Override
	protected void initListeners() {
		// One listener serves the nickname, the status text and the "more" button. It reads the
		// nickname when clicked, so it picks up later remark changes.
		View.OnClickListener oclBtn = v -> gotoChatInfoActivity(self(),
                FriendChattingActivity.this.friendUIDForInit,
                viewNickName.getText().toString(),
                 chatType);

		this.viewLiveStatus.setOnClickListener(oclBtn);
		this.viewNickName.setOnClickListener(oclBtn);
		this.btnSeeMore.setOnClickListener(oclBtn);

		// Sending goes through doSendTextMessage, which may show the private-chat prompt instead
		// of sending.
		this.btnSend.setOnClickListener(v -> doSendTextMessage());

		this.btnBackToFriends.setOnClickListener(v -> finish());

		// The voice dialog is created on the first permitted tap and then reused. The list scrolls
		// to the last row before the dialog shows.
		this.btnSendVoice.setOnClickListener(v -> PermissionManager.requestPermission_RECORD_AUDIO(self(), (o, arg) -> {
                     // 执行到这里，说明已有 RECORD_AUDIO 权限
                     listAdapter.showLastItem();
                     if (sendVoiceDialog == null) {
                         sendVoiceDialog = new SendVoiceDialog(FriendChattingActivity.this,
                                 FriendChattingActivity.this.friendUIDForInit,
                                 String.valueOf(chatType));
                     }
                     sendVoiceDialog.show();
                 }, null)
		);

		// These listeners call moreUIWrapper, listAdapter and llTab, which initViews assigns.
		this.initChatFunctionsLisnter();
		// 初始化列表的事件监听器
		super.initListViewListenersImpl(this, this.listView, this.listAdapter);
	}


    /**
     * Creates an empty data list only if none exists yet, so the adapter never sees a null list
     * before the real one is loaded.
     */
    private void initListViewAndAdapter() {
        if (this.chattingDatas == null)
            this.chattingDatas = new ArrayListObservable<Message>();
        // Tapping the unread balloon scrolls to the newest message. The adapter's onScrollToBottom
        // then resets the count.
        this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(
				this,
                R.id.chatting_list_view_unreadBallonBtn) {
			@Override
			protected void fireOnClickBallon() {
				if(listAdapter != null)
					listAdapter.showLastItem();
            }
        };
        // Built with chatType and toId, which initDataFromIntent has already filled in.
        this.listAdapter = new FriendChattingListAdapter(this,
                this.listView,
                this.chatType,
                this.toId);
        this.listView.setAdapter(this.listAdapter);
    }

	/**
	 * Shows the user's collected items in a six-column grid. Tapping one sends its stored content
	 * and type to the friend as a new message.
	 */
	private void initCollect() {
		this.rvCollect = findViewById(R.id.rvCollect);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6, GridLayoutManager.VERTICAL, false);
		this.rvCollect.setLayoutManager(gridLayoutManager);

		CollectAdapter collectAdapter = new CollectAdapter(MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().getCollectDatas());
		this.rvCollect.setAdapter(collectAdapter);

		collectAdapter.setOnItemClickListener((adapter1, view, position) -> {

			// One fingerprint is used for both the local Message and the network send, so the two
			// refer to the same message.
			String fingerPrint = Protocal.genFingerPrint();

			CollectResponse.Item item = collectAdapter.getItem(position);
			// Body from the current user to toId, carrying the collected item's content and type
			// unchanged.
			MsgBody4Friend to_body = MsgBody4Friend.constructFriendChatMsgBody(MyApplication.user.getUser_uid(),toId, item.getMsg_content(), item.getMsg_type());
			// Only a private chat sets the chat type on the body. Normal chats leave it at its
			// default.
			if(chatType == 3) {
				to_body.setCy(chatType);
			}

			// Local entry stamped with the current time and the collected content and type, so it
			// shows in the list before the network send runs.
			Message collectMsgEntity = new Message(
					MyApplication.user.getUser_uid(),
					MyApplication.user.getUsername(),
					System.currentTimeMillis(),
					item.getMsg_content(),
					item.getMsg_type(),
					3,
					1,
					fingerPrint);

			// In both branches the message goes into the matching in-memory store first and is
			// then sent, so the list observer redraws the list for the new entry.
			if(chatType == 3) {
				// put到内存池中
				MyApplication.getInstance2().getIMClientManager()
						.getPrivateMessagesProvider()
						.putMessage(this, this.friendUIDForInit, collectMsgEntity);
				PrivateMessageHelper.sendChatMessage(this, toId, to_body, fingerPrint);
			} else {
				MyApplication.getInstance2().getIMClientManager()
						.getMessagesProvider()
						.putMessage(this, this.friendUIDForInit, collectMsgEntity);

				// 向网络发送消息
				MessageHelper.sendChatMessage(this, toId, to_body, fingerPrint);
			}
		});
		// The provider may refresh after this screen is closing. The check drops those updates,
		// and also any that arrive before rvCollect is assigned.
		MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().setRefreshListener(collectDatas -> {
			if(isFinishing() || null == rvCollect){
				return;
			}
			collectAdapter.setList(collectDatas);
		});
	}

	// * 声明事件的监听器 *//

	private void initFaceUI(){
   		// Wires the face button, the face board and the soft keyboard so that the tab panel and
   		// the keyboard never show together.
   		this.btnOpenFace = (Button) findViewById(R.id.chatting_list_view_openFaceBtn);
		faceBoardView = findViewById(R.id.i_faceboard);
		faceBoardView.setInputEt(txtMsg);

		// 软键盘相关事件监听
		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(getWindow().getDecorView());
		// When the keyboard opens, the tab panel is closed and the face button goes back to its
		// face icon.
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

		// The base class adds the shared face board listeners, which use txtMsg as the input box.
		super.initFaceListenersImpl(this, faceBoardView, txtMsg);

		// Always closes the "+" panel, then toggles after 50 ms. If the tab panel is visible it is
		// hidden and the keyboard opens; otherwise the panel shows, the keyboard closes and the
		// face layout is shown.
		btnOpenFace.setOnClickListener(v -> {
			moreUIWrapper.hide();
			handler.postDelayed(() -> {
				if(llTab.getVisibility() == View.VISIBLE){
					llTab.setVisibility(View.GONE);
					btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
					LanUtil.show_keyboard_from(FriendChattingActivity.this, txtMsg);

				}else {
					llTab.setVisibility(View.VISIBLE);
					btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
					LanUtil.hide_keyboard_from(FriendChattingActivity.this, txtMsg);
					faceBoardView.showLayout();

				}
			}, 50);

		});
	}
	
	/**
	 * Creates the "+" panel. Each tag maps to one action, and every case except the red packet
	 * closes the panel after starting its action.
	 */
	private void initChatFunctionsUI(){
		this.moreUIWrapper = new MoreUIWrapperX(this, this.layoutbottomContent){
			@Override
			protected void fireChatFunctionsAction(int cfTag) {
				// Tags with no case, including any not listed here, do nothing.
				switch(cfTag){
					// 选择照片
					case 1:
						FriendChattingActivity.this.menuWindowForSendPic.doChoosePhoto();
						this.hide();
						break;
					// 拍照
					case 2:
						FriendChattingActivity.this.menuWindowForSendPic.doTakePhoto();
						this.hide();
						break;
					// 实时语音
					case 3:
						FriendChattingActivity.this.doRealtimeVoiceChat_checkPermision();
						this.hide();
						break;
					// 实时视频
					case 4:
						FriendChattingActivity.this.doRealtimeVideoChat_checkPermision();
						this.hide();
						break;
					// 礼物
					case 5:
						FriendChattingActivity.this.doShowGiftsToolsPopupWindow();
						this.hide();
						break;
					// 文件
					case 6:
						SendFileHelper.openFileChooser(FriendChattingActivity.this);
						this.hide();
						break;
					// 短视频
					case 7:
						// Short video recording starts only after both camera and record-audio
						// permissions are granted. Its result comes back under
						// SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(FriendChattingActivity.this, (o, arg) -> ActivityCompat.startActivityForResult(FriendChattingActivity.this.self(),
								IntentFactory.createShortVideoRecordActivityIntent(FriendChattingActivity.this),
								ActivityRequestCode.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY, null), null);
						this.hide();
						break;
					// 位置
					case 8:
						Intent intent = IntentFactory.createGetLocationActivityIntent(FriendChattingActivity.this);
						ActivityCompat.startActivityForResult(FriendChattingActivity.this.self(), intent, ActivityRequestCode.REQUEST_CODE_FOR_GET_LOCATION, null);
						this.hide();
						break;
					// 个人名片
				    case 9:
						// Opens the target chooser in mode 2 with a contact source filter built
						// from this chat's type and target. onActivityResult handles the result
						// under REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE.
						Intent intent0 = IntentFactory.createTargetChooseActivityIntent(FriendChattingActivity.this.self(), 2,
								null, TargetSourceFilterFactory.createTargetSourceFilter4UserContact(FriendChattingActivity.this.chatType, FriendChattingActivity.this.toId),
								null, null, null, null);
						ActivityCompat.startActivityForResult(FriendChattingActivity.this.self(), intent0, ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE, null);
						this.hide();
						break;
					case 10:
						// Opens the chooser in mode 4 with no filter, and it returns under the
						// same request code as case 9.
						Intent intent1 = IntentFactory.createTargetChooseActivityIntent(FriendChattingActivity.this.self(), 4,
								null, null, null, null, null, null);
						ActivityCompat.startActivityForResult(FriendChattingActivity.this.self(), intent1, ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE, null);
						this.hide();
						break;
					// 红包
                    case 100:
						// Opens the red-packet screen for this friend through the result launcher
						// registered at construction. The panel is not closed here.
						redPacket.launch(SendPacketActivity.Companion.getIntent(FriendChattingActivity.this, 0, friendUIDForInit));
						break;
					default:
						break;
				}
			}

		};
	}

	/**
	 * Wires the "+" button, the input box, the send/plus switch and the list touch handling.
	 */
	private void initChatFunctionsLisnter(){
		this.btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 点+号按钮时，收起输入法键盘 */
				ToolKits.hideInputMethod(self(), txtMsg);

				// The keyboard was just hidden above. Opening the panel waits 50 ms after that,
				// while closing it happens at once.
				if(!moreUIWrapper.isShowing()){
					layoutbottomContent.postDelayed(() -> switchBottomContent(), 50);
				}else{
					switchBottomContent();
				}
			}

			// Toggles the "+" panel and always closes the tab panel, so only one bottom area is
			// open, then scrolls to the newest row.
			private void switchBottomContent() {
				moreUIWrapper.auto();
				llTab.setVisibility(View.GONE);
				btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			   /**** 滚动聊天列表到最底部 ************************************/
				listAdapter.showLastItem();
			}
		});

		/** 点输入框时要收起下面的功能容器（+号弹起时的功能选择块） ************************************/
		this.txtMsg.setOnClickListener(v -> {
			// Tapping the input box scrolls to the newest message and closes the "+" panel so the
			// keyboard has the room.
			listAdapter.showLastItem();
			moreUIWrapper.hide();
		});

		// Keeps the "+" panel closed whenever the input box gains focus, even without a tap.
		this.txtMsg.setOnFocusChangeListener((v, hasFocus) -> {
			if(hasFocus){
				moreUIWrapper.hide();
			}
		});

		/** 发、+切换按钮的自动逻辑切换 ************************************/
		this.txtMsg.addTextChangedListener(new TextWatcher() {
			// All three callbacks run the same check, so the buttons follow the text on every
			// edit.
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

			/**
			 * 自动切换发送按钮和+号按钮，以方便不同状态下的操作展示及易用性优化.
			 */
			private void autoSwitchSendAndPlusBtn() {
				// Any text, even a single space, shows Send and hides "+". Example: " " has length
				// 1 and shows Send, while an empty box shows "+" again.
				String content = txtMsg.getText().toString(); //注意：这里获得的引用是副本
				if(content != null && content.length() > 0) {
					btnSend.setVisibility(View.VISIBLE);
					btnOpenPlusFunctions.setVisibility(View.GONE);
				} else {
					btnSend.setVisibility(View.GONE);
					btnOpenPlusFunctions.setVisibility(View.VISIBLE);
				}
			}
		});

		/** 点聊天消息页时要收起下面的键盘 ************************************/
		this.listView.setOnTouchListener((v, event) -> {
			// Down, move and up on the list all close the keyboard and the "+" panel. Returning
			// false still lets the list scroll and handle row clicks.
			switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    case MotionEvent.ACTION_UP:
			    case MotionEvent.ACTION_MOVE:
					ToolKits.hideInputMethod(self(), txtMsg);
					moreUIWrapper.hide();
					break;
			}
			return false;
		});
	}
	// * 声明事件的监听器 * 结束//


	/**
	 * 注册广播接收器。
	 */
	@Override
	protected void initBroadCastReciever() {
		// The receiver is kept in a field so that onDestroy can unregister it.
		super.initBroadCastReciever();

		/** 好友有了备注信息更新后的处理 */
		BroadcastToolKits.friendRemarkChanged_REGISTER(this, this.friendRemarkChangedBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast carries the friend uid and the nickname with the remark applied.
				String friendUid = intent.getStringExtra("friend_uid");
				String nicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");
				Log.i(TAG, "【好友备注更新】收到 (friendUid="+friendUid+"，friendNicknameWithRemark="+nicknameWithRemark+") 已修改完成的广播通知！");

				// Remark changes for other friends are logged but leave this title alone.
				if(friendUid != null && friendUid.equals(FriendChattingActivity.this.friendUIDForInit)) {
					updateTitle(nicknameWithRemark);

					Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
				}
			}
		});
	}

	/** * 实现"好友在/离线"状态实时监听-方法定义 */
	private ObserverMain createFriendsLiveStatusChangeObs() {
		// Online and offline events for any friend reach this observer. refreshLiveStatusUI
		// ignores all but the current one.
		return new ObserverFactory.FriendLiveStatusChangeObs(){
			@Override
			protected void fireOnline(String theUid, String friendsUid) {
				refreshLiveStatusUI(friendsUid, true);
			}
			@Override
			protected void fireOffline(String theUid, String friendsUid) {
				refreshLiveStatusUI(friendsUid, false);
			}
		};
	}

	/**
	 * Any upload status change redraws the whole list, so upload progress shown in rows is
	 * refreshed.
	 */
	private ObserverMain createFileStatusChangedObserver(){
		return new ObserverMain(){
			@Override
			public void updateInMain(Observable o, Object arg) {
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	/** * 实时语音聊天的请求 */
	private void doRealtimeVoiceChat_checkPermision()
	{
		// Voice calls also request the camera permission, because the same combined camera and
		// audio request is used as for video.
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(this, (o, arg) -> doRealtimeVoiceChat(), null);
	}

	/** * 实时语音聊天的请求 */
	private void doRealtimeVoiceChat()
	{
		// The third argument false starts a voice call. doRealtimeVideoChat passes true for video.
		CallManager.getInstance().startCall(FriendChattingActivity.this, this.friendUIDForInit, false,chatType);
	}

	/** * 实时视频聊天的请求 */
	private void doRealtimeVideoChat_checkPermision()
	{
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(this, (o, arg) -> doRealtimeVideoChat(), null);
	}

	/** * 实时视频聊天的请求 */
	private void doRealtimeVideoChat()
	{
		CallManager.getInstance().startCall(FriendChattingActivity.this, this.friendUIDForInit, true,chatType);
	}

	/** * 发消息的入口点 */
	private void doSendTextMessage()
	{
		// With the private chat switch on in a normal chat, text is never sent from here. The
		// dialog offers the private chat instead.
		if(chatType !=3 && MyApplication.serviceSetting.getPrivate_chat_switch() == 1) {
			new AlertDialog.Builder(FriendChattingActivity.this)
					.setTitle(R.string.private_chat_prompt_title)
					.setMessage(R.string.private_chat_prompt_message)
					.setPositiveButton(R.string.private_chat_prompt_confirm, (dialog, which) -> {
						startActivity(IntentFactory.createChatIntent(self(),
								FriendChattingActivity.this.toId,
								false,
								0,
								3));
					})
					.setNegativeButton(R.string.private_chat_prompt_cancel, null)
					.show();
		} else {
			// The callback empties the input box and drops any pending quote once the send has
			// been handed off.
			this.sendPlainTextMessageImpl((o, arg) -> {
						//      ** 清空正在输入文本框
						txtMsg.setText("");
						//      ** 如果当前有引用消息的话
						if(quote4InputWrapper != null) {
							quote4InputWrapper.cancelQuote();
						}
					}
			);
		}

	}

	/**
	 * The gift popup is built and its data loaded only on first use, then reused. It shows at the
	 * bottom centre of the window, using the "+" button to reach the window.
	 */
	public void doShowGiftsToolsPopupWindow(){

	    if(this.giftsToolsPopupWindow == null) {
	        this.giftsToolsPopupWindow = new GiftsToolsPopupWindow(false,this,
                    friendUIDForInit);
            this.giftsToolsPopupWindow.forParentResume();

            this.giftsToolsPopupWindow.loadGiftsData();
        }

	    this.giftsToolsPopupWindow.showAtLocation(btnOpenPlusFunctions, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
	/**
	 * 发纯文本消息的默认入口点（此方法内会把非空文本转换为json）.
	 *
	 * @param an 消息发送的结果回调
	 * @see #sendPlainTextMessageImpl(String, boolean, Observer)
	 */
	protected void sendPlainTextMessageImpl(Observer an)
	{
		String textContent = txtMsg.getText().toString();
		// Non-empty text is wrapped as JSON together with the app language. For example, "hi"
		// becomes an object with "text":"hi" and "language" from LanUtil.getAppLanguage; the key
		// order is not fixed. Empty or blank text is passed on unchanged, so the sender drops it.
		if (!TextUtils.isEmpty(textContent.trim())){
			Map<String,String> data = new HashMap<>();
			data.put("language", LanUtil.getAppLanguage(this));
			data.put("text",textContent);
			textContent = new Gson().toJson(data);
		}

		// Passes true so that a quote in the input box, if any, is attached to the message.
		sendPlainTextMessageImpl(textContent, true, an);
	}

	/**
	 * 发纯文本消息的实现，此方法不需要考虑textContent是否为Json之类的，按原样发送.
	 *
	 * @param textContent 消息的文本内容（该字段并不一定是文本常理上的内容，可能是比如Json等内容）
	 * @param autoClearInputBox 是否附带输入框当前引用的消息
	 * @param an 消息发送的结果回调（可能是成功也可能是失败）
	 */
	public void sendPlainTextMessageImpl(String textContent, boolean autoClearInputBox, Observer an) {
		// The quote is attached only when autoClearInputBox is true and a quote wrapper exists.
		// Otherwise null is sent, as in: false gives no quote even if one is shown.
		if(this.chatType == 3){
			com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageHelper.sendPlainTextMessageAsync(this,
					this.toId,
					textContent,
					(autoClearInputBox&&this.quote4InputWrapper != null)
							? this.quote4InputWrapper.getQuoteMeta(this.chatType, this.toId)
							: null,
					an);
		} else {
			com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper.sendPlainTextMessageAsync(this,
					this.toId,
					textContent,
					(autoClearInputBox&&this.quote4InputWrapper != null)
							? this.quote4InputWrapper.getQuoteMeta(this.chatType, this.toId)
							: null,
					an);
		}
	}

	/** * 要显示聊天对象的界面标题 */
	private void initToFriend() {
		// If the uid is not in the friends list, only a dialog is shown and confirming it closes
		// the screen. No title is set and no messages are loaded.
		UserEntity friend_ = (UserEntity) imc().getFriendsListProvider().getFriendInfoByUid2(this.friendUIDForInit);
		if(friend_ == null) {
			new AlertDialog.Builder(self())
					.setTitle($$(R.string.general_prompt))
					.setMessage(ToolKits.i18n(this, R.string.chat_has_been_not_lover_hint, this.friendUIDForInit))
					.setPositiveButton($$(R.string.general_got_it), (dialog, which) -> finish())
					.show();
			return;
		}

		// Uses the remark-applied nickname, which also becomes toName for the base class.
		this.updateTitle(friend_.getNickNameWithRemark());
		this.refreshLiveStatusUI(friendUIDForInit, friend_.isOnline());

		final UserEntity friendRee = friend_;
		// Loads the friend's message list from the store that matches the chat type, off the main
		// thread. onPostExecute then binds it to the list on the UI thread.
		new AsyncTask<String, Void, ArrayListObservable<Message>>() {
			@Override
			protected ArrayListObservable doInBackground(String... params) {
				if (chatType == 3) {
					chattingDatas = imc().getPrivateMessagesProvider().getMessages(FriendChattingActivity.this, friendRee.getUser_uid());
				} else {
					chattingDatas = imc().getMessagesProvider().getMessages(FriendChattingActivity.this, friendRee.getUser_uid());
				}
				return chattingDatas;
			}

			protected void onPostExecute(ArrayListObservable<Message> chattingDatas) {
				// A chat left before the load finished has run its removal already: it attaches
				// no observer.
				if (isDestroyed())
					return;
				// The observer is attached only after the list exists, so any change after this
				// point redraws the view.
				chattingDatasObserver = createChattingDatasObserver();
				chattingDatas.addObserver(chattingDatasObserver);
				//**  将消息数据设置到listAdapter */
				listAdapter.setListData(chattingDatas.getDataList());
				// Redraws the list from the data just set, before any scroll is made.
				listAdapter.notifyDataSetChanged();

				// When no single message is highlighted, the list opens at the newest message.
				if (!doHighlightOnceMessage(FriendChattingActivity.this.listView))
					listAdapter.showLastItem();

				super.onPostExecute(chattingDatas);
			}

		}.execute("");
	}
	/**
	 * Returns a new list with every message of type 90 or 91 left out. The result is empty when
	 * the list has nothing else.
	 */
	private ArrayList<Message> getFilter() {
		ArrayList<Message> list = new ArrayList<>();
		for (Message m : chattingDatas.getDataList()) {
			if(m.getMsgType() == 90 || m.getMsgType() == 91) continue;
			list.add(m);
		}
		return list;
	}

	/** * 实现实时刷新聊天记录UI */
	private ObserverMain createChattingDatasObserver() {
		// Runs on the main thread for every change to the message list. It redraws the list, then
		// decides whether to scroll or count unread.
		return new ObserverMain() {
			@Override
			protected void updateInMain(Observable o, Object updateInfo) {
					//** 刷新列表 */
					FriendChattingActivity.this.listAdapter.notifyDataSetChanged();

					//* 收到对方消息时，仅当列表最后一行可见才滚动到底部，否则只提示未读数
					if (updateInfo != null) {
						// A non-null update value is cast to the observable's update type, so the
						// list must only send that type.
						ArrayListObservable.UpdateDataToObserver updateInfoObj = (ArrayListObservable.UpdateDataToObserver) updateInfo;
						// Messages sent by the user always scroll to the bottom. Anything else,
						// including an update with no message attached, sends a read receipt
						// first.
						if (updateInfoObj.getExtraData() != null && ((Message) updateInfoObj.getExtraData()).isOutgoing()) {
							// 自己的消息，滚动到底部
							if (FriendChattingActivity.this.listAdapter != null)
								FriendChattingActivity.this.listAdapter.showLastItem();
						} else {
								if(chatType == 3) {
									PrivateMessageHelper.sendReadMessage(FriendChattingActivity.this, FriendChattingActivity.this.friendUIDForInit);
								} else {
									MessageHelper.sendReadMessage(FriendChattingActivity.this, FriendChattingActivity.this.friendUIDForInit);
								}

							// When the user has scrolled up, each added message adds one to the
							// balloon, so three incoming messages make it 3. When the last row is
							// visible, the list follows to the bottom instead.
							if (!FriendChattingActivity.this.listAdapter.isLastItemVisible()) {
								if (updateInfoObj != null && updateInfoObj.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add
										&& FriendChattingActivity.this.unreadMessageBallonWrapper != null) {
									FriendChattingActivity.this.unreadMessageBallonWrapper.addUnreadCount(1);
								}
							} else {
								if (FriendChattingActivity.this.listAdapter != null)
									FriendChattingActivity.this.listAdapter.showLastItem();
							}
						}
					}
			}
		};
	}

	/**
	 * * 取消注册一些额外的通知
	 */
	private void deInitToFriend(String fuid) {
		// Looks the list up again from the provider by uid instead of using the field, so the
		// observer is removed from the list it was added to.
		if(chatType == 3) {
			this.chattingDatas = imc().getPrivateMessagesProvider().getMessages(FriendChattingActivity.this, fuid);
		} else {
			this.chattingDatas = imc().getMessagesProvider().getMessages(FriendChattingActivity.this, fuid);
		}

		if (this.chattingDatas != null && this.chattingDatasObserver != null) {
			this.chattingDatas.removeObserver(this.chattingDatasObserver);
		}

		// Removes the live-status observer that onResume registered.
		UserEntity.removeLiveStatusChangeObs(this.friendsLiveStatusChangeObs);
	}

	/**
	 * * 刷新标题
	 */
	private void updateTitle(String nickName) {
		// Keeps toName equal to the title, so the base class sees the same nickname.
		this.toName = nickName;
		viewNickName.setText(toName);
	}

	/**
	 * * 按好友列表中该好友的在线状态刷新在/离线UI（找不到该好友时按离线处理）
	 */
	private void refreshLiveStatusUIAuto() {
		// A friend missing from the friends list is shown as offline.
		UserEntity user = this.imc().getFriendsListProvider().getFriendInfoByUid2(this.friendUIDForInit);
		if(user != null) {
			this.refreshLiveStatusUI(this.friendUIDForInit, user.isOnline());
		} else {
			this.refreshLiveStatusUI(this.friendUIDForInit, false);
		}
	}

	/**
	 * * 刷新指定好友的在/离线UI（仅当其为当前聊天对象时）
	 */
	private void refreshLiveStatusUI(String touid_, boolean online_) {
		// A null uid, or one for another friend, leaves the UI unchanged. Otherwise the text and
		// the left icon switch between online and offline.
		if (touid_ != null && touid_.equals(this.friendUIDForInit))
			if (online_) {
				this.viewLiveStatus.setText(R.string.chat_activity_livestatus_onlie_desc);
				WidgetUtils.setDrawLeft(self(), R.drawable.sns_friend_list_form_item_status_online_ico2, viewLiveStatus);
			} else {
				this.viewLiveStatus.setText(R.string.chat_activity_livestatus_offline_desc);
				WidgetUtils.setDrawLeft(self(), R.drawable.sns_friend_list_form_item_status_offline_ico2, viewLiveStatus);
			}
	}

	/**
	 * Sends each result to its handler by request code. Codes that none of the branches match are
	 * left to the base class only.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	    super.onActivityResult(requestCode, resultCode, intent);

		// 选择图片成功，这里要将图片信息显示出来
		if(requestCode == 1001
				|| requestCode == 1002
				|| requestCode == ActivityRequestCode.PHOTO_EDIT) {
			menuWindowForSendPic.onParantActivityResult(requestCode, resultCode,
					intent);
		}
		else if(requestCode == ActivityRequestCode.GIFTS_RECHARGE_CIONS_RESULT) {
		    if(this.giftsToolsPopupWindow != null)
                this.giftsToolsPopupWindow.forParentAvtivityResult();
        }
		else if(requestCode == ActivityRequestCode.CHOOSE_FILE_RESULT_FROM_ACTIVITY)
		{
			SendFileHelper.onParantActivityResult(this, requestCode, resultCode, intent, String.valueOf(chatType), this.friendUIDForInit, null);
		}
		else if(requestCode == ActivityRequestCode.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY)
		{
			super.onActivityResult_shortVideoRecordComplete(intent);
		}
		else if(requestCode == ActivityRequestCode.REQUEST_CODE_FOR_CONTACT_TARGET_CHOOSE)
		{
			super.onActivityResult_contactTargetSelectedComplete(this, this.listAdapter, intent);
		}
		else if(requestCode == ActivityRequestCode.REQUEST_CODE_FOR_GET_LOCATION)
		{
			super.onActivityResult_locationSelectedComplete(this, intent);
		}
		else if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_FORWARD_TARGET_CHOOSE) {
			super.onActivityResult_forwardTargetSelectedComplete(this, this.listAdapter, intent);
		}
		else if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_CHAT_INFO) {
			// A result code of 2002 from the chat info screen closes this chat too.
			if (resultCode == 2002) {
				finish();
			}
		}
	}

	@Override
	protected EditText getMsgEditText() {
		return this.txtMsg;
	}

	@Override
	protected AbstractChattingListAdapter getChattingListAdapter() {
		return this.listAdapter;
	}

	@Override
	protected void notifyListDataSetChanged() {
		this.listAdapter.notifyDataSetChanged();
	}

	/**
	 * 转到聊天信息界面的入口方法.
	 *
	 * @param from 发起的Activity
	 * @param user_uid 聊天对象的uid
	 * @param nickName 聊天对象的昵称
	 * @param cy 聊天类型
	 */
	public static void gotoChatInfoActivity(Activity from, String user_uid,String nickName, int cy) {
		// Started for a result, so the chat info screen can close this chat through the 2002 check
		// in onActivityResult.
		from.startActivityForResult(
				IntentFactory.createChatInfoIntent(from, user_uid, nickName, cy)
				, ActivityRequestCode.REQUEST_CODE_FOR_CHAT_INFO);
	}

	public static void gotoRealtimeVideoChatCall(Activity parent,
												 String peerUid_,int cy) {
		// Starts a video call (true) to the given peer with the given chat type, without the
		// permission check that the instance methods do.
		CallManager.getInstance().startCall(parent,peerUid_,true,cy);
	}

	/**
	 * 聊天消息列表adapter类的扩展实现.
	 */
	private class FriendChattingListAdapter extends AbstractChattingListAdapter {

		/**
		 * Passes the chat type and target on to the base adapter, which exposes the target as
		 * theToId.
		 */
		public FriendChattingListAdapter(Activity context, ListView listView
				, int cy, String theId) {
			super(context, listView, cy, theId, false);
		}

		@Override
		protected ArrayListObservable<Message> getChattingDatas() {
			// Reads the field on every call, so the adapter sees the loaded list once initToFriend
			// has replaced the empty one.
			return FriendChattingActivity.this.chattingDatas;
		}

		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean originExist, String pathOrSessionId, String fileName){
			// 仅在originExist时发送图片或语音消息
			if(originExist) {
				// Type 1 goes to the image sender and type 2 to the voice sender, through the
				// private helpers for chat type 3. Any other type sends nothing.
				if(chatType == 3) {
					if(msgType == 1) {
						PrivateMessageHelper
								.sendImageMessageAsync((Activity)this.context, FriendChattingActivity.this.friendUIDForInit, pathOrSessionId, fileName, null);
					}
					else if(msgType == 2) {
						PrivateMessageHelper
								.sendVoiceMessageAsync((Activity)this.context, FriendChattingActivity.this.friendUIDForInit, pathOrSessionId, fileName, null);
					}
				} else {
					if(msgType == 1) {
						MessageHelper
								.sendImageMessageAsync((Activity)this.context, FriendChattingActivity.this.friendUIDForInit, pathOrSessionId, fileName, null);
					}
					else if(msgType == 2) {
						MessageHelper
								.sendVoiceMessageAsync((Activity)this.context, FriendChattingActivity.this.friendUIDForInit, pathOrSessionId, fileName, null);
					}
				}
			}
		}

		@Override
		protected void onScrollToBottom() {
			// Reaching the bottom of the list clears the unread balloon count.
			if(unreadMessageBallonWrapper != null)
				unreadMessageBallonWrapper.resetUnreadCount();
		}

		@Override
		protected void reSendImpl(Message ccme) {
			// Outgoing forwarded messages are forwarded again to theToId, and all other messages
			// are resent, each through the helper that matches the chat type.
			if(chatType == 3) {
				if(ccme.isForwardOutgoing())
					PrivateMessageForwardHelper.forward(((Activity) this.context), ccme, this.theToId, null);
				else
					PrivateMessageReSendHelper.reSend((Activity)this.context,ccme, this.theToId);
			} else {
				if(ccme.isForwardOutgoing())
					MessageForwardHelper.forward(((Activity) this.context), ccme, this.theToId, null);
				else
					MessageReSendHelper.reSend((Activity)this.context,ccme, this.theToId);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onClickVoipRecordImpl(VoipRecordMeta vrm)
		{
			// 语音聊天
			if(vrm.getVoipType() == 0)
				doRealtimeVoiceChat_checkPermision();
			// 视频聊天
			else
				doRealtimeVideoChat_checkPermision();
		}
	}
}
