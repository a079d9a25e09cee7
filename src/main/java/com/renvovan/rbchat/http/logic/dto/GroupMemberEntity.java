/*
 * Extends the cached member, which holds only the uid, with the group id, nicknames, avatar file
 * name and mail, plus transient selected and editable flags for the client. is_manager, is_muted
 * and is_vip are package-private ints with no setters; mute and manager flip the first two.
 */
package com.renvovan.rbchat.http.logic.dto;

import com.renvovan.rbchat.cache.dto.GroupMember4Cache;

public class GroupMemberEntity extends GroupMember4Cache
{
	// 基本属性
	protected String g_id;
	protected String nickname_ingroup;
	protected String nickname;
	protected String userAvatarFileName;					// 用户自定义的头像文件名，此处用于本地生成的头像文件名

	// 非基本属性
	protected String user_mail;							// 邮箱地址
	protected transient boolean selected = false;			// 运行时变量，是否被选中（非服务器端返回的字段）

	protected transient boolean editable = true;			// 运行时变量，是否可编辑
	
	public GroupMemberEntity() {
	}

	/**
	 * Leaves the inherited user_uid null until setUser_uid is called.
	 */
	public GroupMemberEntity(String g_id, String nickname, String userAvatarFileName) {
		this.g_id = g_id;
		this.nickname = nickname;
		this.userAvatarFileName = userAvatarFileName;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public void setUsermail(String user_mail) {
		this.user_mail = user_mail;
	}

	public String getG_id() {
		return g_id;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public String getNickname_ingroup() {
		return nickname_ingroup;
	}

	public void setNickname_ingroup(String nickname_ingroup) {
		this.nickname_ingroup = nickname_ingroup;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}
	
	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	int is_manager;
	int is_muted;
	int is_vip;//是否认证过的用户
	
	public int getIs_manager() {
		return is_manager;
	}
	
	public int getIs_muted() {
		return is_muted;
	}
	
	/**
	 * (x + 1) % 2 turns 0 into 1 and 1 into 0, and a stored 2 would also become 1. manager toggles
	 * is_manager in the same way.
	 */
	public void mute() {
		is_muted = ((is_muted + 1) % 2);
	}

	public void manager() {
		is_manager = ((is_manager + 1) % 2);
	}

	public int getIs_vip() {
		return is_vip;
	}
}
