/*
 * Pairs a group record with a code saying which part of the group matched the search.
 * GroupViewHolder reads that code to choose the second-line text under the group name.
 */
package com.renvovan.rbchat.logic.search.model;

import com.renvovan.rbchat.http.logic.dto.GroupEntity;

/**
 * 本类是一个为搜索功能而专为"群"内容搜索封装的数据对象。
 * 
 *
 */
public class GroupContentDTO
{
	/** 群名称匹配上 */
	public static final int MACHED_TYPE_GNAME = 0;
	/** 群成员名称匹配上 */
	public static final int MACHED_TYPE_MNAME = 1;
	/** 群名称和群成员名称都匹配上 */
	public static final int MACHED_TYPE_ALL = 2;
	
	private GroupEntity groupInfo;
	/**
	 * Meant to hold one of the three MACHED_TYPE constants. Any other value is shown like a
	 * group-name-only match, with no second line.
	 */
	private int machedType;
	
	public GroupContentDTO(GroupEntity groupInfo, int machedType)
	{
		this.groupInfo = groupInfo;
		this.machedType = machedType;
	}
	
	public GroupEntity getGroupInfo()
	{
		return groupInfo;
	}
	public void setGroupInfo(GroupEntity groupInfo)
	{
		this.groupInfo = groupInfo;
	}
	public int getMachedType()
	{
		return machedType;
	}
	public void setMachedType(int machedType)
	{
		this.machedType = machedType;
	}
}
