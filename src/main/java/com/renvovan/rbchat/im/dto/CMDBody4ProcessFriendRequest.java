/*
 * Holds a reply to a friend request. No field says whether the request was accepted or refused, so
 * the same three setter-only fields serve both answers.
 */
package com.renvovan.rbchat.im.dto;

/**
 * 被请求者处理加好友请求（同意：IM typeu 8，拒绝：typeu 9）的指令内容.
 */
public class CMDBody4ProcessFriendRequest
{
	/** 处理者（本地用户）uid */
	private String localUserUid;
	/** 处理者昵称 */
	private String localUserNickName;
	/** 发起请求的用户uid */
	private String srcUserUid;

	/**
	 * The setters only store their values; nothing here checks that the uids differ or are
	 * non-empty.
	 */
	public void setLocalUserUid(String localUserUid)
	{
		this.localUserUid = localUserUid;
	}

	public void setLocalUserNickName(String localUserNickName)
	{
		this.localUserNickName = localUserNickName;
	}

	public void setSrcUserUid(String srcUserUid)
	{
		this.srcUserUid = srcUserUid;
	}
}
