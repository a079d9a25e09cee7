/*
 * Part of the stand-in for the app's servers (see StubServer): friends. Remark (1008-2-8), random
 * search (1008-3-23), invite by mail (1008-3-7: the mail is only recorded in the store), delete
 * friend (1008-5-7), profile photo preview (1008-10-22) and photo / voice-intro counts
 * (1008-10-8), and the friend request flow: a request (1008-3-24, or IM typeu 5 whose refusal
 * comes back as typeu 6) is kept and pushed to the asked user as typeu 7; its agreement (typeu 8)
 * makes both friends and pushes typeu 10 to both, its refusal (typeu 9) pushes typeu 12 to the
 * requester. ModelCalls lists the roster and the pending requests as userSeenBy shows them. The
 * "maxFriend" setting gives each new user's friend limit (default 200).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendCalls implements StubServer.Calls
{
	/** Answer of a friend request the server refuses (no such user, oneself, already a friend). */
	static final int REQUEST_REFUSED = 10001;
	static final int RANDOM_SEARCH_MAX = 20, PHOTOS_PREVIEW_MAX = 4;

	@Override
	public void register(StubServer server)
	{
		Store store = server.store;
		ImServer im = server.im;
		store.maxFriend = server.setting("maxFriend", store.maxFriend);

		// {remark, mobile_num, more_desc, user_uid, friend_user_uid} -> "1", or "0" if not friends
		server.rest("1008-2-8", call -> {
			JsonObject q = call.json();
			String uid = AccountCalls.str(q, "user_uid"), friend = AccountCalls.str(q, "friend_user_uid");
			if (!store.friendsOf(uid).contains(friend))
				return StubServer.Answer.ok("0");
			JsonObject note = new JsonObject();
			note.addProperty("friendRemark", AccountCalls.str(q, "remark"));
			note.addProperty("friendMobileNum", AccountCalls.str(q, "mobile_num"));
			note.addProperty("friendMoreDesc", AccountCalls.str(q, "more_desc"));
			store.friendNotes.computeIfAbsent(uid, k -> new HashMap<>()).put(friend, note);
			return StubServer.Answer.ok("1");
		});

		// {local_uid, sex_condition, online_condition} ("-1" any) -> up to 20 other users in random order
		server.rest("1008-3-23", call -> {
			JsonObject q = call.json();
			String uid = AccountCalls.str(q, "local_uid");
			String sex = AccountCalls.str(q, "sex_condition"), online = AccountCalls.str(q, "online_condition");
			List<Store.User> found = new ArrayList<>();
			for (Store.User u : store.users.values())
			{
				String userSex = AccountCalls.str(u.info, "user_sex");
				if (u.uid.equals(uid) || (!"-1".equals(sex) && !sex.equals(userSex))
						|| (!"-1".equals(online) && im.isOnline(u.uid) != "1".equals(online)))
					continue;
				found.add(u);
			}
			Collections.shuffle(found);
			JsonArray answer = new JsonArray();
			for (Store.User u : found.subList(0, Math.min(RANDOM_SEARCH_MAX, found.size())))
				answer.add(userSeenBy(server, uid, u));
			return StubServer.Answer.ok(answer.toString());
		});

		// {receiver_mail, local_nickname, local_mail, local_uid}: the invitation is recorded
		server.rest("1008-3-7", call -> {
			store.invitationMails.add(call.json());
			return StubServer.Answer.ok(null);
		});

		// {friendUserUid, localUserUid, desc} -> "0", or the code of the refusal
		server.rest("1008-3-24", call -> {
			JsonObject q = call.json();
			int code = request(server, AccountCalls.str(q, "localUserUid"), AccountCalls.str(q, "friendUserUid"), AccountCalls.str(q, "desc"));
			return StubServer.Answer.ok(String.valueOf(code));
		});

		// {local_uid, friend_uid}: both stop being friends; fails if they were not
		server.rest("1008-5-7", call -> {
			JsonObject q = call.json();
			String uid = AccountCalls.str(q, "local_uid"), friend = AccountCalls.str(q, "friend_uid");
			if (!store.friendsOf(uid).remove(friend))
				return StubServer.Answer.fail("not a friend");
			store.friendsOf(friend).remove(uid);
			forget(store, uid, friend);
			forget(store, friend, uid);
			return StubServer.Answer.ok(null);
		});

		// {user_uid} -> [[photo file name], ...], its newest 4 photos
		server.rest("1008-10-22", call -> {
			List<String> photos = store.profilePhotos.getOrDefault(AccountCalls.str(call.json(), "user_uid"), Collections.emptyList());
			JsonArray answer = new JsonArray();
			for (int i = photos.size() - 1; i >= 0 && answer.size() < PHOTOS_PREVIEW_MAX; i--)
			{
				JsonArray row = new JsonArray();
				row.add(photos.get(i));
				answer.add(row);
			}
			return StubServer.Answer.ok(answer.toString());
		});

		// {user_uid} -> {"photo_count": n, "pvoice_count": n}
		server.rest("1008-10-8", call -> {
			String uid = AccountCalls.str(call.json(), "user_uid");
			JsonObject answer = new JsonObject();
			answer.addProperty("photo_count", store.profilePhotos.getOrDefault(uid, Collections.emptyList()).size());
			answer.addProperty("pvoice_count", store.profileVoices.getOrDefault(uid, Collections.emptyList()).size());
			return StubServer.Answer.ok(answer.toString());
		});

		// CMDBody4AddFriendRequest {localUserUid, friendUserUid, desc}; a refusal goes back as typeu 6
		im.on(5, (from, p) -> {
			JsonObject q = p.json();
			int code = request(server, from.uid(), AccountCalls.str(q, "friendUserUid"), AccountCalls.str(q, "desc"));
			if (code != 0)
				im.push(from.uid(), 6, "friend request refused: " + code);
		});

		// CMDBody4ProcessFriendRequest {localUserUid, localUserNickName, srcUserUid}: agree / reject
		im.on(8, (from, p) -> {
			String asker = AccountCalls.str(p.json(), "srcUserUid");
			if (!takeRequest(store, asker, from.uid()))
			{
				from.error(ImServer.NOT_HANDLED, "no friend request from " + asker);
				return;
			}
			store.friendsOf(from.uid()).add(asker);
			store.friendsOf(asker).add(from.uid());
			im.push(from.uid(), 10, userSeenBy(server, from.uid(), store.users.get(asker)).toString());
			im.push(asker, 10, userSeenBy(server, asker, store.users.get(from.uid())).toString());
		});
		im.on(9, (from, p) -> {
			String asker = AccountCalls.str(p.json(), "srcUserUid");
			if (takeRequest(store, asker, from.uid()))
				im.push(asker, 12, userSeenBy(server, asker, store.users.get(from.uid())).toString());
		});
	}

	/**
	 * The user as viewer sees it (UserEntity JSON): liveStatus, and viewer's remark, mobile number
	 * and description of it when they are friends.
	 */
	static JsonObject userSeenBy(StubServer server, String viewer, Store.User u)
	{
		JsonObject o = u.info.deepCopy();
		o.addProperty("liveStatus", server.im.isOnline(u.uid) ? 1 : 0);
		Map<String, JsonObject> notes = server.store.friendNotes.get(viewer);
		if (notes != null && notes.containsKey(u.uid) && server.store.friendsOf(viewer).contains(u.uid))
		{
			for (Map.Entry<String, JsonElement> e : notes.get(u.uid).entrySet())
				o.add(e.getKey(), e.getValue());
		}
		return o;
	}

	/** The requester of r as viewer sees it, with ex1 = its greeting and ex10 = its time (ms). */
	static JsonObject requestSeenBy(StubServer server, String viewer, Store.FriendRequest r)
	{
		JsonObject o = userSeenBy(server, viewer, server.store.users.get(r.from));
		o.addProperty("ex1", r.desc);
		o.addProperty("ex10", String.valueOf(r.time));
		return o;
	}

	/** Keeps from's request to "to" and pushes it to "to" (typeu 7): 0, or the refusal's code. */
	private static int request(StubServer server, String from, String to, String desc)
	{
		Store store = server.store;
		if (from == null || to == null || from.equals(to) || !store.users.containsKey(to) || store.friendsOf(from).contains(to))
			return REQUEST_REFUSED;
		Store.FriendRequest r = store.addFriendRequest(from, to, desc);
		server.im.push(to, 7, requestSeenBy(server, to, r).toString());
		return 0;
	}

	/** Removes asker's pending request to "to" (and any of "to" to asker); false if there was none. */
	private static boolean takeRequest(Store store, String asker, String to)
	{
		boolean had = store.friendRequestsTo(to).removeIf(r -> r.from.equals(asker));
		store.friendRequestsTo(asker).removeIf(r -> r.from.equals(to));
		return had;
	}

	private static void forget(Store store, String uid, String friend)
	{
		Map<String, JsonObject> notes = store.friendNotes.get(uid);
		if (notes != null)
			notes.remove(friend);
	}
}
