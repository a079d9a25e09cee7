package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * 名片消息的内容（个人名片或群名片）：以JSON形式作为消息内容收发和保存.
 */
public class ContactMeta
{
	/** 名片类型：0个人名片，其它为群名片 */
	private int type;
	/** 用户uid或群id */
	private String uid;
	/** 用户昵称或群名称 */
	private String nickName;
	/** 其它说明信息 */
	private String otherInfo;

	public ContactMeta(int type, String uid, String nickName, String otherInfo)
	{
		this.type = type;
		this.uid = uid;
		this.nickName = nickName;
		this.otherInfo = otherInfo;
	}

	/**
	 * @return 解析出错或json为null时返回null
	 */
	public static ContactMeta fromJSON(String json)
	{
		try
		{
			return new Gson().fromJson(json, ContactMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public int getType()
	{
		return type;
	}

	public String getUid()
	{
		return uid;
	}

	public String getNickName()
	{
		return nickName;
	}
}
