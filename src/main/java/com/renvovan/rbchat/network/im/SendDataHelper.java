/*
 * Sends a text payload through the MobileIMSDK LocalDataSender singleton. The short overload
 * creates a fingerprint when QoS is requested and delegates to the full one. That overload returns
 * 0 without sending when the message is null or empty or no sender instance exists; otherwise it
 * returns the sender's result code.
 */
package com.renvovan.rbchat.network.im;

import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.im.dto.MsgBodyRoot;

import net.renvovan.mobileimsdk.android.core.LocalDataSender;

/**
 * 通过MobileIMSDK发送数据的辅助类。
 */

public class SendDataHelper
{
	private final static String TAG = SendDataHelper.class.getSimpleName();

	/**
	 * 发送消息，需要QoS时自动生成指纹.
	 *
	 * @param context
	 * @param toUserId
	 * @param message
	 * @param isQoS
	 * @param typeu
	 * @return
	 */
	public static int sendMessageImpl(Context context, String toUserId, String message, boolean isQoS, int typeu)
	{
		// With isQoS true a new fingerprint is generated for each call; with false, null is passed
		// as the fingerprint.
		return sendMessageImpl(context, toUserId, message, isQoS, isQoS?net.renvovan.mobileimsdk.server.protocal.Protocal.genFingerPrint():null, typeu);
	}

	/**
	 * 发送指定消息内容给指定消息接收者。
	 *
	 * @param context
	 * @param toUserId
	 * @param message
	 * @param isQoS
	 * @param fingerPrint
	 * @param typeu
	 * @return
	 */
	public static int sendMessageImpl(Context context, String toUserId, String message, boolean isQoS, String fingerPrint, int typeu)
	{
		// code stays 0 whenever nothing is actually sent.
		int code = 0;
		if (message == null || message.length() <= 0) {
			Log.w(TAG, "message为null或length<=0，请检查参数.");
			return code;
		}
		LocalDataSender localDataSender = LocalDataSender.getInstance();
		// Every message is parsed as a MsgBodyRoot, and type 44 messages are also parsed as a
		// MsgBody4Group, before anything is sent.
		MsgBodyRoot.parseFromSender(message);
		// 群聊消息类型
		if (typeu == 44) {
			MsgBody4Group.parseFromSender(message);
		}
		if(localDataSender != null)
		{
			// The QoS flag, fingerprint and type are passed through unchanged to the sender.
			code = localDataSender.sendCommonData(message, toUserId, isQoS, fingerPrint, typeu);
		}
		return code;
	}


}
