/*
 * Sends and subscribes app-local broadcasts for five events: location preview image saved, message
 * revoked, friend remark changed, group name changed and group mute changed. Each event has a
 * _REGISTER, _UNREGISTER and _SEND method. REGISTER binds a receiver to that event's action
 * through LocalBroadcastManager, and SEND builds an Intent carrying the event's extras. Receivers
 * read those extras by the same keys. The broadcasts never leave this app's process.
 */
package com.renvovan.rbchat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 所有广播消息内容设置/提取的统一处理类.
 * 
 *
 */
public class BroadcastToolKits {
	private static final String TAG = BroadcastToolKits.class.getSimpleName();
	// 好友备注更新广播消息
	private static final String BROADCAST_ACTION_FRIEND_REMARK_CHANGED = "__bc_action_friend_remark_changed__";
	// 群名称更新广播消息
	private static final String BROADCAST_ACTION_GROUP_NAME_CHANGED = "__bc_action_group_name_changed__";
	// 收到群禁言广播消息
	private static final String BROADCAST_ACTION_GROUP_MUTE_CHANGED = "__bc_action_group_mute_changed__";
	// 消息撤回的广播消息
	private static final String BROADCAST_ACTION_REVOKE_CMD_RECIEVED = "__bc_action_revoke_cmd_recieved__";
	// 位置预览图文件名已经设置
	private static final String BROADCAST_ACTION_LOCATION_MSG_PREVIEW_SAVED = "__bc_action_location_msg_preview_saved__";

	/**
	 * A null receiver is ignored, and a failed registration is swallowed without a log, so that
	 * receiver just never fires.
	 */
	private static void doRegisterBroadcast(Context context, BroadcastReceiver br, String action) {
		if(br != null) {
			try {
				IntentFilter it = new IntentFilter();
				it.addAction(action);
				// Each call adds one filter for one action; registering the same receiver for two
				// events keeps both.
				LocalBroadcastManager.getInstance(context).registerReceiver(br, it);
			}catch(Exception e) {
			}
		}
	}
	
	/**
	 * Removes the receiver from every action it was registered for, so any _UNREGISTER method has
	 * the same effect for a given receiver.
	 */
	private static void doUnRegisterBroadcast(Context context, BroadcastReceiver br) {
		if(br != null) {
			try {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(br);
			}catch(Exception e) {
				Log.w(TAG, e);
			}
		}
	}
	
	/**
	 * Delivery is asynchronous: receivers run later on the main thread, not inside this call.
	 */
	private static void doSendBroadcast(Context context, Intent it) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);	
		lbm.sendBroadcast(it);
	}
	
	/**************************************************************************************
	 *                                                                                    *
	 *                              分离.位置预览图Ready广播的实现                           *
	 *                                                                                    *
	 **************************************************************************************/
	public static void locationMsgPreviewImgUploaded_REGISTER(Context context, BroadcastReceiver br) {
		// Receivers read the file name from the "fname" extra.
		doRegisterBroadcast(context, br, BROADCAST_ACTION_LOCATION_MSG_PREVIEW_SAVED);
	}
	
	public static void  locationMsgPreviewImgUploaded_UNREGISTER(Context context, BroadcastReceiver br) {
		doUnRegisterBroadcast(context, br);
	}
	
	public static void locationMsgPreviewImgUploaded_SEND(Context context, String fname) {
		Intent it = new Intent(BROADCAST_ACTION_LOCATION_MSG_PREVIEW_SAVED);
		it.putExtra("fname", fname);
		doSendBroadcast(context, it);
	}
	
	
	/**************************************************************************************
	 *                                                                                    *
	 *                               分离.消息撤回的广播消息实现                             *
	 *                                                                                    *
	 **************************************************************************************/
	public static void revokeCMDRecieved_REGISTER(Context context, BroadcastReceiver br) {
		// Receivers get the "fp_for_revoke_cmd" and "fp_for_message" extras.
		doRegisterBroadcast(context, br, BROADCAST_ACTION_REVOKE_CMD_RECIEVED);
	}
	
	public static void  revokeCMDRecieved_UNREGISTER(Context context, BroadcastReceiver br) {
		doUnRegisterBroadcast(context, br);
	}
	
	public static void revokeCMDRecieved_SEND(Context context, String fpForRevokeCMD, String fpForRMessage) {
		Log.i(TAG, "【消息撤回】开始广播通知消息撤回成功执行完成了。(fpForRevokeCMD="+fpForRevokeCMD+"，fpForRMessage="+fpForRMessage+")");
		
		Intent it = new Intent(BROADCAST_ACTION_REVOKE_CMD_RECIEVED);
		// Receivers read both values by these exact keys, so renaming a key means changing its
		// readers too.
		it.putExtra("fp_for_revoke_cmd", fpForRevokeCMD);
		it.putExtra("fp_for_message", fpForRMessage);
		doSendBroadcast(context, it);
	}
	
	/**************************************************************************************
	 *                                                                                    *
	 *                              分离.好友备注更新的广播消息实现                           *
	 *                                                                                    *
	 **************************************************************************************/
	public static void friendRemarkChanged_REGISTER(Context context, BroadcastReceiver br) {
		// Receivers get the "friend_uid" and "friend_nickname_with_remark" extras.
		doRegisterBroadcast(context, br, BROADCAST_ACTION_FRIEND_REMARK_CHANGED);
	}
	
	public static void  friendRemarkChanged_UNREGISTER(Context context, BroadcastReceiver br) {
		doUnRegisterBroadcast(context, br);
	}
	
	public static void friendRemarkChanged_SEND(Context context, String friendUid, String friendNicknameWithRemark) {
		Log.i(TAG, "【好友备注更新】开始广播通知好友备注更新成功了。(friendUid="+friendUid+"，friendNicknameWithRemark="+friendNicknameWithRemark+")");
		
		Intent it = new Intent(BROADCAST_ACTION_FRIEND_REMARK_CHANGED);
		it.putExtra("friend_uid", friendUid);
		it.putExtra("friend_nickname_with_remark", friendNicknameWithRemark);
		doSendBroadcast(context, it);
	}
	/**************************************************************************************
	 *                                                                                    *
	 *                               分离.群名称更新的广播消息实现                           *
	 *                                                                                    *
	 **************************************************************************************/
	public static void groupNameChanged_REGISTER(Context context, BroadcastReceiver br) {
		// Receivers get the "gid" and "newGroupName" extras.
		doRegisterBroadcast(context, br, BROADCAST_ACTION_GROUP_NAME_CHANGED);
	}
	
	public static void  groupNameChanged_UNREGISTER(Context context, BroadcastReceiver br) {
		doUnRegisterBroadcast(context, br);
	}
	
	public static void groupNameChanged_SEND(Context context, String gid, String newGroupName) {
		Log.i(TAG, "【群名称更新】开始广播通知群名称被修改了。(gid="+gid+"，newGroupName="+newGroupName+")");
		
		Intent it = new Intent(BROADCAST_ACTION_GROUP_NAME_CHANGED);
		it.putExtra("gid", gid);
		it.putExtra("newGroupName", newGroupName);
		doSendBroadcast(context, it);
	}

	/**************************************************************************************
	 *                                                                                    *
	 *                               分离.群禁言状态更新的广播消息实现                           *
	 *                                                                                    *
	 **************************************************************************************/
	public static void groupMuteChanged_REGISTER(Context context, BroadcastReceiver br) {
		// Only "gid" is sent; the new mute state is not in the intent.
		doRegisterBroadcast(context, br, BROADCAST_ACTION_GROUP_MUTE_CHANGED);
	}

	public static void  groupMuteChanged_UNREGISTER(Context context, BroadcastReceiver br) {
		doUnRegisterBroadcast(context, br);
	}

	public static void groupMuteChanged_SEND(Context context, String gid) {
		Log.i(TAG, "【群禁言状态】开始广播通知群禁言状态变更。(gid="+gid+")");

		Intent it = new Intent(BROADCAST_ACTION_GROUP_MUTE_CHANGED);
		it.putExtra("gid", gid);
		doSendBroadcast(context, it);
	}
}
