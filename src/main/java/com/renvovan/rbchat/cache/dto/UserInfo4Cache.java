/*
 * Bundles a user's uid, nickname and iOS device token as plain mutable strings. create fills all
 * three through the setters in one call, and toString prints them in one bracketed line, where any
 * unset field appears as null.
 */
package com.renvovan.rbchat.cache.dto;

public class UserInfo4Cache {
	private String uid = null;
	private String nickName = null;
	private String iosDeviceToken = null;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getIosDeviceToken() {
		return iosDeviceToken;
	}
	public void setIosDeviceToken(String iosDeviceToken) {
		this.iosDeviceToken = iosDeviceToken;
	}
	
	@Override
	public String toString() {
		return "[uid="+this.uid+",nickName="+this.nickName+", iosDeviceToken="+this.iosDeviceToken+"]";
	}
	
	public static UserInfo4Cache create(String uid, String nickName, String iosDeviceToken)
	{
		UserInfo4Cache u = new UserInfo4Cache();
		u.setUid(uid);
		u.setNickName(nickName);
		u.setIosDeviceToken(iosDeviceToken);
		return u;
	}
}
