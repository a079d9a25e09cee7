/*
 * Holds one chat-history search hit summary: a conversation id, the chat type, how many messages
 * matched, and the date and text used when only one message matched. MsgSummaryViewHolder picks
 * its layout from chatType and resultCount. MsgDetailViewHolder also compares against the chat
 * type constants declared here.
 */
package com.renvovan.rbchat.logic.search.model;

import java.io.Serializable;

/**
 * 本类是一个为搜索功能而专为"消息聊天记录摘要的"内容搜索封装的数据对象。
 * 通常为为"单聊聊天记录摘要和群聊聊天记录摘要"。
 * 
 *
 */
public class MsgSummaryContentDTO implements Serializable
{
	// 根据不同值，可以用图标来标识该条数据所属的聊天类型
	public static final int SEARCH_RESULT_CHAT_TYPE_SINGLE = 0;
	public static final int SEARCH_RESULT_CHAT_TYPE_SGROUP = 2;
	public static final int SEARCH_RESULT_CHAT_TYPE_PRIVATE = 3;
	
	protected long date;
	protected String text;
	// 根据不同值，可以用图标来标识该条数据所属的聊天类型
	protected int chatType = -1;
	// 代表该摘要所涵盖的结果数
	protected int resultCount = 0;
	/**
	 * For single and private chats this holds the other user's uid; for group chats it holds the
	 * group id. A group row shows this id as its name when the group is not found locally.
	 */
	protected String dataId = null;

	private String fp = null;

	public int getChatType()
	{
		return chatType;
	}
	public void setChatType(int chatType)
	{
		this.chatType = chatType;
	}
	/**
	 * When this is exactly 1, MsgSummaryViewHolder shows the date and text of that one message.
	 * Any other count, 0 included, shows "<n>条相关的聊天记录" and hides the date.
	 */
	public int getResultCount()
	{
		return resultCount;
	}
	public void setResultCount(int resultCount)
	{
		this.resultCount = resultCount;
	}
	public String getDataId()
	{
		return dataId;
	}
	public void setDataId(String dataId)
	{
		this.dataId = dataId;
	}
	public long getDate()
	{
		return date;
	}
	public void setDate(long date)
	{
		this.date = date;
	}
	public String getText()
	{
		return text;
	}
	public void setText(String text)
	{
		this.text = text;
	}
	
	public String getFp()
	{
		return fp;
	}
	public void setFp(String fp)
	{
		this.fp = fp;
	}
	@Override
	public String toString()
	{
		return "[chatType="+chatType+", resultCount="+resultCount+", dataId="+dataId+", date="+date+", text="+text+", fp="+fp+"]";
	}

}
