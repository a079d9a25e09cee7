/*
 * A search-result chat record that carries, besides the inherited summary fields, its sender's uid
 * and display name, set and read through plain accessors.
 */
package com.renvovan.rbchat.logic.search.model;

/**
 * 搜索结果中的一条聊天记录：在摘要数据之外还有发送者的uid和显示名称.
 */
public class MsgDetailContentDTO extends MsgSummaryContentDTO
{
	protected String senderId;
	protected String senderDisplayName;

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public String getSenderDisplayName()
	{
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName)
	{
		this.senderDisplayName = senderDisplayName;
	}
}
