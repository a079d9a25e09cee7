/*
 * Part of the stand-in for the app's servers (see StubServer): all their data, in memory, filled
 * only by what clients send. Every call and IM packet is handled with the store locked
 * (synchronized (store)). An area keeps records that only its own calls use in its *Calls object.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store
{
	/** uid -> user */
	public final Map<String, User> users = new LinkedHashMap<>();
	/** token handed out by a login -> uid */
	public final Map<String, String> tokens = new HashMap<>();
	/** uid -> the uids of its friends */
	public final Map<String, Set<String>> friends = new HashMap<>();
	/** gid -> group */
	public final Map<String, Group> groups = new LinkedHashMap<>();
	/** every chat message relayed over IM, oldest first */
	public final List<Msg> messages = new ArrayList<>();
	/** fingerprint -> message, for resends */
	public final Map<String, Msg> messagesByFp = new HashMap<>();
	/** uid -> friend uid -> what uid noted of that friend (friendRemark, friendMobileNum, friendMoreDesc) */
	public final Map<String, Map<String, JsonObject>> friendNotes = new HashMap<>();
	/** every invitation mail asked for (receiver_mail, local_nickname, local_mail, local_uid), oldest first */
	public final List<JsonObject> invitationMails = new ArrayList<>();
	/** uid -> the file names of its profile photos / voice intros, oldest first */
	public final Map<String, List<String>> profilePhotos = new HashMap<>(), profileVoices = new HashMap<>();
	/** UserEntity.maxFriend of every new user */
	public String maxFriend = "200";
	/** uid -> the friend requests to it that it has not answered yet, oldest first */
	public final Map<String, List<FriendRequest>> friendRequests = new HashMap<>();
	/** uid -> its wallet (WalletCalls) */
	public final Map<String, WalletCalls.Wallet> wallets = new HashMap<>();
	private long lastUid = 10000;

	public static final class User
	{
		public final String uid;
		public String password;
		/** The user as the app's UserEntity JSON has it (user_uid, user_mail, nickname, user_sex, ...). */
		public final JsonObject info = new JsonObject();

		User(String uid)
		{
			this.uid = uid;
			info.addProperty("user_uid", uid);
		}

		/** The login name (UserEntity.user_mail). */
		public String loginName()
		{
			return info.has("user_mail") ? info.get("user_mail").getAsString() : null;
		}
	}

	public static final class Group
	{
		public final String gid;
		/** The group as the app's GroupEntity JSON has it. */
		public final JsonObject info = new JsonObject();
		/** uid -> the member as the app's GroupMemberEntity JSON has it */
		public final Map<String, JsonObject> members = new LinkedHashMap<>();

		public Group(String gid)
		{
			this.gid = gid;
		}
	}

	/** One relayed message: typeu as sent (3, 14-20, 31-35, 42, 44), to = uid or gid. */
	public static final class Msg
	{
		public final String fp, from, to, data;
		public final int typeu;
		public final long time = System.currentTimeMillis();
		/** uids it was meant for that have not acknowledged it yet */
		public final Set<String> undelivered = new HashSet<>();

		Msg(String fp, String from, String to, int typeu, String data)
		{
			this.fp = fp;
			this.from = from;
			this.to = to;
			this.typeu = typeu;
			this.data = data;
		}
	}

	/** A friend request from the user "from", with its words and the time it was made. */
	public static final class FriendRequest
	{
		public final String from, desc;
		public final long time = System.currentTimeMillis();

		public FriendRequest(String from, String desc)
		{
			this.from = from;
			this.desc = desc;
		}
	}

	public List<FriendRequest> friendRequestsTo(String uid)
	{
		return friendRequests.computeIfAbsent(uid, k -> new ArrayList<>());
	}

	public User newUser()
	{
		User u = new User(String.valueOf(++lastUid));
		u.info.addProperty("maxFriend", maxFriend);
		users.put(u.uid, u);
		return u;
	}

	public User userByLoginName(String loginName)
	{
		for (User u : users.values())
		{
			if (loginName != null && loginName.equalsIgnoreCase(u.loginName()))
				return u;
		}
		return null;
	}

	public Set<String> friendsOf(String uid)
	{
		return friends.computeIfAbsent(uid, k -> new HashSet<>());
	}

	/** Adds from's request to "to", in place of an earlier one of from. */
	public FriendRequest addFriendRequest(String from, String to, String desc)
	{
		List<FriendRequest> list = friendRequestsTo(to);
		list.removeIf(r -> r.from.equals(from));
		FriendRequest r = new FriendRequest(from, desc);
		list.add(r);
		return r;
	}

	public Msg addMessage(String fp, String from, String to, int typeu, String data)
	{
		Msg m = new Msg(fp, from, to, typeu, data);
		messages.add(m);
		if (fp != null)
			messagesByFp.put(fp, m);
		return m;
	}

	/** Time as the app's user records show it. */
	public static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
