/*
 * Stores one-to-one chat messages in the local private-message cache and updates the alerts for
 * them. An incoming payload is parsed into a MsgBodyRoot and passed to the main incoming handler.
 * That handler treats type 91 as a revoke, type 92 as a read marker, and anything else as a chat
 * message. For a chat message it builds the Message, may play a tone, and checks by fingerprint
 * whether the message is already cached, which decides the system notification and the unread
 * increment; it then caches the message and writes the alarm entry. Outgoing messages are only
 * cached under the recipient uid.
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

/**
 * 单聊（私聊）消息的本地数据处理：incoming 方向的消息在存入本地缓存前，
 * 根据“消息指纹码”判定是否是“同一条消息”。
 */
public class PrivateChatDataHelper
{
	private final static String TAG = PrivateChatDataHelper.class.getSimpleName();
	
	//********************************************************************************************* 系统通知方式封装：开始

	public static void addSystemInfoData(Context context, UserEntity desc, String fp, long timestamp, boolean isNeedInvokeScreenPrompt, boolean isNeedShowBadgeNumber)
	{
	}
	
	//********************************************************************************************* 系统通知方式封装：结束
	
	
	//********************************************************************************************* 聊天消息处理方式封装：开始

	public static void addChatMessageData_incoming(Context context, String fingerPrint, UserEntity f, String content, long timestamp, boolean isNeedInvokeScreenPrompt, boolean isNeedShowBadgeNumber)
	{
		// 尝试从app消息中解析出cy和ty来
		MsgBodyRoot _root = MsgBodyRoot.parseFromSender(content);
		
		// The chat type is forced to 3, the value the sending side also sets. The parsed root
		// itself is passed as the quote metadata so that its old text can reach the stored
		// message.
		_root.setCy(3);
		
		PrivateChatDataHelper.addChatMessageData_incoming(context, fingerPrint, f, _root.getM(), timestamp, isNeedInvokeScreenPrompt, isNeedShowBadgeNumber, _root.getTy(), _root, f.getUser_uid());
	}

	public static void addChatMessageData_incoming(Context context, String fingerPrint, UserEntity f, String content, long timestamp, boolean isNeedInvokeScreenPrompt, boolean isNeedShowBadgeNumber, int type, QuoteMeta quoteMeta,String fromUid)
	{
		MyApplication application = MyApplication.getInstance2();
		IMClientManager im = application.getIMClientManager();

		if(f == null)
			return;

		// 消息撤回指令
		if (type == 91) {
			Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType=" + type + "，fingerPrint = " + fingerPrint + "，messageContent=" + content);
			// The revoke content is handed to MessageRevokingManager, and the alarm entry still
			// gets a preview but with an unread increment of 0.
			MessageRevokingManager.processRevokeMessage_incoming(3, fingerPrint, f.getUser_uid(), content);

			String txtContentForCache = MessageExt.parseMessageContentPreview(context, content, type);

			//单聊信息提示
			im.getAlarmsProvider().addSingleChatMessageAlarm(context, f.getUser_uid(), f.getNickNameWithRemark(), txtContentForCache, timestamp, 0, 5);
			return ;
		}else if (type == 92) {
			//更新已读数据
			f.setLastRead(Long.parseLong(content));
			// For type 92 the content has just been parsed as a decimal long into the friend's
			// last-read value, so "12345" gives 12345; nothing is cached or alarmed.
			return ;
		}
		
		//*********************************************************** 第1步：本地数据缓存
		ArrayList<Message> messageList = MyApplication.getInstance2().getIMClientManager().getPrivateMessagesProvider().getMessages(context, f.getUser_uid()).getDataList();

		messageList.size();

		Message message =null;
		if(f!=null) {
			// The message is built for fromUid, stamped with the protocol fingerprint, and given
			// send status 1 and the quote metadata; old text is copied only from a MsgBodyRoot
			// that has it.
			message= MessageExt.prepareChatMessageData_incoming(fromUid, f.getNickNameWithRemark(), content, context, timestamp, type);
			message.setFingerPrintOfProtocal(fingerPrint);
			if((quoteMeta instanceof MsgBodyRoot)&&(((MsgBodyRoot) quoteMeta).getOldText() !=null && quoteMeta !=null)){
				message.setOldText(((MsgBodyRoot) quoteMeta).getOldText());
			}
			message.setSendStatus(1);
			message.setQuoteMeta(quoteMeta);
		}
		if(isNeedInvokeScreenPrompt
				&& PreferencesToolkits.isChatMsgToneOpen(context, f.getUser_uid()))
			PromtHelper.messagePromt(context);
		
		//*********************************************************** 第2步：UI上展示通知效果
		String txtContentForCache = MessageExt.parseMessageContentPreview(context, content,type);
		String currentFriendUid=im.getCurrentFrontChattingUserUID();
		//判断防止推送之后多次提醒
		int number=0;
		// number is the unread increment used below. It is 0 while this friend's chat is in front;
		// otherwise it is 1 only if no cached message matches, so an incoming fingerprint X that
		// is already cached gives 0 and no system notification.
		if(currentFriendUid == null || !im.getCurrentFrontChattingUserUID().equals(f.getUser_uid())) {
			boolean isExist = false;
			// A cached message matches on an equal protocol fingerprint, or on a non-null parent
			// fingerprint equal to the new message's parent fingerprint.
			for (Message msg : messageList) {
				//指纹码一样的情况下，说明该消息已经存在
				if ((msg.getFingerPrintOfProtocal() != null
						&& msg.getFingerPrintOfProtocal().equals(message.getFingerPrintOfProtocal()))
						|| (msg.getFingerPrintOfParent() != null
						&& msg.getFingerPrintOfParent().equals(message.getFingerPrintOfParent()))) {
					isExist = true;//存在
					break;
				}
			}
			//已经存在了（isExist==true）不提醒。反之，是新的信息、提醒
			number=isExist?0:1;
			if (isNeedShowBadgeNumber
					&& PreferencesToolkits.isChatMsgToneOpen(context, f.getUser_uid()) && number>0) {
				NotificationPromptHelper.showRecievedFriendMessageNotivication(context, f.getUser_uid(), f.getNickNameWithRemark(), txtContentForCache, 3);
			}
		}else {
			number=0;
		}
		// When the provider rejects the message no alarm is written, although a system
		// notification may already have appeared above.
		boolean isAdded=im.getPrivateMessagesProvider().putMessage(context, f.getUser_uid(), message);
		if(!isAdded)
			return;

		// 确保Message被加入到本地数据缓存中后，首页底部消息角标数才会跟着变化
		im.getAlarmsProvider()
				.addSingleChatMessageAlarm(context, f.getUser_uid(), f.getNickNameWithRemark(), txtContentForCache, timestamp
						, number, 5);
	}
	
	/**
	 * outgoing 方向（自已发出的消息）消息的处理.
	 * 
	 * @param message
	 * @return
	 */
	public static Message addChatMessageData_outgoing(Context context, String toUid, Message message)
	{
		//保存数据
		MyApplication application = MyApplication.getInstance2();

		// The same instance is returned so that the send callbacks can pass it straight to their
		// observers.
		application.getIMClientManager().getPrivateMessagesProvider().putMessage(context, toUid, message);
		return message;
	}
	
	//********************************************************************************************* 聊天消息处理方式封装：结束
}
