/*
 * Holds the fields shared by every chat body (content, receiver, sender, type and chat mode) on
 * top of the quote fields it inherits. parseFromSender turns received JSON into this base type.
 */
package com.renvovan.rbchat.im.dto;

import com.google.gson.Gson;

/**
 * 聊天消息包体的公共部分（以JSON形式作为IM数据包的内容收发）.
 * <p>
 * m：消息内容，t：接收方（uid或群id），f：发送方uid，ty：消息类型，cy：聊天模式（3表示私密聊天）。
 */
public class MsgBodyRoot extends QuoteMeta
{
	/** 消息内容 */
	protected String m;
	/** 接收方uid（群聊时为群id） */
	protected String t;
	/** 发送方uid */
	protected String f;
	/** 消息类型 */
	protected int ty;
	/** 聊天模式（0普通聊天，3私密聊天） */
	protected int cy;

	/**
	 * 解析收到的消息包体.
	 *
	 * @param json 包体JSON
	 * @return 解析出错时返回null
	 */
	public static MsgBodyRoot parseFromSender(String json)
	{
		try
		{
			// Only the base type is built, so subclass keys such as nickName or at are skipped.
			// Use the subclass parser when those are needed. Any exception gives null.
			return new Gson().fromJson(json, MsgBodyRoot.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getM()
	{
		return m;
	}

	public void setM(String m)
	{
		this.m = m;
	}

	public String getT()
	{
		return t;
	}

	public String getF()
	{
		return f;
	}

	public int getTy()
	{
		return ty;
	}

	public int getCy()
	{
		return cy;
	}

	/**
	 * cy is the one root field besides m that has a setter, so the chat mode can be changed after
	 * a body is built.
	 */
	public void setCy(int cy)
	{
		this.cy = cy;
	}
}
