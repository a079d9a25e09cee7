/*
 * Keeps each group's in-memory message queue: it drops duplicates and echoes of the user's own
 * messages before appending, trims old entries when the queue grows too large, and writes each
 * accepted message of a non-world group to GroupChatHistoryTable. putMessage drives the flow. It
 * checks isOverflow and may call trimForOverflow, sets the new message's time flag against the
 * current tail, appends it, records it in the inherited pending-receipt map when it has a protocol
 * fingerprint, then calls saveHistory. loadHistory fills a queue from the table, while the
 * three-argument getMessages reads the table into a fresh list without touching the cache.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.ReflectHelper;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.sqlite.GroupChatHistoryTable;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * 群聊消息队列Provider实现类。
 * <p>
 * 相比<b>好友聊天消息</b>队列，群聊消息队列的容量要大，世界频道的消息不写入数据库。
 *
 */
public class GroupsMessagesProvider extends MessagesProvider
{
	/** FOR DEBUG. */
	private static String TAG = GroupsMessagesProvider.class.getSimpleName();

	/**
	 * Together with MAX_PAGE these set the trim limits: isOverflow fires once the queue holds 6 ×
	 * 9999 = 59994 messages, and trimForOverflow cuts it back to 5 × 9999 = 49995.
	 */
	private final static int LINE_PER_PAGE = 9999; // 分页时每页的默认大小
	private final static int MAX_PAGE = 5; // 最多缓存的消息页数，超过将对内存中的消息进行修剪
	
	/**
	 * 将消息放入指定群的消息缓存队列，并保存到历史记录中。
	 * 
	 * @param context
	 * @param groupid
	 * @param message
	 * @return true表示该消息被成功放入了消息缓存队列，否则表示插入被忽略（即该消息没有被插入）。
	 */
	@Override
	public boolean putMessage(Context context, String groupid ,Message message)
	{
		// The size limit is checked before the new message is filtered, so even a message rejected
		// below can trigger a trim.
		boolean isOver = this.isOverflow(context, groupid);
		Log.d(TAG, "【群聊】当前消息总数="+getMessages(context, groupid).getDataList().size()+", 允许的每页行数="+LINE_PER_PAGE
				+", 最大页数="+MAX_PAGE+", 是否溢出？"+isOver);

		// 溢出则进行消息修剪（仅对内存中的数据进行修剪，不影响数据库中的记录）
		if(isOver)
			trimForOverflow(context, groupid);

		ArrayListObservable<Message> msgList = getMessages(context, groupid);
		// When no queue exists for groupid, filtering and appending are skipped, yet the message
		// is still registered for receipts and saved, and true is returned.
		if(msgList  != null )
		{
			// 处理消息展示问题：每个Message对象都会有一个标识，即是否需要显示发送时间，
			// 这里根据与上一条消息的时间差来计算该标识，这样显示的逻辑就好处理了。
			int dataListSize = msgList.getDataList().size();
			Message lastMsg = dataListSize > 0 ? msgList.get(dataListSize-1) : null; // 取队列中最后1条消息（就是要显示的消息前那1条）
			// The flag is written onto message even when a later check rejects it with false.
			setMessageShowTopTime(message ,lastMsg); // 最新消息是否要显示其消息发出时间的计算与设置（必须先于下面的msgList.add()方法调用）

			// 过滤重复消息：从队列尾部往前，在最近一个时间段内查找指纹码相同的消息
			if(!msgList.getDataList().isEmpty() && context == MyApplication.getInstance2())
			{
				// The duplicate scan runs only for calls made with the application context. It
				// walks back from the newest entry and rejects the message on a matching protocol
				// or parent fingerprint. It stops at the first entry that shows its own time
				// header or is more than 120000 ms older than the new message, so only the recent
				// tail is compared.
				ListIterator<Message> liter = msgList.getDataList().listIterator(msgList.getDataList().size());
				while (liter.hasPrevious())
				{
					Message me = liter.previous();
					// 每条消息的指纹码是唯一的
					if((message.getFingerPrintOfProtocal() != null && message.getFingerPrintOfProtocal().equals(me.getFingerPrintOfProtocal()))
							||
						(message.getFingerPrintOfParent() != null && message.getFingerPrintOfParent().equals(me.getFingerPrintOfParent()) ) )
					{
						return false;
					}
					//如果超过2分钟，认为这就是不同的消息了
					if(me.isShowTopTime() || (message.getDate()-me.getDate()) > 2*60*1000)
						break;
				}
			}

			// 避免自已刚发出的消息被服务器透传回来，导致一条消息显示2次的问题
			// （只对自已发出的、消息类型为0且没有父指纹码的消息起作用）
			if(message.getSenderId().equals(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid())
					&& message.getMsgType() == 0
					&& message.getFingerPrintOfParent() == null)
			{
				// Rejected here, such a message is neither queued, saved nor registered for
				// receipts.
				return false;
			}

			msgList.add(message);
		}
		
		// 要进行重发的消息存在一个ghost集合中（以fingerPrint为key的map来表示）
		if(message.getFingerPrintOfProtocal() != null)
		{
			// 服务器收到消息后会回发包含本条消息fp指纹码的回执，通过指纹码即可在此map中
			// 找到这条消息并更新UI，以告知用户这条消息已送达成功
			this.allFriendsMessagesGhostForNoReceived.put(message.getFingerPrintOfProtocal(), message);
			Log.w(TAG, "【QoS------------A0】fingerPrint="+message.getFingerPrintOfProtocal()+"已发出，正在放入ghost列表中哦."+allFriendsMessagesGhostForNoReceived.size());
		}		

		// 保存消息记录
		saveHistory(context, groupid, message);

		return true;
	}


	/**
	 * 根据父fingerPrint查找指定房间里所有聊天记录，然后比对找到parent对应的那条记录（有
	 * 可能找不到）。
	 * <p>
	 * REMARK：注意，该方法可能无法在缓存队列中找到parent（可能会因有的人是新进群、有的人
	 * 是刚刚覆盖重新安装了app，又或者此消息距离现在太久远，已超出缓存队列范围）。
	 * 
	 * @param groupid 房间(群)id
	 * @param parentFpOfChattingMessage 父消息的fingerPrint
	 * @return 找到的消息，找不到则返回null
	 */
	public Message findMessageByParentFingerPrint(String groupid, String parentFpOfChattingMessage)
	{
		// Reads only the cached queue in allFriendsMessages, scanning from its head and taking the
		// first entry whose parent fingerprint matches; a null argument or a missing or empty
		// queue yields null.
		Message foundChattingMsgEntity = null;
		
		if(parentFpOfChattingMessage != null)
		{
			// 取到本房间的聊天记录
			ArrayListObservable<Message> roomChattingMessages = allFriendsMessages.get(groupid);
			if(roomChattingMessages != null && roomChattingMessages.getDataList().size() > 0)
			{
				for(Message cme : roomChattingMessages.getDataList())
				{
					// 一旦找到parent消息，立即返回
					if(parentFpOfChattingMessage.equals(cme.getFingerPrintOfParent()))
					{
						foundChattingMsgEntity = cme;
						break;
					}
				}
			}
		}
		
		return foundChattingMsgEntity;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveHistory(Context context, String toChatId ,Message message)
	{
		// 世界聊天不存数据库
		if(!GroupEntity.isWorldChat(toChatId))
		{
			// Nothing is saved without a logged-in user, and any error while opening, inserting or
			// closing is only logged, so a failed write leaves putMessage's true result unchanged.
			UserEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			if(me == null) return;
			
			GroupChatHistoryTable chht = null;
			try
			{
				chht = GroupChatHistoryTable.getInstance(context);
				chht.open();				
				chht.insertHistory(me.getUser_uid() ,toChatId ,message);
			} 
			catch (Exception e)
			{
				Log.w(TAG, "数据库操作错误"+e);
			}
			finally
			{
				if(chht != null)
				{
					try{ chht.close(); }
					catch (Exception e)
					{
						Log.w(TAG, "数据库操作错误"+e);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadHistory(Context context, ArrayListObservable<Message> msgList ,String storeKey)
	{
		if(msgList != null)
		{
			UserEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			if(me == null) return;
			
			GroupChatHistoryTable chht = null;
			try
			{
				chht = GroupChatHistoryTable.getInstance(context);
				chht.open();
				
				// 首先清除掉所有的过期消息
				chht.deleteOldHistory(me.getUser_uid() ,storeKey);
				
				// 经过上面的清除，表中全部是新鲜的历史记录了，只需装载本表中的所有消息就行了
				ArrayList<Message> history = chht.findHistory(me.getUser_uid() ,storeKey, null);
				// Each row is flagged against the row at i+1 as its predecessor, and the next loop
				// inserts every row at index 0 in turn, reversing the order ahead of existing
				// entries. For rows h0,h1,h2: h2 is compared with null, h1 with h2, h0 with h1,
				// and the queue starts h2,h1,h0, so each predecessor sits directly before its row.
				if(history != null && history.size() > 0)
				{
				    // ** 注意：为了能够正常进行ListView的显示消息时间的处理，这里必须反序来遍历！
					for(int i = history.size() - 1; i >= 0; i--)
					{
						// 每条消息与其后一条消息比对，最后一条没有可比对的消息
						setMessageShowTopTime(history.get(i) ,(i == history.size() - 1) ? null : history.get(i + 1));
					}

                    // 逐条插入到队列头部
                    for(Message me_ : history)
					    msgList.add(0, me_, false);
                }
            } catch (Exception e) {
                Log.w(TAG, "数据库操作错误" + e);
            } finally {
                if(chht != null)
                {
                    try{ chht.close(); }
                    catch (Exception e) {
                        Log.w(TAG, "数据库操作错误" + e);
                    }
                }
            }
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayListObservable<Message> getMessages(Context context, String groupid, String where)
	{
		// Returns a new list on every call, so edits to it never reach the cache; query errors are
		// not caught but propagate once close has run.
		ArrayListObservable<Message> msgList = new ArrayListObservable<>();
		GroupChatHistoryTable chht = GroupChatHistoryTable.getInstance(context);
		chht.open();
		try
		{
			msgList.getDataList().addAll(chht.findHistory(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(), groupid, where));
		}
		finally
		{
			chht.close();
		}
		return msgList;
	}

	/**
	 * Removes the group's stored rows for the local user and leaves the in-memory queue as it is;
	 * it does nothing without a user or a toChatId, and errors are only logged.
	 */
	@Override
	protected void deleteHistory(Context context, String toChatId)
	{
		UserEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(me != null && toChatId!=null)
		{
			GroupChatHistoryTable chht = null;
			try
			{
				chht = GroupChatHistoryTable.getInstance(context);
				chht.open();				
				chht.deleteHistory(me.getUser_uid(), toChatId);
			}
			catch (Exception e)
			{
				Log.w(TAG, "数据库操作错误"+e);
			}
			finally
			{
				if(chht != null)
				{
					try{ chht.close(); }
					catch (Exception e)
					{
						Log.w(TAG, "数据库操作错误"+e);
					}
				}
			}
		}
	}
	

	/**
	 * Same guards and error handling as deleteHistory, delegating to the table's
	 * deleteHistoryWithFp.
	 */
	@Override
	protected void deleteHistoryWithFp(Context context, String toChatId)
	{
		UserEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(me != null && toChatId!=null)
		{
			GroupChatHistoryTable chht = null;
			try
			{
				chht = GroupChatHistoryTable.getInstance(context);
				chht.open();				
				chht.deleteHistoryWithFp(me.getUser_uid(), toChatId);
			}
			catch (Exception e)
			{
				Log.w(TAG, "数据库操作错误"+e);
			}
			finally
			{
				if(chht != null)
				{
					try{ chht.close(); }
					catch (Exception e)
					{
						Log.w(TAG, "数据库操作错误"+e);
					}
				}
			}
		}
	}

	/**
	 * 判断当前指定消息缓存列表容量是否超过设定的消息缓存页数（以判断是否需要对消息列表进行修剪）。
	 * @param context
	 * @param groupid
	 * @return
	 */
	private boolean isOverflow(Context context, String groupid)
	{
		// Integer division makes this true only from 59994 messages up: 59993 / 9999 = 5 is not
		// above MAX_PAGE, while 59994 / 9999 = 6 is.
		return ((int)(getMessages(context, groupid).getDataList().size() / (LINE_PER_PAGE)) > MAX_PAGE);
	}

	/**
	 * 将消息队列从头部进行修剪，以防止消息队列量无限放大而导致OOM问题。
	 * @param context
	 * @param groupid 群id
	 */
	private void trimForOverflow(Context context, String groupid)
	{
		ArrayListObservable<Message> msgList = getMessages(context, groupid);
		Log.d(TAG, "【群聊】trim前的消息总数="+getMessages(context, groupid).getDataList().size()+"[1]");
		int willRemoveCount = msgList.getDataList().size()-(LINE_PER_PAGE * MAX_PAGE);
		// With 59994 queued, 9999 are removed. The protected ArrayList.removeRange is called by
		// reflection on the backing list, dropping indices 0 up to but excluding willRemoveCount
		// (the oldest entries) in one shift.
		if(willRemoveCount > 0)
		{
			// 直接移除最早的那部分数据（本操作不对界面进行刷新通知）
			ReflectHelper.invokeMethod(ArrayList.class, msgList.getDataList(), "removeRange", new Class[]{int.class,int.class}, new Object[]{0, willRemoveCount}, true);
		}
		Log.d(TAG, "【群聊】trim后的消息总数="+getMessages(context, groupid).getDataList().size()+"[2]");
	}
}
