/*
 * Keeps the logged-in user's conversation list in memory, sorted pinned-first and then
 * newest-first, and mirrors every row to a local table keyed by conversation type plus dataId. The
 * static helpers reach the instance held by the application's IM client manager. New-message entry
 * points all funnel into putAlarm, which loads the table once, then either creates a row or merges
 * into the existing one and writes it back. Edits go through update, which saves the row,
 * optionally re-sorts it, and notifies observers of alarmsData. The world-channel conversation is
 * kept apart in BBSAlarmData and never touches the list or the table.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.sqlite.AlarmsHistoryTable;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.List;
import java.util.Observable;

/**
 * 首页会话列表（alarms）数据提供实现类。
 * （该类函数仅针对一个已登录用户而言）
 * <p>
 * 会话列表在内存中的存储由本类来托管，并同步保存到本地表alarms_history中。列表中置顶的会话
 * 排在最前面，置顶与非置顶的会话各自按时间从新到旧排列。同一聊天（会话类型+dataId）只有
 * 一行会话，新消息合并到该行并累计未读数。
 * <p>
 * 会话类型：1好友请求（所有请求合并为一行），2加好友被拒绝，4好友聊天，5私密聊天，
 * 6帮助，7Q&A，8临时聊天，9群聊。
 */
public class AlarmsProvider
{
	private static final String TAG = AlarmsProvider.class.getSimpleName();

	private final Context context;

	/** 会话列表数据 */
	private final ArrayListObservable<AlarmDto> alarmsData = new ArrayListObservable<AlarmDto>();

	/** 世界频道的会话数据（只在内存中） */
	private final BBSAlarmData bbsAlarmData = new BBSAlarmData();

	/** 是否已从本地表中加载过会话列表 */
	private boolean loaded = false;

	public AlarmsProvider(Context context)
	{
		this.context = context;
	}

	//------------------------------------------------------------------------------ 静态方法

	/**
	 * 本地用户发出一条单聊消息后，更新对方的会话.
	 *
	 * @param content 消息内容（未处理的原始内容）
	 * @param alarmType 4好友聊天，5私密聊天，8临时聊天
	 */
	public static void addSingleChatMsgAlarmForLocal(Context context, int msgType, String uid, String nickName, String content, int alarmType)
	{
		// A message the user sent adds 0 unread, but it still creates the row or moves it to the
		// top of its pinned or unpinned group with the current time.
		getInstance().addSingleChatMessageAlarm(context, uid, nickName
				, MessageExt.parseMessageContentPreview(context, content, msgType), ToolKits.getTimeStamp(), 0, alarmType);
	}

	/**
	 * 本地用户发出一条群聊消息后，更新该群的会话.
	 *
	 * @param content 消息内容（未处理的原始内容）
	 */
	public static void addAGroupChatMsgAlarmForLocal(Context context, int msgType, String gid, String gname, String content)
	{
		// Passing a null sender name gives a preview with no "name: " prefix, and the unread count
		// and @-me flag stay as they were.
		getInstance().addAGroupChatMsgAlarm(msgType, gid, gname, null, content, ToolKits.getTimeStamp(), 0, false);
	}

	/**
	 * 清空一个会话对应的聊天记录（内存中的，以及按需清除本地表中的）.
	 *
	 * @param alarmType 4好友聊天，5私密聊天，8临时聊天，9群聊
	 * @param doSql true表示同时清除本地表中的聊天记录
	 * @param needNotify true表示通知聊天记录的观察者
	 */
	public static void clearHistoryMessages(Context context, int alarmType, String dataId, boolean doSql, boolean needNotify)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		// Friend chats (4) and temporary chats (8) share one message store; types 1, 2, 6 and 7
		// have no history, so they are only logged.
		if(alarmType == 4 || alarmType == 8)
			imc.getMessagesProvider().removeMessages(context, dataId, doSql, needNotify);
		else if(alarmType == 5)
			imc.getPrivateMessagesProvider().removeMessages(context, dataId, doSql, needNotify);
		else if(alarmType == 9)
			imc.getGroupsMessagesProvider().removeMessages(context, dataId, doSql, needNotify);
		else
			Log.w(TAG, "clearHistoryMessages时，会话类型" + alarmType + "没有聊天记录！");
	}

	/**
	 * 置顶或取消置顶一个会话（会话还不存在时先建一行空会话）.
	 */
	public static void doSetAlwaysTopNow(Context context, boolean alwaysTop, int alarmType, String dataId, String title)
	{
		AlarmsProvider ap = getInstance();
		AlarmDto al = ap.getAlarmDto(alarmType, dataId);
		if(al == null)
		{
			// Notify is false here, so the new empty row is announced only once, by the change
			// notification that setAlwaysTop sends.
			al = ap.putAlarm(alarmType, dataId, title, null, ToolKits.getTimeStamp(), 0, false, false);
		}
		ap.setAlwaysTop(context, alwaysTop, al);
	}

	/**
	 * 是否是系统定义的会话（帮助、Q&A），这类会话不能被删除.
	 */
	public static boolean isSystemDefineAlarm(int alarmType)
	{
		return alarmType == 6 || alarmType == 7;
	}

	private static AlarmsProvider getInstance()
	{
		return MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
	}

	//------------------------------------------------------------------------------ 加载与查询

	/**
	 * 从本地表中加载会话列表（已加载过，或还没有本地用户时不加载）.
	 */
	public void loadDatasOnce()
	{
		// loaded stays false when the load throws, so the next call tries again.
		if(loaded || MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() == null)
			return;

		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
		try
		{
			table.open();
			// Each stored row goes in at findPosition, so the list ends up sorted whatever order
			// the table returns. Adding without notifying leaves a single notification for the
			// whole batch.
			for(AlarmDto al : table.findHistory(AlarmsHistoryTable.FindHistotyType.IncludeAll))
				alarmsData.add(findPosition(al), al, false);
			loaded = true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "加载会话列表失败：" + e.getMessage(), e);
		}
		finally
		{
			// Runs in finally, so the table is closed even when open or the query throws.
			table.close();
		}
		// Reached after a failed load as well, so observers are told even when nothing was added.
		alarmsData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<AlarmDto>(ArrayListObservable.UpdateTypeToObserver.unknow, null));
	}

	public ArrayListObservable<AlarmDto> getAlarmsData()
	{
		return alarmsData;
	}

	/**
	 * 查询会话在列表中的位置.
	 *
	 * @param dataId 为null时只按会话类型查找
	 * @return 不存在时返回-1
	 */
	public int getAlarmIndex(int alarmType, String dataId)
	{
		List<AlarmDto> list = alarmsData.getDataList();
		for(int i = 0; i < list.size(); i++)
		{
			AlarmDto al = list.get(i);
			// A null dataId matches the first row of that type, for example getAlarmIndex(1, null)
			// finds the single friend-request row whatever requester it currently shows.
			if(al.getAlarmType() == alarmType && (dataId == null || dataId.equals(al.getDataId())))
				return i;
		}
		return -1;
	}

	/**
	 * @return 不存在时返回null
	 */
	public AlarmDto getAlarmDto(int alarmType, String dataId)
	{
		int index = getAlarmIndex(alarmType, dataId);
		return index == -1 ? null : alarmsData.get(index);
	}

	/**
	 * @return 会话的备用字段1（临时聊天时为对方的头像文件名），会话不存在时返回null
	 */
	public String getExtra1String(int alarmType, String dataId)
	{
		AlarmDto al = getAlarmDto(alarmType, dataId);
		return al == null ? null : al.getExtraString1();
	}

	public boolean isAlwaysTop(int alarmType, String dataId)
	{
		AlarmDto al = getAlarmDto(alarmType, dataId);
		return al != null && al.isAlwaysTop();
	}

	public BBSAlarmData getBBSAlarmData()
	{
		return bbsAlarmData;
	}

	//------------------------------------------------------------------------------ 新消息

	/**
	 * 单聊（好友、私密、临时聊天）有新消息时，更新或新建对方的会话.
	 *
	 * @param contentPreview 会话中显示的消息摘要
	 * @param newMsgCount 本次要累计的未读数
	 * @param alarmType 4好友聊天，5私密聊天，8临时聊天
	 */
	public void addSingleChatMessageAlarm(Context context, String uid, String nickName, String contentPreview, long date, int newMsgCount, int alarmType)
	{
		putAlarm(alarmType, uid, nickName, contentPreview, date, newMsgCount, false, true);
	}

	/**
	 * 群聊有新消息时，更新或新建该群的会话.
	 *
	 * @param senderNickName 发送者昵称（会话中显示为"昵称: 摘要"，为空时只显示摘要）
	 * @param content 消息内容（未处理的原始内容）
	 * @param unreadCount 本次要累计的未读数
	 * @param atMe 本条消息是否"@"了我
	 */
	public void addAGroupChatMsgAlarm(int msgType, String gid, String gname, String senderNickName, String content, long date, int unreadCount, boolean atMe)
	{
		putAlarm(9, gid, gname, groupContentPreview(msgType, senderNickName, content), date, unreadCount, atMe, true);
	}

	/**
	 * 世界频道有新消息时，更新其会话.
	 */
	public void setBBSMsgAlarm(MsgBody4Group msgBody, int unreadCount)
	{
		// The same object is reused for every world-channel message, so its unread count builds up
		// until BBSAlarmData.resetFlagNum clears it.
		AlarmDto al = bbsAlarmData.getAlarm();
		if(al == null)
		{
			al = new AlarmDto();
			al.setAlarmType(9);
			al.setFlagNum("0");
		}
		// The id is replaced on every message with the message body's own value.
		al.setDataId(msgBody.getT());
		al.setTitle(GroupsProvider.getDefaultWordChatEntity().getG_name());
		al.setAlarmContent(groupContentPreview(msgBody.getTy(), msgBody.getNickName(), msgBody.getM()));
		al.setDate(ToolKits.getTimeStamp());
		// Example: a stored "3" plus an unreadCount of 2 becomes "5".
		al.setFlagNum(String.valueOf(CommonUtils.getIntValue(al.getFlagNum(), 0) + unreadCount));
		// setAlarm notifies the world-channel observers on every message, whether or not any field
		// actually changed.
		bbsAlarmData.setAlarm(al);
	}

	/**
	 * 收到好友请求后，更新"好友请求"会话（所有请求合并为一行，显示最近一个请求者）.
	 *
	 * @param flagNum 未读请求数
	 * @param notify true表示通知观察者
	 * @param accumulate true表示在原未读数上累加flagNum，false表示未读数就设为flagNum
	 */
	public void addAddFriendReqMergeAlarm(String uid, String nickName, long date, int flagNum, boolean notify, boolean accumulate)
	{
		// The table must be loaded before the lookup below, or a stored request row would be
		// missed and its count would not be reset.
		loadDatasOnce();

		AlarmDto al = getAlarmDto(1, null);
		// Zeroing the count first makes putAlarm's addition set it to exactly flagNum. Example: a
		// stored "4" with flagNum 2 becomes 2 when accumulate is false, and 6 when it is true.
		if(al != null && !accumulate)
			al.setFlagNum("0");
		putAlarm(1, uid, nickName, context.getString(R.string.alarms_provider_friend_req_content), date, flagNum, false, notify);
	}

	/**
	 * 加好友请求被对方拒绝后，新建或更新对方的"被拒绝"会话.
	 */
	public void addAddFriendBeRejectAlarm(String uid, String nickName)
	{
		// Each rejection adds one more unread to the same requester's type-2 row.
		putAlarm(2, uid, nickName, context.getString(R.string.alarms_provider_friend_reject_content), ToolKits.getTimeStamp(), 1, false, true);
	}

	/**
	 * 成为好友后，新建或更新与对方的好友聊天会话.
	 */
	public void addChatMsgAlarmForAddSuccess(Context context, String uid, String nickName)
	{
		putAlarm(4, uid, nickName, context.getString(R.string.sns_friend_request_process_form_agree_request_complete), ToolKits.getTimeStamp(), 1, false, true);
	}

	//------------------------------------------------------------------------------ 修改

	public void updateAlarmTitle(int alarmType, String dataId, String title, boolean notify)
	{
		AlarmDto al = getAlarmDto(alarmType, dataId);
		if(al != null)
		{
			al.setTitle(title);
			// The date is unchanged, so the row keeps its place and is only saved.
			update(al, false, notify);
		}
	}

	/**
	 * 更新会话的标题和备用字段1（临时聊天时为对方的头像文件名）.
	 */
	public void updateAlarmTitleAndExtra1(int alarmType, String dataId, String title, String extraString1, boolean notify)
	{
		AlarmDto al = getAlarmDto(alarmType, dataId);
		if(al != null)
		{
			al.setTitle(title);
			al.setExtraString1(extraString1);
			update(al, false, notify);
		}
	}

	/**
	 * 更新会话的内容和时间（如最后一条消息被删除或聊天记录被清空后）.
	 */
	public void updateAlarmContentAndTime(int alarmType, String dataId, String content, long date, boolean notify)
	{
		AlarmDto al = getAlarmDto(alarmType, dataId);
		if(al != null)
		{
			al.setAlarmContent(content);
			al.setDate(date);
			// The date changed, so the row is re-sorted. A cleared chat with an older date moves
			// down within its pinned or unpinned group.
			update(al, true, notify);
		}
	}

	/**
	 * 改变会话的类型（如临时聊天对象已成为好友时，由临时聊天改为好友聊天）.
	 */
	public void updateAlarmType(int oldAlarmType, String dataId, int newAlarmType, boolean notify)
	{
		AlarmDto al = getAlarmDto(oldAlarmType, dataId);
		if(al != null)
		{
			// The table row is found by type and dataId, so the old row must be deleted before the
			// type changes. insertToDB then stores it under the new type and reapplies the pin.
			// The position in memory stays the same because date and pin do not change.
			deleteFromDB(al);
			al.setAlarmType(newAlarmType);
			insertToDB(al);
			if(notify)
				notifyChanged(al);
		}
	}

	/**
	 * 把会话的未读数设为指定值（同时清除"@我"标记）.
	 */
	public void resetFlagNum(int alarmType, String dataId, int flagNum, boolean notify)
	{
		AlarmDto al = getAlarmDto(alarmType, dataId);
		if(al != null)
		{
			// Clearing the @-me flag here is the only way it turns off, since putAlarm only ever
			// ORs it on.
			al.setFlagNum(String.valueOf(flagNum));
			al.setAtMe(false);
			update(al, false, notify);
		}
	}

	/**
	 * "好友请求"会话的未读数清零.
	 */
	public void resetAddFriendReqAlarmFlagNum()
	{
		resetFlagNum(1, null, 0, true);
	}

	/**
	 * 在会话的原未读数上累加（未读数最小为0）.
	 *
	 * @param dataId 为null时只按会话类型查找
	 */
	public void accumulateFlagNum(int alarmType, String dataId, int delta)
	{
		AlarmDto al = getAlarmDto(alarmType, dataId);
		if(al != null)
		{
			// Example: a stored "2" with delta -5 gives max(0, -3) = 0. Observers are always
			// notified.
			al.setFlagNum(String.valueOf(Math.max(0, CommonUtils.getIntValue(al.getFlagNum(), 0) + delta)));
			update(al, false, true);
		}
	}

	/**
	 * 标为已读（未读数清零）或未读（没有未读时未读数设为1）.
	 */
	public void setupReadOrUnread(Context context, AlarmDto al, boolean read)
	{
		// Marking a row unread leaves an existing positive count alone, so "3" stays 3 and only 0
		// becomes 1.
		if(read)
			resetFlagNum(al.getAlarmType(), al.getDataId(), 0, true);
		else if(CommonUtils.getIntValue(al.getFlagNum(), 0) <= 0)
			resetFlagNum(al.getAlarmType(), al.getDataId(), 1, true);
	}

	/**
	 * 置顶或取消置顶会话，并把它移到列表中相应的位置.
	 */
	public void setAlwaysTop(Context context, boolean alwaysTop, AlarmDto al)
	{
		if(al == null)
			return;

		// The flag is set before the table write and before reposition, because findPosition sorts
		// by it. Table exceptions are not caught: they propagate after close.
		al.setAlwaysTop(alwaysTop);
		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(this.context);
		try
		{
			table.open();
			table.updateAlwaysTop(al);
		}
		finally
		{
			table.close();
		}
		// A pinned row moves ahead of every unpinned row, and an unpinned row drops back among the
		// unpinned rows by date.
		reposition(al);
		notifyChanged(al);
	}

	//------------------------------------------------------------------------------ 删除

	public boolean removeAlarm(Context context, int index, boolean notify)
	{
		return removeAlarm(context, index, notify, false, false);
	}

	/**
	 * 删除列表中指定位置的会话.
	 *
	 * @param clearHistory true表示同时清空该会话的聊天记录
	 * @param clearHistoryFromSql true表示清空聊天记录时也清除本地表中的
	 * @return 位置无效时返回false
	 */
	public boolean removeAlarm(Context context, int index, boolean notify, boolean clearHistory, boolean clearHistoryFromSql)
	{
		// Also covers the -1 that getAlarmIndex returns for a missing row, so
		// removeGroupChatMessageAlarm on a group with no row does nothing.
		if(index < 0 || index >= alarmsData.getDataList().size())
			return false;

		// The order is memory first, then the table (by the removed row's type and dataId), then
		// history. Clearing history reuses the same notify flag.
		AlarmDto al = alarmsData.remove(index, notify);
		deleteFromDB(al);
		if(clearHistory)
			clearHistoryMessages(context, al.getAlarmType(), al.getDataId(), clearHistoryFromSql, notify);
		return true;
	}

	/**
	 * 删除一个群的会话（如已退出或被移出该群）.
	 */
	public void removeGroupChatMessageAlarm(String gid)
	{
		removeAlarm(context, getAlarmIndex(9, gid), true);
	}

	//------------------------------------------------------------------------------ 内部实现

	/**
	 * 新建会话，或把新内容合并到已有会话中（累计未读数），并保存到本地表.
	 *
	 * @return 新建或合并后的会话
	 */
	private AlarmDto putAlarm(int alarmType, String dataId, String title, String content, long date, int flagNum, boolean atMe, boolean notify)
	{
		// Loading first makes the lookup find a stored row, so the new data is merged into it
		// instead of creating a duplicate.
		loadDatasOnce();

		// 好友请求会话只有一行，dataId为最近一个请求者的uid
		AlarmDto al = getAlarmDto(alarmType, alarmType == 1 ? null : dataId);
		boolean isNew = (al == null);
		// Other types were looked up by this same dataId, so this is true only when the type-1 row
		// moves to a new requester, or when a null dataId matched any row.
		boolean dataIdChanged = !isNew && !TextUtils.equals(al.getDataId(), dataId);
		if(isNew)
		{
			al = new AlarmDto();
			al.setAlarmType(alarmType);
			// New rows start at "0", so the addition below leaves exactly flagNum.
			al.setFlagNum("0");
		}
		// 本地表中的会话按会话类型和dataId更新，dataId变了就换一行
		if(dataIdChanged)
			deleteFromDB(al);
		al.setDataId(dataId);
		al.setTitle(title);
		al.setAlarmContent(content);
		al.setDate(date);
		// Example: a stored "2" plus flagNum 3 gives "5".
		al.setFlagNum(String.valueOf(CommonUtils.getIntValue(al.getFlagNum(), 0) + flagNum));
		// @-me is sticky: once set, it stays true until resetFlagNum clears it.
		al.setAtMe(al.isAtMe() || atMe);

		if(isNew)
		{
			// The row is inserted at its sorted place without notifying, so observers get one add
			// notification that carries the row.
			alarmsData.add(findPosition(al), al, false);
			insertToDB(al);
			if(notify)
				alarmsData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<AlarmDto>(ArrayListObservable.UpdateTypeToObserver.add, al));
		}
		else if(dataIdChanged)
		{
			// Stored again under the new dataId, and re-sorted because the date changed.
			insertToDB(al);
			reposition(al);
			if(notify)
				notifyChanged(al);
		}
		else
		{
			// Same row and same key: update saves it and re-sorts it, since the date was just set.
			update(al, true, notify);
		}
		return al;
	}

	/**
	 * 保存会话的改动.
	 *
	 * @param reposition true表示会话时间可能已变，需重新确定它在列表中的位置
	 */
	private void update(AlarmDto al, boolean reposition, boolean notify)
	{
		// Each write opens and closes the table. Exceptions propagate after close.
		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
		try
		{
			table.open();
			table.updateHistory(al);
		}
		finally
		{
			table.close();
		}
		if(reposition)
			reposition(al);
		if(notify)
			notifyChanged(al);
	}

	private void insertToDB(AlarmDto al)
	{
		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
		try
		{
			table.open();
			table.insertHistory(al);
			// The pin is written by a separate call after the insert, so a pinned row stays pinned
			// when it is re-inserted by updateAlarmType or after a dataId change.
			if(al.isAlwaysTop())
				table.updateAlwaysTop(al);
		}
		finally
		{
			table.close();
		}
	}

	private void deleteFromDB(AlarmDto al)
	{
		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
		try
		{
			table.open();
			// Rows are found by type and dataId, so callers delete before changing either value.
			table.deleteHistory(al.getAlarmType(), al.getDataId());
		}
		finally
		{
			table.close();
		}
	}

	/**
	 * 把会话移到它应在的位置.
	 */
	private void reposition(AlarmDto al)
	{
		List<AlarmDto> list = alarmsData.getDataList();
		// The row is taken out first so that findPosition does not compare it with itself. This
		// edits the underlying list directly, so no notification fires and callers notify on their
		// own.
		list.remove(al);
		list.add(findPosition(al), al);
	}

	/**
	 * 会话应在列表中的位置：置顶的在前，各自按时间从新到旧.
	 */
	private int findPosition(AlarmDto al)
	{
		// Example: list [pinned t=50, unpinned t=90, unpinned t=40] and a new unpinned t=60. Index
		// 0 is skipped because the pin differs, 60 < 90 at index 1, and 60 >= 40 gives index 2. A
		// pinned row with t=10 would stop at index 1, the first unpinned row. Equal dates go
		// before the existing row.
		List<AlarmDto> list = alarmsData.getDataList();
		for(int i = 0; i < list.size(); i++)
		{
			AlarmDto other = list.get(i);
			if(al.isAlwaysTop() && !other.isAlwaysTop())
				return i;
			if(al.isAlwaysTop() == other.isAlwaysTop() && al.getDate() >= other.getDate())
				return i;
		}
		return list.size();
	}

	private void notifyChanged(AlarmDto al)
	{
		alarmsData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<AlarmDto>(ArrayListObservable.UpdateTypeToObserver.unknow, al));
	}

	/**
	 * 群聊会话中显示的内容："发送者昵称: 消息摘要"（没有昵称时只显示摘要）.
	 */
	private String groupContentPreview(int msgType, String senderNickName, String content)
	{
		String preview = MessageExt.parseMessageContentPreview(context, content, msgType);
		// Example: sender "Ann" with preview "hi" gives "Ann: hi".
		return CommonUtils.isStringEmpty(senderNickName, true) ? preview : (senderNickName + ": " + preview);
	}

	/**
	 * 世界频道的会话数据：会话改动时通知观察者，通知参数为该会话（{@link AlarmDto}）.
	 */
	public static class BBSAlarmData extends Observable
	{
		/**
		 * null until the first world-channel message arrives.
		 */
		private AlarmDto alarm = null;

		/**
		 * @return 还没有世界频道消息时返回null
		 */
		public AlarmDto getAlarm()
		{
			return alarm;
		}

		/**
		 * Private, but still callable from the enclosing AlarmsProvider.
		 */
		private void setAlarm(AlarmDto alarm)
		{
			this.alarm = alarm;
			// java.util.Observable delivers to observers only after setChanged.
			setChanged();
			notifyObservers(alarm);
		}

		/**
		 * 未读数清零.
		 *
		 * @param notify true表示通知观察者
		 */
		public void resetFlagNum(boolean notify)
		{
			if(alarm != null)
			{
				// Resetting without notify leaves observers showing the old count until the next
				// notification.
				alarm.setFlagNum("0");
				if(notify)
				{
					setChanged();
					notifyObservers(alarm);
				}
			}
		}
	}
}
