package com.renvovan.rbchat.logic.chat_group.utils;

import android.content.Context;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.im.dto.MsgBodyRoot;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.utils.NotificationPromptHelper;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.PromtHelper;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 群聊天界面中需要的数据层辅助类，目的是为了把一些频繁的数据统一操作进行合并方便调用。
 */
public class GChatDataHelper
{
	private final static String TAG = "GChatDataHelper";
	
	/**
	 * <b>将“当前登陆者用户成功加入给定群”的描述插入到指定群的聊天信息中.</b><br>
	 * <br>
	 * <b>说明：</b>这里处理的是“成功”的情况，即已经调用服务器返回已经成功调用服务端入群接口时才用到的场景描述。
	 * 
	 * @param context Context上下文对象
	 * @param joinType 入群方式：0 表示通过二维码加入此群聊天，其它值表示通过群名片分享的形式加入此群聊天
	 * @param fromUserId 分享者的显示标识，为空时不显示
	 * @param groupId 群id
	 * @param groupTitle 群title（群名称）
	 * @param memberCount 本次参与聊天的群成员数
	 */
	public static void addSystemInfo_joinGroupSucess(Context context, int joinType, String fromUserId, String groupId, String groupTitle, int memberCount)
	{
		StringBuilder stringBuilder = new StringBuilder();

		// A joinType of 0 means joined by QR code; any other value means joined by group card. An
		// empty fromUserId drops the sharer part, and a memberCount of 0 or less drops the member
		// count.
		if(joinType == 0)
		{
			stringBuilder.append("你通过扫描").append(CommonUtils.isStringEmpty(fromUserId, true)?"":"\""+fromUserId+"\"分享的")
						.append("二维码加入群聊")
						.append((memberCount > 0 ? ("，当前群聊参与者共"+memberCount+"人") : ""))
						.append("。");
		}
		else
		{
			stringBuilder.append("你通过").append(CommonUtils.isStringEmpty(fromUserId, true)?"":"\""+fromUserId+"\"分享的")
						.append("群名片加入群聊")
						.append((memberCount > 0 ? ("，当前群聊参与者共"+memberCount+"人") : ""))
						.append("。");
		}
		
		// 将“您成功加入本群”的系统信息插入到消息列表里
		GChatDataHelper.addSystemInfoData(context, groupId, groupTitle, stringBuilder.toString(), 0, false, false);
	}
	
	/**
	 * <b>群主身份转让成功的后将“转让已经成功”的描述信息插入到原群主界面里.</b><br>
	 * <br>
	 * 说明：本方法仅用于“原群主（当前登陆用户）”查看，方便给出有效提示信息。
	 * 
	 * @param context context对象
	 * @param newOwnerUserName 新群主的用户名
	 * @param groupId 群id
	 * @param groupTitle 群标题
	 */
	public static void addSystenInfo_transferSucessForLocalUser(Context context, String newOwnerUserName, String groupId, String groupTitle)
	{
		// A null name inserts nothing.
		if(newOwnerUserName != null)
		{
			addSystemInfoData(context, groupId, groupTitle, "你已将群主权限转让给\""+newOwnerUserName+"\"", 0, false, false);
		}
	}
	
	/**
	 * <b>群主将成员移出成功的后将“移出成功”的描述信息插入到原群主界面里.</b><br>
	 * <br>
	 * 说明：本方法仅用于“原群主（当前登陆用户）”查看，方便给出有效提示信息。
	 * 
	 * @param context context对象
	 * @param removedMembers 被移除的成员列表
	 * @param groupId 群id
	 * @param groupTitle 群标题
	 */
	public static void addSystenInfo_removeMembersSucessForLocalUser(Context context, ArrayList<GroupMemberEntity> removedMembers, String groupId, String groupTitle)
	{
		int size = removedMembers != null ? removedMembers.size() : 0;
		// A null or empty list inserts nothing. With more than one member, only the first nickname
		// is shown, followed by the total count.
		if(removedMembers != null && size > 0)
		{
			addSystemInfoData(context, groupId, groupTitle
					, "你将" + (size>1?("\""+removedMembers.get(0).getNickname()+" 等\" "+size+"人"):
						("\""+removedMembers.get(0).getNickname()+"\"")) + "移出了本群"
					
					, 0, false, false);
		}
	}
	
	/**
	 * <b>将“邀请成功”的描述信息插入到邀请者的群聊界面里.</b><br>
	 * 
	 * @param context context对象
	 * @param members 被邀请用户的成员列表
	 * @param groupId 群id
	 * @param groupTitle 群标题
	 */
	public static void addSystenInfo_inviteMembersSucessForLocalUser(Context context, ArrayList<GroupMemberEntity> members, String groupId, String groupTitle)
	{
		int size = members != null ? members.size() : 0;
		if(members != null && size > 0)
		{
			addSystemInfoData(context, groupId, groupTitle
					, size>1?context.getString(R.string.be_invaite_group2, members.get(0).getNickname(), size):
						context.getString(R.string.be_invaite_group, "\""+members.get(0).getNickname()+"\"")
					, 0, false, false);
		}
	}
	
	/**
	 * <b>将群名称改变成功后的相关新的群信息显示在ui里.</b><br>
	 * <br>
	 * 说明：本方法仅用于本次登陆用户的修改，其他人修改的结果显示在ui里请使用 {@link #addSystemInfoData(Context, String, String, String, long, boolean, boolean)} 
	 * 
	 * @param context context对象
	 * @param groupId 群id
	 * @param newGroupTitle 新的群名称
	 */
	public static void addSystemInfo_groupNameChangedForLocalUser(Context context, String groupId, String newGroupTitle)
	{
		addSystemInfoData(context, groupId, newGroupTitle, "你已将群名修改为\""+newGroupTitle+"\"", 0, false, false);
	}
	
	/**
	 * System text goes through the incoming path with no fingerprint or quote. It is stored and
	 * updates the chat's alarm entry like a received message.
	 */
	public static void addSystemInfoData(Context context, String groupId, String groupName, String text, long date, boolean showNotification , boolean shortToast)
	{
		MsgBody4Group msgBody = MsgBody4Group.constructGroupSystenMsgBody(groupId, text);
		addChatMessageData_incoming(context, null, groupId, groupName, msgBody, date, showNotification, shortToast, null);
	}
	
	/**
	 * This overload always counts unread messages.
	 */
	public static void addChatMessageData_incoming(Context context, String fingerPrint, String groupId, String groupName
			, MsgBody4Group msgBody, long date, boolean showNotification , boolean shortToast, QuoteMeta quoteMeta)
	{
		addChatMessageData_incoming(context, fingerPrint, groupId, groupName, msgBody, date, showNotification
				, shortToast, quoteMeta, true);
	}
	
	public static void addChatMessageData_incoming(Context context, String fingerPrint, String groupId, String groupName
			, MsgBody4Group msgBody, long date, boolean showNotification , boolean shortToast, QuoteMeta quoteMeta, boolean needCounting)
	{
		int msgType = msgBody.getTy();
		
		// 类型90：不存入聊天记录，仅更新最新消息提醒（不计未读数）
		if(msgType == 90)
		{
			if(GroupEntity.isWorldChat(groupId))
			{
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().setBBSMsgAlarm(msgBody, 0);
			}
			else
			{
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
					.addAGroupChatMsgAlarm(msgBody.getTy(), groupId, groupName, msgBody.getNickName(), msgBody.getM()
							, date, 0
							, false
							);
			}
		}
		// 类型91：消息撤回指令
		else if(msgType == 91)
		{
			Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> "
					+"msgType="+msgType+"，fingerPrint = "+fingerPrint+"，messageContent="+msgBody.getM());
			
			// For type 91, the revoke is applied first, then the alarm is refreshed without adding
			// unread.
			MessageRevokingManager.processRevokeMessage_incoming(2, fingerPrint, groupId
					, msgBody.getM());
			
			// 更新最新消息提醒，但不计算未读数
			if(GroupEntity.isWorldChat(groupId))
			{
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().setBBSMsgAlarm(msgBody, 0);
			}
			else
			{
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
					.addAGroupChatMsgAlarm(msgBody.getTy(), groupId, groupName, msgBody.getNickName(), msgBody.getM()
							, date, 0 // 撤回消息的未读数不需要标识
							, false
							);
			}
		}
		// 其它正常消息（含系统消息）
		else
		{
			Message msgEntity = MessageExt.prepareChatMessageData_incoming(msgBody.getF(), msgBody.getNickName(), msgBody.getM(), context
					, date > 0?date:ToolKits.getTimeStamp() // date未指定时，直接使用当前时间戳
					, msgBody.getTy());

			// 内存中的聊天数据
			ArrayList<Message> fullMsgs = 
					MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider()
						.getMessages(context, groupId).getDataList();
			// The size is taken before putMessage. Unread is counted only if the in-memory list
			// grew, so a message that was not added, or a null msgEntity, adds nothing.
			int oldLocalChatMsgSize = fullMsgs.size();
			
			// 设置消息级指纹信息
			if(msgEntity != null)
			{
				msgEntity.setFingerPrintOfProtocal(fingerPrint);
				msgEntity.setFingerPrintOfParent(msgBody.getParentFp());

				msgEntity.setQuoteMeta(quoteMeta);
				if(quoteMeta instanceof MsgBodyRoot) {
					// 有自定义的原文显示文本时，取出放到Message中
					MsgBodyRoot mbr = ((MsgBodyRoot)quoteMeta);
					if(mbr != null && mbr.getOldText() != null)
						msgEntity.setOldText(mbr.getOldText());
				}
				
				MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()
					.putMessage(context, groupId, msgEntity);
			}

			// 消息提示音播放
			if (shortToast && PreferencesToolkits.isChatMsgToneOpen(context, groupId))
			{
				PromtHelper.messagePromt(context);
			}
			
			boolean setAtMe = false;// 用于记录未读消息中是否带有“@我”的消息

			int messageUnReadCount = 0;
			// 当前接收到的消息不属于当前正在聊天的对象，则标识未读
			if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID() == null || 
					!MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID().equals(groupId))
			{
				int newLocalChatMsgSize = fullMsgs.size();
				
				// 消息确实被加入了聊天记录才计入未读
				if(oldLocalChatMsgSize != newLocalChatMsgSize)
				{
					messageUnReadCount += 1;
				}

				Log.w("@@@@@@@@@", "msgBody.getAt()="+Arrays.toString(msgBody.getAt()));
				if(ToolKits.isAtMe(msgBody.getAt()))
				{
					setAtMe = true;
				}

				// 消息通知提示
				if (showNotification)
				{
					if (PreferencesToolkits.isChatMsgToneOpen(context, groupId))
					{
						NotificationPromptHelper.showAGroupChatMsgNotivication(context, GroupEntity.isWorldChat(groupId), msgBody.getTy(), msgBody.getM(), msgBody.getNickName()
								, groupId, groupName);
					}
				}
			}
			
			// 不计数的特殊处理
			if(!needCounting)
			{
				messageUnReadCount = 0;
			}
			
			// 本次会话的未读数目更新
			if(GroupEntity.isWorldChat(groupId))
			{
				// 设置最新消息
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().setBBSMsgAlarm(msgBody, messageUnReadCount);
			}
			else
			{
				// 设置最新消息
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
					.addAGroupChatMsgAlarm(msgBody.getTy(), groupId, groupName, msgBody.getNickName(), msgBody.getM()
							, date, messageUnReadCount
							, setAtMe);
			}
		}
	}
	
	/**
	 * 将本地用户发出的消息加入到群聊天记录中.
	 * 
	 * @param context
	 * @param groupId
	 * @param message
	 * @return 传入的消息对象
	 */
	public static Message addChatMessageData_outgoing(Context context, String groupId, Message message)
	{
		// The parent fingerprint mirrors the protocol fingerprint, so the duplicate check in
		// addGroupMessages can match on either one.
		message.setFingerPrintOfParent(message.getFingerPrintOfProtocal());
		MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()
			.putMessage(context, groupId, message);
		return message;
	}
	
	/**
	 * 将一批群聊消息加入到本地聊天记录中，并以最后一条消息更新最新消息提醒.
	 * 
	 * @param context
	 * @param groupId
	 * @param groupName
	 * @param fullSourceMsgList
	 * @param shortToast
	 */
	public static void addGroupMessages(Context context, String groupId, String groupName
			, List<Message> fullSourceMsgList, boolean shortToast)
	{
		List<Message> targetMsgList = new ArrayList<Message>();
		// 内存中的聊天数据
		ArrayList<Message> fullMsgs = 
				MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider()
					.getMessages(context, groupId).getDataList();

		for(Message temp : fullSourceMsgList)
		{
			int cmdType = temp.getMsgType();
			
			// 撤回指令
			if(cmdType == 91)
			{
				MessageRevokingManager.processRevokeMessage_incoming(2, temp.getFingerPrintOfProtocal(), groupId
						, temp.getText());
			}

			Message msgEntity = MessageExt.prepareChatMessageData_incoming(temp.getSenderId(), temp.getSenderDisplayName()
					, temp.getText(), context, temp.getDate(), temp.getMsgType());
			msgEntity.setSendStatus(1);
			msgEntity.setFingerPrintOfParent(temp.getFingerPrintOfParent());
			msgEntity.setFingerPrintOfProtocal(temp.getFingerPrintOfProtocal());
			
			boolean shouldAdd_b = false;
			// 类型90的消息不加入
			if(msgEntity.getMsgType() != 90
					// 仅处理不是本地用户发的消息
					&& !MyApplication.getInstance2().getIMClientManager().isLocalUser(msgEntity.getSenderId()))
			{
				// 仅处理不属于当前正在聊天对象的消息
				if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID() == null || 
						!MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID().equals(groupId))
				{
					shouldAdd_b = true;
					// 已有相同指纹的消息则不重复加入
					for(Message te : fullMsgs)
					{
						// && binds tighter than ||, so a match on either fingerprint counts as a
						// duplicate. A null fingerprint on an in-memory message never matches.
						if(te.getFingerPrintOfProtocal() != null && te.getFingerPrintOfProtocal().equals(msgEntity.getFingerPrintOfProtocal())
								|| te.getFingerPrintOfParent() != null && te.getFingerPrintOfParent().equals(msgEntity.getFingerPrintOfParent()))
						{
							shouldAdd_b = false;
							break;
						}
					}
				}
			}
			
			if(shouldAdd_b)
			{
				targetMsgList.add(msgEntity);
			}
		}
		
		// 一次性添加到目标列表中
		MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()
		.putMessages(context, groupId, targetMsgList);
		
		if(shortToast)
		{
			PreferencesToolkits.isChatMsgToneOpen(context, groupId);
		}
		
		// The alarm uses the last source message even if it was filtered out, with 0 unread and no
		// @me. An empty list leaves the alarm unchanged.
		if(!fullSourceMsgList.isEmpty())
		{
			Message temp = fullSourceMsgList.get(fullSourceMsgList.size()-1);
			MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAGroupChatMsgAlarm(
				temp.getMsgType(), groupId, groupName, temp.getSenderDisplayName(), temp.getText(), temp.getDate()
				, 0      // 未读数目
				, false  // at我提醒
					);
		}
	}
}
