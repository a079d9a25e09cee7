/*
 * Builds a friend chat body from the root fields only. The chat mode cy keeps its default 0, and
 * the quote fields stay unset until the caller fills them.
 */
package com.renvovan.rbchat.im.dto;

/**
 * 好友聊天消息包体（IM typeu 3）.
 */
public class MsgBody4Friend extends MsgBodyRoot
{
	public static MsgBody4Friend constructFriendChatMsgBody(String fromUid, String toUid, String content, int msgType)
	{
		MsgBody4Friend body = new MsgBody4Friend();
		body.f = fromUid;
		body.t = toUid;
		body.m = content;
		body.ty = msgType;
		return body;
	}
}
