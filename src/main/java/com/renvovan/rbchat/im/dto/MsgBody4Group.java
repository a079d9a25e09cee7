/*
 * Extends the common body with the sender's group nickname, the parent fingerprint and the list of
 * mentioned uids. Static factories fill the fields for sending, and parseFromSender rebuilds a
 * body from received JSON.
 */
package com.renvovan.rbchat.im.dto;

import com.google.gson.Gson;

/**
 * 群聊消息包体（IM typeu 44 / 45 及群系统通知），带发送者在群中的昵称、父指纹码和"@"对象.
 */
public class MsgBody4Group extends MsgBodyRoot
{
	/** 发送者在群中的昵称 */
	protected String nickName;
	/** 父指纹码：发送方发出时的消息指纹（服务端转发给每个群员时包体不变） */
	protected String parentFp;
	/** 被"@"的用户uid */
	protected String[] at;

	public static MsgBody4Group constructGroupChatMsgBody(int msgType, String fromUid, String nickName, String toGid, String content, String parentFp, String[] at)
	{
		MsgBody4Group body = new MsgBody4Group();
		body.ty = msgType;
		body.f = fromUid;
		body.nickName = nickName;
		body.t = toGid;
		body.m = content;
		body.parentFp = parentFp;
		body.at = at;
		return body;
	}

	/**
	 * 构造一条群系统提示（消息类型90）.
	 */
	public static MsgBody4Group constructGroupSystenMsgBody(String gid, String text)
	{
		// A system notice passes null for the sender uid, the nickname, parentFp and at, so only
		// the type, the group id and the text are set.
		return constructGroupChatMsgBody(90, null, null, gid, text, null, null);
	}

	/**
	 * 解析收到的群聊消息包体.
	 *
	 * @return 解析出错时返回null
	 */
	public static MsgBody4Group parseFromSender(String json)
	{
		try
		{
			// Gson returns null for null or empty input. Any parse exception is caught here and
			// also gives null, so callers must check for null in both cases.
			return new Gson().fromJson(json, MsgBody4Group.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getParentFp()
	{
		return parentFp;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes a caller makes to it show up in this
	 * body.
	 */
	public String[] getAt()
	{
		return at;
	}
}
