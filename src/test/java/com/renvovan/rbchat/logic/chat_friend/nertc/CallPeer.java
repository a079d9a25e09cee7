package com.renvovan.rbchat.logic.chat_friend.nertc;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The other side of a call in the tests: a second user on the server stand-in, speaking the IM
 * wire format (one JSON packet a line) and the RTC rooms (/rtc/) directly, the way the app's
 * stand-ins do. It keeps every app packet it receives.
 */
class CallPeer
{
	private static final int LOGIN = 0, HEARTBEAT = 1, DATA = 2, ACK = 4;

	final String uid;
	private final Socket socket;
	private final Writer out;
	private final Gson gson = new Gson();
	private final List<JsonObject> received = new ArrayList<>();
	private volatile boolean closed;

	CallPeer(StubServer server, Store.User user) throws IOException
	{
		uid = user.uid;
		String token = UUID.randomUUID().toString();
		synchronized (server.store)
		{
			server.store.tokens.put(token, uid);
		}
		socket = new Socket("127.0.0.1", server.setting("im.port", 7901));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		JsonObject login = new JsonObject();
		login.addProperty("loginUserId", uid);
		login.addProperty("loginToken", token);
		send(packet(LOGIN, null, "0", login.toString(), 0, false));
		Thread reader = new Thread(this::read, "call-peer-" + uid);
		reader.setDaemon(true);
		reader.start();
		Thread beat = new Thread(() -> {
			while (!closed)
			{
				try
				{
					Thread.sleep(3000);
					send(packet(HEARTBEAT, null, "0", null, 0, false));
				}
				catch (Throwable e)
				{
					return;
				}
			}
		}, "call-peer-heartbeat-" + uid);
		beat.setDaemon(true);
		beat.start();
	}

	/** A call signal as the app sends it: {"cy","m":{"roomId"},"f","t"}. */
	void signal(int typeu, String to, long roomId)
	{
		JsonObject m = new JsonObject();
		m.addProperty("roomId", roomId);
		JsonObject body = new JsonObject();
		body.addProperty("cy", 0);
		body.add("m", m);
		body.addProperty("f", uid);
		body.addProperty("t", to);
		send(packet(DATA, UUID.randomUUID().toString(), to, body.toString(), typeu, true));
	}

	/** The body of the first app packet of typeu received, or null. */
	synchronized JsonObject received(int typeu)
	{
		for (JsonObject p : received)
		{
			if (p.get("typeu").getAsInt() == typeu)
				return JsonParser.parseString(p.get("dataContent").getAsString()).getAsJsonObject();
		}
		return null;
	}

	/** The call record (a chat message of type 9) received, as its VoipRecordMeta JSON, or null. */
	synchronized JsonObject record()
	{
		for (JsonObject p : received)
		{
			if (p.get("typeu").getAsInt() != 3)
				continue;
			JsonObject body = JsonParser.parseString(p.get("dataContent").getAsString()).getAsJsonObject();
			if (body.get("ty").getAsInt() == 9)
				return JsonParser.parseString(body.get("m").getAsString()).getAsJsonObject();
		}
		return null;
	}

	/** Enters the RTC room, as NERtcEx.joinChannel does. */
	JsonObject join(long roomId, boolean video) throws IOException
	{
		JsonObject b = room(roomId);
		b.addProperty("video", video);
		return rtc("join", b);
	}

	/** Turns the camera on or off in the room, as NERtcEx.enableLocalVideo does. */
	void video(long roomId, boolean on) throws IOException
	{
		JsonObject b = room(roomId);
		b.addProperty("video", on);
		rtc("video", b);
	}

	void leave(long roomId) throws IOException
	{
		rtc("leave", room(roomId));
	}

	/** The room's members: uid -> camera on. */
	JsonObject members(long roomId) throws IOException
	{
		JsonObject b = room(roomId);
		b.addProperty("since", -1);
		return rtc("wait", b).getAsJsonObject("members");
	}

	void close()
	{
		closed = true;
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
		}
	}

	private JsonObject room(long roomId)
	{
		JsonObject b = new JsonObject();
		b.addProperty("channel", String.valueOf(roomId));
		b.addProperty("uid", uid);
		return b;
	}

	private static JsonObject rtc(String op, JsonObject body) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/rtc/" + op).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream o = c.getOutputStream())
		{
			o.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream())
		{
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private JsonObject packet(int type, String fp, String to, String data, int typeu, boolean qos)
	{
		JsonObject p = new JsonObject();
		p.addProperty("type", type);
		p.addProperty("fp", fp);
		p.addProperty("from", uid);
		p.addProperty("to", to);
		p.addProperty("dataContent", data);
		p.addProperty("typeu", typeu);
		p.addProperty("qos", qos);
		return p;
	}

	private synchronized void send(JsonObject p)
	{
		try
		{
			out.write(gson.toJson(p));
			out.write('\n');
			out.flush();
		}
		catch (IOException e)
		{
			throw new AssertionError("the peer's IM link broke", e);
		}
	}

	private void read()
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				JsonObject p = JsonParser.parseString(line).getAsJsonObject();
				if (p.get("type").getAsInt() != DATA)
					continue;
				send(packet(ACK, null, "0", p.get("fp").getAsString(), 0, false));
				synchronized (this)
				{
					received.add(p);
				}
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}
}
