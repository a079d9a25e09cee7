/*
 * Tracks revoke commands that have been sent and applies a revoke once the server acknowledges it;
 * it also applies revoke commands that arrive from others. revokeStart stores the message under
 * the revoke command's fingerprint. revokeCmdBeRecieved then runs fireRevokeSucess and drops the
 * entry, while revokeCmdBeLost only drops it. Outgoing and incoming revokes follow the same order:
 * rewrite the SQLite row, turn the in-memory Message into type 91 carrying RevokedMeta JSON, mark
 * messages that quote it, then broadcast. Chat types 0 and 1 share one table and provider, 2 is
 * group and 3 is private.
 */
package com.renvovan.rbchat.logic.chat_root.impl;

import android.util.Log;

import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.MessagesProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.sqlite.ChatHistoryTable;
import com.renvovan.rbchat.sqlite.GroupChatHistoryTable;
import com.renvovan.rbchat.sqlite.PrivateChatHistoryTable;
import com.renvovan.rbchat.utils.BroadcastToolKits;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class MessageRevokingManager
{
	private static String TAG = MessageRevokingManager.class.getSimpleName();
	
	/**
	 * 正在撤回中的消息临时队列.
	 * <p>
	 * key: 指纹；value: 对应正在撤回中的消息体对象{@link MessageRevokingManager.MessageBeRevoke}.
	 */
	private final ConcurrentHashMap<String, MessageBeRevoke> beRevokingMessages = new ConcurrentHashMap<>();
	
	public MessageRevokingManager()
	{
	}
	
	/**
	 * 执行一个消息撤回：暂存到消息撤回的缓冲池中等待超时或收到服务端撤回命令的应答时再
	 * 进一步处理该消息对象撤回后的数据库、UI等一系列业务逻辑。
	 * 
	 * @param fpForRevokeCmd 撤回应答指令MessageRevoke的消息指纹，即唯一ID
	 * @param messageBeRevoke 被撤回中的消息本体对象
	 */
	public void revokeStart(String fpForRevokeCmd, MessageBeRevoke messageBeRevoke)
	{
		Log.i(TAG, "【消息撤回】[revokeStart]fpForRevokeCmd="+fpForRevokeCmd+", messageBeRevoke="+messageBeRevoke);
		// A call with either argument null is only logged, so no entry is kept and a later ack for
		// that fingerprint returns false.
		if(fpForRevokeCmd != null && messageBeRevoke != null)
		{
			beRevokingMessages.put(fpForRevokeCmd, messageBeRevoke);
		}
		else
		{
			Log.w(TAG, "【消息撤回】无效的参数，revokeStart无法继续，fpForRevokeCmd="+fpForRevokeCmd+"、messageBeRevoke="+messageBeRevoke);
		}
	}

	/**
	 * 撤回消息命令MessageRevoke的应答已被成功收到.
	 * 
	 * @param fpForRevokeCmd 撤回指令的指纹码
	 * @return true表示存在对应该指纹的撤回任务，否则没有
	 */
	public boolean revokeCmdBeRecieved(String fpForRevokeCmd)
	{
		// An unknown fingerprint returns false, for example a second ack for a command whose entry
		// the first ack already removed.
		MessageBeRevoke beRevokingMessage = (MessageBeRevoke)beRevokingMessages.get(fpForRevokeCmd);
		if(beRevokingMessage != null)
		{
			Log.i(TAG, "【消息撤回】[revokeCmdBeRecieved]收到fpForRevokeCmd="+fpForRevokeCmd
					+"的应答，且查【有】此fp，将继续往下执行消息撤回功能的余下逻辑.....");
			
			try
			{
				fireRevokeSucess(fpForRevokeCmd, beRevokingMessage);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				// Removing the entry in finally drops it even if fireRevokeSucess throws; the
				// method still returns true whenever an entry was found.
				beRevokingMessages.remove(fpForRevokeCmd);
			}
			
			return true;
		}
		else
		{
			Log.i(TAG, "【消息撤回】[revokeCmdBeRecieved]收到fpForRevokeCmd="+fpForRevokeCmd
					+"的应答，且查【无!】此fp，此条应答将被忽额。");
			return false;
		}
	}

	/**
	 * 撤回消息命令MessageRevoke据判断已未能成功到达服务器的处理方法.
	 * <p>
	 * 主要是从缓冲池中删除如果存在的对应该指纹的消息撤回任务.
	 * 
	 * @param fpForRevokeCmd 撤回指令的指纹码
	 * @return true表示的确存在此撤回任务，否则没有
	 */
	public boolean revokeCmdBeLost(String fpForRevokeCmd)
	{
		// Only the pending entry is removed; the database and message models are left unchanged
		// for a lost command.
		MessageBeRevoke beRevokingMessage = (MessageBeRevoke)beRevokingMessages.get(fpForRevokeCmd);
		if(beRevokingMessage != null)
		{
			Log.i(TAG, "【消息撤回】【消息撤回】[revokeCmdBeLost]fpForRevokeCmd="+fpForRevokeCmd
					+"无法送达，且查【有】此fp，将从本管理器中删除此条\"撤回中\"消息的对象应用哦。");
			beRevokingMessages.remove(fpForRevokeCmd);
			return true;
		}
		else
		{
			Log.i(TAG, "【消息撤回】[revokeCmdBeLost]fpForRevokeCmd="+fpForRevokeCmd
					+"无法送达，且查【无!】此fp，什么也不用做。");
			return false;
		}
	}


	/**
	 * 收到撤回应答时触发的事件处理方法.
	 * 
	 * @param fpForRevokeCmd 撤回应答指令MessageRevoke的消息指纹，即唯一ID
	 * @param messageBeRevoke 被撤回中的消息本体对象
	 */
	private void fireRevokeSucess(String fpForRevokeCmd, MessageBeRevoke messageBeRevoke) throws Exception
	{
		Log.i(TAG, "【消息撤回】消息撤回成功，马上开始执行真正的撤回逻辑 ==> messageBeRevoke = "+messageBeRevoke);

		if(messageBeRevoke == null)
		{
			Log.w(TAG, "【消息撤回】messageBeRevoke == null！");
			return;
		}
		
		// The database update runs through runInBackground, and the model changes and broadcast
		// are queued on the main thread only after the SQLite update returns.
		MBThreadPoolExecutor.runInBackground(() -> {
			final int chatType = messageBeRevoke.getChatType();
			final Message message = messageBeRevoke.getMessage();

			// Chat type 2 is the group case: it picks the parent fingerprint as the revoked
			// message's id, and the group table and provider below.
			final boolean isRevokeGroupChatMessage = chatType == 2;

			// 被撤回消息的fp：单聊时是message.fingerPrintOfProtocal，群聊时是message.fingerPrintOfParent
			final String fledgeMessageID = isRevokeGroupChatMessage ? message.getFingerPrintOfParent() : message.getFingerPrintOfProtocal();
			
			// 群聊中撤回的是别人发的消息时，记录被撤回消息的发送者信息
			final String revokeOperatorUID = (isRevokeGroupChatMessage && !message.isOutgoing()) ? message.getSenderId() : null;
			// Both values are null for single and private chats and for group messages the local
			// user sent. Revoking someone else's group message records that sender's uid and
			// display name.
			final String revokeOperatorNickName = (isRevokeGroupChatMessage && !message.isOutgoing()) ? message.getSenderDisplayName() : null;
			
			// This is null when the local user is unknown. In that case updateSQLiteForMessage
			// returns -1 and updateModelForMessage returns false, but the quote update and
			// broadcast still run.
			RevokedMeta textObj = constructRevokedMetaForOperator(fledgeMessageID, revokeOperatorUID, revokeOperatorNickName);

			// 1. 更新被撤回消息本地表
			updateSQLiteForMessage(chatType, fledgeMessageID, textObj);
			
			// 2. 更新运行时UI
			MBThreadPoolExecutor.runOnMainThread(() ->{
				// 更新被撤回消息对象本身内存model
				if(updateModelForMessage(textObj, message, fpForRevokeCmd, fledgeMessageID))
					Log.i(TAG, "【消息撤回】主动撤回消息时，updateModelForMessage成功了。(content="+textObj+"，message="+message+"，fpForRevokeCmd="+fpForRevokeCmd+")");
				else
					Log.w(TAG, "【消息撤回】主动撤回消息时，updateModelForMessage失败了！(content="+textObj+"，message="+message+"，fpForRevokeCmd="+fpForRevokeCmd+")");
				
				// 更新所有引用被撤回消息对象的model
				updateModelForQuoteMessages(chatType, messageBeRevoke.getToId(), fledgeMessageID);
				
				// sendBroadcast撤回成功的消息给对应的界面
				BroadcastToolKits.revokeCMDRecieved_SEND(MyApplication.getInstance2(), fpForRevokeCmd, fledgeMessageID);
			});
		});
	}
	
	/**
	 * 清理本管理器的所有缓存.
	 */
	public void clear()
	{
		if(this.beRevokingMessages != null)
			this.beRevokingMessages.clear();
	}
	
	/**
	 * 本地数据库（SQLite）中的对应数据更新.
	 * 
	 * @param chatType 聊天类型
	 * @param messageBeRevokingBeFledgeMessageID 撤回的消息本体指纹码
	 * @param textObj 撤回后的消息内容对象
	 * @return 数据库更新结果，出错或无法继续时为-1
	 */
	public static long updateSQLiteForMessage(int chatType, String messageBeRevokingBeFledgeMessageID, RevokedMeta textObj)
	{
		// The local user and textObj are both required; if either is missing the method returns -1
		// before any table is opened.
		IMClientManager imcManager  = MyApplication.getInstance2().getIMClientManager();
		UserEntity localRee = imcManager.getLocalUserInfo();

		if(localRee == null)
		{
			Log.w(TAG, "【消息撤回】localRee == null，updateSQLiteForMessage不能继续！");
			return -1;
		}
		if(textObj == null)
		{
			Log.w(TAG, "【消息撤回】textObj == null，updateSQLiteForMessage不能继续！");
			return -1;
		}
		
		// 1. 更新被撤回消息本地表
		long result = -1;
		// Types 0 and 1 share the single-chat table, 3 uses the private table and 2 the group
		// table. Any other value returns -1 without touching the database.
		if (chatType == 0||chatType == 1)
		{
			ChatHistoryTable cht = null;
			try
			{
				cht = ChatHistoryTable.getInstance(MyApplication.getInstance2());
				cht.open();
				// The value from updateForRevoke, called with the local user's uid and the revoked
				// message id, is returned as is.
				result = cht.updateForRevoke(localRee.getUser_uid(), messageBeRevokingBeFledgeMessageID, textObj);
			}
			catch (Exception ee)
			{
				Log.w(TAG, "数据库操作错误" + ee);
				result = -1;
			}
			finally
			{
				// A failure on close is only logged and does not change the result already
				// obtained.
				if (cht != null)
					try
					{
						cht.close();
					}
					catch (Exception ee1)
					{
						Log.w(TAG, "数据库操作错误" + ee1);
					}
			}
		}
		else if (chatType == 3)
		{
			// updateForRevoke opens and closes the table itself, and answers -1 on an error.
			result = PrivateChatHistoryTable.getInstance(MyApplication.getInstance2()).updateForRevoke(localRee.getUser_uid(), messageBeRevokingBeFledgeMessageID, textObj);
		}
		else if (chatType == 2)
		{
			GroupChatHistoryTable gcht = null;
			try
			{
				gcht = GroupChatHistoryTable.getInstance(MyApplication.getInstance2());
				gcht.open();
				result = gcht.updateForRevoke(localRee.getUser_uid(), messageBeRevokingBeFledgeMessageID, textObj);
			}
			catch (Exception ee)
			{
				Log.w(TAG, "数据库操作错误" + ee);
				result = -1;
			}
			finally
			{
				if (gcht != null)
					try
					{
						gcht.close();
					}
					catch (Exception ee1)
					{
						Log.w(TAG, "数据库操作错误" + ee1);
					}
			}
		}
		else
		{
			Log.w(TAG, "【消息撤回】未知的chatType="+chatType+"，updateSQLiteForMessage无法继续！");
			return -1;
		}
		
		return result;
	}
	
	/**
	 * 被撤回的消息model、ui更新.
	 * @param messageContentObj 撤回后的消息内容对象
	 * @param originalMessage 消息被撤回前的"原始"UI对象消息
	 * @param fpForRevokeCmd 撤回指令的指纹码
	 * @param messageBeRevokingBeFledgeMessageID 撤回的消息本体指纹码
	 * @return true表示更新UI成功，否则失败
	 */
	public static boolean updateModelForMessage(RevokedMeta messageContentObj
			, Message originalMessage, String fpForRevokeCmd, String messageBeRevokingBeFledgeMessageID)
	{
		// originalMessage is changed in place and must be non-null whenever messageContentObj is
		// non-null.
		if (messageContentObj != null)
		{
			// 文本消息保留其原始内容
			if(originalMessage.getMsgType() == 0)
			{
				messageContentObj.setOriginalContent(originalMessage.getText());
			}
			originalMessage.setText(RevokedMeta.toJSON(messageContentObj));
			// Every message revoked through this method ends up as type 91, with its text holding
			// the RevokedMeta JSON.
			originalMessage.setMsgType(91);
			return true;
		}
		return false;
	}
	
	/**
	 * 更新所有引用该消息的引用数据.
	 * <p>
	 * 被撤回的消息如果被别的消息引用，那么别的消息的引用状态需要更新，
	 * 以便在UI上显示出被引用内容已被撤回的提示等。
	 * 
	 * @param chatType 聊天类型
	 * @param toId 对方ID
	 * @param messageBeRevokingBeFledgeMessageID 撤回的消息本体指纹码
	 * @return true表示更新成功（没有找到引用消息也算成功），否则失败
	 */
	public static boolean updateModelForQuoteMessages(int chatType, String toId, String messageBeRevokingBeFledgeMessageID)
	{
		try
		{
			IMClientManager imcManager  = MyApplication.getInstance2().getIMClientManager();
			MessagesProvider messagesProvider = null;
			if (chatType == 0||chatType == 1)
			{
				messagesProvider = imcManager.getMessagesProvider();
			}
			else if (chatType == 3)
			{
				messagesProvider = imcManager.getPrivateMessagesProvider();
			}
			else if (chatType == 2)
			{
				messagesProvider = imcManager.getGroupsMessagesProvider();
			}

			// Chat types other than 0, 1, 2 and 3 leave the provider null, so the method returns
			// false.
			if(messagesProvider == null)
			{
				Log.w(TAG, "【消息撤回-更新引用消息状态】未知的chatType="+chatType
						+ "，它对应的messagesProvider==null, updateModelForQuoteMessages 无法继续！");
				return false;
			}

			// The lookup uses toId and the revoked message's fingerprint. Each match gets
			// quote_status 1, and finding none still returns true.
			ArrayList<Message> quoteMessages = messagesProvider.findMessagesByQuoteFingerPrint(toId, messageBeRevokingBeFledgeMessageID);
			if (quoteMessages.size()>0)
			{
				for (Message message:quoteMessages)
				{
					if (message!=null)
						message.setQuote_status(1);
				}
				Log.i(TAG, "【消息撤回-更新引用消息状态】被撤回消息时，updateModelForQuoteMessage成功了（影响消息条数="+quoteMessages.size()+"）。");
			}
			else
			{
				Log.w(TAG, "【消息撤回-更新引用消息状态】被撤回消息时，updateModelForQuoteMessage完成了，但引用消息数为空，没有找到引用它的消息哦。");
			}
			return true;
		}
		catch (Exception e) {
			// Any exception, such as one from the provider lookup, is logged and the method
			// returns false.
			Log.w(TAG, e);
		}
		return false;
	}
	

	/**
	 * 构造撤回用的内容对象（用于消息撤回成功时，将原消息的内容置换成该内容）.
	 * 
	 * @param messageBeRevokingBeFledgeMessageID 撤回的消息本体指纹码
	 * @param beUid 被撤回消息的发送者uid
	 * @param beNickName 被撤回消息的发送者昵称
	 * @return 撤回内容对象，本地用户信息不存在时为null
	 * @see RevokedMeta
	 */
	public static RevokedMeta constructRevokedMetaForOperator(String messageBeRevokingBeFledgeMessageID, String beUid, String beNickName)
	{
		IMClientManager imcManager  = MyApplication.getInstance2().getIMClientManager();
		UserEntity localRee = imcManager.getLocalUserInfo();

		if(localRee == null)
			return null;

		// The local user is recorded as the operator; beUid and beNickName describe the revoked
		// message's sender and may be null.
		RevokedMeta messageContentObj = new RevokedMeta(localRee.getUser_uid(), localRee.getNickname(), messageBeRevokingBeFledgeMessageID);

		messageContentObj.setBeUid(beUid);
		messageContentObj.setBeNickName(beNickName);
		
		return messageContentObj;
	}

	
	/**
	 * 处理收到的消息撤回指令，更新本地数据及界面.
	 * 
	 * @param chatType 聊天类型
	 * @param fpForRevokeCmd 撤回指令的指纹码
	 * @param targetUniqueIdentify targetUniqueIdentify
	 * @param messageContentJson JSON格式的RevokedMeta内容
	 */
	public static void processRevokeMessage_incoming(int chatType, String fpForRevokeCmd, String targetUniqueIdentify, String messageContentJson)
	{
		IMClientManager imcManager  = MyApplication.getInstance2().getIMClientManager();

		// The revoked message's id comes from the parsed meta's fpForMessage, not from
		// fpForRevokeCmd. A null parse result or a missing id stops processing here with only a
		// log entry.
		RevokedMeta messageContentObj = RevokedMeta.fromJSON(messageContentJson);
		
		if(messageContentObj != null && messageContentObj.getFpForMessage() != null)
		{
			// SQLite is updated before the chatType check below, so an unknown chat type still
			// reaches updateSQLiteForMessage, which returns -1 for it.
			long rowId_or_ret_when_error = updateSQLiteForMessage(chatType, messageContentObj.getFpForMessage(), messageContentObj);
			Log.i(TAG, "【消息撤回】被撤回消息时，updateSQLiteForMessage完成，影响row="+rowId_or_ret_when_error+"。"
					+"(messageContentObj="+messageContentObj+"，fpForRevokeCmd="+fpForRevokeCmd+")");
			Message originalMessage = null;
			if (chatType == 0||chatType == 1)
			{
				originalMessage = imcManager.getMessagesProvider().findMessageByFingerPrint(targetUniqueIdentify, messageContentObj.getFpForMessage());
			}
			else if (chatType == 3)
			{
				originalMessage = imcManager.getPrivateMessagesProvider().findMessageByFingerPrint(targetUniqueIdentify, messageContentObj.getFpForMessage());
			}
			else if (chatType == 2)
			{
				// Group messages are found by parent fingerprint, the same id that
				// fireRevokeSucess uses for group chats.
				originalMessage = imcManager.getGroupsMessagesProvider().findMessageByParentFingerPrint(targetUniqueIdentify, messageContentObj.getFpForMessage());
			}
			else
			{
				Log.w(TAG, "【消息撤回】未知的chatType="+chatType+", processRevokeMessage_incoming无法继续！");
				return;
			}
			if(originalMessage!=null){
				// 更新被撤回消息对象本身内存model
				if(updateModelForMessage(messageContentObj, originalMessage, fpForRevokeCmd, messageContentObj.getFpForMessage()))
					Log.i(TAG, "【消息撤回】被撤回消息时，updateModelForMessage成功了。(messageContentObj="+messageContentObj+"，fpForRevokeCmd="+fpForRevokeCmd+")");
				else
					Log.w(TAG, "【消息撤回】被撤回消息时，updateModelForMessage失败了！(messageContentObj="+messageContentObj+"，originalMessage="+originalMessage+"，fpForRevokeCmd="+fpForRevokeCmd+")");
			}else{
				Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateModelForMessage，但数据为空，originalMessage=null");
			}
			
			// The quote update and broadcast run even when no original message was found in the
			// provider.
			updateModelForQuoteMessages(chatType, targetUniqueIdentify, messageContentObj.getFpForMessage());
			
			// sendBroadcast撤回成功的消息给对应的界面
			BroadcastToolKits.revokeCMDRecieved_SEND(MyApplication.getInstance2(), fpForRevokeCmd, messageContentObj.getFpForMessage());
		}
		else
		{
			Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateSQLiteForMessage等，但数据为空，messageContentObj="+messageContentObj);
		}
	}


	/**
	 * 将被撤回的消息原始对象信息封装到本类中.
	 */
	public static class MessageBeRevoke
	{
		/** 消息聊天类型 */
		private int chatType = -1;
		/** 消息对方的ID */
		private String toId = null;
		/** 需要撤回的消息对象本身 */
		private Message message = null;
		
		/**
		 * The constructor is private so that instances come only from create, which rejects
		 * invalid arguments.
		 */
		private MessageBeRevoke(int chatType, String toId, Message message)
		{
			this.chatType = chatType;
			this.toId = toId;
			this.message = message;
		}
		
		public int getChatType()
		{
			return chatType;
		}
		public Message getMessage()
		{
			return message;
		}
		public String getToId()
		{
			return toId;
		}
		public void setToId(String toId)
		{
			this.toId = toId;
		}
		@Override
		public String toString()
		{
			// Instances built by create always hold a non-null message, and no setter replaces it,
			// so message.toString is called directly.
			return "[chatType = "+chatType+", toID  = "+toId+", message="+message.toString()+"]";
		}

		/**
		 * 创建撤回消息对象本身的实例.
		 * 
		 * @param chatType 聊天类型
		 * @param toId 消息对方的ID
		 * @param message 需要撤回的消息对象
		 * @return 被撤回中的消息的临时保存对象，参数无效时为null
		 */
		public static MessageBeRevoke create(int chatType, String toId, Message message)
		{
			// Returns null for a negative chatType or a null toId or message; revokeStart only
			// logs a null value and keeps nothing.
			if(chatType < 0 || toId == null || message == null)
			{
				return null;
			}
			
			return new MessageBeRevoke(chatType, toId, message);
		}
	}
}
