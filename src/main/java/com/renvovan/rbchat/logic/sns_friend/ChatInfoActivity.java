/*
 * Shows one chat partner's profile summary and per-conversation settings, keyed by the uid,
 * nickname and chat type read from the launching intent. initDataFromIntent fills those fields,
 * initViews binds the widgets and initListeners wires them. refreshToView runs on every onResume,
 * so friend status, nickname, avatar and both switches are re-read from the providers and
 * preferences each time the screen returns. Friend status picks session type 4 or 8 when reading
 * or writing the pin state and when clearing history. The static clearHistory and searhHistory
 * helpers take their own Context, so other screens can call them without an instance.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.renvovan.lan.activity.HistoryActivity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.logic.sns_group.GroupsFragment;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 聊天信息页面（聊天对象的资料及相关设置项页面）.
 */
public class ChatInfoActivity extends ActivityRoot { 
	private static String TAG = "ChatInfoActivity"; 

	private TextView viewNickname = null;
	private ImageView viewAvadar = null;
	private TextView viewGuestFlag = null;
	private ImageView btnCreateGroup = null;
	private Button btnSearchHistory = null;
	private Button btnClearHistory = null;
	private Button btnClickMsgTone = null;
	private CheckBox msgToneChkBox = null;
	private Button btnClickAlwaysTop = null;
	private CheckBox alwaysTopChkBox = null;
	private Button btnReport = null;
	
	/**
	 * Filled only by initDataFromIntent; refreshToView treats a null uid or nickname as invalid
	 * data and closes the screen.
	 */
	private String uidFromIntent = null;
	private String nicknameFromIntent = null;
	private int chatType;
	
	@Override
	protected void onResume() { 
		super.onResume(); 
		
		this.refreshToView();
	} 
	
	@Override
	protected void initDataFromIntent() {
		// The list is positional: index 0 is the uid, 1 the nickname and 2 the chat type as a
		// decimal string. A list shorter than three entries makes get throw, and a non-numeric
		// third entry makes parseInt throw NumberFormatException.
		ArrayList<String> params = IntentFactory.parseChatInfoIntent(this.getIntent());
		this.uidFromIntent = params.get(0);
		this.nicknameFromIntent = params.get(1);
		this.chatType = Integer.parseInt(params.get(2));
	} 
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.sns_chat_info_activity_titleBar; //启用自定义的TitleBar
		setContentView(R.layout.sns_chat_info_activity);
		
		viewNickname = (TextView)findViewById(R.id.sns_chat_info_activity_nickNameView);
		viewAvadar = (ImageView)findViewById(R.id.sns_chat_info_activity_adavarImageView);
		viewGuestFlag = (TextView)findViewById(R.id.sns_chat_info_activity_guestFlagView);
		btnSearchHistory = (Button)findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn); 
		btnClearHistory = (Button)findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn); 
		btnCreateGroup = (ImageView)findViewById(R.id.sns_chat_info_activity_createGroupImageView); 
		btnReport = (Button)findViewById(R.id.sns_chat_info_activity_reportBtn);
		btnClickMsgTone = (Button)findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn); 
		msgToneChkBox = (CheckBox)findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch); 
		btnClickAlwaysTop = (Button)findViewById(R.id.sns_chat_info_activity_topBtn); 
		alwaysTopChkBox = (CheckBox)findViewById(R.id.sns_chat_info_activity_top_switch);

		this.setTitle(this.getString(R.string.str_chat_info_title));
	} 

	@Override
	protected void initListeners() { 
		viewAvadar.setOnClickListener((v) -> {
			QueryFriendInfo.gotoWatchUserInfo(self(), uidFromIntent, null);
		});
		
		// The row button only flips the checkbox, so a tap on the row and a tap on the box both
		// reach the one listener that persists the value.
		btnClickMsgTone.setOnClickListener((v) -> { 
			msgToneChkBox.setChecked(!msgToneChkBox.isChecked()); 
		}); 
		// A checked box means the tone is muted, so the opposite value is stored. Calling
		// setChecked in refreshToView also fires this listener when the state changes, which
		// writes back the value just read.
		msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> { 
			PreferencesToolkits.setChatMsgToneOpen(self(), !isChecked, uidFromIntent); 
		}); 
		
		btnClickAlwaysTop.setOnClickListener((v) -> { 
			alwaysTopChkBox.setChecked(!alwaysTopChkBox.isChecked()); 
		}); 
		// Friend status is re-queried at toggle time, and the nickname passed is the one on
		// screen, which for a friend is the remark-aware name.
		alwaysTopChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> { 
			// 好友会话类型为4，陌生人会话类型为8
			AlarmsProvider.doSetAlwaysTopNow(self(), isChecked?true:false, isFriend()?4:8, uidFromIntent, viewNickname.getText().toString());
		}); 
		
		btnCreateGroup.setOnClickListener((v) -> doCreateGroup()); 
		btnClearHistory.setOnClickListener((v) -> doClearHistory());
		btnSearchHistory.setOnClickListener((v) -> searhHistory(self(), chatType, uidFromIntent));
		findViewById(R.id.sns_chat_info_activity_chatFilesBtn).setOnClickListener((v) -> HistoryActivity.Companion.newIntent(self(), uidFromIntent, chatType));
		
		btnReport.setOnClickListener((v) -> {
		    // Reuses the what's-up editing layout as the report form, clearing its text and
		    // swapping in the report hint.
		    View form = getLayoutInflater().inflate(R.layout.user_info_update_whatsup, null);

		    final EditText viewWhatsup = (EditText) form.findViewById(R.id.user_info_update_whatsupView);
	        TextView viewDescCounter = (TextView) form.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView);
	        WidgetUtils.setTextLengthCounter(viewWhatsup, viewDescCounter);
	        
	        viewWhatsup.setText("");
	        viewWhatsup.setHint($$(R.string.report_dialog_hint));
	        WidgetUtils.setCursorToEnd(viewWhatsup, true);
            viewWhatsup.requestFocus();
            
            new AlertDialog.Builder(self()).setTitle($$(R.string.report_dialog_title))
                    .setView(form)
                    .setPositiveButton($$(R.string.OK), (dialog, i) -> {
                        // Text is trimmed first, so whitespace-only input counts as empty and
                        // shows the hint toast instead of the success toast.
                        boolean can_submit = !viewWhatsup.getText().toString().trim().isEmpty();

                        if (can_submit) {
                            Toast.makeText(self(), $$(R.string.report_success_message), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(self(), $$(R.string.report_dialog_hint), Toast.LENGTH_SHORT).show();
                        }

                    })
                    .setNegativeButton($$(R.string.general_cancel), null).show();
		});
	}

	protected void refreshToView() {
		// Missing intent data shows an error dialog and finishes; the return stops the rendering
		// below from running on null fields.
		if(uidFromIntent == null || nicknameFromIntent == null) {
			WidgetUtils.showWithDialog(this, $$(R.string.general_error), $$(R.string.general_invalid_data)); 
			Log.w(TAG, "无效的数据：uidFromIntent="+uidFromIntent+", nicknameFromIntent="+nicknameFromIntent);
			this.finish(); 
			return;
		}
		
		String avatarFileNameOfFriend;
		String nicknameToUse = nicknameFromIntent;
		// A null result from getFriendInfo, including one caused by a caught exception, makes the
		// partner render as a stranger.
		UserEntity friendInfo = this.getFriendInfo();
		boolean isFriend = friendInfo != null;
		if(isFriend) { // 是好友时
			avatarFileNameOfFriend = friendInfo.getUserAvatarFileName();
			nicknameToUse = friendInfo.getNickNameWithRemark();
			viewGuestFlag.setVisibility(View.GONE);
		}
		else { // 陌生人
			// For a non-friend the avatar file name comes from the extra1 field of the type-8
			// session record for this uid.
			AlarmsProvider alarmProvider = imc().getAlarmsProvider(); 
			avatarFileNameOfFriend = alarmProvider.getExtra1String(8, uidFromIntent); 
			
			// A system admin uid is not a friend but still gets no guest flag.
			if(ToolKits.isSystemAdmin(uidFromIntent)) {
				viewGuestFlag.setVisibility(View.GONE);
	    	}
	    	else {
	    		viewGuestFlag.setVisibility(View.VISIBLE); // 显示陌生人标识
	    	}
		} 
		//---------------------------------- 数据渲染
		// >>>>> 昵称和头像
		viewNickname.setText(nicknameToUse); 
		// 是否开启消息提示音：界面所见即状态（所以要取反）
		msgToneChkBox.setChecked(!PreferencesToolkits.isChatMsgToneOpen(this, uidFromIntent));
		// 是否开启列表置顶
		alwaysTopChkBox.setChecked(imc().getAlarmsProvider().isAlwaysTop(isFriend?4:8, uidFromIntent)); 
		// 渲染头像
		ImageCacheLoader.loadAvatarImgWithGlide(
				this, uidFromIntent, avatarFileNameOfFriend, viewAvadar, 
				30, R.drawable.default_avatar_yuan_60_3x, true, false);
	} 
	
	/**
	 * Exceptions from the friends list provider are logged and turned into null, so callers fall
	 * back to the stranger path instead of crashing.
	 */
	private UserEntity getFriendInfo() {  
		try {
			return this.imc().getFriendsListProvider().getFriendInfoByUid2(uidFromIntent); 
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return null;
	} 
	
	/**
	 * A roster membership check that yields false on any exception; every caller re-queries it, so
	 * the result reflects the roster at that moment.
	 */
	private boolean isFriend() {
		try {
			return this.imc().getFriendsListProvider().isUserInRoster2(uidFromIntent);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return false;
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the create-group request is handled. On RESULT_OK this screen passes result code
		// 2002 to its own caller and closes; any other request code is only logged.
		if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_CREATE_GROUP)
		{
			if (resultCode == RESULT_OK) {
				setResult(2002);

				// 关闭本Activity
				finish();
			}
		}
		else {
			Log.d(TAG, "!!! onActivityResult-> requestCode="+requestCode);
		}
	}
	
	private void doCreateGroup() {
		// Group creation requires friendship. Otherwise a confirm dialog opens the partner's user
		// info page on OK and does nothing on cancel.
		if(this.isFriend()) {
			GroupsFragment.gotoCreateGroup(self(), uidFromIntent);
		}
		else {
			String tipsString = "对方还不是你的好友，无法创建群聊。点击\""
					+ $$(R.string.general_ok) 
					+ "\"按钮进入用户资料页面，可进行加好友操作！";
			
			WidgetUtils.areYouSure(self(), tipsString,  $$(R.string.general_prompt),
					(dialog) -> QueryFriendInfo.gotoWatchUserInfo(self(), uidFromIntent, null) 
					, (dialog) -> {});
		}
	}
	
	private void doClearHistory() {
		String friendNickName = this.nicknameFromIntent;
		
		new AlertDialog.Builder(self()).setTitle($$(R.string.general_are_u_sure))
        .setMessage("确定清空和\""+friendNickName+"\"的所有聊天记录吗？")
        .setPositiveButton($$(R.string.general_clear), 
                (dialog, which) -> { 
                	// 清空：聊天记录 
                	clearHistory(self(), isFriend()?4:8, uidFromIntent);
                })
        .setNegativeButton($$(R.string.general_cancel), null).show(); 
	}

	/**
	 * Runs the work in DataLoadingAsyncTask2's background step. It yields true only when the
	 * alarms provider exists and both the history clear and the session-entry update finish
	 * without an exception. A null provider or any exception yields false and the error toast.
	 */
	public static void clearHistory(Context context, int chatType, String dataId) { 
		new DataLoadingAsyncTask2<Object, Integer, Boolean>(context, "处理中，请稍候..") { 
			@Override
			protected Boolean doInBackground(Object... params)
			{
				try {
					AlarmsProvider alarmProvider = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
					if (alarmProvider != null) {
						// 清空聊天记录
						AlarmsProvider.clearHistoryMessages(context, 
								chatType, dataId,
								true,
								true);

						// 更新通讯列表中该会话的最新消息内容
						alarmProvider.updateAlarmContentAndTime(
								chatType, dataId,
								null,
								-1, 
								true);

						return true;
					}
				} catch (Exception e) { 
					Log.w(TAG, e);
				}
				return false;
			} 
			@Override
			protected void onPostExecuteImpl(Object returnValue) {
				// The reference comparison holds because autoboxing a true result goes through
				// Boolean.valueOf, which returns the shared Boolean.TRUE instance.
				if(returnValue != null && returnValue == Boolean.TRUE) { 
					WidgetUtils.showToastLong(context, "聊天记录清空成功！", WidgetUtils.ToastType.OK);
				} 
				else { 
					WidgetUtils.showToastLong(context, "清空失败，请稍后再试！", WidgetUtils.ToastType.ERROR);
				} 
			}
		}.execute();
	}
	
	/**
	 * The DTO carries only the chat type and data id, which scope the message search to this one
	 * conversation; the intent passed to startActivity is built by MsgSummaryContent with null as
	 * its second argument.
	 */
	public static void searhHistory(Context context, int chatType, String dataId) { 
		MsgSummaryContentDTO justIdentify = new MsgSummaryContentDTO();
		justIdentify.setChatType(chatType);
		justIdentify.setDataId(dataId);
		
		context.startActivity(MsgSummaryContent.createSearhMsgDetailIntent(context, null, justIdentify));
	}
}
