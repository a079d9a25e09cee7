package com.renvovan.rbchat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The IM link of another user than the app's, as that user's app holds it: logged in to the IM
 * server stand-in (with a token the test gives it), it sends app data to the server and keeps the
 * app data it receives.
 */
public class OtherUserLink implements Closeable
{
	private static final int LOGIN = 0, HEARTBEAT = 1, DATA = 2, ACK = 4, LOGIN_RESPONSE = 5;

	private final Gson gson = new Gson();
	private final Socket socket;
	private final Writer out;
	private final String uid;
	private final LinkedBlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<JsonObject> loginResponses = new LinkedBlockingQueue<>();

	public OtherUserLink(StubServer server, Store.User user) throws Exception
	{
		this.uid = user.uid;
		String token = UUID.randomUUID().toString();
		synchronized (server.store)
		{
			server.store.tokens.put(token, uid);
		}
		socket = new Socket("127.0.0.1", server.im.port());
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(this::read, "other-user-link");
		reader.setDaemon(true);
		reader.start();
		JsonObject info = new JsonObject();
		info.addProperty("loginUserId", uid);
		info.addProperty("loginToken", token);
		send(packet(LOGIN, null, info.toString(), 0, false));
		JsonObject answer = loginResponses.poll(10, TimeUnit.SECONDS);
		if (answer == null || answer.get("typeu").getAsInt() != 0)
			throw new AssertionError("the IM login of " + uid + " failed: " + answer);
		Thread heartbeat = new Thread(this::beat, "other-user-heartbeat");
		heartbeat.setDaemon(true);
		heartbeat.start();
	}

	/** Sends app data of typeu to the server (user "0"), as the app's QoS sends do. */
	public void send(int typeu, Object body) throws IOException
	{
		send(typeu, "0", body);
	}

	/** Sends app data of typeu to a user (relayed by the server), as the app's chat and call sends do. */
	public void send(int typeu, String to, Object body) throws IOException
	{
		send(packet(DATA, UUID.randomUUID().toString(), to, gson.toJson(body), typeu, true));
	}

	/** The data of each packet of typeu received and not yet taken by await, without waiting. */
	public List<String> received(int typeu)
	{
		List<String> found = new ArrayList<>();
		for (JsonObject p : received)
		{
			if (p.get("typeu").getAsInt() == typeu)
				found.add(p.get("dataContent").getAsString());
		}
		return found;
	}

	/** The data of the next packet of typeu received (others received before it are dropped). */
	public String await(int typeu, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			JsonObject p = received.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (p == null)
				throw new AssertionError("no packet of typeu " + typeu + " for " + uid);
			if (p.get("typeu").getAsInt() == typeu)
				return p.get("dataContent").getAsString();
		}
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}

	private JsonObject packet(int type, String fp, String data, int typeu, boolean qos)
	{
		return packet(type, fp, "0", data, typeu, qos);
	}

	private JsonObject packet(int type, String fp, String to, String data, int typeu, boolean qos)
	{
		JsonObject p = new JsonObject();
		p.addProperty("type", type);
		p.addProperty("fp", fp);
		p.addProperty("from", uid);
		p.addProperty("to", to);
		p.addProperty("dataContent", data);
		p.addProperty("typeu", typeu);
		p.addProperty("qos", qos);
		return p;
	}

	private synchronized void send(JsonObject p) throws IOException
	{
		out.write(p.toString());
		out.write('\n');
		out.flush();
	}

	/** Keeps the link alive, as the app's heartbeat does. */
	private void beat()
	{
		try
		{
			while (!socket.isClosed())
			{
				Thread.sleep(3000);
				send(packet(HEARTBEAT, null, null, 0, false));
			}
		}
		catch (Exception e)
		{
			// closed
		}
	}

	private void read()
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				JsonObject p = JsonParser.parseString(line).getAsJsonObject();
				int type = p.get("type").getAsInt();
				if (type == LOGIN_RESPONSE)
					loginResponses.add(p);
				else if (type == DATA)
				{
					if (p.get("qos").getAsBoolean())
						send(packet(ACK, null, p.get("fp").getAsString(), 0, false));
					received.add(p);
				}
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}
}
