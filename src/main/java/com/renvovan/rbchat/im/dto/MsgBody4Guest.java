/*
 * Extends the common body with the sender's nickname for chats between users who are not friends.
 * One factory fills every field for sending.
 */
package com.renvovan.rbchat.im.dto;

/**
 * 临时聊天（陌生人聊天）消息包体（IM typeu 42 / 43），带发送者昵称.
 */
public class MsgBody4Guest extends MsgBodyRoot
{
	/** 发送者昵称 */
	protected String nickName;

	public static MsgBody4Guest constructGuestChatMsgBody(int msgType, String fromUid, String fromNickName, String toUid, String content)
	{
		MsgBody4Guest body = new MsgBody4Guest();
		body.ty = msgType;
		body.f = fromUid;
		// The nickname is stored on the body so the receiver can show it without looking the
		// sender up.
		body.nickName = fromNickName;
		body.t = toUid;
		body.m = content;
		return body;
	}

	public String getNickName()
	{
		return nickName;
	}
}
