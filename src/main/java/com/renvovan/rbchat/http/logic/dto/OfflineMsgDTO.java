/*
 * Holds one stored offline message as loose fields on top of QuoteMeta: a user uid and nickname, a
 * friend uid or a group id and name, a message type, two content strings, a timestamp, a parent_fp
 * and a be_at list. getHistoryTime2ForDefaultTimeZone hands the raw timestamp to TimeToolKit for
 * display, and toString prints every field for logging.
 */
package com.renvovan.rbchat.http.logic.dto;

import com.renvovan.rbchat.im.dto.QuoteMeta;

import java.util.Arrays;

/**
 * 将数据库中的离线消息映射为JavaBean的对象.
 * 
 */
public class OfflineMsgDTO extends QuoteMeta
{
	protected String chat_type;
	protected String user_uid;
	protected String nickName = null;		// 用户对应的昵称
	protected String friend_user_uid;
	protected String group_id;
	protected String group_name;
	protected int msg_type;
	protected String msg_content;
	protected String msg_content2;
	protected String history_time2;

	protected String parent_fp;
	/**
	 * getBe_at and setBe_at pass the array itself rather than a copy, so a change made through
	 * either reference shows up in this object.
	 */
	protected String[] be_at;

	/**
	 * state has a getter but no method here writes it, so it reads 0 unless something outside this
	 * class assigns it.
	 */
	protected int state;

	
	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getFriend_user_uid() {
		return friend_user_uid;
	}

	public void setFriend_user_uid(String friend_user_uid) {
		this.friend_user_uid = friend_user_uid;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}

	public String getHistory_time2() {
		return history_time2;
	}

	public void setHistory_time2(String history_time2) {
		this.history_time2 = history_time2;
	}
	
	/**
	 * 将history_time2转换为本地默认时区的时间字符串（格式为"MM-dd HH:mm"）.
	 * 
	 * @return 本地默认时区的时间字符串
	 */
	public String getHistoryTime2ForDefaultTimeZone()
	{
		// Passes history_time2 together with the pattern MM-dd HH:mm to TimeToolKit; the pattern
		// leaves out the year, so the display text carries only month, day, hours and minutes.
		return TimeToolKit.convertTimstampToDefaultTimeZone(this.history_time2, "MM-dd HH:mm");
	}
	
	public String getChat_type() {
		return chat_type;
	}

	/**
	 * 聊天类型.
	 * 
	 * @param chat_type
	 * @see #getFriend_user_uid()
	 * @see #getGroup_id()
	 * @see #getGroup_name()
	 */
	public void setChat_type(String chat_type) {
		this.chat_type = chat_type;
	}
	

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String g_id) {
		this.group_id = g_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String g_name) {
		this.group_name = g_name;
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
	public String[] getBe_at() {
		return be_at;
	}
	public void setBe_at(String[] be_at) {
		this.be_at = be_at;
	}

	public int getState() {
		return state;
	}

	@Override
	public String toString() {
		// Arrays.toString prints be_at element by element and gives "null" for a null array, so a
		// missing be_at list still prints; in the output that field is labelled bg_at.
		return "OfflineMsgDTO[chat_type="+chat_type
				+", msg_type="+msg_type
				+", user_uid="+this.user_uid
				+", nickName="+this.nickName
				+", friend_user_uid="+this.friend_user_uid
				+", msg_content="+this.msg_content
				+", history_time2="+this.history_time2
				// 群聊额外对应几个属性
				+", group_id="+this.group_id
				+", group_name="+this.group_name
				+", msg_content2="+this.msg_content2
				+", parent_fp="+this.parent_fp
				+", bg_at="+Arrays.toString(this.be_at)
				+"]";
	}
}
