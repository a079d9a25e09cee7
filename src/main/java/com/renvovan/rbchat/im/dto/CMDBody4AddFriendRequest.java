/*
 * Holds the fields of an add-friend request: who asks, whom they ask, and the note shown with it.
 * It has setters only, so this class never reads the values back.
 */
package com.renvovan.rbchat.im.dto;

/**
 * 加好友请求指令的内容（IM typeu 5，发给服务端）.
 */
public class CMDBody4AddFriendRequest
{
	/** 请求者（本地用户）uid */
	private String localUserUid;
	/** 被请求加为好友的用户uid */
	private String friendUserUid;
	/** 验证说明 */
	private String desc;

	public void setLocalUserUid(String localUserUid)
	{
		this.localUserUid = localUserUid;
	}

	/**
	 * Each setter stores its argument as given, with no null or empty check.
	 */
	public void setFriendUserUid(String friendUserUid)
	{
		this.friendUserUid = friendUserUid;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}
}
