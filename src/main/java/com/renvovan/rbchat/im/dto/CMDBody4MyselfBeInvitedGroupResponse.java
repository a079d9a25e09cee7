/*
 * Adds the invitee's nickname to the group entity fields. The nickname has no setter, so it is
 * filled reflectively, for example by JSON parsing.
 */
package com.renvovan.rbchat.im.dto;

import com.renvovan.rbchat.http.logic.dto.GroupEntity;

/**
 * "我"被邀请入群的通知（IM typeu 46，服务端发给被邀请者）：所入群的信息及被邀请者昵称.
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity
{
	/** 被邀请者昵称 */
	private String initveBeNickName;

	public String getInitveBeNickName()
	{
		return initveBeNickName;
	}
}
