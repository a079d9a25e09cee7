/*
 * Holds one row of the conversation list: what kind of row it is, whom it is about, the text
 * shown, the time, the unread count and the pin and mention flags. Only getDateHuman derives a
 * value; every other member is a plain getter or setter.
 */
package com.renvovan.rbchat.logic.alarm.model;

import com.renvovan.rbchat.http.logic.dto.TimeToolKit;

/**
 * 首页会话列表中的一行会话（保存在表alarms_history中）.
 * <p>
 * alarmType：1好友请求，2加好友被拒绝，4好友聊天，5私密聊天，6帮助，7Q&A，8临时聊天，9群聊；
 * dataId：对方uid或群id。
 */
public class AlarmDto
{
	/**
	 * The type code picks how the row behaves, and dataId together with it points at the peer or
	 * group.
	 */
	private int alarmType;
	private String dataId;
	private String title;
	private String alarmContent;
	/**
	 * Milliseconds passed to TimeToolKit.getDateTime; 0 means no time is known.
	 */
	private long date;
	/** 未读数 */
	private String flagNum;
	/** 备用字段（临时聊天时为对方的头像文件名） */
	private String extraString1;
	private boolean alwaysTop;
	private boolean atMe;

	public int getAlarmType()
	{
		return alarmType;
	}

	public void setAlarmType(int alarmType)
	{
		this.alarmType = alarmType;
	}

	public String getDataId()
	{
		return dataId;
	}

	public void setDataId(String dataId)
	{
		this.dataId = dataId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAlarmContent()
	{
		return alarmContent;
	}

	public void setAlarmContent(String alarmContent)
	{
		this.alarmContent = alarmContent;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	/**
	 * @return 会话时间的友好显示串，时间为0时返回空串
	 */
	public String getDateHuman()
	{
		// Any date at or below 0 gives an empty string, not only exactly 0.
		return date > 0 ? TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date), false, false) : "";
	}

	/**
	 * The count is kept as a string, so readers must turn it into a number themselves and handle
	 * null or non-numeric text.
	 */
	public String getFlagNum()
	{
		return flagNum;
	}

	public void setFlagNum(String flagNum)
	{
		this.flagNum = flagNum;
	}

	public String getExtraString1()
	{
		return extraString1;
	}

	public void setExtraString1(String extraString1)
	{
		this.extraString1 = extraString1;
	}

	public boolean isAlwaysTop()
	{
		return alwaysTop;
	}

	public void setAlwaysTop(boolean alwaysTop)
	{
		this.alwaysTop = alwaysTop;
	}

	public boolean isAtMe()
	{
		return atMe;
	}

	public void setAtMe(boolean atMe)
	{
		this.atMe = atMe;
	}
}
