/*
 * Shows a group's details and lets the local user change its settings, all driven by the
 * GroupEntity held in groupInfoForInit. The entity comes from the intent and is reloaded from the
 * groups provider on each resume. refreshToView and refreshButtonsVisible draw it, and the click
 * handlers read it. Local-only switches (message tone, pin, nickname display) write straight to
 * preferences or the alarms provider. Name, nickname, notice, quit and dismiss edits go through
 * BaseDataEditAsyncTask, which posts to the server in the background and, on success, updates the
 * entity, saves it to the provider and redraws. Child screens for members, invites and transfer
 * report back through onActivityResult.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.lan.BaseViewModel;
import com.renvovan.lan.ToastMessage;
import com.renvovan.lan.activity.HistoryActivity;
import com.renvovan.lan.activity.TeamMemberActivity;
import com.renvovan.lan.activity.TeamSettingActivity;
import com.renvovan.lan.network.network.HttpClient;
import com.renvovan.lan.network.network.request.BaseRequest;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rbchat.logic.more.avatar.GroupAvatarChangeWrapper;
import com.renvovan.rbchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.ActivityResultCode;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 群 详情/编辑 界面。
 */
public class GroupInfoActivity extends DataLoadableActivity {
	private final static String TAG = GroupInfoActivity.class.getSimpleName();

	/**
	 * The group this screen shows and edits. It is set from the intent, replaced on resume and
	 * after a transfer, and changed in place by successful edits. Most methods dereference it
	 * without a null check, so it has to be set before initViews runs.
	 */
	private GroupEntity groupInfoForInit = null;
	
	private Button btnClickGroupName, btnClickAlwaysTop, btnClickOwner ,btnClickQRCode, btnClickNickNameInGroup, btnClickMsgTone, btnClickShowNick, btnClickMembers, btnClickInviteToGroup
		, btnClearHistory, btnSearchHistory, btnReport;
	private Button btnDismissGroup, btnExitGroup, btnTransferGroup;
	private TextView viewGroupName, viewNotice, viewMembers, viewOwnerName, viewNickNameInGroup;
	private ImageView viewAvatar;
	private ViewGroup layoutOwnerBtns ,layoutmemberBtns, layoutNotice;
	private GroupAvatarChangeWrapper profilePhotoWrapper;
	private CheckBox alwaysTopChkBox;
	private CheckBox msgToneChkBox;  	// 聊天信息(新通知)：CheckBox=true表示接收但不提示
	private CheckBox showNickChkBox;	// 是否在Bubble上方显示群昵称
	
	// 编辑操作的类型
	private static final int IS_CHANGE_MY_NICKNAME_IN_GROUP = 1;
	/**
	 * Operation codes passed as the first argument of BaseDataEditAsyncTask.execute.
	 * doInBackground picks the server call by this value and onPostExecuteImpl picks the local
	 * update by the same value, so each must stay distinct.
	 */
	private static final int IS_CHANGE_GROUP_NAME = 0;
	private static final int IS_CHANGE_GROUP_NOTICE = 2;
	private static final int OPR_QUIT_GROUP = 3;
	private static final int OPR_DISMISS_GROUP = 4;

 	@Override
	protected void initDataFromIntent() {
		// Takes the first element of the parsed intent data as the group; the cast assumes the
		// sender put a GroupEntity there.
		this.groupInfoForInit = (GroupEntity) IntentFactory.parseGroupInfoIntent(getIntent()).get(0);
	}

 	@Override
	protected void onResume() {
		super.onResume();
		
		// Swaps the intent snapshot for the provider's current copy, looked up by group id, on
		// each resume. The views are not redrawn here; they change on the next refreshDatas call.
		if(this.groupInfoForInit != null) {
			this.groupInfoForInit = imc().getGroupsProvider().getGroupInfoByGid(this.groupInfoForInit.getG_id());
		}
	}

 	@Override
 	protected void initViews(Bundle savedInstanceState) {
 		this.customeTitleBarResId = R.id.groupchat_groupinfo_title_bar;
 		
 		this.setContentView(R.layout.groupchat_groupinfo);

		this.viewAvatar = findViewById(R.id.main_more_settings_avatarView);

		this.btnClickGroupName = findViewById(R.id.groupchat_groupinfo_groupNameBtn);
		this.viewGroupName = findViewById(R.id.groupchat_groupinfo_groupName_text);

		this.btnClickQRCode = findViewById(R.id.groupchat_groupinfo_qrcodeBtn);
		this.btnClickOwner = findViewById(R.id.groupchat_groupinfo_ownerBtn);
		this.viewOwnerName = findViewById(R.id.groupchat_groupinfo_ownerName_text);
		this.btnClickNickNameInGroup = findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn);
		this.viewNickNameInGroup = findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text);

		this.btnClickMsgTone = findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn); 	// CheckBox=true表示接收但不提示
		this.msgToneChkBox = findViewById(R.id.groupchat_groupinfo_msgNoPromt_switch);
		this.btnClickAlwaysTop = findViewById(R.id.groupchat_groupinfo_topBtn);
		this.alwaysTopChkBox = findViewById(R.id.groupchat_groupinfo_top_switch);
		this.btnClickShowNick = findViewById(R.id.groupchat_groupinfo_showNickBtn);
		this.showNickChkBox = findViewById(R.id.groupchat_groupinfo_showNick_switch);

		this.layoutNotice = findViewById(R.id.groupchat_groupinfo_notice_LL);
		this.viewNotice = findViewById(R.id.groupchat_groupinfo_noticeView);
		this.btnClickMembers = findViewById(R.id.groupchat_groupinfo_membersBtn);
		this.viewMembers = findViewById(R.id.groupchat_groupinfo_members_count);
		this.btnClickInviteToGroup = findViewById(R.id.groupchat_groupinfo_inviteBtn);

		this.layoutOwnerBtns = findViewById(R.id.groupchat_groupinfo_ownerBtns_ll);
		this.layoutmemberBtns = findViewById(R.id.groupchat_groupinfo_memberBtns_ll);
		this.btnTransferGroup = findViewById(R.id.groupchat_groupinfo_invite_transferBtn);
		this.btnDismissGroup = findViewById(R.id.groupchat_groupinfo_invite_dismissBtn);
		this.btnExitGroup = findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn);

		this.btnSearchHistory = findViewById(R.id.groupchat_groupinfo_searhHistoryBtn);
		this.btnClearHistory = findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn);
		this.btnReport = findViewById(R.id.groupchat_groupinfo_reportBtn);
		// The manager-list entry is shown only when the owner uid equals the logged-in user's uid.
		// The llManager block below is shown to the owner or to anyone whose is_manager is 1.
		findViewById(R.id.flManager).setVisibility(groupInfoForInit.getG_owner_user_uid()
				.equals(MyApplication.user.getUser_uid()) ? View.VISIBLE : View.GONE);
		findViewById(R.id.flManager).setOnClickListener((View v) -> {
			TeamMemberActivity.Companion.newIntent(self(), groupInfoForInit, TeamMemberActivity.Type.Manager);
		});
		findViewById(R.id.flMuteList).setOnClickListener((View v) -> {
			TeamMemberActivity.Companion.newIntent(self(), groupInfoForInit, TeamMemberActivity.Type.Mute);
		});
		findViewById(R.id.flSetting).setOnClickListener((View v) -> {
			TeamSettingActivity.Companion.newIntent(self(), groupInfoForInit);
		});
		findViewById(R.id.llManager).setVisibility(groupInfoForInit.getIs_manager() == 1 ||
				MyApplication.user.getUser_uid().equals(groupInfoForInit.getG_owner_user_uid()) ? View.VISIBLE : View.GONE);
		// The mute box gets its stored value before its listener is attached, so this initial
		// setChecked sends no request.
		CheckBox cbMute = findViewById(R.id.cbMute);
		cbMute.setChecked(groupInfoForInit.getG_menus().is_silence() == 1);
		findViewById(R.id.flMute).setOnClickListener((View v) -> {
			cbMute.toggle();
		});
		// 全员禁言开关：提交到服务端成功后再更新本地群信息
		cbMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// The request is a BaseRequest converted to JSON plus the group id and 1 or 0 for the
			// new state. Example: checking the box sends is_silence 1, and the callback sets the
			// entity's silence flag to 1 and saves the entity to the groups provider.
			JSONObject jsonObject = (JSONObject) JSONObject.toJSON(new BaseRequest());
			jsonObject.put("g_id", groupInfoForInit.getG_id());
			jsonObject.put("is_silence", isChecked ? 1 : 0);
			BaseViewModel.Companion.doPost(HttpClient.getApi().setGroupSetting(jsonObject), (it) -> {
				ToastMessage.show(getString(R.string.setting_success));
				groupInfoForInit.getG_menus().set_silence(isChecked ? 1 : 0);
				imc().getGroupsProvider().updateGroup(groupInfoForInit);
				return null;
			});
		});
		// Runs after the mute setup; like refreshToView just below, it reads groupInfoForInit
		// directly.
		refreshButtonsVisible();
		
		// ============================================================== 头部标题栏
		setTitle(R.string.teamInfo);
		
		// super中会自动调用onLoadNewDatas()，这里设置为false，就可避免自动调用！
		super.setLoadDataOnCreate(false);
		
		// 把初始数据填充到界面上
		refreshToView(this.groupInfoForInit);
		
		// 群头像===================================
		viewAvatar.setOnClickListener((v) -> {
			// Opens a full-screen viewer on the avatar URL built from the group id, using the user
			// avatar directory for saving.
			startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(self()
					, GroupsFragment.getGroupAvatarDownloadURL(groupInfoForInit.getG_id()), AvatarHelper.getUserAvatarSavedDir(self())));
		});
		// The wrapper handles changing this group's avatar. Its callback bumps the entity's image
		// timestamp so that loadAvatar fetches a fresh image. It also receives the activity
		// results that onActivityResult does not handle itself.
		this.profilePhotoWrapper = new GroupAvatarChangeWrapper(this
				, this.groupInfoForInit.getG_id(), findViewById(R.id.user_info_MainLL)
				, (o, arg) -> {
					// 本地时间戳更新后，通知图片ImgCacheLoader重新加载本地或者远程缓存图片，否则图片内容不会变
					groupInfoForInit.setGroupImageUpdateTimestamp(System.currentTimeMillis());
					loadAvatar();
				});
		loadAvatar();
	}

	public void loadAvatar(){
		// The update timestamp is passed as a string key next to the URL, so changing the
		// timestamp makes the same URL load again.
		ImageCacheLoader.loadImgWithGlide(this, GroupsFragment.getGroupAvatarDownloadURL(groupInfoForInit.getG_id()),
				groupInfoForInit.getGroupImageUpdateTimestamp()+"", findViewById(R.id.main_more_settings_avatarView),
				30, R.drawable.default_avatar_yuan_60_3x, -1, true, false);
	}
	
	/**
	 * 把初始数据填充到界面上
	 */
	@Override
	protected void refreshToView(Object mapO) {
		// Only a GroupEntity is drawn; anything else, including null, shows an error dialog and
		// finishes the screen.
		if(mapO != null && mapO instanceof GroupEntity)
		{
			GroupEntity groupInfo = (GroupEntity)mapO;
			viewGroupName.setText(groupInfo.getG_name());
			viewOwnerName.setText(groupInfo.getG_owner_name());
			viewNickNameInGroup.setText(GroupsProvider.getMyNickNameInGroup(this, groupInfo.getNickname_ingroup()));

			// The box is the inverse of the stored tone setting: tone open gives an unchecked box,
			// and tone closed gives a checked box.
			msgToneChkBox.setChecked(!PreferencesToolkits.isChatMsgToneOpen(this, groupInfo.getG_id()));

			// Reads the pin state from the alarms provider with the same type value 9 that the pin
			// listener and the history clear pass.
			alwaysTopChkBox.setChecked(imc().getAlarmsProvider().isAlwaysTop(9, groupInfo.getG_id()));
			
			showNickChkBox.setChecked(PreferencesToolkits.isGroupShowNick(this, groupInfo.getG_id()));
			
			boolean isNoticeEmpty = CommonUtils.isStringEmpty(groupInfo.getG_notice(), true);
			// An empty notice shows the placeholder string instead of blank text.
			viewNotice.setText(isNoticeEmpty ? getString(R.string.notify_empty):groupInfo.getG_notice());

			// The member count is stored as text and joined to the unit string, e.g. "12" followed
			// by the person suffix.
			viewMembers.setText(groupInfo.getG_member_count() + getString(R.string.person));
			// Owners and users whose is_manager is 1 get the alternate member-button label and the
			// avatar row; for everyone else that row is removed from the layout.
			btnClickMembers.setText(getString(localUserIsGroupOwner() || groupInfoForInit.getIs_manager() == 1 ? R.string.teamMember: R.string.team_member));
			findViewById(R.id.user_info_avatarRL).setVisibility(localUserIsGroupOwner() || groupInfoForInit.getIs_manager() == 1 ? View.VISIBLE: View.GONE);
		}
		else
		{
			new AlertDialog.Builder(GroupInfoActivity.this).setTitle($$(R.string.general_error))
					.setMessage($$(R.string.general_invalid_data))
					.setPositiveButton($$(R.string.general_ok), null).show();
			finish();
		}
	}

	/**
	 * 刷新界面上各种按钮/CheckBox等UI组件的可见性和展示内容。
	 * 此处，主要是刷新Owner或普通成员时，不同的出现在UI上的button的差异。
	 */
	private void refreshButtonsVisible()
	{
		// Owner: layoutOwnerBtns is shown and layoutmemberBtns keeps whatever visibility it
		// already has. Non-owner: the owner block is hidden, and the member block is hidden only
		// when the group menus set no_exit to 1.
		if(localUserIsGroupOwner())
		{
			layoutOwnerBtns.setVisibility(View.VISIBLE);
		}
		else
		{
			layoutOwnerBtns.setVisibility(View.GONE);
			layoutmemberBtns.setVisibility(groupInfoForInit.getG_menus().getNo_exit() == 1 ?
					View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 在修改了群信息后，把修改结果在UI上显示出来。
	 */
	private void refreshDatas()
	{
		// Buttons first, then values. Both read groupInfoForInit, so callers change the entity
		// before calling this.
		this.refreshButtonsVisible();
		this.refreshToView(this.groupInfoForInit);
	}
	
	/**
	 * 判断中当前UI逻辑使用者是否是群主。
	 * @return
	 */
	private boolean localUserIsGroupOwner()
	{
		// Decided only by the entity's owner uid, so after a transfer replaces the entity the
		// answer follows the new owner.
		return GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid());
	}
	
	private void doClearHistory()
	{
		// Asks for confirmation, then hands the clear to ChatInfoActivity.clearHistory with type
		// value 9 and this group's id.
		new AlertDialog.Builder(self())
			.setTitle($$(R.string.general_are_u_sure))
			.setMessage(R.string.clear_group_history)
			.setPositiveButton($$(R.string.general_clear)
					, (dialog, which) -> ChatInfoActivity.clearHistory(self(), 9
							, groupInfoForInit.getG_id())
			)
			.setNegativeButton($$(R.string.general_cancel), null)
			.show();
	}

	@Override
	protected void initListeners() {
		// ============================================================== 群主信息
		// 群主信息（查看群主user_uid等信息）按钮
		this.btnClickOwner.setOnClickListener((v) -> {
			// 查看群主uid的用户信息
			QueryFriendInfo.gotoWatchUserInfo(
					GroupInfoActivity.this
					, groupInfoForInit.getG_owner_user_uid()
					, null
			);
		});
		
		this.btnClickQRCode.setOnClickListener(v -> startActivity(IntentFactory.createQRCodeGenerateGroupIntent(self(), groupInfoForInit.getG_id())));

		// ============================================================== 群聊信息设置
		// 消息免打扰按钮
		this.btnClickMsgTone.setOnClickListener((v) -> this.msgToneChkBox.setChecked(!this.msgToneChkBox.isChecked()));
		// Stores the tone as the inverse of the box: checking it writes tone-open false for this
		// group. Because refreshToView also sets this box, a redraw that changes its state runs
		// this listener too and writes the same value back.
		this.msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			PreferencesToolkits.setChatMsgToneOpen(GroupInfoActivity.this
					, !isChecked, groupInfoForInit.getG_id());
		});

		// 置顶与取消置顶按钮
		this.btnClickAlwaysTop.setOnClickListener(v -> this.alwaysTopChkBox.setChecked(!this.alwaysTopChkBox.isChecked()));
		this.alwaysTopChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Pins or unpins right away through the alarms provider, passing type value 9, the
			// group id and the current group name.
			AlarmsProvider.doSetAlwaysTopNow(GroupInfoActivity.this
					, isChecked
					, 9, groupInfoForInit.getG_id(), groupInfoForInit.getG_name());
		});

		// 显示群昵称按钮
		this.btnClickShowNick.setOnClickListener(v -> showNickChkBox.setChecked(!this.showNickChkBox.isChecked()));
		this.showNickChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Saves the per-group flag that refreshToView reads back; a redraw that flips the box
			// rewrites the same value.
			PreferencesToolkits.setGroupShowNick(GroupInfoActivity.this, isChecked, groupInfoForInit.getG_id());
		});
		
		// ============================================================== 群信息（名称/昵称/头像等）
		// 修改群名称按钮
		this.btnClickGroupName.setOnClickListener((v) -> {
			doChangeGroupName();
		});
		
		// 修改群昵称按钮
		this.btnClickNickNameInGroup.setOnClickListener((v) -> {
			doChangeMyNickname();
		});
		
		// 编辑群公告按钮
		this.layoutNotice.setOnClickListener((v)->{
			doEditGroupNotice();
		});
		
		// 查看群成员列表按钮
		this.btnClickMembers.setOnClickListener((v) -> {
			// Returns without opening anything when members are hidden from everyone (is_hide_all
			// 1), or when a non-manager (is_manager 0) opens a group with is_hide_normal 1.
			// Example: is_manager 1, is_hide_normal 1, is_hide_all 0 opens the list.
			if((groupInfoForInit.getIs_manager() == 0 && groupInfoForInit.getG_menus().is_hide_normal() == 1) ||
					groupInfoForInit.getG_menus().is_hide_all() == 1) return;
			// 开启新窗口
			ActivityCompat.startActivityForResult(this
					, IntentFactory.createGroupMemberActivityIntent(GroupInfoActivity.this
							, 1, groupInfoForInit.getG_id()
							, groupInfoForInit.getIs_manager() != 0, null), ActivityRequestCode.REQUEST_CODE_FOR_VIEW_MEMBERS, null);
		});
		
		// 邀请群成员按钮
		this.btnClickInviteToGroup.setOnClickListener((v) -> {
			// 开启新窗口
			ActivityCompat.startActivityForResult(this
					, IntentFactory.createGroupMemberActivityIntent(GroupInfoActivity.this
							, 2, groupInfoForInit.getG_id()
							, GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid()), null
					), ActivityRequestCode.REQUEST_CODE_FOR_INVITE_MEMBERS, null);
		});
		
		// ============================================================== 群主操作专用区域
		// 退出群聊
		this.btnExitGroup.setOnClickListener((v) -> {
			doExitGroup();
		});
		
		// 解散群聊
		this.btnDismissGroup.setOnClickListener((v) -> {
			doDismissGroup();
		});
		
		// 转让群聊
		this.btnTransferGroup.setOnClickListener((v) -> {
			// 开启新窗口
			ActivityCompat.startActivityForResult(this
					, IntentFactory.createGroupMemberActivityIntent(GroupInfoActivity.this
							, 3, groupInfoForInit.getG_id()
							, GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid()), null)
					, ActivityRequestCode.REQUEST_CODE_FOR_TRANSFER, null
			);
		});
		
		// ============================================================== 清除聊天记录
		this.btnClearHistory.setOnClickListener((v) -> {
			doClearHistory();
		});
		
		// ============================================================== 搜索聊天记录
		this.btnSearchHistory.setOnClickListener(v -> {
			ChatInfoActivity.searhHistory(GroupInfoActivity.this, 2, groupInfoForInit.getG_id());
		});
		
		// ============================================================== 聊天文件（媒体和文件）
		findViewById(R.id.groupchat_groupinfo_chatFilesBtn).setOnClickListener(v -> HistoryActivity.Companion.newIntent(self(), groupInfoForInit.getG_id(), 2));
		
		// ============================================================== 投诉
		this.btnReport.setOnClickListener((v) -> {
			// Reuses the status-text edit layout as the report form: the field is cleared, given
			// the report hint and a length counter, and focused with the cursor at the end.
			View view = getLayoutInflater().inflate(R.layout.user_info_update_whatsup, null);

			final EditText et = (EditText)view.findViewById(R.id.user_info_update_whatsupView);
			WidgetUtils.setTextLengthCounter(et
					, (TextView)view.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView));
			et.setText("");
			et.setHint($$(R.string.report_dialog_hint));
			WidgetUtils.setCursorToEnd(et, true);
			et.requestFocus();
			
			new AlertDialog.Builder(self())
					.setTitle($$(R.string.report_dialog_title))
					.setView(view)
					.setPositiveButton($$(R.string.OK)
							, (dialog, which) -> {
								String tip = null;
								// Confirming only shows a toast: the success text for non-blank
								// trimmed input, or the hint text again for blank input.
								if(!et.getText().toString().trim().isEmpty())
								{
									tip = $$(R.string.report_success_message);
									Toast.makeText(self(), tip, Toast.LENGTH_SHORT).show();
								}
								else {
									tip = $$(R.string.report_dialog_hint);
									Toast.makeText(self(), tip, Toast.LENGTH_SHORT).show();
								}
							}
					)
					.setNegativeButton($$(R.string.general_cancel), null)
					.show();
		});
	}

	@Override
	protected DataFromServer queryData(String... args) {
		// No server query here. Loading on create is switched off in initViews, and the data comes
		// from the intent and the groups provider.
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 请求的来源是哪个activity
		switch (requestCode) {
			// 群成员调整界面回复回来
			case ActivityRequestCode.REQUEST_CODE_FOR_VIEW_MEMBERS:
			case ActivityRequestCode.REQUEST_CODE_FOR_INVITE_MEMBERS:
				// The view and invite screens both return the new member count as a string extra.
				// Only the count is updated, then the whole screen is redrawn. A result other than
				// RESULT_OK changes nothing, and the data intent is read only when the result is
				// OK.
				if (resultCode == RESULT_OK) {
					String currentGroupMemberCount = data.getStringExtra("__currentGroupMemberCount__");
					// 刷一下界面上的群成员数（这里没有实实际地去从数据库里查询实际的群成员人数，在数据量大时可减少IO）
					this.groupInfoForInit.setG_member_count(currentGroupMemberCount);
					// 完整地刷新一次界面
					refreshDatas();
				}
				break;
			case ActivityRequestCode.REQUEST_CODE_FOR_TRANSFER:
				if(resultCode == RESULT_OK) {
					// Transfer returns the whole updated entity. Replacing groupInfoForInit and
					// redrawing makes localUserIsGroupOwner follow the new owner uid, so
					// refreshButtonsVisible hides the owner block once the owner has changed. A
					// null extra keeps the old entity.
					GroupEntity updatedGroupInfo = (GroupEntity)data.getSerializableExtra("__updatedGroupInfo__");
					if(updatedGroupInfo != null) {
						this.groupInfoForInit = updatedGroupInfo;
						// 完整地刷新一次界面
						refreshDatas();
					}
				}
				break;
			default:
				// Every other request code goes to profilePhotoWrapper together with its result
				// and data. The three codes handled above are never forwarded, even when their
				// result is not OK.
				this.profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
				break;
		}

	}

	/* 改变群名称 */
	private void doChangeGroupName()
	{
		// Only the owner may rename; anyone else gets a warning toast and no dialog.
		if(!GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid()))
		{
			WidgetUtils.showToast(this, $$(R.string.name_permission_denied), WidgetUtils.ToastType.WARN);
			return;
		}

		final View textEntryView = (View) getLayoutInflater().inflate(R.layout.groupchat_groupinfo_edit_gname, (ViewGroup)findViewById(R.id.groupchat_groupinfo_edit_gname_LL));
		final EditText et = (EditText)textEntryView.findViewById(R.id.groupchat_groupinfo_edit_gnameView);
		et.setText(this.groupInfoForInit.getG_name());
		
		new AlertDialog.Builder(this)
				.setTitle(R.string.team_name)
				.setView(textEntryView)
				.setPositiveButton($$(R.string.general_save), (dialog, whichButton) -> {
					// The request is sent only when the trimmed input differs from the current
					// name, and the trimmed text is what gets submitted.
					if(!CommonUtils.isStringEmpty(et.getText().toString(), true)) {
						// 发送给服务端进行保存（异步）并更新本地数据
						if(!groupInfoForInit.getG_name().equals(et.getText().toString().trim())) {
							// The arguments are the op code, trimmed name, group id, local uid and
							// local in-group nickname, in the order doInBackground reads them.
							// Blank input shows a toast instead.
							new BaseDataEditAsyncTask().execute(IS_CHANGE_GROUP_NAME, et.getText().toString().trim()
									, groupInfoForInit.getG_id()
									, lu().getUser_uid()
									, GroupsProvider.getMyNickNameInGroupEx(GroupInfoActivity.this, groupInfoForInit.getG_id()));
						}
					} else {
						Toast.makeText(GroupInfoActivity.this, R.string.group_name_not, Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();

	}
	
	/* 改变群昵称 */
	private void doChangeMyNickname()
	{
		// Any member may change their own in-group nickname; the field starts with the current
		// value.
		final View textEntryView = (View) getLayoutInflater().inflate(R.layout.groupchat_groupinfo_edit_nickname_in_group, (ViewGroup)findViewById(R.id.groupchat_groupinfo_edit_nickname_in_group_LL));
		final EditText et = (EditText)textEntryView.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView);
		et.setText(groupInfoForInit.getNickname_ingroup());
		
		new AlertDialog.Builder(this)
				.setTitle(R.string.my_team_nickname)
				.setView(textEntryView)
				.setPositiveButton($$(R.string.general_save), (dialog, whichButton) -> {
					// Nothing is sent without a local user. There is no blank check here, unlike
					// the group name: with current "Tom" and input "  ", the trimmed "" differs
					// from "Tom" and is submitted.
					UserEntity localUser = imc().getLocalUserInfo();
					// The change is skipped when the trimmed input is unchanged.
					if(localUser != null) {
						if(!et.getText().toString().trim().equals(groupInfoForInit.getNickname_ingroup())) {
							// 发给服务端保存等
							new BaseDataEditAsyncTask().execute(IS_CHANGE_MY_NICKNAME_IN_GROUP, et.getText().toString().trim()
									, groupInfoForInit.getG_id(), localUser.getUser_uid());
						}
					}
				})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();  
	}
	
	/* 编辑群公告 */
	private void doEditGroupNotice()
	{
		// Non-owners are turned away only when there is no notice; when a notice exists they get a
		// read-only view.
		if(!GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid())
				&& CommonUtils.isStringEmpty(groupInfoForInit.getG_notice()))
		{
			WidgetUtils.showToast(this, getString(R.string.notify_permission_denied), WidgetUtils.ToastType.WARN);
			return;
		}

		final View textEntryView = (View) getLayoutInflater().inflate(R.layout.groupchat_groupinfo_edit_notice
				, (ViewGroup)findViewById(R.id.groupchat_groupinfo_edit_notice_LL));
		
		ViewGroup noticeV = (ViewGroup)textEntryView.findViewById(R.id.groupchat_groupinfo_edit_notice_updateUserInfo_LL);
		ImageView noticeUpdateUserAvatarV = (ImageView)textEntryView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditAvatarView);
		TextView noticeUpdateUserNicknameV = (TextView)textEntryView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditNameView);
		TextView noticeUpdateTimeV = (TextView)textEntryView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditTimeView);
		
		final EditText et = (EditText) textEntryView.findViewById(R.id.groupchat_groupinfo_edit_noticeView);
		
		// ========= 屏幕上项目的初始化
		// 仅只有群主才能编辑群公告
		boolean isGroupOwner = GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid());
		
		// 如果群公告更新者id为空，则说明它是从来没有设置过，第一次进来编辑，所以隐藏全部头像等信息的容器
		if(CommonUtils.isStringEmpty(groupInfoForInit.getG_notice_updateuid()))
		{
			noticeV.setVisibility(View.GONE);
		}
		else
		{
			// The editor's avatar file name comes from the friends list when the uid is found
			// there; otherwise null is passed. The nickname and time come from the entity.
			UserEntity noticeUpdateUserInfo = imc().getFriendsListProvider().getFriendInfoByUid2(groupInfoForInit.getG_notice_updateuid());
			ImageCacheLoader.loadAvatarImgWithGlide(self(), groupInfoForInit.getG_notice_updateuid()
					, noticeUpdateUserInfo == null ? null : noticeUpdateUserInfo.getUserAvatarFileName()
					, noticeUpdateUserAvatarV, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			noticeUpdateUserNicknameV.setText(groupInfoForInit.getG_notice_updatenick());
			noticeUpdateTimeV.setText(groupInfoForInit.getG_notice_updatetime());
		}

		// The field is editable only for the owner; non-owners see the text in a disabled field.
		et.setEnabled(isGroupOwner);
		et.setText(groupInfoForInit.getG_notice());
		
		if(isGroupOwner)
		{
			new AlertDialog.Builder(self())
					.setTitle(getString(R.string.team_notice))
					.setView(textEntryView)
					.setPositiveButton($$(R.string.general_save), (dialog, whichButton) -> {
						// Nothing is submitted when the trimmed input equals the current notice.
						if(lu() != null) {
							// The op code is followed by the untrimmed notice, then the uid, then
							// the group id. This order differs from the name edit, where the group
							// id comes before the uid.
							if(!et.getText().toString().trim().equals(groupInfoForInit.getG_notice())) {
								// 发给服务端保存等
								new BaseDataEditAsyncTask().execute(IS_CHANGE_GROUP_NOTICE, et.getText().toString()
										, lu().getUser_uid()
										, groupInfoForInit.getG_id());
							}
						}
					})
					.setNegativeButton($$(R.string.general_cancel), null)
					.show();
		}
		else
		{
			// Read-only variant with no save button, only cancel.
			new AlertDialog.Builder(self())
					.setTitle(getString(R.string.team_notice))
					.setView(textEntryView)
					.setPositiveButton(null, null)
					.setNegativeButton($$(R.string.general_cancel), null)
					.show();
		}
	}
	
	/**
	 * 退出群聊：只要不是群主，都有权力退出群聊。
	 */
	private void doExitGroup()
	{
		new AlertDialog.Builder(self())
				.setTitle($$(R.string.general_prompt))
				.setMessage(R.string.group_out_tips)
				.setPositiveButton($$(R.string.general_ok)
						, (dialog, whichButton) -> {
							// Ownership is checked when the user confirms, not before the dialog
							// opens; the owner gets a warning to use dismiss instead. The quit
							// task takes only the op code and reads everything else from the
							// activity.
							if(!localUserIsGroupOwner()) {
								new BaseDataEditAsyncTask().execute(OPR_QUIT_GROUP);
							} else {
								WidgetUtils.showToast(self(), "您是本群群主，请使用\"解散本群\"!", WidgetUtils.ToastType.WARN);
							}
						})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();  
	}
	
	/**
	 * 解散群：只能由群主来执行。
	 */
	private void doDismissGroup()
	{
		// Checked before any dialog, so a non-owner sees only the warning toast. When lu() is null
		// nothing is shown at all.
		if(!localUserIsGroupOwner())
		{
			WidgetUtils.showToast(this, "只有群主才能解散群!", WidgetUtils.ToastType.WARN);
			return;
		}
		
		if(this.lu() != null)
		{
			// The arguments are the op code, local uid, in-group nickname and group id, which
			// doInBackground passes on to submitDismissGroupToServer in the same order.
			new AlertDialog.Builder(self()).setTitle($$(R.string.general_prompt)).setMessage(getString(R.string.main_alarms_list_view_delete_item_hint))
					.setPositiveButton($$(R.string.general_ok), (dialog, whichButton) -> new BaseDataEditAsyncTask().execute(OPR_DISMISS_GROUP, lu().getUser_uid()
							, GroupsProvider.getMyNickNameInGroup(self(), groupInfoForInit.getNickname_ingroup())
							, groupInfoForInit.getG_id()))
					.setNegativeButton($$(R.string.general_cancel), null).show();
		}
	}
	
	/**
	 * Runs one edit operation. doInBackground picks the server call from the op code in params[0],
	 * and onPostExecuteImpl applies the same change to groupInfoForInit, saves it and redraws.
	 * Each submission in this class builds a new instance.
	 */
	protected class BaseDataEditAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
	{
		// 当前执行的操作类型
		private int sysActionConst = 0;
		/**
		 * Kept so onPostExecuteImpl can read the submitted values, e.g. params[1] as the new name,
		 * nickname or notice.
		 */
		private Object[] params = null;		// 因为是可变长参数不能用泛型示意参数类型，所就声明为默认数组
		private UserEntity localUser = null;
		
		public BaseDataEditAsyncTask() {
			super(GroupInfoActivity.this, GroupInfoActivity.this.$$(R.string.general_submitting));
			// Captures the local user on the UI thread when the task is built. The quit request
			// and the notice-editor fields set on success use this copy.
			this.localUser = imc().getLocalUserInfo();
		}

		@Override
		protected DataFromServer doInBackground(Object... params) {
			this.params = params;
			// params[0] must be an Integer op code; the slots after it depend on that code, as
			// annotated below.
			this.sysActionConst = (Integer) params[0];
			if(sysActionConst == IS_CHANGE_GROUP_NAME)
				return HttpRestHelper.submitGroupNameModifiyToServer((String) params[1] // 新的群名称
						, (String) params[2]	// 需要修改群名称的群ID
						, (String) params[3]	// 本地的uid
						, (String) params[4]);	// 本地用户在群里的昵称
			else if(sysActionConst == IS_CHANGE_MY_NICKNAME_IN_GROUP)
				return HttpRestHelper.submitGroupNickNameModifiyToServer((String) params[1]	// 新的群昵称
						, (String) params[2]	// 群ID
						, (String) params[3]);	// 本地的user_uid
			else if(sysActionConst == IS_CHANGE_GROUP_NOTICE)
				return HttpRestHelper.submitGroupNoticeModifiyToServer((String) params[1]	// 新的群公告
						, (String) params[2]	// 本地的user_uid
						, (String) params[3]);	// 需要修改群公告的群ID

			else if(sysActionConst == OPR_QUIT_GROUP)
			{
				// 再次确保操作者一定不是群主（实际上界面事件处理时是区别处理的，这里只是预防措施）
				if(!localUserIsGroupOwner() && this.localUser != null)
				{
					// 必须确保同HttpRestHelper.submitDeleteOrQuitGroupToServer()中格式一致！
					ArrayList<ArrayList> members = new ArrayList<>();
					// One row per member in the form [group id, uid, nickname]; here the list
					// holds only the local user.
					ArrayList member = new ArrayList();
					member.add(groupInfoForInit.getG_id());
					member.add(this.localUser.getUser_uid());
					member.add(GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()));
					members.add(member);
					
					return HttpRestHelper.submitDeleteOrQuitGroupToServer(this.localUser.getUser_uid()
							, GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id())
							, groupInfoForInit.getG_id(), members);

				}
			}
			else if(sysActionConst == OPR_DISMISS_GROUP)
			{
				// 再次确保操作者必须是群主（实际上界面事件处理时是区别处理的，这里只是预防措施）
				if(localUserIsGroupOwner())
				{
					// params[1] to params[3] are the uid, nickname and group id supplied by
					// doDismissGroup.
					return HttpRestHelper.submitDismissGroupToServer((String) params[1]
							, (String) params[2]
							, (String) params[3]);
				}
			}
			
			// 其它情况（如操作者身份不符合要求）则直接返回失败
			DataFromServer data = new DataFromServer(); 
			// Reached when the owner attempts a quit, when a quit has no local user, or when a
			// non-owner attempts a dismiss.
			data.setSuccess(false);
			return data;
		}

		@Override
		protected void onPostExecuteImpl(Object result2) {
			// The result is read as a string status: "1" is success and anything else is failure.
			// For some operations "2" gets a specific message below.
			String result = (String)result2;
			
			boolean opOK = "1".equals(result);
			// 可能是要弹出的提示
			String toastLog = opOK ? $$(R.string.user_info_update_success) : $$(R.string.general_faild);
			
			if(opOK) {
				// ============== 修改操作之前数据储备 ==================
				if(this.sysActionConst == IS_CHANGE_GROUP_NAME) {
					/* 保存群名称为新的群名称 */
					groupInfoForInit.setG_name((String) params[1]);
					
					//本地保存一条群系统通知消息输入
					GChatDataHelper.addSystemInfo_groupNameChangedForLocalUser(GroupInfoActivity.this, groupInfoForInit.getG_id(), groupInfoForInit.getG_name());
				}
				else if(this.sysActionConst == IS_CHANGE_MY_NICKNAME_IN_GROUP) {
					/* 保存群昵称为新的群昵称 */
					groupInfoForInit.setNickname_ingroup((String) params[1]);
				}
				else if(this.sysActionConst == IS_CHANGE_GROUP_NOTICE) {
					/* 保存群公告为新的群公告 */
					groupInfoForInit.setG_notice((String) params[1]);
					// Records the local user as the last editor, with the current local time to
					// the minute, so the notice dialog's editor row is up to date without a
					// reload.
					groupInfoForInit.setG_notice_updateuid(localUser.getUser_uid());
					groupInfoForInit.setG_notice_updatenick(GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()));
					groupInfoForInit.setG_notice_updatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				}
				else if(this.sysActionConst == OPR_QUIT_GROUP
							|| this.sysActionConst == OPR_DISMISS_GROUP)
				{
					IMClientManager im = imc();
	
					// Quit and dismiss remove the group's alarm entry and the group itself from
					// the provider before the shared save below.
					im.getAlarmsProvider().removeGroupChatMessageAlarm(groupInfoForInit.getG_id());
					
					im.getGroupsProvider().remove(im.getGroupsProvider().getIndex(groupInfoForInit.getG_id()), true);
				}
				
				// ================== 本地群域进行相应修改 ======================
				// 本地修改保存
				imc().getGroupsProvider().updateGroup(groupInfoForInit);

				// Redraws before any finish so the shown values match the saved entity.
				refreshDatas();
				
				// ================== 本地修改完成后事件 ======================
				if(this.sysActionConst == OPR_DISMISS_GROUP) {
					toastLog = getString(R.string.releaseTeam);
					// Dismiss and quit set distinct result codes before finishing, so the caller
					// can tell the two apart.
					setResult(ActivityResultCode.RESULT_CODE_FOR_DISMISS_GROUP);
					activityFinish();
				} else if(this.sysActionConst == OPR_QUIT_GROUP) {
					toastLog = getString(R.string.exitTeam);
					setResult(ActivityResultCode.RESULT_CODE_FOR_QUIT_GROUP);
					activityFinish();
				} else if(this.sysActionConst == IS_CHANGE_GROUP_NOTICE){
					// For a non-blank notice, the success toast is replaced by a dialog that
					// offers to post the notice to the group. Confirming sends the fixed prefix
					// plus the notice cut by truncString to 450 and finishes the screen in the
					// send callback. Declining keeps the screen open. A blank notice keeps the
					// normal success toast.
					String notice = (String) params[1];
					// 新公告不为空时，询问是否将公告作为@所有人的消息发送到群里
					if(!CommonUtils.isStringEmpty(notice, true)) {
						new AlertDialog.Builder(GroupInfoActivity.this)
								.setTitle(getString(R.string.main_more_setting_auto_send))
								.setMessage(getString(R.string.change_group_announcement_tips))
								.setPositiveButton(getString(R.string.general_ok), (dialog, which) -> {
									String msg = "@所有人\n【群公告】" + CommonUtils.truncString(notice, 450);
									GMessageHelper.sendPlainTextMessageAsync(GroupInfoActivity.this, groupInfoForInit.getG_id()
											, msg, Collections.singletonList("0"), null
											, (o, arg) -> activityFinish());
								}).setNegativeButton($$(R.string.general_no), null).show();
						toastLog = null;
					}
					
				}
			} else {
				if(this.sysActionConst == IS_CHANGE_GROUP_NOTICE)
				{
					// A "2" result swaps in specific failure strings for the notice and dismiss
					// operations; other operations and other codes keep the generic failure text.
					if("2".equals(result)) {
						toastLog = getString(R.string.change_group_leader_failed);
					}
				}
				else if (this.sysActionConst == OPR_DISMISS_GROUP)
				{
					if("2".equals(result)) {
						toastLog = getString(R.string.dismiss_group_failed);
					}
				}
			}

			// 给出用户操作结果提示
			if(toastLog != null) {
				// toastLog is null only after the notice-posting dialog was shown, so no toast
				// appears then.
				WidgetUtils.showToast(GroupInfoActivity.this, toastLog, opOK?WidgetUtils.ToastType.OK:WidgetUtils.ToastType.WARN);
			}
		}
		
		private void activityFinish()
		{
			// Finishes the outer activity; called after quit, after dismiss and from the notice
			// send callback.
			GroupInfoActivity.this.finish();
		}
	}
}
