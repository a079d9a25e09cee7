/*
 * Holds one group member's uid only; create sets it through the setter, and toString prints it as
 * "[uid=...]" with null shown literally.
 */
package com.renvovan.rbchat.cache.dto;

public class GroupMember4Cache {
	private String user_uid = null;
	
	public String getUser_uid() {
		return user_uid;
	}
	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	@Override
	public String toString() {
		return "[uid="+this.user_uid+"]";
	}
	
	public static GroupMember4Cache create(String user_uid)
	{
		GroupMember4Cache u = new GroupMember4Cache();
		u.setUser_uid(user_uid);
		return u;
	}
}
