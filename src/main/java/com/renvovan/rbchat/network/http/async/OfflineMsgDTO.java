/*
 * Holds one offline chat message as plain fields with getters and setters: sender, peer, message
 * type and content, group data, a parent fingerprint, a state and a server timestamp. Only the
 * timestamp gets any processing. getHistoryTime2ForDefaultTimeZone formats it through TimeToolKit
 * for display, and toString prints the fields for logging.
 */
package com.renvovan.rbchat.network.http.async;

import com.renvovan.rbchat.http.logic.dto.TimeToolKit;

public class OfflineMsgDTO
{
	protected String chat_type;
	protected String user_uid;
	protected String nickName = null;
	protected String friend_user_uid;
	protected int msg_type;
	protected String msg_content;
	protected String msg_content2;
	protected String group_id;
	protected String group_name;
	protected String parent_fp;
	/**
	 * Can be read through getState but has no setter here. Being protected, it can be written
	 * directly by subclasses or same-package code; otherwise it stays 0.
	 */
	protected int state;

	/**
	 * Kept as text; getHistoryTime2ForDefaultTimeZone turns it into a display string.
	 */
	protected String history_time2;

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}

	public String getFriend_user_uid()
	{
		return friend_user_uid;
	}

	public void setFriend_user_uid(String friend_user_uid)
	{
		this.friend_user_uid = friend_user_uid;
	}

	public int getMsg_type()
	{
		return msg_type;
	}

	public void setMsg_type(int msg_type)
	{
		this.msg_type = msg_type;
	}

	public String getMsg_content()
	{
		return msg_content;
	}

	public void setMsg_content(String msg_content)
	{
		this.msg_content = msg_content;
	}

	public String getHistory_time2()
	{
		return history_time2;
	}

	public void setHistory_time2(String history_time2)
	{
		this.history_time2 = history_time2;
	}


	/**
	 * Returns the stored timestamp rendered in the device's default time zone with the pattern
	 * MM-dd HH:mm; for example, March 7 at 14:05 shows as "03-07 14:05". The parsing and zone
	 * handling happen in TimeToolKit.
	 */
	public String getHistoryTime2ForDefaultTimeZone()
	{
		return TimeToolKit.convertTimstampToDefaultTimeZone(this.history_time2, "MM-dd HH:mm");
	}


	public String getChat_type()
	{
		return chat_type;
	}

	public void setChat_type(String chat_type)
	{
		this.chat_type = chat_type;
	}

	public String getGroup_id()
	{
		return group_id;
	}

	public void setGroup_id(String group_id)
	{
		this.group_id = group_id;
	}

	public String getGroup_name()
	{
		return group_name;
	}

	public void setGroup_name(String group_name)
	{
		this.group_name = group_name;
	}
	public String getMsg_content2() {
		return msg_content2;
	}

	public void setMsg_content2(String msg_content2) {
		this.msg_content2 = msg_content2;
	}
	public String getParent_fp() {
		return parent_fp;
	}

	public void setParent_fp(String parent_fp) {
		this.parent_fp = parent_fp;
	}
	public int getState() {
		return state;
	}

	/**
	 * Lists the fields for log output; state is not part of the text.
	 */
	@Override
	public String toString()
	{
		return "OfflineMsgDTO[" +
				"chat_type="+ chat_type+
				", msg_type="+msg_type+
				", user_uid="+user_uid+
				", nickName="+nickName+
				", friend_user_uid="+friend_user_uid+
				", msg_content="+msg_content+
				", history_time2="+history_time2+
				", group_id="+group_id+
				", group_name="+group_name+
				", msg_content2="+msg_content2+
				", parent_fp="+parent_fp+
				"]";
	}
}
