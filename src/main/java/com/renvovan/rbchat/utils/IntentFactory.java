package com.renvovan.rbchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsatec.android.widget.CommonWebActivity2;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.logic.chat_guest.TempChattingActivity;
import com.renvovan.rbchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilter4Friend;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilter4Group;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilter4GroupMember;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilter4LatestChatting;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.profile.ProfileBinaryActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rbchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rbchat.logic.register.ForgetPassWordActivity;
import com.renvovan.rbchat.logic.register.RegisterActivity;
import com.renvovan.rbchat.logic.register.RegisterSuccessActivity;
import com.renvovan.rbchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rbchat.logic.sns_friend.FindFriendFormActivity;
import com.renvovan.rbchat.logic.sns_friend.FindFriendResultActivity2;
import com.renvovan.rbchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendRemarkEditActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendReqProcessActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendsReqListActivity;
import com.renvovan.rbchat.logic.sns_friend.InviteFriendActivity;
import com.renvovan.rbchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rbchat.logic.sns_group.GroupsActivity;

import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rbchat.logic.sns_group.JoinGroupActivity;
import com.selsatec.android.shortvideo.ShortVideoRecordActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Intents that open the app's screens, and the readers of what each screen is given.
 */
public class IntentFactory
{
	public static Intent createLoginIntent(Context context)
	{
		return new Intent(context, LoginActivity.class);
	}

	/**
	 * The login screen with its form filled in (e.g. after a registration).
	 */
	public static Intent createLoginIntent(Context context, String loginName, String loginPsw)
	{
		Intent intent = createLoginIntent(context);
		intent.putExtra("__loginName__", loginName);
		intent.putExtra("__loginPsw__", loginPsw);
		return intent;
	}

	/**
	 * @return [0] the login name, [1] the password
	 */
	public static ArrayList<String> parseLoginFormIntent(Intent intent)
	{
		ArrayList<String> values = new ArrayList<>();
		values.add(intent.getStringExtra("__loginName__"));
		values.add(intent.getStringExtra("__loginPsw__"));
		return values;
	}

	public static Intent createRegisterIntent(Activity activity)
	{
		return new Intent(activity, RegisterActivity.class);
	}

	public static Intent createForgetPassWordIntent(Activity activity)
	{
		return new Intent(activity, ForgetPassWordActivity.class);
	}

	/**
	 * A web page.
	 *
	 * @param forSafe whether the page may not be copied or opened elsewhere
	 */
	public static Intent createCommonWebActivity2Intent(Context context, String url, String title, boolean forSafe)
	{
		Intent intent = new Intent(context, CommonWebActivity2.class);
		intent.putExtra("__url__", url);
		intent.putExtra("__title__", title);
		intent.putExtra("__forSafe__", forSafe);
		return intent;
	}

	/**
	 * @return [0] the URL, [1] the title, [2] forSafe, [3] whether to show html rather than the
	 * URL, [4] that html
	 */
	public static ArrayList<Object> parseCommonWeb2Intent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getStringExtra("__url__"));
		values.add(intent.getStringExtra("__title__"));
		values.add(intent.getBooleanExtra("__forSafe__", false));
		values.add(intent.getBooleanExtra("__loadHtml__", false));
		values.add(intent.getStringExtra("__html__"));
		return values;
	}

	/**
	 * The help page (web page helpType in the app's language, on the server).
	 */
	public static Intent createHelpActivityIntent(Context context, int helpType, boolean forSafe)
	{
		return createCommonWebActivity2Intent(context
				, Const.getHTTP_SERVER_ROOT_URL() + "help/help" + helpType + "_" + LanUtil.getAppLanguage(context) + ".html"
				, context.getString(R.string.main_help_title), forSafe);
	}

	/**
	 * The chat with a friend.
	 *
	 * @param startupRealTimeVoiceBeCalling whether it opens on a voice call to answer, started at
	 * startupRealTimeVoiceBeCallingTime
	 * @param chatType 0 friend chat, 3 private chat
	 */
	public static Intent createChatIntent(Context context, String friendUid, boolean startupRealTimeVoiceBeCalling, long startupRealTimeVoiceBeCallingTime, int chatType)
	{
		Intent intent = new Intent(context, FriendChattingActivity.class);
		intent.putExtra("__friendUid__", friendUid);
		intent.putExtra("__startupRealTimeVoiceBeCalling__", startupRealTimeVoiceBeCalling);
		intent.putExtra("__startupRealTimeVoiceBeCallingTime__", startupRealTimeVoiceBeCallingTime);
		intent.putExtra("__chatType__", chatType);
		return intent;
	}

	/** The chat with a friend (not a private chat). */
	public static Intent createChatIntent(Context context, String friendUid)
	{
		return createChatIntent(context, friendUid, false, 0L, 0);
	}

	/** The chat with a stranger. */
	public static Intent createTempChatIntent(Context context, String uid, String nickName)
	{
		Intent intent = new Intent(context, TempChattingActivity.class);
		intent.putExtra("__uid__", uid);
		intent.putExtra("__nickName__", nickName);
		return intent;
	}

	/** The chat of a group. */
	public static Intent createGroupChatIntent(Context context, String gid, String gname)
	{
		Intent intent = new Intent(context, GroupChattingActivity.class);
		intent.putExtra("__gid__", gid);
		intent.putExtra("__gname__", gname);
		return intent;
	}

	/** The friend requests received. */
	public static Intent createVerificationRemindersActivityIntent(Context context)
	{
		return new Intent(context, FriendsReqListActivity.class);
	}

	/** Finding a user to add as a friend. */
	public static Intent createFindFriendIntent(Context context)
	{
		return new Intent(context, FindFriendFormActivity.class);
	}

	/**
	 * The groups of the local user.
	 *
	 * @param goHomeOnBackPressed whether back goes to the home screen rather than closing it
	 */
	public static Intent createGroupsIntent(Context context, boolean goHomeOnBackPressed)
	{
		Intent intent = new Intent(context, GroupsActivity.class);
		intent.putExtra("__goHomeOnBackPressed__", goHomeOnBackPressed);
		return intent;
	}

	/**
	 * @return [0] goHomeOnBackPressed
	 */
	public static ArrayList<Object> parseGroupsIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getBooleanExtra("__goHomeOnBackPressed__", true));
		return values;
	}

	/**
	 * The members of a group, or picking them (a new group: usedFor 0, no gid).
	 *
	 * @param isGroupOwner whether the local user owns the group
	 * @param defaultSelectedUid the member picked to begin with
	 */
	public static Intent createGroupMemberActivityIntent(Context context, int usedFor, String gid, boolean isGroupOwner, String defaultSelectedUid)
	{
		Intent intent = new Intent(context, GroupMemberActivity.class);
		intent.putExtra("__usedFor__", usedFor);
		intent.putExtra("__gid__", gid);
		intent.putExtra("__isGroupOwner__", isGroupOwner);
		intent.putExtra("__defaultSelectedUid__", defaultSelectedUid);
		return intent;
	}

	/**
	 * The users found by a random search.
	 *
	 * @param onlineCondition "-1" any, "1" online, "0" offline
	 * @param sexCondition "-1" any, "1" male, "0" female
	 */
	public static Intent createFriendInfoListIntent(Context context, String onlineCondition, String sexCondition)
	{
		Intent intent = new Intent(context, FindFriendResultActivity2.class);
		intent.putExtra("__onlineCondition__", onlineCondition);
		intent.putExtra("__sexCondition__", sexCondition);
		return intent;
	}

	/**
	 * @return [0] the online condition, [1] the sex condition
	 */
	public static ArrayList<String> parseFriendInfoListIntent(Intent intent)
	{
		ArrayList<String> values = new ArrayList<>();
		values.add(intent.getStringExtra("__onlineCondition__"));
		values.add(intent.getStringExtra("__sexCondition__"));
		return values;
	}

	/** The profile of a user (friend or not). */
	public static Intent createFriendInfoIntent(Context context, UserEntity friendInfo)
	{
		Intent intent = new Intent(context, FriendInfoActivity.class);
		intent.putExtra("__friendInfo__", friendInfo);
		return intent;
	}

	/**
	 * @return [0] the user (UserEntity)
	 */
	public static ArrayList<Object> parseFriendInfoIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getSerializableExtra("__friendInfo__"));
		return values;
	}

	/** Editing the remark, mobile number and description of a friend. */
	public static Intent createFriendRemarkEditIntent(Context context, String friendUid)
	{
		Intent intent = new Intent(context, FriendRemarkEditActivity.class);
		intent.putExtra("__friendUid__", friendUid);
		return intent;
	}

	/**
	 * @return [0] the friend's uid
	 */
	public static ArrayList<Object> parseFriendRemarkEditIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getStringExtra("__friendUid__"));
		return values;
	}

	/** Agreeing to or rejecting the friend request of a user. */
	public static Intent createFriendReqProcessIntent(Context context, UserEntity requester)
	{
		Intent intent = new Intent(context, FriendReqProcessActivity.class);
		intent.putExtra("__requester__", requester);
		return intent;
	}

	/**
	 * @return [0] the user who asks (UserEntity)
	 */
	public static ArrayList<Object> parseFriendReqProcessIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getSerializableExtra("__requester__"));
		return values;
	}

	/** Inviting someone by mail (the address filled in, if given). */
	public static Intent createInviteFriendIntent(Context context, String mail)
	{
		Intent intent = new Intent(context, InviteFriendActivity.class);
		intent.putExtra("__mail__", mail);
		return intent;
	}

	public static String parseInviteFriendIntent(Intent intent)
	{
		return intent.getStringExtra("__mail__");
	}

	/**
	 * The chat info screen of a one-to-one chat.
	 *
	 * @param chatType the chat's type, as its chat screen has it
	 */
	public static Intent createChatInfoIntent(Context context, String uid, String nickName, int chatType)
	{
		Intent intent = new Intent(context, ChatInfoActivity.class);
		intent.putExtra("__uid__", uid);
		intent.putExtra("__nickName__", nickName);
		intent.putExtra("__chatType__", String.valueOf(chatType));
		return intent;
	}

	/**
	 * @return [0] the uid, [1] the nickname, [2] the chat type
	 */
	public static ArrayList<String> parseChatInfoIntent(Intent intent)
	{
		ArrayList<String> values = new ArrayList<>();
		values.add(intent.getStringExtra("__uid__"));
		values.add(intent.getStringExtra("__nickName__"));
		values.add(intent.getStringExtra("__chatType__"));
		return values;
	}

	/**
	 * @return [0] the friend's uid, [1] whether it opens on a voice call to answer, [2] that call's
	 * time, [3] the chat type (see createChatIntent)
	 */
	public static ArrayList<Object> parseChatIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getStringExtra("__friendUid__"));
		values.add(intent.getBooleanExtra("__startupRealTimeVoiceBeCalling__", false));
		values.add(intent.getLongExtra("__startupRealTimeVoiceBeCallingTime__", 0L));
		values.add(intent.getIntExtra("__chatType__", 0));
		return values;
	}

	/**
	 * Picking targets (chats, friends, groups, group members) for a forward, a card or an @.
	 *
	 * @param sources the kinds of target offered, bit flags: 1 recent chats, 2 friends, 4 groups,
	 * 8 the members of group gid
	 * @param extraObj handed back with the result (e.g. the message to forward)
	 */
	public static Intent createTargetChooseActivityIntent(Activity activity, int sources
			, TargetSourceFilter4LatestChatting filterLatestChatting, TargetSourceFilter4Friend filterFriend
			, TargetSourceFilter4Group filterGroup, TargetSourceFilter4GroupMember filterGroupMember
			, Serializable extraObj, String gid)
	{
		Intent intent = new Intent(activity, TargetChooseActivity.class);
		intent.putExtra("__sources__", sources);
		intent.putExtra("__filterLatestChatting__", filterLatestChatting);
		intent.putExtra("__filterFriend__", filterFriend);
		intent.putExtra("__filterGroup__", filterGroup);
		intent.putExtra("__filterGroupMember__", filterGroupMember);
		intent.putExtra("__extraObj__", extraObj);
		intent.putExtra("__gid__", gid);
		return intent;
	}

	/**
	 * @return [0] the sources, [1]-[4] the filters of recent chats, friends, groups and group
	 * members, [5] the extra object, [6] the gid
	 */
	public static ArrayList<Object> parseTargetChooseActivityIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getIntExtra("__sources__", 0));
		values.add(intent.getSerializableExtra("__filterLatestChatting__"));
		values.add(intent.getSerializableExtra("__filterFriend__"));
		values.add(intent.getSerializableExtra("__filterGroup__"));
		values.add(intent.getSerializableExtra("__filterGroupMember__"));
		values.add(intent.getSerializableExtra("__extraObj__"));
		values.add(intent.getStringExtra("__gid__"));
		return values;
	}

	/**
	 * Previewing an image before sending it.
	 *
	 * @param imageDataType 0 a file path, 1 a Uri (ImageViewActivity.ImageDataType)
	 * @param toId who it goes to
	 * @param usedFor the chat type, see Const.CHAT_TYPE_FREIDN$CHAT
	 */
	public static Intent createPreviewAndSendActivityIntent(Activity activity, int imageDataType, String imageDataSrc, String toId, String usedFor)
	{
		return com.selsatec.android.IntentFactory.createImageViewActivityIntent(activity, PreviewAndSendActivity.class
				, imageDataType, imageDataSrc, null, toId, usedFor);
	}

	public static Intent createRegisterSuccessIntent(Context context, UserRegisterDTO registerData)
	{
		Intent intent = new Intent(context, RegisterSuccessActivity.class);
		intent.putExtra("__registerData__", registerData);
		return intent;
	}

	public static UserRegisterDTO parseRegisterSuccessIntent(Intent intent)
	{
		return (UserRegisterDTO) intent.getSerializableExtra("__registerData__");
	}

	/**
	 * The local user's "add me" QR code; null when no user is logged in.
	 */
	public static Intent createQRCodeGenerateMyIntent(Activity activity)
	{
		UserEntity u = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return u == null ? null : createQRCodeGenerateIntent(activity, QRCodeScheme.QR_CODE_SCHEME_ADD_USER, u.getUser_uid());
	}

	/**
	 * A group's "join the group" QR code.
	 */
	public static Intent createQRCodeGenerateGroupIntent(Context context, String gid)
	{
		return createQRCodeGenerateIntent(context, QRCodeScheme.QR_CODE_PSCHEME_JOIN_GROUP, gid);
	}

	private static Intent createQRCodeGenerateIntent(Context context, String scheme, String id)
	{
		Intent intent = new Intent(context, QRCodeGenerateActivity.class);
		intent.putExtra("__scheme__", scheme);
		intent.putExtra("__id__", id);
		return intent;
	}

	/**
	 * @return [0] the QR code's scheme, [1] the user's or group's id
	 */
	public static ArrayList<String> parseQRCodeGenerateIntent(Intent intent)
	{
		ArrayList<String> values = new ArrayList<>();
		values.add(intent.getStringExtra("__scheme__"));
		values.add(intent.getStringExtra("__id__"));
		return values;
	}

	public static Intent createQRCodeScanIntent(Activity activity)
	{
		return new Intent(activity, QRCodeScanActivity.class);
	}

	/**
	 * A user's profile photos (canManage: they may be added).
	 */
	public static Intent createPhotosViewActivityIntent(Activity activity, String uid, boolean canManage)
	{
		return ProfileBinaryActivity.createIntent(activity, ProfileBinaryActivity.RES_TYPE_PHOTO, uid, canManage);
	}

	/**
	 * A user's voice intros (canManage: they may be recorded).
	 */
	public static Intent createPVoiceViewActivityIntent(Activity activity, String uid, boolean canManage)
	{
		return ProfileBinaryActivity.createIntent(activity, ProfileBinaryActivity.RES_TYPE_PVOICE, uid, canManage);
	}

	// ---- groups, group chat, files, short video, location, temporary chat (branch groups) ----

	/**
	 * @return [0] the gid, [1] the group's name (see createGroupChatIntent)
	 */
	public static ArrayList<String> parseBBSChatIntent(Intent intent)
	{
		ArrayList<String> values = new ArrayList<>();
		values.add(intent.getStringExtra("__gid__"));
		values.add(intent.getStringExtra("__gname__"));
		return values;
	}

	/**
	 * @return [0] the stranger's uid, [1] the nickname (see createTempChatIntent)
	 */
	public static ArrayList<Object> parseTempChatIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getStringExtra("__uid__"));
		values.add(intent.getStringExtra("__nickName__"));
		return values;
	}

	/**
	 * @return [0] usedFor (Integer), [1] the gid, [2] isGroupOwner (Boolean), [3] the member picked
	 * to begin with (see createGroupMemberActivityIntent)
	 */
	public static ArrayList<Object> parseGroupMemberActivityIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getIntExtra("__usedFor__", 0));
		values.add(intent.getStringExtra("__gid__"));
		values.add(intent.getBooleanExtra("__isGroupOwner__", false));
		values.add(intent.getStringExtra("__defaultSelectedUid__"));
		return values;
	}

	/** The info screen of a group. */
	public static Intent createGroupInfoIntent(Context context, GroupEntity groupInfo)
	{
		Intent intent = new Intent(context, GroupInfoActivity.class);
		intent.putExtra("__groupInfo__", groupInfo);
		return intent;
	}

	/**
	 * @return [0] the group (GroupEntity)
	 */
	public static ArrayList<Object> parseGroupInfoIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getSerializableExtra("__groupInfo__"));
		return values;
	}

	/**
	 * Joining a group shared with the local user.
	 *
	 * @param gidAndSharerUid the gid and the sharer's uid, joined by "_"
	 * @param joinBy 0 by QR code, 1 by group card
	 */
	public static Intent createJoinGroupIntent(Context context, String gidAndSharerUid, int joinBy)
	{
		Intent intent = new Intent(context, JoinGroupActivity.class);
		intent.putExtra("__gidAndSharerUid__", gidAndSharerUid);
		intent.putExtra("__joinBy__", joinBy);
		return intent;
	}

	/**
	 * @return [0] the gid and the sharer's uid, [1] joinBy (Integer)
	 */
	public static ArrayList<Object> parseJoinGroupIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getStringExtra("__gidAndSharerUid__"));
		values.add(intent.getIntExtra("__joinBy__", 0));
		return values;
	}

	/**
	 * A received or sent file: its details, download and opening.
	 *
	 * @param fileDir the folder it is (or will be) saved in
	 * @param canDownload whether it may be downloaded there
	 */
	public static Intent createBigFileViewerIntent(Context context, String fileName, String fileDir, String fileMd5, long fileLength, boolean canDownload)
	{
		Intent intent = new Intent(context, BigFileViewerActivity.class);
		intent.putExtra("__fileName__", fileName);
		intent.putExtra("__fileDir__", fileDir);
		intent.putExtra("__fileMd5__", fileMd5);
		intent.putExtra("__fileLength__", fileLength);
		intent.putExtra("__canDownload__", canDownload);
		return intent;
	}

	/**
	 * @return [0] the file name, [1] the folder, [2] the MD5, [3] the length (Long), [4] canDownload
	 */
	public static ArrayList<Object> parseBigFileViewerIntent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getStringExtra("__fileName__"));
		values.add(intent.getStringExtra("__fileDir__"));
		values.add(intent.getStringExtra("__fileMd5__"));
		values.add(intent.getLongExtra("__fileLength__", 0L));
		values.add(intent.getBooleanExtra("__canDownload__", false));
		return values;
	}

	/** Recording a short video (the result holds "path" and "duration"). */
	public static Intent createShortVideoRecordActivityIntent(Context context)
	{
		return new Intent(context, ShortVideoRecordActivity.class);
	}

	/** Picking a location to send (the result holds "selected_location"). */
	public static Intent createGetLocationActivityIntent(Context context)
	{
		return new Intent(context, ViewLocationActivity.class);
	}

	/** Showing a received or sent location. */
	public static Intent createViewLocationActivityIntent(Context context, LocationMeta location)
	{
		Intent intent = new Intent(context, ViewLocationActivity.class);
		intent.putExtra("__location__", location);
		return intent;
	}

	/**
	 * @return the location shown, null when one is to be picked
	 */
	public static LocationMeta parseViewLocationActivityIntent(Intent intent)
	{
		return (LocationMeta) intent.getSerializableExtra("__location__");
	}
}
