/*
 * Stand-in for the IM client library's sender (net.renvovan.mobileimsdk), which no registry
 * serves. Blocking calls: run them off the main thread. Result codes: 0 sent; 1 no logged-in
 * link to the server; 2 the server could not be reached.
 */
package net.renvovan.mobileimsdk.android.core;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;
import net.renvovan.mobileimsdk.server.protocal.LoginInfo;
import net.renvovan.mobileimsdk.server.protocal.Protocal;

public class LocalDataSender
{
	public static final int NO_LINK = 1, UNREACHABLE = 2;

	private static final LocalDataSender instance = new LocalDataSender();

	public static LocalDataSender getInstance()
	{
		return instance;
	}

	/**
	 * Connects to ConfigEntity.serverIP:serverPort and logs in with the uid and the token that the
	 * HTTP login handed out. The server's answer comes through ChatBaseEvent.onLoginResponse.
	 */
	public int sendLogin(String loginUserId, String loginToken)
	{
		LoginInfo info = new LoginInfo(loginUserId, loginToken);
		ClientCoreSDK.getInstance().setCurrentLoginInfo(info);
		return ServerLink.getInstance().login(info) ? 0 : UNREACHABLE;
	}

	public int sendLoginout()
	{
		ServerLink link = ServerLink.getInstance();
		boolean sent = link.isLoggedIn() && link.send(new Protocal(Protocal.LOGOUT, null,
				ClientCoreSDK.getInstance().getCurrentLoginUserId(), "0", false, null, 0));
		link.close();
		return sent ? 0 : NO_LINK;
	}

	/**
	 * Sends app data to toUserId ("0" = the server). With qos the packet waits for the server's
	 * ACK (MessageQoSEvent.messagesBeReceived) and is resent, or reported lost.
	 */
	public int sendCommonData(String dataContent, String toUserId, boolean qos, String fingerPrint, int typeu)
	{
		ServerLink link = ServerLink.getInstance();
		if (!link.isLoggedIn())
			return NO_LINK;
		if (qos && fingerPrint == null)
			fingerPrint = Protocal.genFingerPrint();
		Protocal p = new Protocal(Protocal.DATA, dataContent, ClientCoreSDK.getInstance().getCurrentLoginUserId(),
				toUserId, qos, fingerPrint, typeu);
		if (qos)
			QoS4SendDaemon.getInstance().put(p);
		if (link.send(p))
			return 0;
		if (qos)
			QoS4SendDaemon.getInstance().remove(fingerPrint);
		return NO_LINK;
	}
}
