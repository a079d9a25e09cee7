/*
 * Stand-in for the IM client library's TCP link (net.renvovan.mobileimsdk), which no registry
 * serves. The wire format is this replacement's own: one JSON Protocal per line, UTF-8, spoken by
 * stubs/server (stubserver.ImServer). After a login the link sends heartbeats, notices a silent
 * server after three heartbeat intervals, and reconnects and logs in again until logout, release
 * or kick-out.
 */
package net.renvovan.mobileimsdk.android.core;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;
import net.renvovan.mobileimsdk.android.conf.ConfigEntity;
import net.renvovan.mobileimsdk.android.event.ChatBaseEvent;
import net.renvovan.mobileimsdk.android.event.ChatMessageEvent;
import net.renvovan.mobileimsdk.android.event.MessageQoSEvent;
import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;
import net.renvovan.mobileimsdk.server.protocal.LoginInfo;
import net.renvovan.mobileimsdk.server.protocal.Protocal;
import net.renvovan.mobileimsdk.server.protocal.s.PKickoutInfo;

public class ServerLink
{
	private static final String TAG = "ServerLink";
	private static final int CONNECT_TIMEOUT = 5000;

	private static final ServerLink instance = new ServerLink();

	private final Gson gson = new Gson();
	private ScheduledExecutorService timer;
	private volatile Socket socket;
	private Writer out;
	private volatile boolean loggedIn;
	/** Set by a successful login; cleared by logout, release and kick-out. */
	private volatile boolean autoReconnect;
	private volatile long lastReceived, lastSent, lastAttempt;

	public static ServerLink getInstance()
	{
		return instance;
	}

	public synchronized void start()
	{
		if (timer != null)
			return;
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "im-timer");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
	}

	public synchronized void stop()
	{
		close();
		if (timer != null)
			timer.shutdownNow();
		timer = null;
	}

	public boolean isConnected()
	{
		return socket != null;
	}

	boolean isLoggedIn()
	{
		return loggedIn;
	}

	/** Opens a new link (dropping any old one) and sends the login packet. */
	synchronized boolean login(LoginInfo info)
	{
		close();
		lastAttempt = System.currentTimeMillis();
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(ConfigEntity.serverIP, ConfigEntity.serverPort), CONNECT_TIMEOUT);
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		}
		catch (IOException | IllegalArgumentException e)
		{
			Log.w(TAG, "cannot reach " + ConfigEntity.serverIP + ":" + ConfigEntity.serverPort + ": " + e);
			try
			{
				s.close();
			}
			catch (IOException ignored)
			{
			}
			return false;
		}
		socket = s;
		lastReceived = System.currentTimeMillis();
		Thread reader = new Thread(() -> read(s), "im-reader");
		reader.setDaemon(true);
		reader.start();
		return send(new Protocal(Protocal.LOGIN, gson.toJson(info), info.getLoginUserId(), "0", false, null, 0));
	}

	/** Closes the link without reporting it and without reconnecting. */
	synchronized void close()
	{
		autoReconnect = false;
		drop();
	}

	private synchronized void drop()
	{
		loggedIn = false;
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
		socket = null;
		out = null;
	}

	boolean send(Protocal p)
	{
		Writer w;
		Socket s;
		synchronized (this)
		{
			w = out;
			s = socket;
		}
		if (w == null)
			return false;
		String line = gson.toJson(p);
		if (ClientCoreSDK.DEBUG)
			Log.d(TAG, ">> " + line);
		try
		{
			synchronized (w)
			{
				w.write(line);
				w.write('\n');
				w.flush();
			}
			lastSent = System.currentTimeMillis();
			return true;
		}
		catch (IOException e)
		{
			linkLost(s);
			return false;
		}
	}

	private void read(Socket s)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				lastReceived = System.currentTimeMillis();
				if (ClientCoreSDK.DEBUG)
					Log.d(TAG, "<< " + line);
				handle(gson.fromJson(line, Protocal.class));
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "link read ended: " + e);
		}
		linkLost(s);
	}

	/** Reports a broken link once, if s is still the current one; the timer then reconnects. */
	private void linkLost(Socket s)
	{
		synchronized (this)
		{
			if (s == null || s != socket)
				return;
			drop();
		}
		base(e -> e.onLinkClose(-1));
	}

	private void handle(Protocal p)
	{
		switch (p.getType())
		{
			case Protocal.LOGIN_RESPONSE:
			{
				int code = p.getTypeu();
				loggedIn = code == 0;
				autoReconnect = loggedIn;
				if (code != 0)
					close();
				base(e -> e.onLoginResponse(code));
				break;
			}
			case Protocal.DATA:
			{
				String fp = p.getFp();
				if (p.isQoS())
					send(new Protocal(Protocal.ACK, fp, ClientCoreSDK.getInstance().getCurrentLoginUserId(), "0", false, null, 0));
				if (fp != null && !QoS4ReciveDaemon.getInstance().addRecieved(fp))
				{
					Log.d(TAG, "dropped a packet already received, fp=" + fp);
					break;
				}
				message(e -> e.onRecieveMessage(fp, p.getFrom(), p.getDataContent(), p.getTypeu()));
				break;
			}
			case Protocal.ACK:
			{
				String fp = p.getDataContent();
				// told after the app's background tasks queued so far, the one that sent the packet
				// among them, have handed on their results: the app lists a sent message only then,
				// and over loopback the ACK can come back before (a real network's round trip is longer)
				if (QoS4SendDaemon.getInstance().remove(fp))
					AsyncTask.SERIAL_EXECUTOR.execute(() -> qos(e -> e.messagesBeReceived(fp)));
				break;
			}
			case Protocal.KICKOUT:
			{
				PKickoutInfo info = gson.fromJson(p.getDataContent(), PKickoutInfo.class);
				close();
				base(e -> e.onKickout(info));
				break;
			}
			case Protocal.ERROR:
				message(e -> e.onErrorResponse(p.getTypeu(), p.getDataContent()));
				break;
			default:
				break;
		}
	}

	/** Every second: heartbeat, silent-server check, QoS resends, reconnect. */
	private void tick()
	{
		long now = System.currentTimeMillis();
		long interval = ConfigEntity.getHeartbeatInterval();
		Socket s;
		synchronized (this)
		{
			s = socket;
		}
		if (s != null && now - lastReceived > 3 * interval)
			linkLost(s);
		else if (loggedIn && now - lastSent >= interval)
			send(new Protocal(Protocal.HEARTBEAT, null, ClientCoreSDK.getInstance().getCurrentLoginUserId(), "0", false, null, 0));
		QoS4SendDaemon.getInstance().check(this, now);
		LoginInfo info = ClientCoreSDK.getInstance().getCurrentLoginInfo();
		if (s == null && autoReconnect && info != null && now - lastAttempt >= interval)
		{
			synchronized (this)
			{
				if (socket == null && autoReconnect)
				{
					// login() clears autoReconnect: a failed attempt is tried again next interval
					login(info);
					autoReconnect = true;
				}
			}
		}
	}

	/** The app's listeners are called on the main thread; they may be unset (null). */
	static void base(Consumer<ChatBaseEvent> call)
	{
		MBThreadPoolExecutor.runOnMainThread(() -> {
			ChatBaseEvent e = ClientCoreSDK.getInstance().getChatBaseEvent();
			if (e != null)
				call.accept(e);
		});
	}

	static void message(Consumer<ChatMessageEvent> call)
	{
		MBThreadPoolExecutor.runOnMainThread(() -> {
			ChatMessageEvent e = ClientCoreSDK.getInstance().getChatMessageEvent();
			if (e != null)
				call.accept(e);
		});
	}

	static void qos(Consumer<MessageQoSEvent> call)
	{
		MBThreadPoolExecutor.runOnMainThread(() -> {
			MessageQoSEvent e = ClientCoreSDK.getInstance().getMessageQoSEvent();
			if (e != null)
				call.accept(e);
		});
	}
}
