/*
 * Stand-in for the IM client library's kick-out notice (net.renvovan.mobileimsdk), which no
 * registry serves: the body of the server's kick-out packet (code 1: the same account logged in
 * elsewhere).
 */
package net.renvovan.mobileimsdk.server.protocal.s;

public class PKickoutInfo
{
	private int code;
	private String reason;

	public int getCode()
	{
		return code;
	}

	public String getReason()
	{
		return reason;
	}
}
