/*
 * Stand-in for the app's servers, which can't be had: one program on this machine holding
 *   - the IM server (ImServer, TCP, port 7901), speaking the wire format of the IM client stand-in
 *     in stubs/java (net.renvovan.mobileimsdk);
 *   - the HTTP server (port 8080): the "rest_post" envelope (DataFromClient -> DataFromServer) and
 *     the lan Retrofit API under /api/;
 *   - an S3-compatible object store and the translation stand-in (ObjectStore, port 9300).
 * Data lives in memory (Store) and comes only from what clients send. Settings come from the
 * command line (key=value ...) and/or a settings file (settings=<file>, Java properties); see
 * README. Each area's calls live in their own *Calls class in this package, found and registered
 * by start().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer
{
	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	/** What an area's file implements to add its calls; every class StubServer finds is registered. */
	public interface Calls
	{
		void register(StubServer server);
	}

	/** One "rest_post" call: the DataFromClient envelope. */
	public static final class Call
	{
		public int processorId, jobDispatchId, actionId;
		public String newData;
		public boolean doInput;

		/** newData parsed as a JSON object. */
		public JsonObject json()
		{
			return JsonParser.parseString(newData).getAsJsonObject();
		}
	}

	/** The DataFromServer answer; code 1 = token expired. */
	public static final class Answer
	{
		public final boolean success;
		public final String returnValue;
		public final int code;

		public Answer(boolean success, String returnValue, int code)
		{
			this.success = success;
			this.returnValue = returnValue;
			this.code = code;
		}

		public static Answer ok(String returnValue)
		{
			return new Answer(true, returnValue, 0);
		}

		/** A success whose returnValue is the Gson JSON of value. */
		public static Answer json(Object value)
		{
			return ok(value == null ? null : GSON.toJson(value));
		}

		public static Answer fail(String message)
		{
			return new Answer(false, message, 0);
		}
	}

	public interface RestHandler
	{
		Answer call(Call call) throws Exception;
	}

	/** A lan API call: the request body in, the BaseResponse {code, msg, data} out (see ok, refuse). */
	public interface ApiHandler
	{
		Map<String, Object> call(JsonObject body) throws Exception;
	}

	/**
	 * BaseResponse of a successful lan API call (the app takes code 0 as success). A call with
	 * nothing to return answers an empty object: the app's Kotlin callbacks take non-null data.
	 */
	public static Map<String, Object> ok(Object data)
	{
		Map<String, Object> r = new HashMap<>();
		r.put("code", 0);
		r.put("msg", "ok");
		r.put("data", data == null ? new HashMap<>() : data);
		return r;
	}

	public static Map<String, Object> refuse(int code, String msg)
	{
		Map<String, Object> r = ok(null);
		r.put("code", code);
		r.put("msg", msg);
		return r;
	}

	public final Properties settings;
	public final Store store = new Store();
	public final ImServer im;
	private final Map<String, RestHandler> rest = new HashMap<>();
	private final Map<String, ApiHandler> api = new HashMap<>();
	private final Map<String, HttpHandler> pages = new HashMap<>();
	final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer http;
	private ObjectStore objects;

	private StubServer(Properties settings)
	{
		this.settings = settings;
		this.im = new ImServer(this);
	}

	public String setting(String key, String defaultValue)
	{
		return settings.getProperty(key, defaultValue);
	}

	public int setting(String key, int defaultValue)
	{
		return Integer.parseInt(setting(key, String.valueOf(defaultValue)));
	}

	/** AES/ECB/PKCS5Padding with the "aes.key" setting (the app's AWSS3Helper.AES_KEY). */
	Cipher aes(int mode) throws Exception
	{
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(mode, new SecretKeySpec(setting("aes.key", "rbchatnodeconfig").getBytes(StandardCharsets.UTF_8), "AES"));
		return aes;
	}

	/** Adds the handler of one envelope call, key "processorId-jobDispatchId-actionId" or "processorId" alone. */
	public void rest(String key, RestHandler handler)
	{
		rest.put(key, handler);
	}

	/** Adds the handler of one lan API path, e.g. "index/system_setting". */
	public void api(String path, ApiHandler handler)
	{
		api.put(path, handler);
	}

	/** Adds the handler of the plain web pages under a path, e.g. "/clause/". */
	public void page(String path, HttpHandler handler)
	{
		pages.put(path, handler);
	}

	public static StubServer start(Properties settings) throws Exception
	{
		StubServer s = new StubServer(settings);
		String host = s.setting("host", "127.0.0.1");
		s.registerCalls();
		s.im.start(host, s.setting("im.port", 7901));
		s.http = HttpServer.create(new InetSocketAddress(host, s.setting("http.port", 8080)), 0);
		s.http.createContext("/rest_post", s::restPost);
		s.http.createContext("/api/", s::apiPost);
		s.pages.forEach(s.http::createContext);
		s.http.setExecutor(s.pool);
		s.http.start();
		s.objects = new ObjectStore(s);
		s.objects.start(host, s.setting("s3.port", 9300));
		return s;
	}

	public void stop()
	{
		im.stop();
		http.stop(0);
		objects.stop();
		pool.shutdownNow();
	}

	public int httpPort()
	{
		return http.getAddress().getPort();
	}

	/** Finds every class of this package whose name ends in "Calls" and registers it. */
	private void registerCalls() throws Exception
	{
		File dir = new File(StubServer.class.getResource("StubServer.class").toURI()).getParentFile();
		String[] names = dir.list((d, n) -> n.endsWith("Calls.class") && !n.contains("$"));
		Arrays.sort(names);
		for (String n : names)
		{
			Class<?> c = Class.forName("stubserver." + n.substring(0, n.length() - ".class".length()));
			((Calls) c.getDeclaredConstructor().newInstance()).register(this);
		}
	}

	private void restPost(HttpExchange ex) throws IOException
	{
		Answer answer;
		String key = "?";
		try
		{
			JsonObject body = JsonParser.parseString(readBody(ex)).getAsJsonObject();
			Call call = new Call();
			call.processorId = intOf(body, "processorId");
			call.jobDispatchId = intOf(body, "jobDispatchId");
			call.actionId = intOf(body, "actionId");
			JsonElement nd = body.get("newData");
			call.newData = nd == null || nd.isJsonNull() ? null : nd.isJsonPrimitive() ? nd.getAsString() : nd.toString();
			call.doInput = body.has("doInput") && body.get("doInput").getAsBoolean();
			key = call.processorId + "-" + call.jobDispatchId + "-" + call.actionId;
			RestHandler h = rest.containsKey(key) ? rest.get(key) : rest.get(String.valueOf(call.processorId));
			if (h == null)
				answer = Answer.fail("the stub server has no call " + key);
			else
			{
				synchronized (store)
				{
					answer = h.call(call);
				}
			}
		}
		catch (Exception e)
		{
			answer = Answer.fail(String.valueOf(e));
		}
		if (!answer.success)
			System.out.println("[stubserver] rest " + key + ": " + answer.returnValue);
		reply(ex, 200, "application/json; charset=UTF-8", GSON.toJson(answer));
	}

	private void apiPost(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath().substring("/api/".length());
		Map<String, Object> answer;
		try
		{
			String text = readBody(ex);
			JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
			ApiHandler h = api.get(path);
			if (h == null)
				answer = refuse(404, "the stub server has no call " + path);
			else
			{
				synchronized (store)
				{
					answer = h.call(body);
				}
			}
		}
		catch (Exception e)
		{
			answer = refuse(500, String.valueOf(e));
		}
		if (!Integer.valueOf(0).equals(answer.get("code")))
			System.out.println("[stubserver] api " + path + ": " + answer.get("msg"));
		reply(ex, 200, "application/json; charset=UTF-8", GSON.toJson(answer));
	}

	private static int intOf(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	static String readBody(HttpExchange ex) throws IOException
	{
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The fields of a URL query or a form body ("a=1&b"; a name with no value maps to ""). */
	static Map<String, String> parseForm(String raw)
	{
		Map<String, String> q = new HashMap<>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void reply(HttpExchange ex, int status, String contentType, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** Settings from "key=value" arguments; "settings=<file>" loads a properties file first. */
	public static Properties parse(String... args) throws IOException
	{
		Properties p = new Properties();
		for (String a : args)
		{
			String arg = a.startsWith("--") ? a.substring(2) : a;
			if (arg.startsWith("settings="))
				try (Reader r = new FileReader(arg.substring("settings=".length()), StandardCharsets.UTF_8))
				{
					p.load(r);
				}
		}
		for (String a : args)
		{
			String arg = a.startsWith("--") ? a.substring(2) : a;
			int eq = arg.indexOf('=');
			if (eq <= 0)
				throw new IllegalArgumentException("expected key=value: " + a);
			if (!arg.startsWith("settings="))
				p.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return p;
	}

	public static void main(String[] args) throws Exception
	{
		StubServer s = start(parse(args));
		System.out.println("[stubserver] IM on " + s.setting("im.port", 7901) + ", HTTP on " + s.httpPort()
				+ ", object store on " + s.objects.port() + "; node configs for " + s.setting("codes", "test"));
	}
}
