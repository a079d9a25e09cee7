/*
 * Holds a group-rename notice for reading. Its fields have only getters and no constructor sets
 * them, so they are filled reflectively, for example by JSON parsing.
 */
package com.renvovan.rbchat.im.dto;

/**
 * 群名被修改的通知（IM typeu 51，服务端发给群员）.
 */
public class CMDBody4GroupNameChangedNotification
{
	/** 群id */
	private String gid;
	/** 新群名 */
	private String nnewGroupName;
	/** 通知内容（显示为群系统提示） */
	private String notificationContent;

	public String getGid()
	{
		return gid;
	}

	public String getNnewGroupName()
	{
		return nnewGroupName;
	}

	public String getNotificationContent()
	{
		return notificationContent;
	}
}
