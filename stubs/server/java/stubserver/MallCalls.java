/*
 * Part of the stand-in for the app's servers (see StubServer): the mall, the explore and zone
 * lists, sign-in and the plain web pages the app opens.
 *  - Mall ("rest_post"): goods 8002-1-8 (from the settings "mall.good.<id>.name|desc|price|pic"),
 *    the user's cart count 8002-1-9 and orders 8002-1-10, order upload 8002-1-1, score record
 *    upload 8001-1-0, dictionary rows 8001-1-8 (setting "mall.table.<table>" = "id:name,id:name").
 *  - Mall pages under /temp_for_mall/: good.html (with "add to cart"), shop_car.html (with "place
 *    order"), shop_car_add.html, order_add.html, and the pictures in the folder of "mall.pics".
 *  - lan API: pages/getExploreList (settings "explore.<n>.title|icon|link|password"),
 *    index/getpageList ("zone.<n>.title|url|password"), signIn/getSignDetail and signIn/sign (the
 *    token's user signs in once a day; "sign.detail" is the rule text shown).
 *  - Plain pages: /clause/agreement|privacy_<language>.html, /help/help<type>_<language>.html and
 *    /pages/<name>.html (for the explore and zone entries).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MallCalls implements StubServer.Calls
{
	/** uid -> device_id -> count */
	private final Map<String, Map<String, Integer>> carts = new HashMap<>();
	/** every order (SO JSON), oldest first */
	private final List<JsonObject> orders = new ArrayList<>();
	/** every score record uploaded (TokenRechangeHistory JSON) */
	private final List<JsonObject> scoreRecords = new ArrayList<>();
	/** uid -> the days it signed in */
	private final Map<String, Set<LocalDate>> signs = new HashMap<>();
	private StubServer server;

	@Override
	public void register(StubServer server)
	{
		this.server = server;

		server.rest("8002-1-8", call -> StubServer.Answer.json(goods().values()));
		// {user_uid} -> the number of pieces in its cart
		server.rest("8002-1-9", call -> StubServer.Answer.ok(String.valueOf(
				cart(AccountCalls.str(call.json(), "user_uid")).values().stream().mapToInt(Integer::intValue).sum())));
		// {user_uid} -> its orders, newest first
		server.rest("8002-1-10", call -> {
			String uid = AccountCalls.str(call.json(), "user_uid");
			JsonArray mine = new JsonArray();
			for (int i = orders.size() - 1; i >= 0; i--)
			{
				if (orders.get(i).get("user_uid").getAsString().equals(uid))
					mine.add(orders.get(i));
			}
			return StubServer.Answer.ok(mine.toString());
		});
		server.rest("8002-1-1", call -> {
			JsonObject so = call.json();
			if (AccountCalls.str(so, "user_uid") == null)
				return StubServer.Answer.fail("an order needs its user_uid");
			so.addProperty("so_id", String.valueOf(orders.size() + 1));
			orders.add(so);
			return StubServer.Answer.ok(null);
		});
		server.rest("8001-1-0", call -> {
			scoreRecords.add(call.json());
			return StubServer.Answer.ok(null);
		});
		// {table, fields, where, order} -> [[id, name], ...] of the table's rows
		server.rest("8001-1-8", call -> {
			JsonArray rows = new JsonArray();
			for (String row : server.setting("mall.table." + AccountCalls.str(call.json(), "table"), "").split(","))
			{
				int colon = row.indexOf(':');
				if (colon <= 0)
					continue;
				JsonArray r = new JsonArray();
				r.add(row.substring(0, colon).trim());
				r.add(row.substring(colon + 1).trim());
				rows.add(r);
			}
			return StubServer.Answer.ok(rows.toString());
		});

		server.api("pages/getExploreList", body -> StubServer.ok(entries("explore.", "title", "icon", "link")));
		server.api("index/getpageList", body -> StubServer.ok(entries("zone.", "title", "url")));
		server.api("signIn/getSignDetail", body -> {
			String uid = server.store.tokens.get(AccountCalls.str(body, "token"));
			if (uid == null)
				return StubServer.refuse(10001, "not logged in");
			return StubServer.ok(signDetail(signs.computeIfAbsent(uid, k -> new TreeSet<>())));
		});
		server.api("signIn/sign", body -> {
			String uid = server.store.tokens.get(AccountCalls.str(body, "token"));
			if (uid == null)
				return StubServer.refuse(10001, "not logged in");
			Set<LocalDate> days = signs.computeIfAbsent(uid, k -> new TreeSet<>());
			if (!days.add(LocalDate.now()))
				return StubServer.refuse(1, "already signed in today");
			return StubServer.ok(signDetail(days));
		});

		server.page("/temp_for_mall/", this::mallPage);
		server.page("/clause/", MallCalls::plainPage);
		server.page("/help/", MallCalls::plainPage);
		server.page("/pages/", ex -> html(ex, 200, name(ex), "<p>" + esc(name(ex)) + "</p>"));
	}

	/** id -> the Device JSON of each good in the settings, by id. */
	private Map<String, JsonObject> goods()
	{
		Map<String, JsonObject> goods = new TreeMap<>();
		for (String key : server.settings.stringPropertyNames())
		{
			String[] k = key.split("\\.");
			if (k.length != 4 || !key.startsWith("mall.good."))
				continue;
			JsonObject d = goods.computeIfAbsent(k[2], id -> {
				JsonObject o = new JsonObject();
				o.addProperty("device_id", id);
				return o;
			});
			String value = server.settings.getProperty(key);
			if (k[3].equals("pic"))
			{
				JsonObject feature = new JsonObject();
				feature.addProperty("pic_path", value);
				d.add("feature", feature);
			}
			else
				d.addProperty(k[3].equals("name") ? "device_short_name" : k[3].equals("desc") ? "device_desc" : "sale_price", value);
		}
		return goods;
	}

	/** The entries of the settings "<prefix><n>.<field>", by n; password "" when none is set. */
	private List<Map<String, Object>> entries(String prefix, String... fields)
	{
		Set<Integer> numbers = new TreeSet<>();
		for (String key : server.settings.stringPropertyNames())
		{
			if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) > 0)
				numbers.add(Integer.valueOf(key.substring(prefix.length(), key.indexOf('.', prefix.length()))));
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (int n : numbers)
		{
			Map<String, Object> e = new LinkedHashMap<>();
			for (String f : fields)
				e.put(f, server.setting(prefix + n + "." + f, null));
			e.put("password", server.setting(prefix + n + ".password", ""));
			list.add(e);
		}
		return list;
	}

	private Map<String, Object> signDetail(Set<LocalDate> days)
	{
		LocalDate today = LocalDate.now();
		int streak = 0;
		for (LocalDate d = days.contains(today) ? today : today.minusDays(1); days.contains(d); d = d.minusDays(1))
			streak++;
		List<Map<String, Object>> month = new ArrayList<>();
		for (LocalDate d = today.withDayOfMonth(1); d.getMonth() == today.getMonth(); d = d.plusDays(1))
		{
			boolean signed = days.contains(d);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("date", d.toString());
			m.put("is_sign", signed ? 1 : 0);
			// the first and the last day of a run of signed days
			m.put("start", signed && !days.contains(d.minusDays(1)) ? 1 : 0);
			m.put("end", signed && !days.contains(d.plusDays(1)) ? 1 : 0);
			month.add(m);
		}
		Map<String, Object> detail = new LinkedHashMap<>();
		detail.put("days", streak);
		detail.put("sign_state", days.contains(today) ? 1 : 0);
		detail.put("sign_detail", server.setting("sign.detail", ""));
		detail.put("month_list", month);
		return detail;
	}

	private Map<String, Integer> cart(String uid)
	{
		return carts.computeIfAbsent(uid, k -> new LinkedHashMap<>());
	}

	private void mallPage(HttpExchange ex) throws IOException
	{
		String name = name(ex);
		Map<String, String> q = StubServer.parseForm(ex.getRequestURI().getRawQuery());
		String uid = q.get("uid");
		synchronized (server.store)
		{
			Map<String, JsonObject> goods = goods();
			JsonObject good = q.containsKey("device_id") ? goods.get(q.get("device_id")) : null;
			switch (name)
			{
				case "good.html":
					if (good == null)
						break;
					html(ex, 200, str(good, "device_short_name"), "<p>" + esc(str(good, "device_desc")) + "</p><p>"
							+ esc(str(good, "sale_price")) + "</p><p><a href=\"shop_car_add.html?uid=" + esc(uid)
							+ "&device_id=" + esc(q.get("device_id")) + "\">Add to cart</a></p>");
					return;
				case "shop_car_add.html":
					if (good == null || uid == null)
						break;
					cart(uid).merge(q.get("device_id"), 1, Integer::sum);
					html(ex, 200, "Shopping cart", cartHtml(uid, goods));
					return;
				case "shop_car.html":
					html(ex, 200, "Shopping cart", cartHtml(uid, goods));
					return;
				case "order_add.html":
					if (uid == null || cart(uid).isEmpty())
						break;
					StringBuilder desc = new StringBuilder();
					double total = 0;
					for (Map.Entry<String, Integer> e : cart(uid).entrySet())
					{
						desc.append(desc.length() > 0 ? ", " : "").append(str(goods.get(e.getKey()), "device_short_name")).append(" x").append(e.getValue());
						total += Double.parseDouble(str(goods.get(e.getKey()), "sale_price")) * e.getValue();
					}
					JsonObject so = new JsonObject();
					so.addProperty("so_id", String.valueOf(orders.size() + 1));
					so.addProperty("user_uid", uid);
					so.addProperty("goods_desc", desc.toString());
					so.addProperty("total_price", String.format("%.2f", total));
					so.addProperty("status", "0");
					so.addProperty("create_time", Store.now());
					orders.add(so);
					cart(uid).clear();
					html(ex, 200, "Order placed", "<p>Order " + so.get("so_id").getAsString() + ": " + esc(desc.toString()) + "</p>");
					return;
				default:
					File pic = new File(server.setting("mall.pics", ""), name);
					if (!server.setting("mall.pics", "").isEmpty() && pic.isFile())
					{
						byte[] bytes = Files.readAllBytes(pic.toPath());
						ex.getResponseHeaders().set("Content-Type", "image/" + name.substring(name.lastIndexOf('.') + 1));
						ex.sendResponseHeaders(200, bytes.length);
						ex.getResponseBody().write(bytes);
						ex.close();
						return;
					}
			}
		}
		html(ex, 404, "Not found", "<p>" + esc(name) + "</p>");
	}

	private String cartHtml(String uid, Map<String, JsonObject> goods)
	{
		StringBuilder b = new StringBuilder("<ul>");
		for (Map.Entry<String, Integer> e : cart(uid).entrySet())
			b.append("<li>").append(esc(str(goods.get(e.getKey()), "device_short_name"))).append(" x").append(e.getValue()).append("</li>");
		b.append("</ul>");
		if (!cart(uid).isEmpty())
			b.append("<p><a href=\"order_add.html?uid=").append(esc(uid)).append("\">Place order</a></p>");
		return b.toString();
	}

	/** /clause/agreement_<language>.html, /clause/privacy_<language>.html, /help/help<type>_<language>.html */
	private static void plainPage(HttpExchange ex) throws IOException
	{
		String name = name(ex);
		String page = name.contains("_") ? name.substring(0, name.lastIndexOf('_')) : name;
		String title = page.equals("agreement") ? "User agreement" : page.equals("privacy") ? "Privacy policy"
				: page.matches("help\\d+") ? "Help" : null;
		if (title == null || !name.endsWith(".html"))
			html(ex, 404, "Not found", "<p>" + esc(name) + "</p>");
		else
			html(ex, 200, title, "<p>" + esc(title) + " (" + esc(name) + ")</p>");
	}

	private static String name(HttpExchange ex)
	{
		String path = ex.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static void html(HttpExchange ex, int status, String title, String body) throws IOException
	{
		StubServer.reply(ex, status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
				+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
	}

	private static String str(JsonObject o, String key)
	{
		return o == null ? null : AccountCalls.str(o, key);
	}

	private static String esc(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
