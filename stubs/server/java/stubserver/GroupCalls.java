/*
 * Part of the stand-in for the app's servers (see StubServer): groups. The groups of a user
 * (1016-25-7), a group's info as a user sees it (1016-25-8) and its members (1016-25-9); create
 * (1016-24-7), rename (1016-24-8), one's nickname in the group (1016-24-9), notice (1016-24-22),
 * remove members or quit (1016-24-23), invite or join (1016-24-24), transfer (1016-24-25) and
 * dismiss (1016-24-26); the lan API's group/setGroupSetting, set/delAdministrator and
 * set/delEstoppel; the group avatar's registration (form POST /group_avatar_upload, the image
 * itself is in the object store). Each change pushes its IM notice: 46 (you are in the group, the
 * group as you see it) to new members, the creator included; 47 (a system tip, ty 90; a mute tip
 * holds "禁言", the word the app looks for) to the members; 48 (dismissed), 49 (you were removed),
 * 50 (members were removed) and 51 (renamed). In a member row is_manager is 1 for a manager and 2
 * for the owner. The lan calls answer an empty object as their data (the app's callbacks take a
 * non-null one).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupCalls implements StubServer.Calls
{
	static final int OWNER = 2, MANAGER = 1;
	static final String[] MENUS = {"is_silence", "is_show_nickname", "is_hide_all", "isNeedAudit", "is_hide_normal", "no_add_friend", "no_exit"};

	@Override
	public void register(StubServer server)
	{
		Store store = server.store;
		ImServer im = server.im;

		// uid -> its groups
		server.rest("1016-25-7", call -> {
			JsonArray answer = new JsonArray();
			for (Store.Group g : store.groups.values())
			{
				if (g.members.containsKey(call.newData))
					answer.add(groupSeenBy(g, call.newData));
			}
			return StubServer.Answer.ok(answer.toString());
		});

		// {gid, my_user_id} -> the group as my_user_id sees it; null if there is no such group
		server.rest("1016-25-8", call -> {
			JsonObject q = call.json();
			Store.Group g = store.groups.get(AccountCalls.str(q, "gid"));
			return StubServer.Answer.ok(g == null ? null : groupSeenBy(g, AccountCalls.str(q, "my_user_id")).toString());
		});

		// gid -> its members
		server.rest("1016-25-9", call -> {
			Store.Group g = store.groups.get(call.newData);
			JsonArray answer = new JsonArray();
			if (g != null)
				g.members.values().forEach(answer::add);
			return StubServer.Answer.ok(answer.toString());
		});

		// {owner_uid, owner_nickname, members: "<JSON of GroupMemberEntity rows>"} -> the new group
		// ("0" if it would have no other member); every member gets 46
		server.rest("1016-24-7", call -> {
			JsonObject q = call.json();
			String owner = AccountCalls.str(q, "owner_uid");
			List<String> uids = new ArrayList<>();
			for (JsonElement e : JsonParser.parseString(AccountCalls.str(q, "members")).getAsJsonArray())
				uids.add(AccountCalls.str(e.getAsJsonObject(), "user_uid"));
			Store.Group g = create(store, owner, uids);
			if (g == null)
				return StubServer.Answer.ok("0");
			for (String uid : g.members.keySet())
				invited(im, g, uid, AccountCalls.str(q, "owner_nickname"));
			return StubServer.Answer.ok(groupSeenBy(g, owner).toString());
		});

		// {group_name, gid, modify_by_uid, modify_by_nickname} -> "1"; the other members get 51
		server.rest("1016-24-8", call -> {
			JsonObject q = call.json();
			Store.Group g = store.groups.get(AccountCalls.str(q, "gid"));
			String uid = AccountCalls.str(q, "modify_by_uid");
			if (g == null || !g.members.containsKey(uid))
				return StubServer.Answer.ok("0");
			String name = AccountCalls.str(q, "group_name");
			g.info.addProperty("g_name", name);
			JsonObject notice = new JsonObject();
			notice.addProperty("gid", g.gid);
			notice.addProperty("nnewGroupName", name);
			notice.addProperty("notificationContent", "\"" + AccountCalls.str(q, "modify_by_nickname") + "\" renamed the group \"" + name + "\"");
			for (String member : g.members.keySet())
			{
				if (!member.equals(uid))
					im.push(member, 51, notice.toString());
			}
			return StubServer.Answer.ok("1");
		});

		// {nickname_ingroup, gid, user_uid} -> "1"
		server.rest("1016-24-9", call -> {
			JsonObject q = call.json();
			Store.Group g = store.groups.get(AccountCalls.str(q, "gid"));
			JsonObject m = g == null ? null : g.members.get(AccountCalls.str(q, "user_uid"));
			if (m == null)
				return StubServer.Answer.ok("0");
			m.addProperty("nickname_ingroup", AccountCalls.str(q, "nickname_ingroup"));
			return StubServer.Answer.ok("1");
		});

		// {g_notice, g_notice_updateuid, g_id} -> "1", or "2" if the updater is neither owner nor manager
		server.rest("1016-24-22", call -> {
			JsonObject q = call.json();
			Store.Group g = store.groups.get(AccountCalls.str(q, "g_id"));
			String uid = AccountCalls.str(q, "g_notice_updateuid");
			if (g == null || role(g, uid) == 0)
				return StubServer.Answer.ok("2");
			g.info.addProperty("g_notice", AccountCalls.str(q, "g_notice"));
			g.info.addProperty("g_notice_updateuid", uid);
			g.info.addProperty("g_notice_updatenick", nickname(store, uid));
			g.info.addProperty("g_notice_updatetime", Store.now());
			return StubServer.Answer.ok("1");
		});

		// {del_opr_uid, del_opr_nickname, gid, members: "[[gid, uid, nick], ...]"} -> "1": those
		// removed get 49, the others 50. Only oneself (quit) or, by the owner or a manager, members
		// of a lower role may be removed; the owner cannot quit.
		server.rest("1016-24-23", call -> {
			JsonObject q = call.json();
			Store.Group g = store.groups.get(AccountCalls.str(q, "gid"));
			String opr = AccountCalls.str(q, "del_opr_uid");
			if (g == null || !g.members.containsKey(opr))
				return StubServer.Answer.ok("0");
			List<String> removed = new ArrayList<>();
			for (JsonElement row : JsonParser.parseString(AccountCalls.str(q, "members")).getAsJsonArray())
			{
				String uid = row.getAsJsonArray().get(1).getAsString();
				boolean allowed = uid.equals(opr) ? role(g, uid) != OWNER : role(g, opr) > role(g, uid);
				if (!g.members.containsKey(uid) || !allowed)
					return StubServer.Answer.ok("0");
				removed.add(uid);
			}
			String oprNick = AccountCalls.str(q, "del_opr_nickname");
			boolean quit = removed.size() == 1 && removed.get(0).equals(opr);
			for (String uid : removed)
			{
				g.members.remove(uid);
				if (!quit)
					im.push(uid, 49, tip(g, "\"" + oprNick + "\" removed you from the group"));
			}
			String text = quit ? "\"" + oprNick + "\" left the group" : "\"" + oprNick + "\" removed " + nicknames(store, removed);
			for (String uid : g.members.keySet())
				im.push(uid, 50, tip(g, text));
			return StubServer.Answer.ok("1");
		});

		// {src_from ("0" invited by a member, "1" QR code, "2" group card), invite_uid,
		// invite_nickname, invite_to_gid, members: "[[gid, uid, nick], ...]"} -> "1": the new
		// members get 46, the others 47
		server.rest("1016-24-24", call -> {
			JsonObject q = call.json();
			Store.Group g = store.groups.get(AccountCalls.str(q, "invite_to_gid"));
			String inviter = AccountCalls.str(q, "invite_uid");
			if (g == null || !g.members.containsKey(inviter))
				return StubServer.Answer.ok("0");
			List<String> added = new ArrayList<>();
			for (JsonElement row : JsonParser.parseString(AccountCalls.str(q, "members")).getAsJsonArray())
			{
				String uid = row.getAsJsonArray().get(1).getAsString();
				if (store.users.containsKey(uid) && !g.members.containsKey(uid))
				{
					g.members.put(uid, member(store, g.gid, uid, 0));
					added.add(uid);
				}
			}
			// one who joins by QR code or group card puts the group in its list itself
			if ("0".equals(AccountCalls.str(q, "src_from")))
			{
				for (String uid : added)
					invited(im, g, uid, AccountCalls.str(q, "invite_nickname"));
			}
			String text = nicknames(store, added) + " joined the group";
			for (String uid : g.members.keySet())
			{
				if (!added.contains(uid))
					im.push(uid, 47, tip(g, text));
			}
			return StubServer.Answer.ok("1");
		});

		// {old_owner_uid, new_owner_uid, new_owner_nickname, g_id} -> "1"; "2" if old_owner_uid is
		// not the owner, "3" if the new owner is not a member
		server.rest("1016-24-25", call -> {
			JsonObject q = call.json();
			Store.Group g = store.groups.get(AccountCalls.str(q, "g_id"));
			String old = AccountCalls.str(q, "old_owner_uid"), owner = AccountCalls.str(q, "new_owner_uid");
			if (g == null || role(g, old) != OWNER)
				return StubServer.Answer.ok("2");
			if (!g.members.containsKey(owner))
				return StubServer.Answer.ok("3");
			g.members.get(old).addProperty("is_manager", 0);
			g.members.get(owner).addProperty("is_manager", OWNER);
			g.info.addProperty("g_owner_user_uid", owner);
			for (String uid : g.members.keySet())
				im.push(uid, 47, tip(g, "\"" + nickname(store, owner) + "\" is now the group owner"));
			return StubServer.Answer.ok("1");
		});

		// {owner_uid, owner_nickname, g_id} -> "1", or "2" if owner_uid is not the owner; the other
		// members get 48
		server.rest("1016-24-26", call -> {
			JsonObject q = call.json();
			Store.Group g = store.groups.get(AccountCalls.str(q, "g_id"));
			String owner = AccountCalls.str(q, "owner_uid");
			if (g == null || role(g, owner) != OWNER)
				return StubServer.Answer.ok("2");
			store.groups.remove(g.gid);
			for (String uid : g.members.keySet())
			{
				if (!uid.equals(owner))
					im.push(uid, 48, tip(g, "\"" + AccountCalls.str(q, "owner_nickname") + "\" dismissed the group"));
			}
			return StubServer.Answer.ok("1");
		});

		// {token, g_id, one or more of the g_menus keys}: by the owner or a manager; is_silence
		// (mute everyone) is told to the members
		server.api("group/setGroupSetting", body -> {
			Store.Group g = store.groups.get(AccountCalls.str(body, "g_id"));
			if (g == null || role(g, store.tokens.get(AccountCalls.str(body, "token"))) == 0)
				return StubServer.refuse(1, "not a manager of the group");
			JsonObject menus = g.info.getAsJsonObject("g_menus");
			for (String m : MENUS)
			{
				if (body.has(m))
					menus.addProperty(m, body.get(m).getAsInt());
			}
			if (body.has("is_silence"))
				tipAll(im, g, body.get("is_silence").getAsInt() == 1 ? "Everyone is muted (禁言)" : "Everyone may speak again (禁言 lifted)");
			return StubServer.ok(new JsonObject());
		});

		// {owner_uid, user_uid, g_id}: the owner makes user_uid a manager or not
		server.api("group/setAdministrator", body -> setRole(store, body, MANAGER));
		server.api("group/delAdministrator", body -> setRole(store, body, 0));

		// {owner_uid, user_uid, g_id}: the owner or a manager mutes or unmutes a member of a lower role
		server.api("group/setEstoppel", body -> setMuted(store, im, body, 1));
		server.api("group/delEstoppel", body -> setMuted(store, im, body, 0));

		// form {user_uid (the gid), file_name, s3, fileSize}: the group's new avatar
		server.page("/group_avatar_upload", ex -> {
			Map<String, String> form = StubServer.parseForm(StubServer.readBody(ex));
			int status = 400;
			synchronized (store)
			{
				Store.Group g = store.groups.get(form.get("user_uid"));
				if (g != null && form.get("file_name") != null)
				{
					g.info.addProperty("avatarFileName", form.get("file_name"));
					status = 200;
				}
			}
			StubServer.reply(ex, status, "text/plain", "");
		});
	}

	/**
	 * Makes the group of owner and the users uids (unknown ones left out), named after its first
	 * three members; null if it would have no other member than the owner.
	 */
	public static Store.Group create(Store store, String owner, List<String> uids)
	{
		Store.Group g = new Store.Group(String.valueOf(100000 + store.groups.size() + 1));
		while (store.groups.containsKey(g.gid))
			g = new Store.Group(String.valueOf(Long.parseLong(g.gid) + 1));
		List<String> all = new ArrayList<>(uids);
		if (!all.contains(owner))
			all.add(owner);
		List<String> names = new ArrayList<>();
		for (String uid : all)
		{
			if (store.users.containsKey(uid) && !g.members.containsKey(uid))
			{
				g.members.put(uid, member(store, g.gid, uid, uid.equals(owner) ? OWNER : 0));
				names.add(nickname(store, uid));
			}
		}
		if (!g.members.containsKey(owner) || g.members.size() < 2)
			return null;
		g.info.addProperty("g_id", g.gid);
		g.info.addProperty("g_status", "1");
		g.info.addProperty("g_name", String.join(", ", names.subList(0, Math.min(3, names.size()))));
		g.info.addProperty("g_owner_user_uid", owner);
		g.info.addProperty("max_member_count", "500");
		g.info.addProperty("create_user_name", nickname(store, owner));
		g.info.addProperty("create_time", Store.now());
		JsonObject menus = new JsonObject();
		for (String m : MENUS)
			menus.addProperty(m, 0);
		g.info.add("g_menus", menus);
		store.groups.put(g.gid, g);
		return g;
	}

	private static Map<String, Object> setRole(Store store, JsonObject body, int role)
	{
		Store.Group g = store.groups.get(AccountCalls.str(body, "g_id"));
		String uid = AccountCalls.str(body, "user_uid");
		if (g == null || role(g, AccountCalls.str(body, "owner_uid")) != OWNER || !g.members.containsKey(uid) || role(g, uid) == OWNER)
			return StubServer.refuse(1, "only the owner sets managers");
		g.members.get(uid).addProperty("is_manager", role);
		return StubServer.ok(new JsonObject());
	}

	private static Map<String, Object> setMuted(Store store, ImServer im, JsonObject body, int muted)
	{
		Store.Group g = store.groups.get(AccountCalls.str(body, "g_id"));
		String uid = AccountCalls.str(body, "user_uid");
		if (g == null || !g.members.containsKey(uid) || role(g, AccountCalls.str(body, "owner_uid")) <= role(g, uid))
			return StubServer.refuse(1, "not allowed to mute this member");
		g.members.get(uid).addProperty("is_muted", muted);
		tipAll(im, g, "\"" + nickname(store, uid) + (muted == 1 ? "\" is muted (禁言)" : "\" may speak again (禁言 lifted)"));
		return StubServer.ok(new JsonObject());
	}

	/** 0 for a plain member (or none), MANAGER or OWNER */
	static int role(Store.Group g, String uid)
	{
		JsonObject m = uid == null ? null : g.members.get(uid);
		return m == null ? 0 : m.get("is_manager").getAsInt();
	}

	/** The group as uid sees it: its member count, and uid's nickname in it, role and mute. */
	static JsonObject groupSeenBy(Store.Group g, String uid)
	{
		JsonObject o = g.info.deepCopy();
		o.addProperty("g_member_count", String.valueOf(g.members.size()));
		JsonObject owner = g.members.get(AccountCalls.str(g.info, "g_owner_user_uid"));
		if (owner != null)
			o.add("g_owner_name", owner.get("nickname"));
		JsonObject m = uid == null ? null : g.members.get(uid);
		o.addProperty("imIsInGroup", m == null ? "0" : "1");
		if (m != null)
		{
			o.add("nickname_ingroup", m.get("nickname_ingroup"));
			o.add("is_manager", m.get("is_manager"));
			o.add("is_muted", m.get("is_muted"));
		}
		return o;
	}

	private static JsonObject member(Store store, String gid, String uid, int role)
	{
		JsonObject u = store.users.get(uid).info;
		JsonObject m = new JsonObject();
		m.addProperty("user_uid", uid);
		m.addProperty("g_id", gid);
		m.add("nickname", u.get("nickname"));
		m.add("userAvatarFileName", u.get("userAvatarFileName"));
		m.add("user_mail", u.get("user_mail"));
		m.addProperty("is_manager", role);
		m.addProperty("is_muted", 0);
		m.addProperty("is_vip", 0);
		return m;
	}

	/** 46 to uid: the group as uid sees it, and who brought uid in. */
	private static void invited(ImServer im, Store.Group g, String uid, String byNickname)
	{
		JsonObject o = groupSeenBy(g, uid);
		o.addProperty("initveBeNickName", byNickname);
		im.push(uid, 46, o.toString());
	}

	/** A system tip of the group (MsgBody4Group, ty 90). */
	private static String tip(Store.Group g, String text)
	{
		JsonObject o = new JsonObject();
		o.addProperty("ty", 90);
		o.addProperty("t", g.gid);
		o.addProperty("m", text);
		return o.toString();
	}

	private static void tipAll(ImServer im, Store.Group g, String text)
	{
		for (String uid : g.members.keySet())
			im.push(uid, 47, tip(g, text));
	}

	private static String nickname(Store store, String uid)
	{
		Store.User u = store.users.get(uid);
		return u == null ? uid : AccountCalls.str(u.info, "nickname");
	}

	private static String nicknames(Store store, List<String> uids)
	{
		List<String> names = new ArrayList<>();
		for (String uid : uids)
			names.add("\"" + nickname(store, uid) + "\"");
		return String.join(", ", names);
	}
}
