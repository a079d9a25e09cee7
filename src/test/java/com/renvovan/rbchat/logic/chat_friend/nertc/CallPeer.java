package com.renvovan.rbchat.logic.chat_friend.nertc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rbchat.OtherUserLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The other side of a call in the tests: a friend's IM link (OtherUserLink) sending the call
 * signals as the app does, and its presence in the RTC rooms (/rtc/ of the server stand-in) as the
 * RTC stand-in holds it.
 */
class CallPeer
{
	final String uid;
	private final OtherUserLink link;

	CallPeer(StubServer server, Store.User user) throws Exception
	{
		uid = user.uid;
		link = new OtherUserLink(server, user);
	}

	/** A call signal as the app sends it: {"cy","m":{"roomId"},"f","t"}. */
	void signal(int typeu, String to, long roomId) throws IOException
	{
		JsonObject m = new JsonObject();
		m.addProperty("roomId", roomId);
		JsonObject body = new JsonObject();
		body.addProperty("cy", 0);
		body.add("m", m);
		body.addProperty("f", uid);
		body.addProperty("t", to);
		link.send(typeu, to, body);
	}

	/** The body of the first packet of typeu received, or null. */
	JsonObject received(int typeu)
	{
		return link.received(typeu).stream().findFirst().map(d -> JsonParser.parseString(d).getAsJsonObject()).orElse(null);
	}

	/** The call record (a chat message of type 9) received, as its VoipRecordMeta JSON, or null. */
	JsonObject record()
	{
		for (String data : link.received(3))
		{
			JsonObject body = JsonParser.parseString(data).getAsJsonObject();
			if (body.get("ty").getAsInt() == 9)
				return JsonParser.parseString(body.get("m").getAsString()).getAsJsonObject();
		}
		return null;
	}

	/** Enters the RTC room. */
	void join(long roomId, boolean video) throws IOException
	{
		JsonObject b = room(roomId);
		b.addProperty("video", video);
		rtc("join", b);
	}

	/** Turns the camera on or off in the room. */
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

	void close() throws IOException
	{
		link.close();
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
}
