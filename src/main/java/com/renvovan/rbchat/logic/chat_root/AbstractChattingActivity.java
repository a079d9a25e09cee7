/*
 * Shared base for the chat screens. It keeps the current conversation in chatType, toId and
 * toName, which subclasses set, and uses them to send each action to the helper for that chat
 * type. A long press on a message builds a float menu from the message's type and flags, placed at
 * the touch-down point recorded in dispatchTouchEvent. Each chosen item then copies, revokes,
 * deletes after confirmation, forwards through a target-choose screen, quotes, collects, or mutes.
 * Results from other screens (short video, contact card, forward target, location) become sends,
 * mostly after a confirm dialog. Receivers registered in initViews refresh the list and close the
 * revoke dialog, and onDestroy unregisters them and clears the once-highlight.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.lan.BaseViewModel;
import com.renvovan.lan.ToastMessage;
import com.renvovan.lan.network.network.HttpClient;
import com.renvovan.lan.network.network.request.CollectRequest;
import com.renvovan.lan.network.network.request.TeamMangerRequest;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.cache.MessagesProvider;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageForwardHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageForwardHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageForwardHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageForwardHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rbchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rbchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rbchat.logic.chat_root.impl.MessageRevokingDialogProgess;
import com.renvovan.rbchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rbchat.logic.chat_root.impl.Quote4InputWrapper;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseResultConfirm;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetEntity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.BroadcastToolKits;
import com.renvovan.rbchat.utils.IntentFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * 聊天界面Activity的基类。
 * <p>
 * 本类抽象了各聊天类型共用的功能：消息长按菜单（复制、撤回、删除、转发、收藏、回复、禁言等）、表情面板、
 * 消息高亮定位、联系人/转发/位置等选择结果的处理，减少不同聊天类型之间的重复代码。
 * <p>
 * 聊天类型（chatType）取值：0 好友聊天、1 临时会话、2 群聊、3 私聊。
 */
public abstract class AbstractChattingActivity extends DataLoadableActivity {
	private final static String TAG = AbstractChattingActivity.class.getSimpleName();
	
	/**
	 * Intent extra key read in initDataFromIntent. Its value is the fingerprint of a message to
	 * scroll to and highlight once when the chat opens.
	 */
	public final static String INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT = "__highlight_msg_fp__";
	
	// Power management
	private PowerManager powerManager = null;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so it is held only while
	 * the chat is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;


	
	/** FloatMenuID：复制  */
	protected final int CONTEXT_MENU_ID_COPY = 1;
	/** FloatMenuID：撤回  */
	protected final int CONTEXT_MENU_ID_REVOKE = 2;
	/** FloatMenuID：删除  */
	protected final int CONTEXT_MENU_ID_DELETE = 3;
	/** FloatMenuID：转发  */
	protected final int CONTEXT_MENU_ID_FORWARD = 4;
	/** FloatMenuID：引用  */
	protected final int CONTEXT_MENU_ID_QUOTE = 5;
	/** FloatMenuID：收藏  */
	protected final int CONTEXT_MENU_ID_COLLECT = 6;
	//回复
	protected final int CONTEXT_MENU_ID_ANSWER = 7;
	//禁言
	protected final int CONTEXT_MENU_ID_MUTE = 8;
	//解除禁言
	protected final int CONTEXT_MENU_ID_RELEASE = 9;


	// 浮动菜单的弹出位置（未进行Point越界检查）
	protected Point floatMenuShowPoint = new Point();

	/** 聊天类型：好友聊天、临时会话、群聊、私聊 */
	protected int chatType = -1;
	/** 当前聊天对象的id（好友的uid、群聊的gid或临时会话对象的uid，由chatType而定）*/
	protected String toId = null;
	/** 当前聊天对象的名称（好友的昵称、群聊的群名或临时会话对象的显示名称，由chatType而定）*/
	protected String toName = null;

	/** 消息撤回请求的等待对话框  **/
	protected MessageRevokingDialogProgess messageRevokingDialogProgess = null;
	
	/**
	 * 进入聊天界面时需要定位并高亮显示一次的消息指纹。
	 */
	protected String highlightOnceMsgFingerprint = null;
	
	/** 输入框中消息引用的控制类  */
	protected Quote4InputWrapper quote4InputWrapper = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// get a reference to the PowerManager
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Android wake locks count references by default. Each acquire in onResume therefore needs
		// the matching release in onPause, or the screen stays forced on after the chat leaves the
		// foreground.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "Rainbowchat:My Lock");

		// 引用消息的控制类初始化
		quote4InputWrapper = new Quote4InputWrapper(this);
	}
	
	/**
	 * The highlight flag is cleared before the receivers are unregistered. The flag sits on the
	 * message object held in the shared message cache, so leaving it set would carry it into the
	 * next time that cached message is shown.
	 */
	@Override
	protected void onDestroy() {
		// 界面销毁时把高亮消息还原
		this.undoHighlightOnceMessage();
		
		// 释放掉位置消息预览图的广播接收器
		BroadcastToolKits.locationMsgPreviewImgUploaded_UNREGISTER(this, locationMsgPreviewImgUploadedBR);
		// 释放掉消息撤回指令的广播接收器
		BroadcastToolKits.revokeCMDRecieved_UNREGISTER(this, revokeCMDRecievedBR);

		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// 聊天界面可见期间保持屏幕常亮
		wakeLock.acquire();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	    // Pairs with the acquire in onResume, so the screen can turn off normally once the chat is
	    // no longer visible.
	    wakeLock.release();
	}

	@Override
	protected void initDataFromIntent() {
		// Null when the chat was opened without a target message. Every highlight method checks
		// for null before doing anything.
		this.highlightOnceMsgFingerprint = getIntent().getStringExtra(INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT);
	}
	
	/**
	 * Load-on-create is switched off in initViews, so no server query is made through this
	 * data-loading path and null is returned.
	 */
	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	/**
	 * Left empty for the same reason; the message list is refreshed through
	 * notifyListDataSetChanged instead.
	 */
	@Override
	protected void refreshToView(Object dateToView) {
	}
	
	/**
	 * A subclass that overrides this must call super, or the two receivers are never registered
	 * while onDestroy still tries to unregister them.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState) {
		// 本Activity无需在创建时加载数据
		this.setLoadDataOnCreate(false);
		
		// 初始化广播接收器
		this.initBroadCastReciever();
	}
	
	/**
	 * 初始化Activity中需要关注的各项广播接收器。
	 */
	protected void initBroadCastReciever() {
		/** 位置消息的地图预览图保存完成的广播接收器 */
		locationMsgPreviewImgUploadedBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The file name is only logged. The refresh below happens for any value, including
				// null, because the adapter redraws every row anyway.
				String locationImgMsgFN = intent.getStringExtra("fname");
				Log.i(TAG, "【聊天界面-收到位置消息地图预览图"+locationImgMsgFN+"保存完成的通知！】");

				// 无论什么情况，都直接通知刷新数据适配器
				notifyListDataSetChanged();
			}
		};
		// Registered through the helper with the instance kept in the field, so onDestroy can
		// unregister exactly the same receiver.
		BroadcastToolKits.locationMsgPreviewImgUploaded_REGISTER(this, locationMsgPreviewImgUploadedBR);
		

		/** 消息撤回指令已确认送达时的广播接收器 */
		revokeCMDRecievedBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// fp_for_revoke_cmd is only logged. fp_for_message, the fingerprint of the revoked
				// message, is what gets passed to the dialog's hide call below.
				String fpForRevokeCMD = intent.getStringExtra("fp_for_revoke_cmd");
				String fpForMessage = intent.getStringExtra("fp_for_message");
				Log.i(TAG, "【消息撤回】收到 fpForMessage="+fpForMessage+"、fpForRevokeCMD="+fpForRevokeCMD+" 已通过QoS确认送达的广播通知！");
				
				// 隐去消息撤回等待对话框
				hideMessageRevokingProgess(false, fpForMessage);
				// 通知聊天界面列表刷新
				notifyListDataSetChanged();
			}
		};
		// Registered right after creation, so a confirmation that arrives while the chat is open
		// closes the waiting dialog started by doMessageRevoking.
		BroadcastToolKits.revokeCMDRecieved_REGISTER(this, revokeCMDRecievedBR);
	}
	
	/**
	 * 位置消息的地图预览图保存完成后，用于刷新界面以显示新预览图的广播接收器。
	 */
	private BroadcastReceiver locationMsgPreviewImgUploadedBR = null;
	/**
	 * 针对某条消息【消息撤回指令已被成功收到】时的广播通知接收器。
	 */
	protected BroadcastReceiver revokeCMDRecievedBR = null;
	
	/**
	 * 消息列表的长按菜单监听器实现。
	 * 
	 * @param currentActivity 请传入当前界面的Activity实例
	 * @param _mListView 消息列表控件
	 * @param chattingListAdapter 消息列表适配器
	 */
	protected void initListViewListenersImpl(final Activity currentActivity, final ListView _mListView, final AbstractChattingListAdapter chattingListAdapter)
	{

		// 长按消息弹出操作菜单
		_mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// Every branch returns true, which consumes the long press so no item click follows,
			// even when no menu is shown.
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id)
			{
				// 本事件只针对真实的消息列表项起作用
				if(!chattingListAdapter.checkIndexValid(position))
					return true;
				
				// checkIndexValid has already rejected positions outside the real data, so the
				// position can be used directly as the list index here.
				final Message msg = (Message)chattingListAdapter.getListData().get(position);
				if(msg == null) {
					return true;
				}
				
				// Items are appended in a fixed order, and FloatMenu reports a click as an index
				// into this same list. For example, a text message (type 0) that can be revoked,
				// is not a control message and allows forwarding shows Copy, Revoke, Delete,
				// Forward and Reply, in that order.
				final ArrayList<MenuItem> properties = new ArrayList<>();
				// 消息类型 0：文本
				if(msg.getMsgType() == 0)
					properties.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_copy)).setItemActionId(CONTEXT_MENU_ID_COPY).setItemResId(R.drawable.chatting_popmenu_copy_ico));
				
				// 可撤回时加上【撤回】按钮
				if(AbstractChattingActivity.this.messageCanBeRevoke(msg))
					properties.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_revoke)).setItemActionId(CONTEXT_MENU_ID_REVOKE).setItemResId(R.drawable.chatting_popmenu_revoke_ico));
				
				// Control messages get no Delete item; every other message does.
				if(!msg.isControl()) {
					properties.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_delete)).setItemActionId(CONTEXT_MENU_ID_DELETE).setItemResId(R.drawable.chatting_popmenu_delete_ico));
				}
				// Forward is offered only when the message itself allows it, so per-type rules
				// stay inside the Message class.
				if(msg.isForwardEnabled()) {
					properties.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_forward)).setItemActionId(CONTEXT_MENU_ID_FORWARD).setItemResId(R.drawable.chatting_popmenu_forward_ico));
				}
				
				//添加收藏和回复
				if (msg.getMsgType() == 1) {
					// Type 1 messages get Collect and Reply. Collect reuses the copy icon and
					// Reply the revoke icon; only the action ids decide what a click does.
					properties.add(new MenuItem().setItem(getString(R.string.menu_collect)).setItemActionId(CONTEXT_MENU_ID_COLLECT).setItemResId(R.drawable.chatting_popmenu_copy_ico));
					properties.add(new MenuItem().setItem(getString(R.string.sns_friend_strange_message_form_reply)).setItemActionId(CONTEXT_MENU_ID_ANSWER).setItemResId(R.drawable.chatting_popmenu_revoke_ico));
				}
				//添加回复
				if (msg.getMsgType() == 0)
					properties.add(new MenuItem().setItem(getString(R.string.sns_friend_strange_message_form_reply)).setItemActionId(CONTEXT_MENU_ID_ANSWER).setItemResId(R.drawable.chatting_popmenu_revoke_ico));

				// 群聊中群主或管理员可对成员禁言或解除禁言
				if (chatType==2) {
					// Group info comes from the local groups cache, keyed by the group id held in
					// toId for group chats.
					GroupEntity group = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(toId);
					// The owner check and the manager flag are separate; either one is enough to
					// reach the mute items.
					boolean groupOwner = GroupsProvider.isThisGroupOwner(toId);
					if (groupOwner||group.getIs_manager()>0){
						// The member list is fetched only while the cached list is empty, in the
						// background (no network on the UI thread): this menu goes by the cached
						// list and later long presses by the fetched one. If the request fails, it
						// stays empty and is fetched again next time.
						if (groupMembers.isEmpty()){
							new Thread(() -> {
								DataFromServer result = new DataFromServer();
								result = HttpRestHelper.submitGetGroupMembersListFromServer(toId);
								if (result.isSuccess()){
									ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGetGroupMembersListFromServer((String) result.getReturnValue());
									// The list is replaced on the UI thread, so the field is only
									// ever written where the menu code reads it.
									runOnUiThread(() -> groupMembers = members);
								}
							}).start();
						}

						boolean isMute = false;
						boolean isManager = false;
						// If the sender is not in the list, both flags stay false, and the item is
						// Mute.
						for (GroupMemberEntity m:groupMembers){
							// If the sender appears more than once, the last matching entry
							// decides both flags.
							if (m.getUser_uid().equals(msg.getSenderId())){
								// Muted means is_muted equals exactly 1, while any positive
								// is_manager value counts as a manager.
								isMute = m.getIs_muted()==1;
								isManager = m.getIs_manager()>0;
							}
						}
						// The owner may mute anyone; a manager only members who are not managers.
						if (!isManager||groupOwner){
							// For example, the owner long-pressing a muted manager's message gets
							// Release. A manager long-pressing another manager's message gets
							// neither item, and anyone long-pressing a member who is not in the
							// cached list gets Mute.
							if (isMute){
								properties.add(new MenuItem().setItem(getString(R.string.release)).setItemActionId(CONTEXT_MENU_ID_RELEASE).setItemResId(R.drawable.chatting_popmenu_copy_ico));
							}else {
								properties.add(new MenuItem().setItem(getString(R.string.mute)).setItemActionId(CONTEXT_MENU_ID_MUTE).setItemResId(R.drawable.chatting_popmenu_copy_ico));
							}
						}
					}
				}
				
				// A new menu is built for each long press; the click listener below closes over
				// this press's properties and msg.
				FloatMenu floatMenu = new FloatMenu(currentActivity, 118);
				floatMenu.items(properties);
				floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {

					@Override
					public void onClick(View v, int _index)
					{
						// The index from FloatMenu is looked up in properties, the same list
						// passed to items(), so the index and the action id stay aligned.
						MenuItem mi = properties.get(_index);
						if(mi != null) {
							// Dispatch is by action id, not by position, so the order of items
							// above can change without touching these cases.
							switch(mi.getItemActionId()) {
							case CONTEXT_MENU_ID_COPY:
								// Starts from the raw text, so plain text is copied unchanged.
								String textContent = msg.getText();

								// 普通文本不是JSON，解析失败时直接复制原文
								Map<String, String> linkMap = null;
								try {
									// Some text messages carry a JSON object with a text field,
									// and for those only that field is copied. For example,
									// {"text":"hi"} copies hi. A plain sentence usually fails to
									// parse; the exception is logged and linkMap stays null.
									linkMap = new Gson().fromJson(msg.getText(), Map.class);
								} catch (Exception e) {
									Log.w(TAG, e);
								}
								// A missing or empty text field falls back to copying the raw
								// message text.
								if (linkMap != null && !TextUtils.isEmpty(linkMap.get("text"))) {
									textContent = linkMap.get("text");
								}

								ToolKits.copyTextToClipborad(currentActivity
										, textContent);
								WidgetUtils.showToast(currentActivity
										, $$(R.string.abstract_chat_message_copy_sucess)
										, WidgetUtils.ToastType.OK);
								break;
							case CONTEXT_MENU_ID_REVOKE:
								// Uses this activity's chatType, toId and toName, so a revoke
								// always targets the open conversation.
								doMessageRevoking(chatType, msg, toId, toName);
								break;
							case CONTEXT_MENU_ID_DELETE:
								// Only the protocol fingerprint and the chat id are passed, and
								// the actual removal waits for the confirmation dialog in
								// doMessageDelete.
								doMessageDelete(chatType, msg.getFingerPrintOfProtocal(), toId);
								break;
							// onActivityResult_forwardTargetSelectedComplete later reads the
							// forwarded message back from the result's extra_obj and the chosen
							// target from selected_user.
							case CONTEXT_MENU_ID_FORWARD:
								// 构建一个目标选择界面Activity所需要的intent（7：消息转发模式）
								Intent intent = IntentFactory.createTargetChooseActivityIntent(self(), 7
										, 
										// 最近聊天场景：过滤出非当前聊天会话对象的会话列表
										TargetSourceFilterFactory.createTargetSourceFilterLatestChatting4MsgForward(AbstractChattingActivity.this.chatType, AbstractChattingActivity.this.toId)
										, 
										// 好友列表场景：过滤出非当前聊天对象的好友列表
										TargetSourceFilterFactory.createTargetSourceFilterFriend4MsgForward(AbstractChattingActivity.this.chatType, AbstractChattingActivity.this.toId)
										, 
										// 群聊列表场景
										TargetSourceFilterFactory.createTargetSourceFilterGroup4MsgForward(AbstractChattingActivity.this.chatType, AbstractChattingActivity.this.toId)
										, null
										, msg // 被转发的消息
										, null);
								// 启动目标选择界面
								ActivityCompat.startActivityForResult(self(), intent, ActivityRequestCode.REQUEST_CODE_FOR_FORWARD_TARGET_CHOOSE, null);

								break;
							case CONTEXT_MENU_ID_QUOTE:
								doMessageQuote(msg);
								break;
								//收藏
							case CONTEXT_MENU_ID_COLLECT:
								// The collect request carries the current user's uid, the
								// message's parent fingerprint, its type and text. The callback
								// reloads the local collect data, so the collect list picks up the
								// new entry.
								BaseViewModel.Companion.doPost(HttpClient.getApi()
												.collectByMember(new CollectRequest(MyApplication.user.getUser_uid(),
														msg.getFingerPrintOfParent(), msg.getMsgType(),msg.getText()
														)),
										// 收藏请求的回调
										result -> {
											MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().refreshData();
											return null;
										});
								break;
								//回复
							case CONTEXT_MENU_ID_ANSWER:
								// Reply uses the same quote path as Quote, filling the input box's
								// quote and raising the keyboard.
								doMessageQuote(msg);
								break;
							// 禁言
							case CONTEXT_MENU_ID_MUTE:
								// The request carries the operator's uid, the sender's uid and the
								// group id in toId. The callback shows a toast and updates the
								// matching entries in the cached groupMembers list locally,
								// because that list is not fetched again while it is non-empty.
								BaseViewModel.Companion.doPost(HttpClient.getApi()
												.setEstoppel(new TeamMangerRequest(MyApplication.user.getUser_uid(),msg.getSenderId(),toId)),result -> {
											ToastMessage.show(getString(R.string.setting_success));
											for (GroupMemberEntity m : groupMembers) {
												if (m.getUser_uid().equals(msg.getSenderId())) {
													m.mute();
												}
											}
											return null;
										});
								break;
							// 解除禁言
							case CONTEXT_MENU_ID_RELEASE:
								// Built from the same TeamMangerRequest fields as Mute, sent to
								// the delete call.
								BaseViewModel.Companion.doPost(HttpClient.getApi()
												.delEstoppel(new TeamMangerRequest(MyApplication.user.getUser_uid(),msg.getSenderId(),toId)),result -> {
													ToastMessage.show(getString(R.string.setting_success));
													for (GroupMemberEntity m : groupMembers) {
														if (m.getUser_uid().equals(msg.getSenderId())) {
															m.mute();
														}
													}
													return null;
										});
								break;
							}
						}
					}
				});
				// use it
				floatMenu.show(floatMenuShowPoint);
				
				return true;
			}
		});
	}


	
	/**
	 * Inserts a chosen emoji as its description text covered by an ImageSpan. The text that is
	 * sent stays the description while the box shows the picture, and the back-space key of the
	 * face board is routed to the same input box.
	 */
	protected void initFaceListenersImpl(final Activity currentActivity, FaceBoardView fbvFaceBoard, final EditText mMsgEditText) {
		// 表情面板发送表情动作事件监听
		fbvFaceBoard.setOnOperationListener(new FaceBoardView.FaceOnOperationListener() {
			@Override
			public void selectedIEmoji(FaceEntity dto) {
				System.out.println("-----表情事件---好友聊天点击了iEmoji="+dto.getDesc());
				SpannableString ss = new SpannableString(dto.getDesc());
				
				// The emoji is drawn 1.2 times the input box's text size. For example, 40 px text
				// gives a 48 px square image, truncated to an int.
				int emojiSize = (int)(mMsgEditText.getTextSize()*1.2d);
				Drawable d = EmojiUtil.getEmojiDrawableByDesc(currentActivity, dto.getDesc(), emojiSize, emojiSize);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);  
				// The span covers the whole description, so copying or editing the box still sees
				// that text underneath the picture.
				ss.setSpan(span, 0, dto.getDesc().length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
	
				//将选择的表情插入到编辑框中
				int index = mMsgEditText.getSelectionEnd();
				Editable editable = mMsgEditText.getText();
				//光标不在末尾时插入到光标处，否则追加到末尾
				if(index < editable.length())
					editable.insert(index, ss);
				else
					editable.append(ss);
				// Setting the Editable back makes the view redraw with the new span. It also
				// resets the cursor, which is why setSelection follows.
				mMsgEditText.setText(editable);
				// The cursor lands just after the inserted emoji. With the cursor at 3 and a
				// 4-character description, it ends at 7.
				mMsgEditText.setSelection(index+ss.length());
			}

			@Override
			public void selectedBackSpaceInIEmoji() {
				System.out.println("-----表情事件---点击了模拟系统删除键");
				// A down event followed by an up event makes the box run its normal delete
				// handling once, as if the real delete key were pressed.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				mMsgEditText.dispatchKeyEvent(event);
				event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
				mMsgEditText.dispatchKeyEvent(event);
			}
		});
	}
	
	/**
	 * 显示消息撤回等待进度框。
	 * 
	 * @param beRevokeMessageFingerPrint 被撤回消息的指纹
	 */
	protected void showMessageRevokingProgess(String beRevokeMessageFingerPrint) {
		// Only one revoke dialog is kept. A still-open earlier one is hidden first, so its
		// reference is not lost while it remains on screen.
		if(this.messageRevokingDialogProgess != null) {
			this.messageRevokingDialogProgess.hide(true, null);
			this.messageRevokingDialogProgess = null;
		}
		
		// Overridden so that pressing back on the waiting dialog also closes the chat screen,
		// unless it is already finishing.
		this.messageRevokingDialogProgess = new MessageRevokingDialogProgess(this) {
			@Override
			protected void backPressed() {
				super.backPressed();

				if(!AbstractChattingActivity.this.isFinishing()) {
					AbstractChattingActivity.this.finish();
				}
			}
		};
		this.messageRevokingDialogProgess.show(beRevokeMessageFingerPrint);
	}
	/**
	 * 隐藏消息撤回等待进度框。
	 * 
	 * @param timeout 未使用，关闭时始终按非超时处理
	 * @param beRevokeMessageFingerPrint 被撤回消息的指纹
	 */
	protected void hideMessageRevokingProgess(boolean timeout, String beRevokeMessageFingerPrint) {
		// Null when no revoke is waiting or after an earlier hide, so a late or repeated
		// confirmation broadcast does nothing.
		if(this.messageRevokingDialogProgess != null) {
			this.messageRevokingDialogProgess.hide(false, beRevokeMessageFingerPrint);
			this.messageRevokingDialogProgess = null;
		}
	}
	
	/**
	 * 发出消息撤回指令及相关操作。
	 * 
	 * @param chatType 聊天类型
	 * @param message 待撤回的消息对象
	 * @param toId 待撤回消息的接收者uid
	 * @param toName 待撤回消息的接收者昵称
	 */
	protected void doMessageRevoking(int chatType, final Message message, String toId, String toName) {
		// A null message produces an error dialog and nothing is sent.
		if(message == null) {
			Log.w(TAG, "【消息撤回】doMessageRevoking中，message == null！");
			WidgetUtils.showWithDialog(this, $$(R.string.general_error), $$(R.string.abstract_chat_message_canot_revoke));
			return;
		}
		
		// 超过2分钟的消息不能撤回，群主在群聊中的撤回不受此限制
		final boolean isOwnerOfGroup = chatType == 2?GroupsProvider.isThisGroupOwner(toId):false;
		if(!isOwnerOfGroup && !AbstractChattingActivity.messageIsNotTimeoutForRevoke(message)) {
			// The number 2 fills the minutes placeholder of the timeout prompt, matching the
			// 120000 ms limit in messageIsNotTimeoutForRevoke.
			WidgetUtils.showWithDialog(this, $$(R.string.general_prompt)
					, MessageFormat.format(
							$$(R.string.chat_message_has_timeout_for_revoke)
							, 2));
			return;
		}
		
		// 是否是群聊
		final boolean isGroupChatContext = chatType == 2;
		
		// 要被撤回消息的指纹：群聊时用父消息指纹，其它聊天类型用本条消息的协议指纹
		final String fpForTarget = isGroupChatContext ? 
				message.getFingerPrintOfParent()
				: message.getFingerPrintOfProtocal();
		
		// 显示消息撤回等待对话框
		this.showMessageRevokingProgess(fpForTarget);
		
		// 组装撤回指令中被撤回消息的相关数据（群聊中撤回他人消息时带上原发送者信息）
		final RevokedMeta rm = MessageRevokingManager.constructRevokedMetaForOperator(fpForTarget
				, isGroupChatContext && !message.isOutgoing()?message.getSenderId():null
				, isGroupChatContext && !message.isOutgoing()?message.getSenderDisplayName():null);
		if(rm == null) {
			return;
		}
		
		
		// A fresh fingerprint for the revoke command itself, distinct from the target message's
		// fingerprint. The revoke is registered under it below and handed to the send helper.
		final String revokeCMDFingerPrint = Protocal.genFingerPrint();
		// Records which chat and which message the revoke belongs to; a null result means the
		// revoke cannot be tracked, and nothing is sent.
		final MessageRevokingManager.MessageBeRevoke messageBeRevoke = MessageRevokingManager.MessageBeRevoke.create(chatType, toId, message);
		
		if(messageBeRevoke != null) {

			// 登记本次消息撤回，以便收到反馈通知
			MyApplication.getInstance2().getIMClientManager().getMessageRevokingManager().revokeStart(revokeCMDFingerPrint, messageBeRevoke);
			
			// 按聊天类型发送撤回指令
			if(chatType == 0) {
				// Each branch passes the same command fingerprint registered with revokeStart, so
				// the later delivery confirmation can be tied back to this revoke.
				MessageHelper.sendRevokeMessageAsync(this, revokeCMDFingerPrint, toId, rm, null);
			} else if(chatType == 3) {
				PrivateMessageHelper.sendRevokeMessageAsync(this, revokeCMDFingerPrint, toId, rm, null);
			} else if(chatType == 1) {
				// Temp-chat sends also need the peer's display name, unlike the other three types.
				TMessageHelper.sendRevokeMessageAsync(this, revokeCMDFingerPrint, toId, toName, rm, null);
			} else if(chatType == 2) {
				GMessageHelper.sendRevokeMessageAsync(this, revokeCMDFingerPrint, toId, rm, null);
			} else {
				Log.w(TAG, "【消息撤回】发送撤回指令，无效的chatType="+chatType);
			}
		}
		// 无法撤回时提示用户
		else {
			Log.w(TAG, "【消息撤回】撤回指令发出前MessageBeRevoke.create后，messageBeRevoke==null!");
			WidgetUtils.showWithDialog(this
					, $$(R.string.general_error)
					, "无法撤回，请重启应用后再试！");
		}
	}
	
	/**
	 * 确认后删除消息。
	 * 
	 * @param chatType 聊天类型
	 * @param fpForMessage 消息指纹串
	 * @param forId 删除操作所在的聊天会话的uid
	 * @see #doMessageDeleteImpl(int, String, String)
	 */
	protected void doMessageDelete(final int chatType, final String fpForMessage, final String forId) {
		// The delete runs only when Yes is pressed; No just closes the dialog with nothing
		// removed.
		new AlertDialog.Builder(this)
			.setTitle(R.string.general_are_u_sure)
			.setMessage(R.string.chat_message_delete_prompt)
			.setPositiveButton(R.string.general_yes,
					new DialogInterface.OnClickListener() {
						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// 实现删除操作
					doMessageDeleteImpl(chatType, fpForMessage, forId);
					
				}
			})
			.setNegativeButton(R.string.general_no, null)
			.show();
	}
	
	/**
	 * 删除消息的执行方法。
	 * <p>
	 * 删除后会同步更新首页会话列表中的内容和时间，本方法执行后直接调用界面刷新即可。
	 * 
	 * @param chatType 聊天类型
	 * @param fpForMessage 消息指纹串
	 * @param forId 删除操作所在的聊天会话的uid
	 * @see #doMessageDelete(int, String, String)
	 */
	protected void doMessageDeleteImpl(final int chatType, final String fpForMessage, final String forId) {
		// Friend chats (0) and temp chats (1) share one messages provider. Private (3) and group
		// (2) chats each use their own provider, looked up by forId. Any other type logs and
		// returns before anything is removed.
		MessagesProvider.RemoveResult deleteResult = null;
		// 从本地缓存中删除消息
		if(chatType == 0 || chatType == 1) {
			deleteResult = MyApplication.getInstance2().getIMClientManager().getMessagesProvider().removeMessage(this, forId, fpForMessage, true);
		} else if(chatType == 3) {
			deleteResult = MyApplication.getInstance2().getIMClientManager().getPrivateMessagesProvider().removeMessage(this, forId, fpForMessage, true);
		}  else if(chatType == 2) {
			deleteResult = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().removeMessage(this, forId, fpForMessage, true);
		} else {
			Log.w(TAG, "无效的chatType="+chatType+"，doMessageDelete无法继续！");
			return;
		}
		
		
		// 删除成功
		if(deleteResult != null && deleteResult.isDeletedSucess()) {
			
			// 首页会话列表中对应的类型
			int alarmType = -1;
			// Maps chat type to the home list's alarm type: 0 to 4, 3 to 5, 1 to 8 and 2 to 9.
			// Other values were already rejected above, so -1 is never used.
			if(chatType == 0)
				alarmType = 4;
			else if(chatType == 3)
				alarmType = 5;
			else if(chatType == 1)
				alarmType = 8;
			else if(chatType == 2)
				alarmType = 9;
			
			Log.i(TAG, "》》》》》》》》》》》》result.isLast()="+deleteResult.isLast());
			// When the newest message is removed, the home list entry must show the one before it.
			// Otherwise only the time header of the following message needs fixing.
			if(deleteResult.isLast()) {
				// 删除的是最后一条消息时，会话列表改为显示上一条消息的内容（没有则为空）
				Message previousInMemMessage = deleteResult.getPreviousDeletedMessage();
				// With no earlier message left, the entry gets empty text and time 0.
				MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().updateAlarmContentAndTime(
						alarmType
						, forId
						, previousInMemMessage != null ? MessageExt.parseMessageContentPreview(this, previousInMemMessage.getText(), previousInMemMessage.getMsgType()):""
						, previousInMemMessage != null ? previousInMemMessage.getDate():0
						, true);
			} else {
				Message deletedMessage = deleteResult.getDeletedMessage();
				Message behindDeletedMessage = deleteResult.getBehindDeletedMessage();

				//如果本条被删的消息需要显示时间，则让它的下一条消息显示时间
				if(deletedMessage.isShowTopTime()) {
					// Moves the time header onto the next message so that block keeps its header.
					// With no following message, nothing takes it.
					if(behindDeletedMessage != null)
						behindDeletedMessage.setShowTopTime(true);
				}
			}
		}
	}
	
	//////////////////
	
	/**
	 * 引用消息。
	 * 
	 * @param msg 消息对象
	 */
	protected void doMessageQuote(Message msg) {
		// The wrapper is created in onCreate; if it is missing, nothing is quoted and no keyboard
		// is shown.
		if (quote4InputWrapper != null) {
			quote4InputWrapper.doQuote(chatType, toId, msg);

			// 输入框聚焦并弹出键盘
			this.showInputMethodForEdit(new Observer() {
				// Runs from the delayed task in showInputMethodForEdit, after the keyboard has
				// been asked to show, then scrolls the list to its last row.
				@Override
				public void update(Observable o, Object arg) {
					AbstractChattingListAdapter adapter = getChattingListAdapter();
					if(adapter != null) {
						adapter.showLastItem();
					}
				}
			});
		}
	}
	/**
	 * 当前界面退出前的还原操作，把已经高亮的消息还原回来。
	 */
	protected void undoHighlightOnceMessage(){
		// Any exception is only logged, so the onDestroy call that uses this method can continue
		// to the unregister steps.
		try{
			// Needs both a fingerprint and a chat id; if either is missing, it only logs.
			if(this.highlightOnceMsgFingerprint != null &&  this.toId != null){
				Message msg = null;
				// 从本地缓存中查找消息
				if(chatType == 0 || chatType == 1) {
					msg = imc().getMessagesProvider()
							.findMessageByFingerPrint(this.toId, this.highlightOnceMsgFingerprint);
				}  else if(chatType == 3) {
					msg = imc().getPrivateMessagesProvider()
							.findMessageByFingerPrint(this.toId, this.highlightOnceMsgFingerprint);
				}   else if(chatType == 2) {
					msg = imc().getGroupsMessagesProvider()
							.findMessageByFingerPrint(this.toId, this.highlightOnceMsgFingerprint);
				} else {
					Log.w(TAG, "无效的chatType="+chatType+"，undoHighlightOnceMessage无法继续！");
					return;
				}

				if(msg != null) {
					// Only the flag on the cached message object is cleared and no refresh is
					// made, since this runs as the screen is destroyed.
					msg.setHighlightOnce(false);
				}
			}
			else{
				Log.w(TAG, "undoHighlightOnceMessage()时无法继续，无效的参数：chatType="+this.chatType
						+"，fpForMessage="+this.highlightOnceMsgFingerprint
						+"，forId="+this.toId);
			}
		}catch(Exception e){
			Log.w(TAG, e);
		}
	}
	/**
	 * 如果{@link #highlightOnceMsgFingerprint} != null 则滚到指定的消息行并高亮之.
	 */
	protected boolean doHighlightOnceMessage(ListView listView) {
		// Uses the fingerprint taken from the intent; it returns false when that is null.
		return doHighlightOnceMessage(listView, this.highlightOnceMsgFingerprint);
	}
	/**
	 * 如果fpForMessage != null 则滚到指定的消息行并高亮之.
	 * 
	 * @param fpForMessage 需要高亮显示的消息指纹
	 * @return true表示执行了高亮动作，否则表示未执行
	 */
	protected boolean doHighlightOnceMessage(ListView listView, String fpForMessage) {
		// Looks the fingerprint up in the provider for the current chat type. The result gives
		// both the message and its list index, and is handed to the FindResult overload.
		MessagesProvider.FindResult findResult = null;
		boolean an = false;
		
		if(listView != null && fpForMessage != null) {
			try{
				if(this.toId != null) {
					// 从本地缓存中查找消息
					if(chatType == 0 || chatType == 1) {
						findResult = imc().getMessagesProvider()
								.findMessageByFingerPrintX(this.toId, fpForMessage);
					}  else if(chatType == 3) {
						findResult = imc().getPrivateMessagesProvider()
								.findMessageByFingerPrintX(this.toId, fpForMessage);
					}   else if(chatType == 2) {
						findResult = imc().getGroupsMessagesProvider()
								.findMessageByFingerPrintX(this.toId, fpForMessage);
					} else {
						Log.w(TAG, "无效的chatType="+chatType+"，doHighlightOnceMessage无法继续！");
						return an;
					}
					
					// False comes back when the message is not found or the lookup throws, since
					// an stays false in both cases.
					an = this.doHighlightOnceMessage(listView, findResult);
				}
				else{
					Log.w(TAG, "doHighlightOnceMessage()时无法继续，无效的参数：chatType="+this.chatType
							+"，fpForMessage="+fpForMessage
							+"，forId="+this.toId);
				}
			}catch(Exception e){
				Log.w(TAG, e);
			}
		}
		return an;
	}
	/**
	 * 定位到指定消息行并高亮之.
	 * 
	 * @param findResult {@link MessagesProvider#findMessageByFingerPrintX(String, String)}等方法的返回值，
	 * 含有消息所处list position的索引值
	 * @return true表示执行了高亮动作，否则表示未执行
	 */
	protected boolean doHighlightOnceMessage(ListView listView, MessagesProvider.FindResult findResult) {
		// Scrolls so the row at the found index comes into view, marks the message and refreshes.
		// The flag is set even when listView is null.
		boolean an = false;
		if(findResult != null && findResult.getMessage() != null) {
			if(listView != null) {
				// 滚到指定行位置
				listView.setSelection(findResult.getIndex());
			}

			// The flag lives on the cached message, which is why undoHighlightOnceMessage must
			// clear it when the screen is destroyed.
			findResult.getMessage().setHighlightOnce(true);
			an = true;
			
			// 刷新列表以显示高亮
			notifyListDataSetChanged();
		}
		
		return an;
	}

	/**
	 * 获得当前列表适配器的实例.
	 * 
	 * @return 列表适配器实例
	 */
	protected abstract AbstractChattingListAdapter getChattingListAdapter();

	/**
	 * 通知列表控件刷新界面。
	 */
	protected abstract void notifyListDataSetChanged();
	
	/**
	 * 获得聊天消息输入框控件的实例。
	 * 
	 * @return 聊天页面消息输入框控件
	 */
	protected abstract EditText getMsgEditText();
	
	/**
	 * 让聊天消息输入框变成聚焦状态并弹出键盘。
	 * <p>
	 * 主要用于“引用”等操作时的界面配合时调用。
	 * 
	 * @param editingCompletedObsr 键盘弹出后的后续事件
	 */
	protected void showInputMethodForEdit(final Observer editingCompletedObsr) {
		// Does nothing when the subclass returns no input box; the observer is then never called.
		final EditText mMsgEditText = this.getMsgEditText();
		if(mMsgEditText != null) {
			mMsgEditText.requestFocus();

			// 延迟200毫秒后再弹出键盘
		    getWindow().getDecorView().postDelayed(new Runnable(){
		        @Override
		        public void run() {
		        	// Runs 200 ms after requestFocus. The observer is called in the same delayed
		        	// task, right after the keyboard is asked to show.
		        	ToolKits.showInputMethod(AbstractChattingActivity.this, mMsgEditText);

		        	if(editingCompletedObsr != null) {
		        		// Called with two nulls; the observer in doMessageQuote ignores both
		        		// arguments.
		        		editingCompletedObsr.update(null, null);
		        	}
		        }
		    }, 200);
		}
	}
	
	// 录制短视频界面返回时的处理代码
	protected void onActivityResult_shortVideoRecordComplete(Intent data) {
		// Null data means the recorder returned nothing, so no send is attempted.
		if(data != null) {

			String videoSavePath = data.getStringExtra("path");
			// The duration is in milliseconds and defaults to 0 when the extra is missing, as
			// reachedMaxRecordTime defaults to false.
			long videoTimeLen = data.getLongExtra("duration", 0);
			boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);

			Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+videoTimeLen+"ms)，存放路径为："+videoSavePath);

			// The chat type is passed as a string, along with the current chat's id, name and the
			// recorded file's path and length.
			SendShortVideoProcessor p = new SendShortVideoProcessor(this, String.valueOf(AbstractChattingActivity.this.chatType)
					, AbstractChattingActivity.this.toId, toName, videoSavePath, videoTimeLen, reachedMaxRecordTime);
			p.doSend();
		}
		else
			Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
	}

	// 请求选择联系人目标完成的处理代码
	protected void onActivityResult_contactTargetSelectedComplete(final Activity currentActivity, final AbstractChattingListAdapter chattingListAdapter, Intent data) {
		if(data != null) {
			// Starts from the current chat's name and id. Friend chats then use the friend's
			// remark-aware name, uid and avatar file.
			String finalToName = toName;
			String finalToId = toId;
			String userAvatarFileName = null;
			// 会话对象为好友时
			if(chatType == 0) {
				UserEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(toId);
				// If the current peer is no longer in the friends list, the chosen card is dropped
				// without any prompt.
				if(friendInfo == null) {
					return;
				}
				finalToName = friendInfo.getNickNameWithRemark();
				finalToId = friendInfo.getUser_uid();
				userAvatarFileName = friendInfo == null?null:friendInfo.getUserAvatarFileName();
			}
			// 会话对象为临时会话时
			else if(chatType == 1) {
				// For temp chats, the avatar file name comes from the alarm provider's extra data
				// for alarm type 8, keyed by the peer id.
				String uAvatarForGuest = imc().getAlarmsProvider().getExtra1String(8, toId);
				userAvatarFileName = uAvatarForGuest;
			}

			TargetEntity tse = (TargetEntity)data.getSerializableExtra("selected_user");
			if(tse != null) {
				// 选中的是群聊时为群名片（1），否则为个人名片（0）
				int ct = tse.getTargetChatType() == 2 ? 1 : 0;

				// The card payload holds the card type (1 for a chosen group, else 0), plus the
				// target's id, name and other info.
				ContactMeta c = new ContactMeta(ct, tse.getTargetId(), tse.getTargetName(), tse.getTargetOtherInfo());

				showContactTargetChooseResultConfirm(currentActivity, chattingListAdapter, chatType, finalToName, finalToId, userAvatarFileName, c);
			} else {
				WidgetUtils.showWithDialog(self(), $$(R.string.general_prompt), $$(R.string.general_invalid_data));
			}
		}
	}

	/**
	 * Shows a confirm dialog naming the current chat with a preview of the card. OK sends the card
	 * through the helper for chatType, with an observer built by createToSayObserver from the
	 * typed text.
	 */
	private static void showContactTargetChooseResultConfirm(final Activity currentActivity,
															 final AbstractChattingListAdapter chattingListAdapter,
																		int chatType, final String finalToName, final String finalToId, final String userAvatarFileName
			, ContactMeta c) {
		final ContactMeta m = c;
		// For example, a user card for a nickname Amy gives the user-card label in brackets, a
		// space, then Amy.
		String beForwardMsgPreview = "["+currentActivity.getResources().getString(c.getType() == 0?R.string.general_card_user_desc:R.string.general_card_group_desc)+"]"+" "+c.getNickName();

		new TargetChooseResultConfirm(currentActivity
				, currentActivity.getResources().getString(R.string.abstract_chat_message_send_to)
				, finalToName
				, finalToId, beForwardMsgPreview){

			@Override
			protected void loadHeadIcon(ImageView ivHeadIcon) {
				// Group chats load the group picture by id. Every other type loads a user avatar
				// by id and file name, with a default avatar resource.
				if(chatType == 2) {
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(currentActivity), finalToId, ivHeadIcon, 0, true, -1);
				} else {
					ImageCacheLoader.loadAvatarImgWithGlide(currentActivity, finalToId, userAvatarFileName,
							ivHeadIcon, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
				}
			}

			@Override
			protected void doClickOK(String talkSayText) {
				Observer callback = createToSayObserver(currentActivity, chatType, finalToId, finalToName, talkSayText);
				// Each helper gets the observer built just above. A chatType outside 0 to 3 sends
				// nothing.
				if(chatType == 0) {
					MessageHelper.sendContactMessageAsync(currentActivity, finalToId, m, callback);
				} else if(chatType == 3) {
					PrivateMessageHelper.sendContactMessageAsync(currentActivity, finalToId, m, callback);
				} else if(chatType == 1) {
					TMessageHelper.sendContactMessageAsync(currentActivity, finalToId, finalToName, m, callback);
				} else if(chatType == 2) {
					GMessageHelper.sendContactMessageAsync(currentActivity, finalToId, m, callback);
				}
			}

			@Override
			protected void afterClickOK(EditText et) {
				// 隐藏输入法
				ToolKits.hideInputMethod(currentActivity, et);

				// 显示列表最后一行
				chattingListAdapter.showLastItem();
			}

			@Override
			protected void doClickCancel(EditText et) {
				// 隐藏输入法
				ToolKits.hideInputMethod(currentActivity, et);
			}
		};
	}

	// 请求选择转发目标完成的处理代码
	protected void onActivityResult_forwardTargetSelectedComplete(final Activity currentActivity, final AbstractChattingListAdapter chattingListAdapter, Intent data) {
		if(data != null) {

			TargetEntity tse = (TargetEntity)data.getSerializableExtra("selected_user");
			final Message beForwardMsg = (Message) data.getSerializableExtra("extra_obj");

			// Both the chosen target and the forwarded message must come back. Otherwise a prompt
			// is shown and nothing is sent.
			if(tse == null || beForwardMsg == null) {
				Log.w(TAG, "无效的数据！（ue="+tse+"、beForwardMsg="+beForwardMsg+"）");
				WidgetUtils.showWithDialog(self(), $$(R.string.general_prompt), $$(R.string.general_invalid_data));
				return;
			}


			// The name defaults to the target's own name. Friend targets get their remark-aware
			// name and avatar file, and temp-chat targets get the avatar from the alarm provider.
			String finalToName = tse.getTargetName();
			final String finalToId = tse.getTargetId();
			String userAvatarFileName = null;
			// 会话对象为好友时
			if(tse.getTargetChatType() == 0) {
				UserEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(finalToId);
				// A friend target missing from the friends list ends the forward silently.
				if(friendInfo == null) {
					return;
				}
				finalToName = friendInfo.getNickNameWithRemark();
				userAvatarFileName = friendInfo == null?null:friendInfo.getUserAvatarFileName();
			}
			// 会话对象为临时会话时
			else if(tse.getTargetChatType() == 1) {
				String uAvatarForGuest = imc().getAlarmsProvider().getExtra1String(8, tse.getTargetId());
				userAvatarFileName = uAvatarForGuest;
			}

			// The target's chat type, not this screen's chatType, decides the helper and the head
			// icon used for the forward.
			showForwardTargetChooseResultConfirm(currentActivity, chattingListAdapter, tse.getTargetChatType(), finalToName, finalToId, userAvatarFileName, beForwardMsg);
		}
	}

	private static void showForwardTargetChooseResultConfirm(final Activity currentActivity, final AbstractChattingListAdapter chattingListAdapter,
																			 final int targetType, final String finalToName, final String finalToId, final String userAvatarFileName
			, Message beForwardMsg) {
		final Message beForwardMsg_ = beForwardMsg;

		// The preview is built from the forwarded message's text and type, the same way the home
		// list previews a message.
		final String beForwardMsgPreview = MessageExt.parseMessageContentPreview(currentActivity, beForwardMsg.getText(), beForwardMsg.getMsgType());

		new TargetChooseResultConfirm(currentActivity
				, currentActivity.getResources().getString(R.string.abstract_chat_message_forward_to)
				, finalToName
				, finalToId, beForwardMsgPreview){

			@Override
			protected void loadHeadIcon(ImageView ivHeadIcon) {
				if(targetType == 2) {
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(currentActivity), finalToId, ivHeadIcon, 0, true, -1);
				} else {
					ImageCacheLoader.loadAvatarImgWithGlide(currentActivity, finalToId, userAvatarFileName,
							ivHeadIcon, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
				}
			}

			// Overridden so that the message object the send helper passes back is first marked as
			// a forwarded outgoing message, then toSay runs with the typed text.
			@Override
			protected Observer createToSayObserver(final Activity currentActivity, final int chatType, final String toId, final String toName,
														  final String initToSayMsg){
				return new Observer() {

					@Override
					public void update(Observable observable, Object data)
					{
						if(data != null) {
							if (data instanceof Message) {
								// 转发出去的消息标记为转发消息
								Message messageMeta = (Message) data;
								// Only a Message passed back is marked; the secondary send status
								// is set to 3 together with the forward flag.
								messageMeta.setSendStatusSecondary(3);
								messageMeta.setForwardOutgoing(true);
							}
						}
						// Runs for any data, including null or a non-Message, so the typed text is
						// always handed on.
						toSay(currentActivity, chatType, toId, toName, initToSayMsg);
					}
				};
			}

			@Override
			protected void doClickOK(String talkSayText) {

				Observer callback = createToSayObserver(currentActivity, targetType, finalToId, finalToName, talkSayText);
				// Each target type has its own forward helper. Temp-chat targets also pass the
				// target's name, and an unknown type forwards nothing.
				if(targetType == 0) {
					MessageForwardHelper.forward(currentActivity, beForwardMsg_, finalToId, callback);
				} else if(targetType == 3) {
					PrivateMessageForwardHelper.forward(currentActivity, beForwardMsg_, finalToId, callback);
				} else if(targetType == 1) {
					TMessageForwardHelper.forward(currentActivity, beForwardMsg_, finalToId, finalToName, callback);
				} else if(targetType == 2) {
					GMessageForwardHelper.forward(currentActivity, beForwardMsg_, finalToId, callback);
				}
			}

			@Override
			protected void afterClickOK(EditText et) {
				// The forward-complete toast is shown as soon as OK is handled.
				com.renvovan.rbchat.utils.ToolKits.showCommonTosat(currentActivity, true, currentActivity.getResources().getString(R.string.abstract_chat_message_forward_complete), 0);
			}

			@Override
			protected void doClickCancel(EditText et) {
			}
		};
	}

	/**
	 * 选择地理位置界面返回时的处理代码。
	 */
	protected void onActivityResult_locationSelectedComplete(Activity currentActivity, Intent data) {
		if(data != null) {

			// 好友聊天时，先检查对方是否仍是好友
			if(this.chatType == 0) {
				// For friend chats, a peer who is no longer in the roster stops the send silently.
				if(!imc().getFriendsListProvider().isUserInRoster2(toId)) {
					return;
				}
			}

			LocationMeta selectedLocation = (LocationMeta)data.getSerializableExtra("selected_location");
			if(selectedLocation != null) {
				Log.d(TAG, "【好友聊天】马上发出位置消息指令：-> "+selectedLocation.getLocationTitle()+" ,"+selectedLocation.getLocationContent()+" ,经度："+selectedLocation.getLongitude()+"，纬度："+selectedLocation.getLatitude()+", 图片："+selectedLocation.getPrewviewImgFileName());

				// Chat types 0, 1 and 2 each use their own helper with a null callback; other
				// values send nothing.
				if(this.chatType == 0) {
					MessageHelper.sendLocationMessageAsync(currentActivity, toId, selectedLocation, null);
				} else if(this.chatType == 1) {
					TMessageHelper.sendLocationMessageAsync(currentActivity, toId, toName, selectedLocation, null);
				} else if(this.chatType == 2) {
					GMessageHelper.sendLocationMessageAsync(currentActivity, toId, selectedLocation, null);
				}
			} else {
				// A result that carries no selected_location shows a prompt instead of sending.
				WidgetUtils.showWithDialog(this, $$(R.string.general_prompt), $$(R.string.get_location_is_null));
			}
		}
	}

	/**
	 * Records the raw screen position of every touch-down, so the long-press menu shown later
	 * appears where the finger went down.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 按下时记录触摸位置，用于浮动菜单的弹出定位
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			floatMenuShowPoint.x = (int)ev.getRawX();
			floatMenuShowPoint.y = (int)ev.getRawY();
		}

		// An exception thrown while dispatching is logged and the event is reported as not
		// handled, instead of escaping this method.
		try {
			return super.dispatchTouchEvent(ev);
		} catch(Exception e) {
			Log.w(TAG, e);
			return false;
		}
	}

	/**
	 * 本消息允许被撤回的前置判断规则，如有需要请覆盖实现之。
	 *
	 * @param msg 要被撤回的消息实例
	 * @return true表示允许，否则不被允许
	 */
	protected boolean messageCanBeRevoke(Message msg) {
		// All four checks must hold. For example, a message marked as revokable but sent three
		// minutes ago gets no Revoke item.
		return msg != null
				&& msg.isRevokeEnabled()
				&& msg.getFingerPrintOfProtocal() != null
				&& AbstractChattingActivity.messageIsNotTimeoutForRevoke(msg);
	}

	/**
	 * 是否是世界频道群聊.
	 */
	protected boolean isWorldChat() {
		return GroupEntity.isWorldChat(this.toId);
	}

	/**
	 * 检查消息是否仍在允许撤回的时长（2分钟）之内。
	 *
	 * @return true表示还在允许的撤回时长范围内，否则表示已超时
	 */
	public static boolean messageIsNotTimeoutForRevoke(Message msg) {
		// 此处的msg对象不能为null
		long currentTime = System.currentTimeMillis();

		// A date of 0 or below counts as timed out. For example, a message sent 119999 ms ago
		// gives true, while 120000 ms gives false.
		if(msg.getDate() > 0) {
			// 消息发出多久了（单位：毫秒）
			long howLongMSSent = currentTime - msg.getDate();
			// 2分钟之内的可撤回
			return howLongMSSent < 120000;
		}
		return false;
	}

	/**
	* 群禁言相关
	 */
	protected ArrayList<GroupMemberEntity> groupMembers;
}
