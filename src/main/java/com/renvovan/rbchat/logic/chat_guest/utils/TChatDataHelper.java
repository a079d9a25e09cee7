/*
 * Turns guest chat packets from the server into locally stored messages, plus sound, status-bar
 * and alarm prompts, and also stores outgoing messages. Incoming type 92 is dropped. Type 91 is
 * handed to the revoke manager and gets only an alarm. Any other type is built into a Message,
 * stored under the sender's uid, and then prompted. Every store and alarm goes through the
 * providers of the shared IM client manager reached via MyApplication.
 */
package com.renvovan.rbchat.logic.chat_guest.utils;

import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.im.dto.MsgBody4Guest;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.utils.NotificationPromptHelper;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.PromtHelper;
import com.renvovan.rbchat.utils.ToolKits;

/**
 * 游客聊天数据操作助手。
 *
 */
public class TChatDataHelper {

	/**
	 * Log tag, taken from the simple class name.
	 */
	private final static String TAG = TChatDataHelper.class.getSimpleName();
	
	/**
	 * 根据服务端发过来的临时聊天消息构造ChatMessage对象并添加到本地缓存的消息里，
	 * 同时处理提示音、通知栏提示和本地消息提醒（alarm）。
	 * 
	 * @param context
	 * @param fp 消息指纹
	 * @param beanFromJSON 服务端发过来的消息体
	 * @param serverTimestamp 服务端生成的数据包时间戳
	 * @param needNoticeIfNeed 本参数设定为true时，如果当前没有在与该用户聊天，则在通知栏发出该消息的提示
	 * @param needSound 是否需要本次消息播放提示音（在设置中允许播放的前提下）
	 * @param quoteMeta 被引用的消息元数据
	 */
	public static void addChatMessageData_incoming(Context context
			, String fp, MsgBody4Guest beanFromJSON, long serverTimestamp
			, boolean needNoticeIfNeed, boolean needSound, QuoteMeta quoteMeta)
	{
		// 类型为92的消息在此不做处理
		if(beanFromJSON.getTy() == 92)
			return;

        // 消息撤回指令
        if(beanFromJSON.getTy() == 91) {
            // The log line includes the raw content, which for a revoke packet is passed on as the
            // revoke payload below.
            Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+beanFromJSON.getTy()
                    + "，fingerPrint = " + fp
                    + "，messageContent="+beanFromJSON.getM());

            // The revoke is handled in place of normal storage, so no new Message is built for
            // this packet.
            MessageRevokingManager.processRevokeMessage_incoming(1, fp, beanFromJSON.getF(), beanFromJSON.getM());

            // 本地消息提醒（alarm）
            String msgContentPreview = MessageExt.parseMessageContentPreview(context, beanFromJSON.getM(), beanFromJSON.getTy());
            // The argument before the trailing 8 is fixed at 0 here, while the normal path below
            // passes 1 when the sender is not the chat in front.
            MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
                    .addSingleChatMessageAlarm(context, beanFromJSON.getF()
                            , beanFromJSON.getNickName()
                            , msgContentPreview, serverTimestamp, 0, 8);
            // Returning here skips the sound, the status-bar notice and the second alarm below.
            return;
        }

        // 构造消息对象
		Message cme = MessageExt.prepareChatMessageData_incoming(beanFromJSON.getF()
				, beanFromJSON.getNickName()
				, beanFromJSON.getM()
				, context
				, serverTimestamp > 0 ? serverTimestamp : ToolKits.getTimeStamp(), beanFromJSON.getTy());

		// 如果消息对像构造成功（排除格式不对的情况下）
		if(cme != null)
		{
			// 将收到的消息的指纹设置到对像的指纹属性中
			cme.setFingerPrintOfProtocal(fp);
			// 设置被引用的消息元数据
			cme.setQuoteMeta(quoteMeta);

			// 保存消息
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
					.putMessage(context, beanFromJSON.getF(), cme);
		}

		// 消息声音提示
		if(needSound && PreferencesToolkits.isChatMsgToneOpen(context, beanFromJSON.getF()))
			PromtHelper.messagePromt(context);

		////////////////////////////////////////////////////////////////////////////////
		//* 是否需要进行系统通知栏消息提示检测
		boolean needNoticeAndUpdateUI = true;
		
		// Null is checked first so equals is never called on null. Example: front uid "100" and
		// sender "100" set the flag to false, so no notice is shown and the alarm gets 0.
		if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID() != null 
				&& MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID().equals(beanFromJSON.getF()))
		{
			// 如果相等，说明当前正在与此用户聊天，那么就不再需要弹出通知栏消息提示了
			needNoticeAndUpdateUI = false;
		}
		////////////////////////////////////////////////////////////////////////////////
		if(needNoticeAndUpdateUI && needNoticeIfNeed)
		{
			// * 显示通知消息在通知栏上
			if(PreferencesToolkits.isChatMsgToneOpen(context, beanFromJSON.getF()))
				NotificationPromptHelper.showATempChatMsgNotivication(context, beanFromJSON.getTy(), beanFromJSON.getM()
						, beanFromJSON.getF(), beanFromJSON.getNickName());
		}

		////////////////////////////////////////////////////////////////////////////////////////
		// 本地消息提醒（alarm）
		String msgContentPreview = MessageExt.parseMessageContentPreview(context, beanFromJSON.getM(), beanFromJSON.getTy());

		// Runs whether or not a Message was built above. It passes serverTimestamp as received,
		// even when it is 0, whereas message building fell back to local time.
		MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
				.addSingleChatMessageAlarm(context, beanFromJSON.getF()
						, beanFromJSON.getNickName()
						, msgContentPreview, serverTimestamp, (needNoticeAndUpdateUI == true ? 1 : 0), 8);
	}
	
	/**
	 * 把发送出去的消息存入本地消息缓存。
	 * 
	 * @param context
	 * @param desUID
	 * @param cme
	 * @return 传入的消息对象
	 */
	public static Message addChatMessageData_outgoing(Context context, String desUID, Message cme)
	{
		// * 保存消息
		MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
				.putMessage(context, desUID, cme);
		
		// Returns the same instance that was stored under desUID, so callers can pass it straight
		// to their observer.
		return cme;
	}
}
