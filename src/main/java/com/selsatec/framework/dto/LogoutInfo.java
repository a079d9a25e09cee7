/*
 * A plain bean of three string fields (user id, OS type and device details), each null until set
 * and reached through unchecked getters and setters.
 */
package com.selsatec.framework.dto;

/**
 * 退出登录请求的数据（以JSON串作为DataFromClient的newData提交）.
 */
public class LogoutInfo
{
	private String uid;
	private String osType;
	private String deviceInfo;

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getOsType()
	{
		return osType;
	}

	public void setOsType(String osType)
	{
		this.osType = osType;
	}

	public String getDeviceInfo()
	{
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}
}
