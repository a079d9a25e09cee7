/*
 * Part of the stand-in for the app's servers (see StubServer): the calls that fill the app's caches.
 * The roster (1008-2-7), the offline chat messages of one friend (1008-4-8), the chat history since
 * a time (1008-26-8, one-to-one by "luid" or one group by "gid"), the friend requests not yet
 * answered (1008-4-7), and the user's collects of the lan API (service/getMyCollect,
 * service/collectByMember, service/delMyCollect). Answers come from the store: the relayed
 * messages, the friendships and friend requests that other calls record, and the collects added
 * here.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelCalls implements StubServer.Calls
{
	/** uid -> its collects (CollectResponse.Item JSON), oldest first */
	private final Map<String, List<JsonObject>> collects = new HashMap<>();
	private int lastCollectId = 0;

	@Override
	public void register(StubServer server)
	{
		Store store = server.store;

		// uid -> the friends (UserEntity JSON as FriendCalls.userSeenBy shows them: liveStatus 1 for
		// those online, and uid's remarks)
		server.rest("1008-2-7", call -> {
			List<JsonObject> roster = new ArrayList<>();
			for (String uid : store.friendsOf(call.newData))
				roster.add(FriendCalls.userSeenBy(server, call.newData, store.users.get(uid)));
			return StubServer.Answer.json(roster);
		});

		// {user_uid, from_user_uid} -> the chat messages (OfflineMsgDTO JSON) from from_user_uid that
		// user_uid has not received, but for those on their way to its session; they count as
		// received once handed out
		server.rest("1008-4-8", call -> {
			JsonObject q = call.json();
			String uid = AccountCalls.str(q, "user_uid");
			String fromUid = AccountCalls.str(q, "from_user_uid");
			List<JsonObject> rows = new ArrayList<>();
			for (Store.Msg m : store.messages)
			{
				if ((m.typeu == 3 || m.typeu == 42 || m.typeu == 44) && m.undelivered.contains(uid)
						&& !server.im.inFlight(m, uid) && (fromUid == null || fromUid.equals(m.from)))
				{
					rows.add(offlineMsg(store, m, uid));
					m.undelivered.remove(uid);
				}
			}
			return StubServer.Answer.json(rows);
		});

		// {luid, ruid, starttimestamp} -> the one-to-one chat messages of luid (with ruid only, if
		// given) since starttimestamp; {gid, starttimestamp} -> the messages of group gid since then.
		// Each is a row of strings (see historyRow and groupHistoryRow).
		server.rest("1008-26-8", call -> {
			JsonObject q = call.json();
			long since = q.has("starttimestamp") ? q.get("starttimestamp").getAsLong() : 0;
			String gid = AccountCalls.str(q, "gid");
			String luid = AccountCalls.str(q, "luid");
			String ruid = AccountCalls.str(q, "ruid");
			List<String[]> rows = new ArrayList<>();
			for (Store.Msg m : store.messages)
			{
				if (m.time < since)
					continue;
				if (gid != null)
				{
					if (m.typeu == 44 && gid.equals(m.to))
						rows.add(groupHistoryRow(store, m));
				}
				else if (m.typeu == 3 && ((luid.equals(m.from) && (ruid == null || ruid.equals(m.to)))
						|| (luid.equals(m.to) && (ruid == null || ruid.equals(m.from)))))
				{
					rows.add(historyRow(store, m));
				}
			}
			return StubServer.Answer.json(rows);
		});

		// uid -> the users (UserEntity JSON, ex1 = the greeting, ex10 = the request time in ms) whose
		// friend requests to uid are not answered yet, newest first
		server.rest("1008-4-7", call -> {
			List<JsonObject> rows = new ArrayList<>();
			for (Store.FriendRequest r : store.friendRequestsTo(call.newData))
				rows.add(0, FriendCalls.requestSeenBy(server, call.newData, r));
			return StubServer.Answer.json(rows);
		});

		server.api("service/getMyCollect", body -> {
			List<JsonObject> mine = collects.get(AccountCalls.str(body, "user_uid"));
			return StubServer.ok(mine == null ? new ArrayList<JsonObject>() : mine);
		});

		server.api("service/collectByMember", body -> {
			JsonObject item = new JsonObject();
			item.addProperty("collect_id", ++lastCollectId);
			item.add("fingerprint", body.get("fingerprint"));
			item.add("msg_content", body.get("msg_content"));
			item.add("msg_type", body.get("msg_type"));
			collects.computeIfAbsent(AccountCalls.str(body, "user_uid"), k -> new ArrayList<>()).add(item);
			return StubServer.ok(null);
		});

		server.api("service/delMyCollect", body -> {
			List<JsonObject> mine = collects.get(AccountCalls.str(body, "user_uid"));
			int id = body.get("collect_id").getAsInt();
			if (mine == null || !mine.removeIf(item -> item.get("collect_id").getAsInt() == id))
				return StubServer.refuse(1, "no collect " + id);
			return StubServer.ok(null);
		});
	}

	private static String nickname(Store store, String uid)
	{
		Store.User u = store.users.get(uid);
		return u == null || !u.info.has("nickname") ? null : u.info.get("nickname").getAsString();
	}

	/** A relayed message as OfflineMsgDTO JSON for the user uid; the quote fields come from its body. */
	private static JsonObject offlineMsg(Store store, Store.Msg m, String uid)
	{
		JsonObject body = JsonParser.parseString(m.data).getAsJsonObject();
		JsonObject dto = new JsonObject();
		for (Map.Entry<String, JsonElement> e : body.entrySet())
		{
			if (e.getKey().startsWith("quote_"))
				dto.add(e.getKey(), e.getValue());
		}
		dto.addProperty("user_uid", m.from);
		dto.addProperty("friend_user_uid", uid);
		dto.addProperty("msg_type", body.get("ty").getAsInt());
		dto.add("msg_content", body.get("m"));
		dto.addProperty("msg_content2", m.fp);
		dto.addProperty("history_time2", String.valueOf(m.time));
		dto.addProperty("state", m.from.equals(uid) ? 1 : 0);
		if (m.typeu == 44)
		{
			Store.Group g = store.groups.get(m.to);
			dto.addProperty("chat_type", "2");
			dto.addProperty("group_id", m.to);
			if (g != null && g.info.has("g_name"))
				dto.add("group_name", g.info.get("g_name"));
			dto.add("nickName", body.get("nickName"));
			dto.add("parent_fp", body.get("parentFp"));
			dto.add("be_at", body.has("at") ? body.get("at") : new JsonArray());
		}
		else
		{
			dto.addProperty("chat_type", body.has("cy") ? body.get("cy").getAsString() : "0");
			dto.addProperty("nickName", m.typeu == 42 ? AccountCalls.str(body, "nickName") : nickname(store, m.from));
			dto.addProperty("parent_fp", m.fp);
		}
		return dto;
	}

	/**
	 * A one-to-one message as a history row: [0] sender, [1] receiver, [2] chat mode (the body's
	 * "cy", 3 = private), [3] message type, [4] content, [5] time in ms, [6] fingerprint, [9] the
	 * sender's nickname.
	 */
	private static String[] historyRow(Store store, Store.Msg m)
	{
		JsonObject body = JsonParser.parseString(m.data).getAsJsonObject();
		String[] row = new String[10];
		row[0] = m.from;
		row[1] = m.to;
		row[2] = body.has("cy") ? body.get("cy").getAsString() : "0";
		row[3] = body.get("ty").getAsString();
		row[4] = AccountCalls.str(body, "m");
		row[5] = String.valueOf(m.time);
		row[6] = m.fp;
		row[9] = nickname(store, m.from);
		return row;
	}

	/**
	 * A group message as a history row: [0] sender, [1] group id, [2] "2", [3] message type,
	 * [4] content, [5] time in ms, [6] the body's parent fingerprint, [7] the fingerprint it was
	 * sent with, [9] the group's name, [15] the sender's nickname in the group.
	 */
	private static String[] groupHistoryRow(Store store, Store.Msg m)
	{
		JsonObject body = JsonParser.parseString(m.data).getAsJsonObject();
		Store.Group g = store.groups.get(m.to);
		String[] row = new String[16];
		row[0] = m.from;
		row[1] = m.to;
		row[2] = "2";
		row[3] = body.get("ty").getAsString();
		row[4] = AccountCalls.str(body, "m");
		row[5] = String.valueOf(m.time);
		row[6] = AccountCalls.str(body, "parentFp");
		row[7] = m.fp;
		row[9] = g != null && g.info.has("g_name") ? g.info.get("g_name").getAsString() : null;
		row[15] = AccountCalls.str(body, "nickName");
		return row;
	}
}
