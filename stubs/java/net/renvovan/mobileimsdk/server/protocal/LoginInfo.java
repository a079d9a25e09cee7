/*
 * Stand-in for the IM client library's login data (net.renvovan.mobileimsdk), which no registry
 * serves: the body of this replacement's login packet, and what
 * ClientCoreSDK.getCurrentLoginInfo() returns.
 */
package net.renvovan.mobileimsdk.server.protocal;

public class LoginInfo
{
	private String loginUserId;
	private String loginToken;

	public LoginInfo(String loginUserId, String loginToken)
	{
		this.loginUserId = loginUserId;
		this.loginToken = loginToken;
	}

	public String getLoginUserId()
	{
		return loginUserId;
	}

	public String getLoginToken()
	{
		return loginToken;
	}
}
