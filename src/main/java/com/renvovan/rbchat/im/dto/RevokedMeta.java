/*
 * Describes one revoke. It goes out as JSON through toJSON and is read back with fromJSON when the
 * revoke arrives or the stored message is loaded. The constructor sets who revoked and which
 * message. The sender fields of the revoked message and its original text are set afterwards only
 * when they apply.
 */
package com.renvovan.rbchat.im.dto;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 消息撤回的元数据：作为撤回指令（消息类型91）的内容发出，也作为被撤回消息的新内容保存.
 */
public class RevokedMeta implements Serializable
{
	/** 撤回操作者的uid */
	private String uid;
	/** 撤回操作者的昵称 */
	private String nickName;
	/** 被撤回消息的指纹码 */
	private String fpForMessage;
	/** 被撤回消息的发送者uid（撤回别人的消息时才有） */
	private String beUid;
	/** 被撤回消息的发送者昵称（撤回别人的消息时才有） */
	private String beNickName;
	/** 被撤回的文本消息的原始内容 */
	private String originalContent;

	/**
	 * beUid, beNickName and originalContent start as null; the setters fill them when needed.
	 */
	public RevokedMeta(String uid, String nickName, String fpForMessage)
	{
		this.uid = uid;
		this.nickName = nickName;
		this.fpForMessage = fpForMessage;
	}

	public static String toJSON(RevokedMeta meta)
	{
		// Gson leaves out null fields by default, so the be* keys and originalContent are missing
		// from the JSON when they were never set.
		return new Gson().toJson(meta);
	}

	/**
	 * @return 解析出错或json为null时返回null
	 */
	public static RevokedMeta fromJSON(String json)
	{
		try
		{
			// Malformed JSON throws, and the catch turns that into null.
			return new Gson().fromJson(json, RevokedMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getUid()
	{
		return uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getFpForMessage()
	{
		return fpForMessage;
	}

	public String getBeUid()
	{
		return beUid;
	}

	public void setBeUid(String beUid)
	{
		this.beUid = beUid;
	}

	public String getBeNickName()
	{
		return beNickName;
	}

	public void setBeNickName(String beNickName)
	{
		this.beNickName = beNickName;
	}

	/**
	 * originalContent has a setter but no getter, so only serialization reads it.
	 */
	public void setOriginalContent(String originalContent)
	{
		this.originalContent = originalContent;
	}
}
