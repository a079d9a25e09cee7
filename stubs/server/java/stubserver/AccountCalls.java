/*
 * Part of the stand-in for the app's servers (see StubServer): the account calls of the "rest_post"
 * envelope. Register (1008-1-7), login (1009: hands out the token that the IM login is checked
 * against), logout (-2) and user info (1008-3-8).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

public class AccountCalls implements StubServer.Calls
{
	@Override
	public void register(StubServer server)
	{
		Store store = server.store;

		// UserRegisterDTO -> {"new_uid": uid}, or "0" when the login name is taken, or {"code": ...}
		// when the SMS code the settings ask for is missing or wrong (ProfileCalls)
		server.rest("1008-1-7", call -> {
			JsonObject dto = call.json();
			String loginName = str(dto, "user_mail");
			JsonObject answer = new JsonObject();
			if (loginName == null || store.userByLoginName(loginName) != null)
			{
				answer.addProperty("new_uid", "0");
				return StubServer.Answer.ok(answer.toString());
			}
			if (!ProfileCalls.verifyCodeAccepted(server, dto))
			{
				answer.addProperty("code", String.valueOf(ProfileCalls.WRONG_VERIFY_CODE));
				return StubServer.Answer.ok(answer.toString());
			}
			Store.User u = store.newUser();
			u.password = str(dto, "user_psw");
			for (Map.Entry<String, JsonElement> e : dto.entrySet())
			{
				if (!e.getKey().equals("user_psw") && !e.getKey().equals("user_uid") && !e.getKey().equals("verify_code"))
					u.info.add(e.getKey(), e.getValue());
			}
			u.info.addProperty("register_time", Store.now());
			answer.addProperty("new_uid", u.uid);
			return StubServer.Answer.ok(answer.toString());
		});

		// LoginInfo2 -> the user (UserEntity JSON) with a new token; a failure when refused
		server.rest("1009", call -> {
			JsonObject info = call.json();
			Store.User u = store.userByLoginName(str(info, "loginName"));
			if (u == null || u.password == null || !u.password.equals(str(info, "loginPsw")))
				return StubServer.Answer.fail("wrong login name or password");
			String token = UUID.randomUUID().toString();
			store.tokens.put(token, u.uid);
			u.info.addProperty("latest_login_time", Store.now());
			JsonObject answer = u.info.deepCopy();
			answer.addProperty("token", token);
			return StubServer.Answer.ok(answer.toString());
		});

		// LogoutInfo: the uid's tokens stop being accepted
		server.rest("-2", call -> {
			String uid = str(call.json(), "uid");
			store.tokens.values().removeIf(v -> v.equals(uid));
			return StubServer.Answer.ok(null);
		});

		// by login name when use_mail is "1", else by uid or else by login name (the find form sends
		// what was typed as both) -> UserEntity JSON as my_uid sees it (FriendCalls.userSeenBy),
		// null if there is none
		server.rest("1008-3-8", call -> {
			JsonObject q = call.json();
			Store.User u = "1".equals(str(q, "use_mail")) ? null : store.users.get(str(q, "friend_uid"));
			if (u == null)
				u = store.userByLoginName(str(q, "friend_mail"));
			return StubServer.Answer.ok(u == null ? null : FriendCalls.userSeenBy(server, str(q, "my_uid"), u).toString());
		});
	}

	static String str(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
