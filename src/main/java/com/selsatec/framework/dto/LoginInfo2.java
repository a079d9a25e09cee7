/*
 * A plain bean of five string fields: login name, password, client version, OS type and device
 * details. Every field starts null and has a matching getter and setter with no checks.
 */
package com.selsatec.framework.dto;

/**
 * 登录请求的数据（以JSON串作为DataFromClient的newData提交）.
 */
public class LoginInfo2
{
	private String loginName;
	private String loginPsw;
	private String clientVersion;
	private String osType;
	private String deviceInfo;

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getLoginPsw()
	{
		return loginPsw;
	}

	public void setLoginPsw(String loginPsw)
	{
		this.loginPsw = loginPsw;
	}

	public String getClientVersion()
	{
		return clientVersion;
	}

	public void setClientVersion(String clientVersion)
	{
		this.clientVersion = clientVersion;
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
