package com.renvovan.rbchat.logic.main.loginimpl;

import com.google.gson.Gson;

/**
 * The login kept for the next start (PreferencesToolkits): the account, its password (empty for a
 * visitor) and whether to log in with it by itself.
 */
public class LoginInfoToSave
{
	private String loginName;
	private String loginPsw;
	private boolean autoLogin;

	public LoginInfoToSave(String loginName, String loginPsw, boolean autoLogin)
	{
		this.loginName = loginName;
		this.loginPsw = loginPsw;
		this.autoLogin = autoLogin;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getLoginPsw()
	{
		return loginPsw;
	}

	public boolean isAutoLogin()
	{
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin)
	{
		this.autoLogin = autoLogin;
	}

	public static LoginInfoToSave fromJSON(String json)
	{
		return new Gson().fromJson(json, LoginInfoToSave.class);
	}

	public static String toJSON(LoginInfoToSave loginInfo)
	{
		return new Gson().toJson(loginInfo);
	}
}
