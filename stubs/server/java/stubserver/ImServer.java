/*
 * Part of the stand-in for the app's servers (see StubServer): the IM server. Wire format: one
 * JSON packet per line over TCP, the same as the IM client stand-in's Protocal
 * (stubs/java/net/renvovan/mobileimsdk). It checks logins against the tokens that the HTTP login
 * handed out, answers heartbeats, acknowledges every QoS packet, kicks an older session of the
 * same uid (code 1), tells a user's friends when it comes online (typeu 1) or goes offline
 * (typeu 2), and hands app data to the handler of its typeu (see RelayCalls and the other *Calls).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImServer
{
	static final int LOGIN = 0, HEARTBEAT = 1, DATA = 2, LOGOUT = 3, ACK = 4, LOGIN_RESPONSE = 5, KICKOUT = 6, ERROR = 7;
	/** Login answers as the app reads them; error codes are this stand-in's own. */
	static final int LOGIN_OK = 0, TOKEN_REFUSED = 1025, NOT_LOGGED_IN = 301, NOT_HANDLED = 302;

	/** Handles the app data of one typeu that a logged-in client sent; called with the store locked. */
	public interface DataHandler
	{
		void handle(Session from, Packet p) throws Exception;
	}

	/** One packet; the field names are those of the client's Protocal. */
	public static final class Packet
	{
		int type;
		String fp, from, to, dataContent;
		int typeu;
		boolean qos;

		Packet(int type, String fp, String from, String to, String dataContent, int typeu, boolean qos)
		{
			this.type = type;
			this.fp = fp;
			this.from = from;
			this.to = to;
			this.dataContent = dataContent;
			this.typeu = typeu;
			this.qos = qos;
		}

		public String fp()
		{
			return fp;
		}

		public String to()
		{
			return to;
		}

		public String data()
		{
			return dataContent;
		}

		public int typeu()
		{
			return typeu;
		}

		/** The data as a JSON object (the app's message bodies). */
		public JsonObject json()
		{
			return JsonParser.parseString(dataContent).getAsJsonObject();
		}
	}

	public final class Session
	{
		private final Socket socket;
		private final Writer out;
		private volatile String uid;
		private volatile long lastReceived = System.currentTimeMillis();

		Session(Socket socket) throws IOException
		{
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		public String uid()
		{
			return uid;
		}

		public void error(int code, String message)
		{
			send(new Packet(ERROR, null, "0", uid, message, code, false));
		}

		synchronized void send(Packet p)
		{
			try
			{
				out.write(gson.toJson(p));
				out.write('\n');
				out.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}

		void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	private static final class Pending
	{
		final Store.Msg msg;
		final String uid;
		final Session session;

		Pending(Store.Msg msg, String uid, Session session)
		{
			this.msg = msg;
			this.uid = uid;
			this.session = session;
		}
	}

	private final Gson gson = new Gson();
	private final StubServer server;
	private final Store store;
	private final Map<Integer, DataHandler> handlers = new HashMap<>();
	/** uid -> its current session; guarded by the store's lock */
	private final Map<String, Session> online = new HashMap<>();
	/** fingerprint of a delivered packet -> the message and the uid that has to acknowledge it */
	private final Map<String, Pending> awaiting = new HashMap<>();
	private ServerSocket listener;
	private ScheduledExecutorService timer;

	ImServer(StubServer server)
	{
		this.server = server;
		this.store = server.store;
	}

	/** Adds the handler of the app data of one typeu. */
	public void on(int typeu, DataHandler handler)
	{
		handlers.put(typeu, handler);
	}

	void start(String host, int port) throws IOException
	{
		listener = new ServerSocket(port, 50, InetAddress.getByName(host));
		long timeout = server.setting("im.timeout", 15000);
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.scheduleWithFixedDelay(() -> closeSilent(timeout), 1, 1, TimeUnit.SECONDS);
		Thread t = new Thread(this::accept, "stub-im-accept");
		t.setDaemon(true);
		t.start();
	}

	void stop()
	{
		try
		{
			listener.close();
		}
		catch (IOException ignored)
		{
		}
		timer.shutdownNow();
		synchronized (store)
		{
			for (Session s : new ArrayList<>(online.values()))
				s.close();
		}
	}

	public int port()
	{
		return listener.getLocalPort();
	}

	public boolean isOnline(String uid)
	{
		return online.containsKey(uid);
	}

	/** The uids of the users online now. */
	public List<String> onlineUids()
	{
		return new ArrayList<>(online.keySet());
	}

	/** Sends a notice of the server (from "0") to uid if it is online; false if it is not. */
	public boolean push(String uid, int typeu, String data)
	{
		Session s = online.get(uid);
		if (s == null)
			return false;
		s.send(new Packet(DATA, UUID.randomUUID().toString(), "0", uid, data, typeu, true));
		return true;
	}

	/** Delivers a stored message to uid as typeu; it stays undelivered until uid acknowledges it. */
	public void deliver(Store.Msg m, String uid, String fp, int typeu)
	{
		m.undelivered.add(uid);
		Session s = online.get(uid);
		if (s == null)
			return;
		awaiting.put(fp, new Pending(m, uid, s));
		s.send(new Packet(DATA, fp, m.from, uid, m.data, typeu, true));
	}

	/** Whether m is on its way to uid's current session, its ACK not come yet (not an offline message then). */
	public boolean inFlight(Store.Msg m, String uid)
	{
		Session s = online.get(uid);
		return s != null && awaiting.values().stream().anyMatch(p -> p.msg == m && p.session == s);
	}

	private void accept()
	{
		while (!listener.isClosed())
		{
			try
			{
				Session s = new Session(listener.accept());
				Thread t = new Thread(() -> read(s), "stub-im-session");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	private void read(Session s)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				s.lastReceived = System.currentTimeMillis();
				Packet p = gson.fromJson(line, Packet.class);
				synchronized (store)
				{
					handle(s, p);
				}
			}
		}
		catch (Exception e)
		{
			// the link broke
		}
		s.close();
		synchronized (store)
		{
			goOffline(s);
		}
	}

	private void handle(Session s, Packet p) throws Exception
	{
		switch (p.type)
		{
			case LOGIN:
				login(s, JsonParser.parseString(p.dataContent).getAsJsonObject());
				break;
			case HEARTBEAT:
				s.send(new Packet(HEARTBEAT, null, "0", s.uid, null, 0, false));
				break;
			case LOGOUT:
				goOffline(s);
				s.close();
				break;
			case ACK:
				Pending pd = awaiting.remove(p.dataContent);
				if (pd != null && pd.uid.equals(s.uid))
					pd.msg.undelivered.remove(s.uid);
				break;
			case DATA:
				data(s, p);
				break;
			default:
				break;
		}
	}

	private void login(Session s, JsonObject info)
	{
		String uid = info.has("loginUserId") ? info.get("loginUserId").getAsString() : null;
		String token = info.has("loginToken") ? info.get("loginToken").getAsString() : null;
		if (uid == null || !uid.equals(store.tokens.get(token)))
		{
			s.send(new Packet(LOGIN_RESPONSE, null, "0", uid, null, TOKEN_REFUSED, false));
			s.close();
			return;
		}
		s.uid = uid;
		Session old = online.put(uid, s);
		if (old != null && old != s)
		{
			JsonObject kick = new JsonObject();
			kick.addProperty("code", 1);
			kick.addProperty("reason", "the same account logged in again");
			old.send(new Packet(KICKOUT, null, "0", uid, kick.toString(), 0, false));
			old.close();
		}
		s.send(new Packet(LOGIN_RESPONSE, null, "0", uid, null, LOGIN_OK, false));
		if (old == null)
			presence(uid, 1);
	}

	private void data(Session s, Packet p) throws Exception
	{
		if (s.uid == null)
		{
			s.error(NOT_LOGGED_IN, "not logged in");
			return;
		}
		if (p.qos && p.fp != null)
			s.send(new Packet(ACK, null, "0", s.uid, p.fp, 0, false));
		Store.Msg known = p.fp == null ? null : store.messagesByFp.get(p.fp);
		if (known != null && known.from.equals(s.uid))
			return; // a resend of a packet already handled
		DataHandler h = handlers.get(p.typeu);
		if (h == null)
			s.error(NOT_HANDLED, "the stub server has no handler for typeu " + p.typeu);
		else
			h.handle(s, p);
	}

	private void goOffline(Session s)
	{
		if (s.uid != null && online.get(s.uid) == s)
		{
			online.remove(s.uid);
			presence(s.uid, 2);
		}
	}

	/** typeu 1 (online) or 2 (offline) with the uid, to each of its friends that is online. */
	private void presence(String uid, int typeu)
	{
		for (String friend : store.friendsOf(uid))
			push(friend, typeu, uid);
	}

	private void closeSilent(long timeout)
	{
		long now = System.currentTimeMillis();
		synchronized (store)
		{
			for (Session s : new ArrayList<>(online.values()))
			{
				if (now - s.lastReceived > timeout)
					s.close();
			}
		}
	}
}
