/*
 * Part of the stand-in for the app's servers (see StubServer): the rooms of the RTC engine
 * stand-in (stubs/java, com.netease.lava.nertc.sdk.NERtcEx). A room is a channel name with its
 * members (uid -> camera on) and a version that grows with each change. Calls, POST JSON
 * {"channel","uid",...} under /rtc/: join {video}, leave, video {video}, and wait {since}, which
 * answers once the version is past "since" (or after 20 s). Each answers the room:
 * {"version":n,"members":{uid:video}}. No media passes here.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RtcCalls implements StubServer.Calls
{
	private static final long WAIT_MS = 20000;

	private static final class Room
	{
		long version;
		final Map<String, Boolean> members = new LinkedHashMap<>();
	}

	private final Map<String, Room> rooms = new HashMap<>();

	@Override
	public void register(StubServer server)
	{
		server.page("/rtc/", this::handle);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String op = ex.getRequestURI().getPath().substring("/rtc/".length());
		JsonObject answer;
		try
		{
			JsonObject body = JsonParser.parseString(StubServer.readBody(ex)).getAsJsonObject();
			answer = call(op, body.get("channel").getAsString(), body.get("uid").getAsString(), body);
		}
		catch (Exception e)
		{
			System.out.println("[stubserver] rtc " + op + ": " + e);
			StubServer.reply(ex, 400, "text/plain; charset=UTF-8", String.valueOf(e));
			return;
		}
		StubServer.reply(ex, 200, "application/json; charset=UTF-8", answer.toString());
	}

	private synchronized JsonObject call(String op, String channel, String uid, JsonObject body) throws InterruptedException
	{
		Room room = op.equals("join") ? rooms.computeIfAbsent(channel, c -> new Room()) : rooms.getOrDefault(channel, new Room());
		switch (op)
		{
			case "join":
				room.members.put(uid, body.get("video").getAsBoolean());
				changed(room);
				break;
			case "video":
				if (room.members.replace(uid, body.get("video").getAsBoolean()) != null)
					changed(room);
				break;
			case "leave":
				room.members.remove(uid);
				changed(room);
				if (room.members.isEmpty())
					rooms.remove(channel);
				break;
			case "wait":
				long since = body.get("since").getAsLong();
				long until = System.currentTimeMillis() + WAIT_MS;
				while (room.version <= since && room.members.containsKey(uid) && System.currentTimeMillis() < until)
					wait(Math.max(1, until - System.currentTimeMillis()));
				break;
			default:
				throw new IllegalArgumentException("no rtc call " + op);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("version", room.version);
		JsonObject members = new JsonObject();
		room.members.forEach(members::addProperty);
		answer.add("members", members);
		return answer;
	}

	private void changed(Room room)
	{
		room.version++;
		notifyAll();
	}
}
