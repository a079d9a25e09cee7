package com.renvovan.rbchat.logic.chat_friend.utils;

import android.app.Activity;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.Observer;

/**
 * Forwarding runs the resend path with the forward flag set to true, sending msg to a user UID or
 * group GID.
 */
public class MessageForwardHelper
{
	/**
	 * 转发消息.
	 * 
	 * @param activity
	 * @param msg 要转发的消息对象
	 * @param toUidOrToGid 要转给的对象的UID或群聊GID
	 * @param sendingEndCallback 转发完成后的回调
	 */
	public static void forward(final Activity activity, final Message msg, String toUidOrToGid, Observer sendingEndCallback)
	{
		// 转发与重发逻辑几乎一样，所以直接复用
		MessageReSendHelper.reSend(
				activity
				// true表示这是转发
				, true
				, msg
				, toUidOrToGid
				, sendingEndCallback);
	}
}
