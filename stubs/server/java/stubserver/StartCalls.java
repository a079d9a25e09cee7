/*
 * Part of the stand-in for the app's servers (see StubServer): the calls of the app's start that
 * AccountCalls and SettingCalls don't hold. Visitor login (1008-1-48: with no name it makes a new
 * visitor account, else it logs the named visitor in), check update (1010: against the
 * "update.versionCode", "update.fileSize" and "update.url" settings) and the lan user info
 * (index/getUserInfo, of the token's user, with its wallet's balance and is_pay).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StartCalls implements StubServer.Calls
{
	@Override
	public void register(StubServer server)
	{
		Store store = server.store;

		// {osType, username, channel} -> the visitor (UserEntity JSON) with a new token
		server.rest("1008-1-48", call -> {
			String name = AccountCalls.str(call.json(), "username");
			Store.User u;
			if (name == null || name.isEmpty())
			{
				u = store.newUser();
				u.info.addProperty("user_mail", "visitor" + u.uid);
				u.info.addProperty("nickname", "visitor" + u.uid);
				u.info.addProperty("register_time", Store.now());
			}
			else
			{
				u = store.userByLoginName(name);
				// a visitor account has no password
				if (u == null || u.password != null)
					return StubServer.Answer.fail("no visitor " + name);
			}
			String token = UUID.randomUUID().toString();
			store.tokens.put(token, u.uid);
			u.info.addProperty("latest_login_time", Store.now());
			JsonObject answer = u.info.deepCopy();
			answer.addProperty("token", token);
			return StubServer.Answer.ok(answer.toString());
		});

		// the client's version code -> AutoUpdateInfoFromServer JSON
		server.rest("1010", call -> {
			int latest = server.setting("update.versionCode", 0);
			JsonObject answer = new JsonObject();
			answer.addProperty("needUpdate", latest > Integer.parseInt(call.newData.trim()));
			answer.addProperty("latestClientAPKVercionCode", String.valueOf(latest));
			answer.addProperty("latestClientAPKFileSize", server.setting("update.fileSize", "0"));
			answer.addProperty("latestClientAPKURL", server.setting("update.url", ""));
			return StubServer.Answer.ok(answer.toString());
		});

		// BaseRequest (token) -> the lan User of the token's user
		server.api("index/getUserInfo", body -> {
			String uid = store.tokens.get(AccountCalls.str(body, "token"));
			if (uid == null)
				return StubServer.refuse(10001, "not logged in");
			Store.User u = store.users.get(uid);
			Map<String, Object> user = new LinkedHashMap<>();
			user.put("user_uid", u.uid);
			user.put("username", u.loginName());
			user.put("nickname", u.info.has("nickname") ? u.info.get("nickname").getAsString() : null);
			WalletCalls.addTo(user, store, u.uid);
			return StubServer.ok(user);
		});
	}
}
