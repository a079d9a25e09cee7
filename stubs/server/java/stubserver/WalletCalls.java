/*
 * Part of the stand-in for the app's servers (see StubServer): wallets, red packets and gifts.
 * Each user's wallet (Store.wallets) holds a balance, a pay password, payout accounts, bills and
 * received gifts; money moves only through the calls here, between the users' wallets:
 *   lan API: pay password set (state 1) and verify (state 4) on user/setPayPwd; payout accounts
 *   (index/addAliPay, index/addBankAccount, index/getAccount, index/delAliPay,
 *   index/delBankAccount); withdraw (index/withdrawalSubmitByApp: the balance goes down, the bill
 *   stays pending, as nothing can pay out here); bills (user/getAmountLogList); and the recharge
 *   (index/rechargeSubmitByApp), a plain stand-in for a payment service that can't be had: it
 *   answers that the order is unpaid and credits nothing;
 *   "rest_post": send a red packet (1019-28-38 with msg_type 3) to a friend or a group, pushed
 *   over IM to both sides (typeu 3) or to every member (typeu 45) as a message of type 3; open it
 *   (1019-28-38 with msg_type 10), which pushes the packet status message (type 95) to the same
 *   chat; its details (1019-29-39); and gifts (1012-21-x: 24 catalogue, 7 balance, 8 send, 23 the
 *   received gifts, 9 received gifts to balance).
 * Only a test's own call of credit() gives a user a balance; no setting, start or app call does.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class WalletCalls implements StubServer.Calls
{
	/** Refusals, as the app's ErrorCode knows them: bad request, balance too low, wrong pay password. */
	static final int BAD_REQUEST = 10010, BALANCE_TOO_LOW = 10023, WRONG_PAY_PASSWORD = 10024;
	/** A packet that is all taken or not for this user: a code the app shows as "packet ended". */
	static final int PACKET_ENDED = 1;
	/** Bill types as the app shows them. */
	static final int BILL_CHARGE = 1, BILL_SEND = 2, BILL_GET = 3, BILL_WITHDRAW = 4;
	/** The gift catalogue: ident, name, price, drawable name, the words of asking for it. */
	static final String[][] GIFTS = {
			{"flower", "Flower", "1", "gift_flower", "Would you give me a flower?"},
			{"cake", "Cake", "5", "gift_cake", "Would you give me a cake?"}};

	public static final class Wallet
	{
		BigDecimal balance = BigDecimal.ZERO.setScale(2);
		String payPassword;
		/** payout accounts (status 1 Alipay, 2 bank) as the app's GetAccountResponseItem has them */
		final List<JsonObject> accounts = new ArrayList<>();
		/** bills as the app's BillResponseItem has them, oldest first */
		final List<Map<String, Object>> bills = new ArrayList<>();
		/** gift ident -> how many received and not yet turned into balance */
		final Map<String, Integer> gifts = new LinkedHashMap<>();
	}

	static final class Packet
	{
		int id;
		String from, to, notes;
		/** 0 friend, 1 group */
		int type;
		int packetType, count;
		BigDecimal total, left;
		final long time = System.currentTimeMillis();
		final List<Map<String, Object>> takers = new ArrayList<>();
	}

	private final Map<Integer, Packet> packets = new HashMap<>();
	private final Random random = new Random();
	private int lastId = 0;

	/** A test's own way of giving uid money, recorded as a completed recharge. */
	public static void credit(StubServer server, String uid, String amount)
	{
		synchronized (server.store)
		{
			Wallet w = wallet(server.store, uid);
			BigDecimal a = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
			w.balance = w.balance.add(a);
			bill(w, BILL_CHARGE, uid, uid, a, "recharge", 1, 0);
		}
	}

	/** The balance of uid. */
	public static String balance(StubServer server, String uid)
	{
		synchronized (server.store)
		{
			return wallet(server.store, uid).balance.toPlainString();
		}
	}

	static Wallet wallet(Store store, String uid)
	{
		return store.wallets.computeIfAbsent(uid, k -> new Wallet());
	}

	/** The wallet fields of the lan User (index/getUserInfo). */
	static void addTo(Map<String, Object> user, Store store, String uid)
	{
		Wallet w = wallet(store, uid);
		user.put("balance", w.balance.toPlainString());
		user.put("is_pay", w.payPassword == null ? 0 : 1);
	}

	@Override
	public void register(StubServer server)
	{
		Store store = server.store;

		server.api("user/setPayPwd", body -> {
			Wallet w = wallet(store, uidOf(store, body));
			String payPsw = AccountCalls.str(body, "pay_psw");
			int state = body.has("state") ? body.get("state").getAsInt() : 0;
			if (state == 1 && payPsw != null && payPsw.matches("\\d{6}"))
			{
				w.payPassword = payPsw;
				return StubServer.ok(null);
			}
			if (state == 4)
				return w.payPassword != null && w.payPassword.equals(payPsw) ? StubServer.ok(null)
						: StubServer.refuse(WRONG_PAY_PASSWORD, "wrong pay password");
			return StubServer.refuse(BAD_REQUEST, "bad pay password request");
		});

		server.api("index/addAliPay", body -> addAccount(store, body, 1));
		server.api("index/addBankAccount", body -> addAccount(store, body, 2));
		server.api("index/getAccount", body -> {
			int status = body.get("status").getAsInt();
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject a : wallet(store, uidOf(store, body)).accounts)
			{
				if (a.get("status").getAsInt() == status)
					list.add(a);
			}
			return StubServer.ok(list);
		});
		StubServer.ApiHandler delete = body -> {
			int status = body.get("status").getAsInt();
			String id = AccountCalls.str(body, "id");
			boolean removed = wallet(store, uidOf(store, body)).accounts.removeIf(
					a -> a.get("status").getAsInt() == status && a.get("id").getAsString().equals(id));
			return removed ? StubServer.ok(null) : StubServer.refuse(BAD_REQUEST, "no account " + id);
		};
		server.api("index/delAliPay", delete);
		server.api("index/delBankAccount", delete);

		server.api("index/rechargeSubmitByApp", body -> StubServer.ok("The payment service is not available: the top-up of "
				+ body.get("price").getAsString() + " is unpaid and nothing was credited."));

		server.api("index/withdrawalSubmitByApp", body -> {
			String uid = uidOf(store, body);
			Wallet w = wallet(store, uid);
			JsonObject account = null;
			for (JsonObject a : w.accounts)
			{
				if (a.get("id").getAsInt() == body.get("account_id").getAsInt()
						&& a.get("status").getAsInt() == body.get("account_type").getAsInt())
					account = a;
			}
			BigDecimal price = money(AccountCalls.str(body, "price"));
			if (account == null || price == null)
				return StubServer.refuse(BAD_REQUEST, "no such account or amount");
			if (price.compareTo(w.balance) > 0)
				return StubServer.refuse(BALANCE_TOO_LOW, "balance too low");
			w.balance = w.balance.subtract(price);
			bill(w, BILL_WITHDRAW, uid, uid, price.negate(), "withdraw", 0, 0);
			return StubServer.ok("The withdrawal of " + price.toPlainString() + " is submitted.");
		});

		server.api("user/getAmountLogList", body -> {
			int type = body.get("type").getAsInt(), page = body.get("page").getAsInt(), limit = body.get("limit").getAsInt();
			List<Map<String, Object>> all = new ArrayList<>();
			for (Map<String, Object> b : wallet(store, uidOf(store, body)).bills)
			{
				if (type == 0 || b.get("type").equals(type))
					all.add(0, b);
			}
			int from = Math.min((page - 1) * limit, all.size());
			return StubServer.ok(all.subList(from, Math.min(from + limit, all.size())));
		});

		server.rest("1019-28-38", call -> {
			JsonObject q = call.json();
			String uid = store.tokens.get(AccountCalls.str(q, "token"));
			if (uid == null)
				return answer(StubServer.refuse(10001, "not logged in"));
			return answer(q.get("msg_type").getAsInt() == 3 ? sendPacket(server, uid, q) : openPacket(server, uid, q));
		});

		server.rest("1019-29-39", call -> {
			Packet p = packets.get(idOf(call.json()));
			if (p == null)
				return answer(StubServer.refuse(BAD_REQUEST, "no such packet"));
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("id", p.id);
			info.put("src_uid", p.from);
			info.put("nickname", nickname(store, p.from));
			info.put("send_user_mail", store.users.get(p.from).loginName());
			info.put("notes", p.notes);
			info.put("money", p.total.toPlainString());
			info.put("amount", p.count);
			info.put("type", p.type);
			info.put("packet_type", p.packetType);
			info.put("status", p.takers.size() == p.count ? 1 : 0);
			info.put("addtime", Store.now());
			info.put("getredpacketperson", p.takers);
			return answer(StubServer.ok(info));
		});

		server.rest("1012-21-24", call -> {
			List<Map<String, Object>> list = new ArrayList<>();
			for (String[] g : GIFTS)
			{
				Map<String, Object> gift = new LinkedHashMap<>();
				gift.put("gift_ident", g[0]);
				gift.put("gift_name", g[1]);
				gift.put("price", Integer.parseInt(g[2]));
				gift.put("res_drawable_id", g[3]);
				gift.put("res_dialogue", g[4]);
				list.add(gift);
			}
			return StubServer.Answer.json(list);
		});
		server.rest("1012-21-7", call -> StubServer.Answer.ok(wallet(store, AccountCalls.str(call.json(), "user_uid")).balance.toPlainString()));
		server.rest("1012-21-23", call -> StubServer.Answer.json(wallet(store, AccountCalls.str(call.json(), "local_uid")).gifts));
		server.rest("1012-21-8", call -> {
			JsonObject q = call.json();
			String src = AccountCalls.str(q, "src_uid"), dest = AccountCalls.str(q, "dest_uid"), ident = AccountCalls.str(q, "gift_ident");
			Wallet w = wallet(store, src);
			BigDecimal price = null;
			for (String[] g : GIFTS)
			{
				if (g[0].equals(ident))
					price = new BigDecimal(g[2]);
			}
			if (price == null || !store.users.containsKey(dest))
				return StubServer.Answer.fail("no gift " + ident + " or user " + dest);
			if (price.compareTo(w.balance) > 0)
				return giftResult(1, w);
			w.balance = w.balance.subtract(price);
			wallet(store, dest).gifts.merge(ident, 1, Integer::sum);
			return giftResult(0, w);
		});
		server.rest("1012-21-9", call -> {
			Wallet w = wallet(store, AccountCalls.str(call.json(), "src_uid"));
			for (String[] g : GIFTS)
			{
				Integer n = w.gifts.remove(g[0]);
				if (n != null)
					w.balance = w.balance.add(new BigDecimal(g[2]).multiply(BigDecimal.valueOf(n)));
			}
			return giftResult(0, w);
		});
	}

	/** SendPacketRequest: the sender pays the whole packet, which is pushed to the chat. */
	private Map<String, Object> sendPacket(StubServer server, String uid, JsonObject q)
	{
		Store store = server.store;
		Packet p = new Packet();
		p.from = uid;
		p.to = AccountCalls.str(q, "to");
		p.notes = AccountCalls.str(q, "notes");
		p.type = q.get("chat_type").getAsInt() == 2 ? 1 : 0;
		p.packetType = q.get("reb_packet_type").getAsInt();
		p.count = q.get("amount").getAsInt();
		BigDecimal money = money(AccountCalls.str(q, "money"));
		Store.Group group = p.type == 1 ? store.groups.get(p.to) : null;
		if (money == null || p.count < 1 || (p.type == 0 ? !store.friendsOf(uid).contains(p.to) : group == null))
			return StubServer.refuse(BAD_REQUEST, "bad packet");
		// a normal group packet gives money to each, the others share money
		p.total = p.packetType == 1 ? money.multiply(BigDecimal.valueOf(p.count)) : money;
		if (p.total.compareTo(BigDecimal.valueOf(p.count, 2)) < 0)
			return StubServer.refuse(BAD_REQUEST, "less than 0.01 a packet");
		Wallet w = wallet(store, uid);
		if (p.total.compareTo(w.balance) > 0)
			return StubServer.refuse(BALANCE_TOO_LOW, "balance too low");
		w.balance = w.balance.subtract(p.total);
		p.left = p.total;
		p.id = ++lastId;
		packets.put(p.id, p);
		bill(w, BILL_SEND, uid, p.to, p.total.negate(), p.notes, 1, p.id);

		JsonObject rp = redPacket(store, p, p.total, 0);
		rp.addProperty("src_user", nickname(store, uid));
		push(server, p, uid, 3, rp);
		Map<String, Object> data = new HashMap<>();
		data.put("reb_packet_id", String.valueOf(p.id));
		return StubServer.ok(data);
	}

	/** GetPacketRequest: uid takes its share once, and the chat is told. */
	private Map<String, Object> openPacket(StubServer server, String uid, JsonObject q)
	{
		Store store = server.store;
		Packet p = packets.get(idOf(q));
		if (p == null)
			return StubServer.refuse(PACKET_ENDED, "no such packet");
		for (Map<String, Object> t : p.takers)
		{
			if (t.get("src_uid").equals(uid))
				return StubServer.ok(null);
		}
		boolean mayTake = p.type == 0 ? p.to.equals(uid) : store.groups.get(p.to).members.containsKey(uid);
		if (!mayTake || p.takers.size() == p.count)
			return StubServer.refuse(PACKET_ENDED, "the packet is not for you or all taken");
		int remaining = p.count - p.takers.size();
		BigDecimal share;
		if (remaining == 1)
			share = p.left;
		else if (p.packetType == 1)
			share = p.total.divide(BigDecimal.valueOf(p.count), 2, RoundingMode.DOWN);
		else
		{
			// random, between 0.01 and twice the mean, leaving 0.01 for each one after
			long leftCents = p.left.movePointRight(2).longValue(), max = Math.min(2 * leftCents / remaining, leftCents - (remaining - 1));
			share = BigDecimal.valueOf(1 + (long) (random.nextDouble() * Math.max(max - 1, 0)), 2);
		}
		p.left = p.left.subtract(share);
		Wallet w = wallet(store, uid);
		w.balance = w.balance.add(share);
		bill(w, BILL_GET, p.from, uid, share, p.notes, 1, p.id);
		Map<String, Object> taker = new LinkedHashMap<>();
		taker.put("id", p.takers.size() + 1);
		taker.put("src_uid", uid);
		taker.put("src_nickname", nickname(store, uid));
		taker.put("src_user_mail", store.users.get(uid).loginName());
		taker.put("money", share.toPlainString());
		taker.put("get_time", Store.now());
		p.takers.add(taker);

		JsonObject rp = redPacket(store, p, share, 1);
		rp.addProperty("src_user", nickname(store, uid));
		rp.addProperty("dest_user", nickname(store, p.from));
		push(server, p, uid, 95, rp);
		return StubServer.ok(null);
	}

	/** The packet as the app's RedPacket JSON has it. */
	private static JsonObject redPacket(Store store, Packet p, BigDecimal money, int status)
	{
		JsonObject rp = new JsonObject();
		rp.addProperty("reb_packet_id", String.valueOf(p.id));
		rp.addProperty("notes", p.notes);
		rp.addProperty("send_user_mail", store.users.get(p.from).loginName());
		rp.addProperty("money", money);
		rp.addProperty("status", status);
		rp.addProperty("chat_type", p.type == 1 ? 2 : 0);
		rp.addProperty("amount", p.count);
		return rp;
	}

	/** A message of type ty from uid to the packet's chat: both friends (typeu 3) or every member (45). */
	private static void push(StubServer server, Packet p, String uid, int ty, JsonObject rp)
	{
		JsonObject body = new JsonObject();
		body.addProperty("f", uid);
		body.addProperty("t", p.type == 1 || uid.equals(p.from) ? p.to : p.from);
		body.addProperty("ty", ty);
		body.addProperty("cy", 0);
		body.addProperty("m", rp.toString());
		body.addProperty("nickName", nickname(server.store, uid));
		String to = body.get("t").getAsString();
		Store.Msg m = server.store.addMessage(UUID.randomUUID().toString(), uid, to, p.type == 1 ? 44 : 3, body.toString());
		if (p.type == 1)
		{
			for (String member : server.store.groups.get(p.to).members.keySet())
				server.im.deliver(m, member, UUID.randomUUID().toString(), 45);
		}
		else
		{
			server.im.deliver(m, uid, UUID.randomUUID().toString(), 3);
			server.im.deliver(m, to, UUID.randomUUID().toString(), 3);
		}
	}

	private static Map<String, Object> addAccount(Store store, JsonObject body, int status)
	{
		String uid = uidOf(store, body);
		JsonObject a = new JsonObject();
		for (String key : status == 1 ? new String[]{"alipay_account", "alipay_username"}
				: new String[]{"owner", "bank_name", "card_no", "sub_bank"})
		{
			String value = AccountCalls.str(body, key);
			if (value == null || (value.isEmpty() && !key.equals("sub_bank")))
				return StubServer.refuse(BAD_REQUEST, key + " missing");
			a.addProperty(key, value);
		}
		a.addProperty("id", nextAccountId(store));
		a.addProperty("status", status);
		a.addProperty("user_id", Integer.parseInt(uid));
		a.addProperty("is_del", 0);
		a.addProperty("addtime", Store.now());
		wallet(store, uid).accounts.add(a);
		return StubServer.ok(null);
	}

	private static int nextAccountId(Store store)
	{
		int max = 0;
		for (Wallet w : store.wallets.values())
		{
			for (JsonObject a : w.accounts)
				max = Math.max(max, a.get("id").getAsInt());
		}
		return max + 1;
	}

	private static void bill(Wallet w, int type, String src, String dest, BigDecimal amount, String remarks, int status, int no)
	{
		Map<String, Object> b = new LinkedHashMap<>();
		b.put("flow_id", w.bills.size() + 1);
		b.put("type", type);
		b.put("src_uid", src);
		b.put("dest_uid", dest);
		b.put("transfer_amount", amount.toPlainString());
		b.put("transfer_time", System.currentTimeMillis() / 1000);
		b.put("remarks", remarks);
		b.put("status", status);
		b.put("no", no);
		w.bills.add(b);
	}

	private static StubServer.Answer giftResult(int code, Wallet w)
	{
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", code);
		r.put("score", w.balance.toPlainString());
		return StubServer.Answer.json(r);
	}

	/** The lan BaseResponse carried as the envelope's returnValue. */
	private static StubServer.Answer answer(Map<String, Object> response)
	{
		return StubServer.Answer.json(response);
	}

	/** A positive amount with at most 2 decimals, or null. */
	private static BigDecimal money(String s)
	{
		try
		{
			BigDecimal m = new BigDecimal(s.trim());
			return m.signum() > 0 && m.scale() <= 2 ? m.setScale(2) : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static int idOf(JsonObject q)
	{
		String id = AccountCalls.str(q, "reb_packet_id");
		return id == null || !id.matches("\\d+") ? -1 : Integer.parseInt(id);
	}

	private static String uidOf(Store store, JsonObject body)
	{
		String uid = store.tokens.get(AccountCalls.str(body, "token"));
		if (uid == null)
			throw new IllegalStateException("not logged in");
		return uid;
	}

	private static String nickname(Store store, String uid)
	{
		Store.User u = store.users.get(uid);
		return u == null ? null : AccountCalls.str(u.info, "nickname");
	}
}
