/*
 * Caches each friend's private chat messages in memory, keyed by friend uid, with a SQLite history
 * table behind it. The first getMessages call for a friend prunes old rows, loads that friend's
 * history and stores the list; later put calls append to the cached list and also write to SQLite,
 * while removals change the list first and the table only on request. A second map keeps sent
 * messages by protocol fingerprint until a receipt or a timeout removes them. The save, load and
 * delete helpers each open the table, do their work and close it in finally, logging failures
 * instead of throwing.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.sqlite.PrivateChatHistoryTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

public class PrivateMessagesProvider extends MessagesProvider
{
    private static final String TAG = PrivateMessagesProvider.class.getSimpleName();

	@Override
	public void putMessages(Context _context, String _friendUid, List<Message> _messagesList)
	{
		try
		{
			// getMessages loads history on first use, so the batch is appended after any stored
			// rows; unlike putMessage, no duplicate check or top-time flag is applied here, and a
			// failed SQLite write leaves the batch in memory.
			List<Message> data = getMessages(_context, _friendUid).getDataList();
			data.addAll(_messagesList);
			saveHistorys(_context, _friendUid, _messagesList);
		}
		catch (Exception e)
		{
			Log.e(TAG, "putMessages: ", e);
		}
	}

	@Override
	public boolean putMessage(Context _context, String _friendUid, Message message)
	{
		ArrayListObservable<Message> mData = getMessages(_context, _friendUid);
		if(mData != null)
		{
			int totalCount = mData.getDataList().size();
			// The top-time flag is set against the newest cached message before the duplicate
			// check, so a message that is then rejected still has its flag changed.
			Message lastMessage = totalCount > 0 ? mData.get(totalCount - 1):null;
			setMessageShowTopTime(message, lastMessage);

			//前端重复消息判断和处理（仅在传入全局Context时进行）
			if(!mData.getDataList().isEmpty()
					&& _context == MyApplication.getInstance2())
			{
				// Walks backwards from the newest message, so only the recent run of messages is
				// scanned for duplicates rather than the whole history.
				ListIterator<Message> i = mData.getDataList().listIterator(mData.getDataList().size());
				while(i.hasPrevious())
				{
					Message preMsg = i.previous();

					//检查1：fp是否有重复
					if((message.getFingerPrintOfProtocal() != null
							&& message.getFingerPrintOfProtocal().equals(preMsg.getFingerPrintOfProtocal()))
						|| (message.getFingerPrintOfParent() != null
							&& message.getFingerPrintOfParent().equals(preMsg.getFingerPrintOfParent())))
					{
						return false; //放弃插入该消息
					}

					//检查2：遇到显示时间戳的消息或超出2分钟范围时，不再继续往前检查
					else
					{
						// The fingerprint test runs before this stop test, so the message that
						// ends the scan is still checked. Example: new date 200000, previous 60000
						// gives a gap of 140000 > 120000, so the scan stops there.
						boolean outOf2Minutes = preMsg.isShowTopTime()
								|| (message.getDate() - preMsg.getDate() > (2*60*1000));
						if(outOf2Minutes)
						{
							break;
						}
					}
				}
			}

			//自己发出的msgType为0的消息，更新其发送状态
			String fromUid = message.getSenderId();
			// Only messages whose sender is the local user and whose type is 0 get send status 3;
			// every other message keeps its status.
			if(fromUid.equals(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid())) {
				if(message.getMsgType() == 0) {
					message.setSendStatus(3);
				}
			}

			mData.add(message);
		}

		//将消息放入ghost队列（该列表专门用于“QoS保证机制”专用，
		//主要是应对给好友发送的消息在发出时没有得到对方回复的情况）
		if(message.getFingerPrintOfProtocal() != null){
			// 保存 ghost 消息，用于发送超时检测，收到回执或发送超时将删除队列中的对应值。
			allFriendsMessagesGhostForNoReceived.put(message.getFingerPrintOfProtocal(), message);
			// This point is reached only after the duplicate check, so a rejected duplicate is
			// never put in the ghost map; the put also runs when no cached list was found.
			Log.w(TAG, "【QoS------------A0】fingerPrint=" + message.getFingerPrintOfProtocal()
					+ "已发出，正在放入ghost列表中哦." + allFriendsMessagesGhostForNoReceived.size());
		}

		//同步保存到本地sqlite
        saveHistory(_context, _friendUid, message);

		// Returns true whenever no duplicate was found, including when there was no cached list to
		// add to.
		return true;
	}

	@Override
	public ArrayListObservable<Message> getMessages(Context _context, String _friendUid)
	{
		// if not, then create this list
		if (allFriendsMessages.get(_friendUid) == null)
		{
			// Two threads can both reach this point and both load history; putIfAbsent keeps the
			// first list stored, and the get below returns that one, so the other load is
			// discarded.
			ArrayListObservable<Message> mData  = new ArrayListObservable<>();
            loadHistory(_context, mData, _friendUid);
            allFriendsMessages.putIfAbsent(_friendUid, mData);
        }

        return allFriendsMessages.get(_friendUid);
	}

    /**
     * The messages that where selects from sqlite, in its order; the cached list stays as it is.
     */
    @Override
    public ArrayListObservable<Message> getMessages(Context _context, String _friendUid, String where)
    {
        // 不管当前列表中有没有，都重新创建并从本地加载
        ArrayListObservable<Message> mData  = new ArrayListObservable<>();
        // This overload reads straight from the table without the open and close used by the
        // helpers, and the list it builds is never stored in allFriendsMessages.
        mData.getDataList().addAll(PrivateChatHistoryTable.getInstance(_context).findHistory(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid(), _friendUid, where));

        return mData;
    }

	@Override
	public Message findMessageByFingerPrint(String dr, String fingerPrint)
	{
		FindResult fr = findMessageByFingerPrintX(dr, fingerPrint);
		if (fr != null)
			return fr.getMessage();
		else
			return null;
	}

	@Override
	public int findIndexByFingerPrint(String dr, String fingerPrint) {
		// -1 marks "not found" and is exactly the index removeMessage(String, int) rejects as
		// invalid.
		FindResult fr = findMessageByFingerPrintX(dr, fingerPrint);
		if (fr != null) {
			return fr.getIndex();
		} else {
			return -1;
		}
	}

	@Override
	public FindResult findMessageByFingerPrintX(String dr, String fingerPrint) {
		if (fingerPrint == null) {
			return null;
		}

		ArrayListObservable<Message> mObs = allFriendsMessages.get(dr);
		if (mObs != null && mObs.getDataList().size() > 0) {
			// Linear scan returning the first match; messages whose protocol fingerprint is null
			// never match because equals(null) is false.
			for (int i = 0; i < mObs.getDataList().size(); i++) {
				Message m = mObs.getDataList().get(i);
				String _fingerPrint = m.getFingerPrintOfProtocal();
				if (fingerPrint.equals(_fingerPrint)) {
					return new FindResult(m, i);
				}
			}
		}
		return null;
	}

	@Override
	public ArrayList<Message> findMessagesByQuoteFingerPrint(String dr, String quoteFingerPrint) {
		// Always returns a non-null list, which is empty when the quote fingerprint is null or
		// nothing matches.
		ArrayList<Message> msgArray = new ArrayList<>();
		if (quoteFingerPrint == null) {
			return msgArray;
		}

		ArrayListObservable<Message> mObs = allFriendsMessages.get(dr);
		if (mObs != null && mObs.getDataList().size() > 0) {
			for (Message m : mObs.getDataList()) {
				String quote_fp = m.getQuote_fp();
				if (quoteFingerPrint.equals(quote_fp)) {
					msgArray.add(m);
				}
			}
		}
		return msgArray;
	}

	@Override
	public RemoveResult removeMessage(Context _context, String _friendUid, String _fingerPrint, boolean _removeFromSqlite)
	{
		// A fingerprint absent from the cache gives index -1 and an unsuccessful result, so SQLite
		// is then left untouched even if the row exists there.
		RemoveResult rr = removeMessage(_friendUid, findIndexByFingerPrint(_friendUid, _fingerPrint));

		if(rr.isDeletedSucess())
		{
			//前端删除成功后再删除sqlite中的数据
			if(_removeFromSqlite)
				deleteHistoryWithFp(_context, _fingerPrint);
		}
		else
			Log.w(TAG, "removeMessage时，removeResult.isDeletedSucess()?"+rr.isDeletedSucess()+".");

		return rr;
	}

	@Override
	public synchronized RemoveResult removeMessage(String _friendUid, int index) {
		RemoveResult rr = new RemoveResult();

		try
		{
			if (index < 0)
			{
				Log.w(TAG, "removeMessage时，无效的index="+index+"，无法完成删除操作！");
				return rr;
			}

			ArrayListObservable<Message> mObs = allFriendsMessages.get(_friendUid);
			int totalSize = mObs == null ? 0 : mObs.getDataList().size();
			// Index must be within 0..size-1; out-of-range or missing lists return a result with
			// deletedSucess left unset.
			if (mObs != null && totalSize > 0 && index <= totalSize-1)
			{
				// Neighbours are read before remove() because indices shift afterwards. Example:
				// size 3, index 2 is last and records item 1 as previous; index 0 records item 1
				// as behind; a single-item list yields a null previous.
				boolean isLastItem = (index == totalSize - 1);
				// 删除最后一条时记录其前一条消息，否则记录其后一条消息，一并返回给调用方
				Message previousMsg = null;
				Message behindMsg = null;
				if(isLastItem) {
					int previousPos = index-1;
					previousMsg = previousPos >= 0 ? mObs.get(previousPos) : null;
				} else {
					int behindPos = index+1;
					behindMsg = behindPos <= totalSize-1 ? mObs.get(behindPos) : null;
				}

				Message removedMsg = mObs.remove(index, true);
				if (removedMsg != null)
				{
					rr.setDeletedSucess(true)
					.setDeletedMessage(removedMsg)
						.setLast(isLastItem)
						.setPreviousDeletedMessage(previousMsg)
						.setBehindDeletedMessage(behindMsg);
				}
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		return rr;
	}

	@Override
	public void removeMessages(Context _context, String _friendUid, boolean fromSqlite, boolean immediSync)
	{
		// Clearing keeps the map entry, so the next getMessages returns the empty list rather than
		// reloading from SQLite.
		ArrayListObservable<Message> mObs = allFriendsMessages.get(_friendUid);
		if(mObs != null)
		{
			//清空内存中的消息列表
			mObs.clear(immediSync);
		}

		if(fromSqlite)
		{
			deleteHistory(_context, _friendUid);
		}
	}

	@Override
	public void removeAllMessage()
	{
		// Removing the entries makes the next getMessages reload each friend from SQLite; the
		// ghost map is not cleared.
		allFriendsMessages.clear();
	}

	@Override
	public void notifyAllObserver()
	{
		String key  = null;
		ArrayListObservable<Message> mObs;
		// Every cached list gets an update of type unknow with null data.
		for(Iterator<String> ite = allFriendsMessages.keySet().iterator(); ite.hasNext();  )
		{
			key  = ite.next();
			mObs = allFriendsMessages.get(key);
			if(mObs != null)
			{
				mObs.notifyObservers(new ArrayListObservable.UpdateDataToObserver<Message>(ArrayListObservable.UpdateTypeToObserver.unknow, null));
			}
		}
	}

    /**
     * <p>
     * 判断一条消息是否需要显示时间戳：没有上一条消息时一定显示，
     * 与上一条消息间隔超过2分钟时也显示。
     *
     * @param message 当前消息对象的引用，方法会按需设置其"isShowTopTime"属性
     * @param lastMessage 上一条消息的对象
     */
    public static void setMessageShowTopTime(Message message, Message lastMessage) {
        // The flag is only ever set to true, never reset to false. Example: last 1000, message
        // 121001 gives a gap of 120001 > 120000, so it is shown; a gap of exactly 120000 leaves
        // the flag unchanged.
        if (message == null) {
            return;
        }
        if (lastMessage == null) {
            // 没有上一条消息时，一定要显示时间戳
            message.setShowTopTime(true);
            return;
        }
        else {
            //之前最新的一条消息时间
            long lastMsgTimtstamp = lastMessage.getDate();
            //不需要显示时间戳的时间长度(毫秒表示，2分钟内不显示)
            long longNoShowTopTimeMillisecond = 2 * 60 * 1000;
            if((message.getDate() - lastMsgTimtstamp > longNoShowTopTimeMillisecond)) {
                message.setShowTopTime(true);
            }
        }
    }

	@Override
	protected void saveHistory(Context _context, String _friendUid, Message _message)
	{
		UserEntity currentUser = MyApplication.getInstance(_context).getIMClientManager().getLocalUserInfo();
		// With no local user the write is skipped silently, while the in-memory list has already
		// been updated by the caller.
		if(currentUser == null) {
			return;
		}

		PrivateChatHistoryTable db  = null;
		try
		{
			db = PrivateChatHistoryTable.getInstance(_context);
			db.open();
			db.insertHistory(currentUser.getUser_uid(), _friendUid, _message);
		}
		catch (Exception e)
		{
			Log.e(TAG, "数据库操作错误"+e);
		}
		finally
		{
			if (db != null)
			{
				//关闭当前打开的数据库连接
				try
				{
					db.close();
				}
				catch (Exception e)
				{
					Log.e(TAG, "数据库操作错误"+e);
				}
			}
		}
	}

	@Override
	public void saveHistorys(Context _context, String _friendUid, List<Message> _messagesList)
	{
		UserEntity currentUser = MyApplication.getInstance(_context).getIMClientManager().getLocalUserInfo();
		if(currentUser == null) {
			return;
		}

		PrivateChatHistoryTable db  = null;
		try
		{
			db = PrivateChatHistoryTable.getInstance(_context);
			db.open();
			// All inserts commit together; if any insert throws, setTransactionSuccessful is
			// skipped and endTransaction rolls back the whole batch, per Android SQLiteDatabase
			// semantics.
			db.getDb().beginTransaction();
			try
			{
				for(Message message: _messagesList)
				{
					db.insertHistory(currentUser.getUser_uid(), _friendUid, message);
				}
				db.getDb().setTransactionSuccessful();
			}
			finally
			{
				db.getDb().endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "数据库操作错误"+e);
		}
		finally
		{
			if (db != null)
			{
				//关闭当前打开的数据库连接
				try
				{
					db.close();
				}
				catch (Exception e)
				{
					Log.w(TAG, "数据库操作错误"+e);
				}
			}
		}
	}

	@Override
	protected void loadHistory(Context _context, ArrayListObservable<Message> arrayListObservable_out, String _friendUid)
	{
		if (arrayListObservable_out == null)
			return;

		UserEntity currentUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if(currentUser == null) {
			return;
		}

		PrivateChatHistoryTable db = null;
		try
		{
			db = PrivateChatHistoryTable.getInstance(_context);
			db.open();
			// Pruning runs before the read, so expired rows never enter the cache.
			long deletedRows = db.deleteOldHistory(currentUser.getUser_uid(), _friendUid);
			Log.i(TAG, "删除与uid:" + _friendUid + "的超出存储期限的老聊天消息完成，影响的行数为："+deletedRows);

			ArrayList<Message> messagesFromSqlite = db.findHistory(currentUser.getUser_uid(), _friendUid, null);
			if (messagesFromSqlite != null && messagesFromSqlite.size() > 0)
			{
                // Each row is compared with the row after it in the returned list, and the final
                // row has no predecessor, so it always shows its time. Example: rows [C,B,A] set A
                // from null, then B against A and C against B; add(0, …) below then stores them in
                // the cache as [A,B,C].
                for (int i = messagesFromSqlite.size() - 1; i >= 0; i--) {
                    Message lastMessage = i == messagesFromSqlite.size() - 1 ? null : messagesFromSqlite.get(i + 1);
                    setMessageShowTopTime(messagesFromSqlite.get(i), lastMessage);
                }
				for (Message message : messagesFromSqlite)
				{
					// msgType为90的消息不加入列表
					if(message.getMsgType() != 90)
					{
						arrayListObservable_out.add(0, message, false);
					}
				}

				Log.i(TAG, "与uid:" + _friendUid + "本地历史记录读取完成，读取的行数为："+messagesFromSqlite.size());
			}
		    else
		    {
				Log.i(TAG, "与uid:" + _friendUid + "本地历史记录读取完成，但没有数据记录.");
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "数据库操作错误"+e);
		}
		finally
		{
			if (db != null)
			{
				//关闭当前打开的数据库连接
				try
				{
					db.close();
				}
				catch (Exception e)
				{
					Log.w(TAG, "数据库操作错误"+e);
				}
			}
		}
	}

	@Override
	protected void deleteHistory(Context _context, String _friendUid)
	{
		UserEntity currentUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if(currentUser == null) {
			return;
		}

		// A null uid returns before the table is opened.
		if(_friendUid == null)
		{
			return;
		}

		PrivateChatHistoryTable db  = null;
		try
		{
			db = PrivateChatHistoryTable.getInstance(_context);
			db.open();
			db.deleteHistory(currentUser.getUser_uid(), _friendUid);
		}
		catch (Exception e)
		{
			Log.w(TAG, "数据库操作错误"+e);
		}
		finally
		{
			if (db != null)
			{
				//关闭当前打开的数据库连接
				try
				{
					db.close();
				}
				catch (Exception e)
				{
					Log.w(TAG, "数据库操作错误"+e);
				}
			}
		}
	}

	@Override
	protected void deleteHistoryWithFp(Context _context, String _fingerPrint)
	{
		UserEntity currentUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if(currentUser == null) {
			return;
		}

		if(_fingerPrint == null)
		{
			return;
		}

		PrivateChatHistoryTable db  = null;
		try
		{
			db = PrivateChatHistoryTable.getInstance(_context);
			db.open();
			db.deleteHistoryWithFp(currentUser.getUser_uid(), _fingerPrint);
		}
		catch (Exception e)
		{
			Log.w(TAG, "数据库操作错误"+e);
		}
		finally
		{
			if (db != null)
			{
				//关闭当前打开的数据库连接
				try
				{
					db.close();
				}
				catch (Exception e)
				{
					Log.w(TAG, "数据库操作错误"+e);
				}
			}
		}
	}

	@Override
	public void friendReceivedMessage(String _theFingerPrint)
	{
		if(_theFingerPrint != null)
		{
			// remove returns the message only if it was still pending, so the log fires only for a
			// receipt that matched.
			Message ghostMessage = allFriendsMessagesGhostForNoReceived.remove(_theFingerPrint);
			if (ghostMessage != null)
			{
				Log.w(TAG, "【QoS------------R1】fingerPrint=" + _theFingerPrint
					   + "已收到应答，已从ghost中删除！" + allFriendsMessagesGhostForNoReceived.size());
			}
		}
	}

	@Override
	public void sendToFriendFaild(String _theFingerPrint)
	{
		if(_theFingerPrint != null)
		{
			// Removes without checking for presence, and logs even when the fingerprint was
			// already gone.
			allFriendsMessagesGhostForNoReceived.remove(_theFingerPrint);
			Log.w(TAG, "【QoS------------R2】fingerPrint=" + _theFingerPrint
				+ "未收到应答且超时了，已从ghost中删除！" + allFriendsMessagesGhostForNoReceived.size());
		}
	}

	@Override
	public ConcurrentHashMap<String, Message> getAllFriendsMessagesGhostForNoReceived()
	{
		// Returns the field itself, so callers change the same map that putMessage and the receipt
		// callbacks use.
		return allFriendsMessagesGhostForNoReceived;
	}


	/**
	 * key="friendUid"，系所有好友的聊天记录消息缓存
	 */
	ConcurrentHashMap<String, ArrayListObservable<Message>> allFriendsMessages = new ConcurrentHashMap<String, ArrayListObservable<Message>>();

    /**
     * 给与某个好友的所有消息，是否收到的应答情况记录（"服务端可靠应答接收机制"中用到）.
     * */
    ConcurrentHashMap<String ,  Message> allFriendsMessagesGhostForNoReceived = new  ConcurrentHashMap<String ,  Message>();
}
