/*
 * Records one-to-one chat messages in the local message store and updates the home-screen
 * conversation entry. The raw-payload incoming overload parses the payload into MsgBodyRoot and
 * passes its type, text and the parsed body itself (as quote metadata) to the full overload. The
 * full overload treats type 91 (revoke) and type 92 (read receipt) as control messages. Any other
 * type becomes a Message, may play a tone, is checked for duplicates, may trigger a notification
 * and is stored; the conversation entry is updated only after the store succeeds. Outgoing
 * messages are simply stored.
 */
package com.renvovan.rbchat.logic.chat_friend.utils;

import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.MsgBodyRoot;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.utils.NotificationPromptHelper;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.PromtHelper;

import java.util.ArrayList;

public class ChatDataHelper
{
	private final static String TAG = "ChatDataHelper";
	
	/**
	 * 收到新聊天消息时的逻辑处理.
	 * 
	 * @param context
	 * @param fingerPrint 消息的指纹
	 * @param sender 消息发送者
	 * @param messageContent 原始消息内容（将被解析为MsgBodyRoot）
	 * @param timestamp
	 * @param alert 是否需要播放提示音
	 * @param alarm 是否需要显示系统通知
	 */
	public static void addChatMessageData_incoming(Context context, String fingerPrint
			, UserEntity sender, String messageContent, long timestamp
			, boolean alert, boolean alarm)
	{
		// The parsed type becomes msgType, and the parsed body is passed on as quoteMeta, so
		// edited-text and quote data reach the stored message.
		MsgBodyRoot msgBodyRoot = MsgBodyRoot.parseFromSender(messageContent);
		// The sender must be non-null on this path, because its uid is read here as fromUid before
		// the full overload's null check.
		addChatMessageData_incoming(context, fingerPrint
				, sender, msgBodyRoot.getM(), timestamp
				, alert, alarm, msgBodyRoot.getTy(), msgBodyRoot
				, sender.getUser_uid());
	}
	
	/**
	 * msgType chooses between control handling and storage. quoteMeta is attached to the stored
	 * message, and when it is a MsgBodyRoot it also supplies the pre-edit text.
	 */
	public static void addChatMessageData_incoming(Context context, String fingerPrint
			, UserEntity sender, String messageContent, long timestamp
			, boolean alert, boolean alarm, int msgType
			, QuoteMeta quoteMeta, String fromUid)
	{	
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		// A null sender drops the message with no storage, tone or home-list update.
		if (sender == null)
			return;
		
		// 消息类型91：消息撤回指令
		if(msgType == 91)
		{
			// The revoke command is not stored as a message. The revoke manager processes it, and
			// the home entry is refreshed with 0 in the position where the normal path passes
			// newMsgFlag, so it is not counted as new.
			Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+msgType+"，fingerPrint = "+fingerPrint+"，messageContent="+messageContent);
			
			MessageRevokingManager.processRevokeMessage_incoming(0, fingerPrint, sender.getUser_uid(), messageContent);
			
			// 消息内容预览文本
			String contentPreviewFinalStr = MessageExt.parseMessageContentPreview(context, messageContent, msgType);
			// 在首页消息列表中添加一条当前（私聊）信息
			imClientManager.getAlarmsProvider().addSingleChatMessageAlarm(
					context
					, sender.getUser_uid()
					// 用户的昵称
					, sender.getNickNameWithRemark()
					, contentPreviewFinalStr
					, timestamp
					, 0
					, 4);
			return;
		}
		
		// 消息类型92：已读回执，消息内容即为已读时间
		if(msgType == 92)
		{
			// The content is parsed as a long; content "12345" sets lastRead to 12345, and
			// non-numeric content throws NumberFormatException, which is not caught here.
			sender.setLastRead(Long.parseLong(messageContent));
			return;
		}
		
		// 当前与该好友的本地聊天消息列表
		ArrayList<Message> dataList = MyApplication.getInstance2().getIMClientManager()
				.getMessagesProvider().getMessages(context, sender.getUser_uid()).getDataList();
		
		// sender was already checked above, so this branch always runs and msgToAdd is non-null in
		// the code below.
		Message msgToAdd = null;
		if (sender != null)
		{
			// 本地聊天数据记录中新生成一条聊天信息
			msgToAdd = MessageExt.prepareChatMessageData_incoming(fromUid
				, sender.getNickNameWithRemark()
				, messageContent, context, timestamp, msgType);
			// This fingerprint is what the duplicate check below compares against cached messages.
			msgToAdd.setFingerPrintOfProtocal(fingerPrint);
			
			if (quoteMeta instanceof MsgBodyRoot)
			{
				MsgBodyRoot msgBodyRoot = (MsgBodyRoot)quoteMeta;
				// 如果是被编辑过的消息，这里存有原文
				if (msgBodyRoot != null && msgBodyRoot.getOldText() != null)
					msgToAdd.setOldText(msgBodyRoot.getOldText());
			}
			msgToAdd.setSendStatus(1);
			// 引用相关的对象
			msgToAdd.setQuoteMeta(quoteMeta);
		}
		
		// 如果需要且允许，播放提示音
		if(alert && PreferencesToolkits.isChatMsgToneOpen(context, sender.getUser_uid()))
			PromtHelper.messagePromt(context);
		
		// 构建消息内容预览，在首页消息列表中描述之用
		String contentPreviewFinalStr = MessageExt.parseMessageContentPreview(context, messageContent, msgType);
		
		// 本条消息是否是新消息（1表示新消息）
		int newMsgFlag = 0;
		// 如果不在与该发送者的聊天页面，需自行判断要不要显示系统通知
		if (imClientManager.getCurrentFrontChattingUserUID() == null || (!imClientManager.getCurrentFrontChattingUserUID().equals(sender.getUser_uid())))
		{
			// Duplicate and notification checks run only when this sender's chat isn't the one in
			// front; while it is, newMsgFlag stays 0 and no notification is shown.
			boolean isNew = true;
			// 检查本消息是否已经存在于本地缓存
			for (Message m : dataList)
			{
				// A cached message matches on either the protocol fingerprint or the parent
				// fingerprint. For example, a cached "abc" and an incoming "abc" give isNew false,
				// so newMsgFlag is 0 and no notification is shown. dataList is read before
				// putMessage, so it does not yet hold this message.
				if ((m.getFingerPrintOfProtocal() != null
						&& m.getFingerPrintOfProtocal().equals(msgToAdd.getFingerPrintOfProtocal()))
						|| (m.getFingerPrintOfParent() != null
						&& m.getFingerPrintOfParent().equals(msgToAdd.getFingerPrintOfParent())))
				{
					isNew = false;
					break;
				}
			}
			
			newMsgFlag = isNew ? 1 : 0;
			// A notification needs all three: the alarm argument, the per-friend tone preference
			// (the same setting that gates the sound), and a message that is new.
			if(alarm && PreferencesToolkits.isChatMsgToneOpen(context, sender.getUser_uid()) && newMsgFlag > 0)
				// 系统通知（新消息通知）
				NotificationPromptHelper.showRecievedFriendMessageNotivication(
						context
						, sender.getUser_uid()
						, sender.getNickNameWithRemark()
						, contentPreviewFinalStr
						, 0);
		}
		
		// If the store rejects the message, the method returns here and the home list is not
		// updated; a notification may already have been shown.
		if(!imClientManager.getMessagesProvider().putMessage(context, sender.getUser_uid(), msgToAdd))
			return;
		
		// 在首页消息列表中添加一条当前（私聊）信息
		imClientManager.getAlarmsProvider().addSingleChatMessageAlarm(
				context
				, sender.getUser_uid()
				// 用户的昵称
				, sender.getNickNameWithRemark()
				// 最后一条消息内容的预览文本
				, contentPreviewFinalStr
				, timestamp
				, newMsgFlag
				, 4);
	}
	
	/**
	 * 发出消息时，将消息放入本地消息列表.
	 * <p>
	 * @param context
	 * @param chattingFriendUid
	 * @param msgToAdd
	 * @return 传入的消息对象
	 */
	public static Message addChatMessageData_outgoing(Context context, final String chattingFriendUid, final Message msgToAdd)
	{
		// The result of putMessage is ignored, and the same object is returned so callers can keep
		// using it.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		imClientManager.getMessagesProvider().putMessage(context, chattingFriendUid, msgToAdd);
		
		return msgToAdd;
	}
	
	/**
	 * 收到的好友系统消息时的处理方法（目前未做任何处理）.
	 *
	 * @param context
	 * @param sender
	 * @param messageContent
	 * @param timestamp
	 */
	public static void addSystemInfoData(Context context, UserEntity sender, String messageContent, long timestamp, boolean alert, boolean alarm)
	{
	}
}
