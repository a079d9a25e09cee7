/*
 * Stand-in for the IM client library's core (net.renvovan.mobileimsdk), which no registry serves.
 * Holds the app's event listeners and the login of the current user; the link itself is
 * core.ServerLink. All events reach the listeners on the main thread.
 */
package net.renvovan.mobileimsdk.android;

import android.content.Context;

import net.renvovan.mobileimsdk.android.core.QoS4SendDaemon;
import net.renvovan.mobileimsdk.android.core.ServerLink;
import net.renvovan.mobileimsdk.android.event.ChatBaseEvent;
import net.renvovan.mobileimsdk.android.event.ChatMessageEvent;
import net.renvovan.mobileimsdk.android.event.MessageQoSEvent;
import net.renvovan.mobileimsdk.server.protocal.LoginInfo;

public class ClientCoreSDK
{
	/** Logs every packet when true. */
	public static boolean DEBUG = true;

	private static final ClientCoreSDK instance = new ClientCoreSDK();

	private ChatBaseEvent chatBaseEvent;
	private ChatMessageEvent chatMessageEvent;
	private MessageQoSEvent messageQoSEvent;
	private volatile LoginInfo currentLoginInfo;

	public static ClientCoreSDK getInstance()
	{
		return instance;
	}

	/** Starts the timer that sends heartbeats, resends unacknowledged packets and reconnects. */
	public void init(Context context)
	{
		ServerLink.getInstance().start();
	}

	/** Closes the link and stops the timer; a later login needs init again. */
	public void release()
	{
		ServerLink.getInstance().stop();
		QoS4SendDaemon.getInstance().clear();
		currentLoginInfo = null;
	}

	public boolean isConnectedToServer()
	{
		return ServerLink.getInstance().isConnected();
	}

	public String getCurrentLoginUserId()
	{
		LoginInfo info = currentLoginInfo;
		return info == null ? null : info.getLoginUserId();
	}

	public LoginInfo getCurrentLoginInfo()
	{
		return currentLoginInfo;
	}

	public void setCurrentLoginInfo(LoginInfo currentLoginInfo)
	{
		this.currentLoginInfo = currentLoginInfo;
	}

	public ChatBaseEvent getChatBaseEvent()
	{
		return chatBaseEvent;
	}

	public void setChatBaseEvent(ChatBaseEvent chatBaseEvent)
	{
		this.chatBaseEvent = chatBaseEvent;
	}

	public ChatMessageEvent getChatMessageEvent()
	{
		return chatMessageEvent;
	}

	public void setChatMessageEvent(ChatMessageEvent chatMessageEvent)
	{
		this.chatMessageEvent = chatMessageEvent;
	}

	public MessageQoSEvent getMessageQoSEvent()
	{
		return messageQoSEvent;
	}

	public void setMessageQoSEvent(MessageQoSEvent messageQoSEvent)
	{
		this.messageQoSEvent = messageQoSEvent;
	}
}
