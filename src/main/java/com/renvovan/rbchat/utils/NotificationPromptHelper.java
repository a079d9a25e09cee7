/*
 * Posts the app's notifications. Each public method turns its event into a source key, a title and
 * a text, then hands them to show. show makes sure the channel exists on Android 8 and later, then
 * posts a notification whose tap opens the app's launch activity. The key's hash is the
 * notification id, so a new event from the same source replaces the earlier notification while
 * different sources stack. The constant channel id is the only shared state.
 */
package com.renvovan.rbchat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;

import java.text.MessageFormat;

/**
 * The app's notifications (new messages, friend requests, groups, call requests); a tap opens
 * the app.
 */
public class NotificationPromptHelper
{
	/**
	 * Every notification uses this one channel; creating it again on each show does not add a
	 * second channel with the same id.
	 */
	private static final String CHANNEL_ID = "rbchat_messages";

	public static void showRecievedFriendMessageNotivication(Context context, String friendUid, String nickName, String content, int chatType)
	{
		// The chat type is part of the key, so a friend chat and a private chat with the same user
		// keep separate notifications (e.g. type 0 and uid "42" give "friend042").
		show(context, "friend" + chatType + friendUid, nickName, content);
	}

	public static void showATempChatMsgNotivication(Context context, int msgType, String content, String fromUid, String nickName)
	{
		show(context, "temp" + fromUid, nickName, preview(context, msgType, content));
	}

	public static void showAGroupChatMsgNotivication(Context context, boolean isWorldChat, int msgType, String content, String nickName, String gid, String gname)
	{
		// The group name is the title and the sender leads the text, e.g. "Ann: hello".
		show(context, "group" + gid, gname, nickName + ": " + preview(context, msgType, content));
	}

	public static void showAddFriendRequestNotivication(Context context, UserEntity ue)
	{
		show(context, "friendreq" + ue.getUser_uid(), ue.getNickname(), context.getString(R.string.notification_add_friend_request));
	}

	public static void showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(Context context, String errorContent)
	{
		// The fixed key means each new error replaces the previous error notification.
		show(context, "friendreq_error", context.getString(R.string.app_name), errorContent);
	}

	public static void showNewFriendAddSucessNotivication(Context context, String nickName, String uid)
	{
		show(context, "friendnew" + uid, nickName, context.getString(R.string.notification_new_friend));
	}

	public static void showAddFriendBeRejectNotivication(Context context, UserEntity ue)
	{
		show(context, "friendreject" + ue.getUser_uid(), ue.getNickname(), context.getString(R.string.notification_friend_request_rejected));
	}

	public static void showMyselfBeInvitedGroupNotivication(Context context, String gname, String gid)
	{
		show(context, "groupinvite" + gid, gname, context.getString(R.string.notification_invited_to_group));
	}

	public static void showVoiceAndVideoRequestNotivication(Context context, String friendUid, String nickName)
	{
		show(context, "videocall" + friendUid, nickName, context.getString(R.string.notification_video_call_request));
	}

	public static void showRealTimeVoiceRequestNotivication(Context context, String friendUid, String nickName)
	{
		show(context, "voicecall" + friendUid, nickName, context.getString(R.string.notification_voice_call_request));
	}

	public static void cancalAllNotification(Context context)
	{
		manager(context).cancelAll();
	}

	/** The text of a text message (type 0), else a word for another kind of message. */
	private static String preview(Context context, int msgType, String content)
	{
		// A msgType other than 0 fills the resource pattern's argument with the number itself,
		// e.g. msgType 2 becomes "2".
		return msgType == 0 ? content : MessageFormat.format(context.getString(R.string.notification_other_message), msgType);
	}

	private static NotificationManager manager(Context context)
	{
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Shows (or replaces) the notification of one source, e.g. one friend's chat.
	 */
	private static void show(Context context, String source, String title, String text)
	{
		NotificationManager manager = manager(context);
		// Notification channels exist only from API 26; below that, NotificationCompat ignores the
		// channel id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID
					, context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Every notification shares request code 0 and the same launch intent, so a tap opens the
		// app itself rather than a particular chat.
		PendingIntent tap = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
		// Equal keys give equal ids, which is why a source's notification is replaced. Auto-cancel
		// removes the notification once it is tapped.
		manager.notify(source.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build());
	}
}
