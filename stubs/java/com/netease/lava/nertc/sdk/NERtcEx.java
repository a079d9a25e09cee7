/*
 * Stand-in for the RTC engine (NetEase NERTC, com.netease.lava.nertc.sdk.NERtcEx), a device-level
 * media engine that no registry serves. It carries no audio or video: joining a channel enters a
 * room that the server stand-in keeps (stubs/server, stubserver.RtcCalls, HTTP under /rtc/ on the
 * host of the IM link, port 8080), and each client learns from that room who joined or left and
 * whose camera is on. Microphone, speaker, camera switch and canvases are only remembered.
 * Callbacks run on the main thread.
 */
package com.netease.lava.nertc.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.lava.api.IVideoRender;
import com.netease.lava.nertc.sdk.video.NERtcRemoteVideoStreamType;

import net.renvovan.mobileimsdk.android.conf.ConfigEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NERtcEx
{
	private static final String TAG = "NERtcEx";
	private static final int ROOM_PORT = 8080;
	/** Answer codes: not initialised, already in a channel. */
	private static final int ERR_UNINITIALIZED = 30001, ERR_JOINED = 30005;

	private static final NERtcEx instance = new NERtcEx();

	private final Handler main = new Handler(Looper.getMainLooper());
	/** Room requests, in order. */
	private final ExecutorService requests = Executors.newSingleThreadExecutor();
	private NERtcCallback callback;
	private volatile String channel;
	private volatile long uid;
	private volatile boolean localVideo;
	private boolean audioMuted, speakerOn;
	private IVideoRender localCanvas;
	private final Map<Long, IVideoRender> remoteCanvases = new HashMap<>();

	public static NERtcEx getInstance()
	{
		return instance;
	}

	public void init(Context context, String appKey, NERtcCallback callback)
	{
		this.callback = callback;
	}

	/** Enters the room; onJoinChannel tells the result, then onUserJoined/onUserLeave/onUserVideo* follow the room. */
	public int joinChannel(String token, String channelName, long uid)
	{
		if (callback == null)
			return ERR_UNINITIALIZED;
		if (channel != null)
			return ERR_JOINED;
		channel = channelName;
		this.uid = uid;
		String ch = channelName;
		requests.execute(() -> {
			JsonObject room;
			try
			{
				room = ask("join", ch, uid, "video", localVideo);
			}
			catch (IOException e)
			{
				Log.w(TAG, "join " + ch + " failed", e);
				if (ch.equals(channel))
					channel = null;
				main.post(() -> callback.onJoinChannel(-1, 0, 0, uid));
				return;
			}
			main.post(() -> callback.onJoinChannel(0, ch.hashCode(), 0, uid));
			new Thread(() -> follow(ch, uid, room), "NERtcEx-room").start();
		});
		return 0;
	}

	public int leaveChannel()
	{
		String ch = channel;
		if (ch == null)
			return 0;
		channel = null;
		long me = uid;
		requests.execute(() -> {
			try
			{
				ask("leave", ch, me, null, null);
			}
			catch (IOException e)
			{
				Log.w(TAG, "leave " + ch + " failed", e);
			}
			main.post(() -> callback.onLeaveChannel(0));
		});
		return 0;
	}

	public int enableLocalVideo(boolean enable)
	{
		localVideo = enable;
		String ch = channel;
		long me = uid;
		if (ch != null)
			requests.execute(() -> {
				try
				{
					ask("video", ch, me, "video", enable);
				}
				catch (IOException e)
				{
					Log.w(TAG, "video " + enable + " in " + ch + " failed", e);
				}
			});
		return 0;
	}

	public int muteLocalAudioStream(boolean mute)
	{
		audioMuted = mute;
		return 0;
	}

	public int setSpeakerphoneOn(boolean on)
	{
		speakerOn = on;
		return 0;
	}

	public int switchCamera()
	{
		return localVideo ? 0 : -1;
	}

	public int setupLocalVideoCanvas(IVideoRender render)
	{
		localCanvas = render;
		return 0;
	}

	public int setupRemoteVideoCanvas(IVideoRender render, long uid)
	{
		if (render == null)
			remoteCanvases.remove(uid);
		else
			remoteCanvases.put(uid, render);
		return 0;
	}

	public int subscribeRemoteVideoStream(long uid, NERtcRemoteVideoStreamType streamType, boolean subscribe)
	{
		return 0;
	}

	/** Follows the room until this client leaves it: each change of its members becomes callbacks. */
	private void follow(String ch, long me, JsonObject room)
	{
		Map<Long, Boolean> known = new HashMap<>();
		while (ch.equals(channel))
		{
			Map<Long, Boolean> now = new HashMap<>();
			for (Map.Entry<String, JsonElement> m : room.getAsJsonObject("members").entrySet())
			{
				long other = Long.parseLong(m.getKey());
				if (other != me)
					now.put(other, m.getValue().getAsBoolean());
			}
			if (!now.equals(known))
			{
				Map<Long, Boolean> before = known;
				main.post(() -> report(before, now));
				known = now;
			}
			try
			{
				room = ask("wait", ch, me, "since", room.get("version").getAsLong());
			}
			catch (IOException e)
			{
				Log.w(TAG, "room " + ch + " lost", e);
				return;
			}
		}
	}

	private void report(Map<Long, Boolean> before, Map<Long, Boolean> now)
	{
		for (Map.Entry<Long, Boolean> m : now.entrySet())
		{
			Boolean was = before.get(m.getKey());
			if (was == null)
				callback.onUserJoined(m.getKey());
			if (m.getValue() && !Boolean.TRUE.equals(was))
				callback.onUserVideoStart(m.getKey(), 0);
			else if (!m.getValue() && Boolean.TRUE.equals(was))
				callback.onUserVideoStop(m.getKey());
		}
		for (Map.Entry<Long, Boolean> m : before.entrySet())
		{
			if (now.containsKey(m.getKey()))
				continue;
			if (m.getValue())
				callback.onUserVideoStop(m.getKey());
			callback.onUserLeave(m.getKey(), 0);
		}
	}

	/** One room request: {"channel","uid",key:value} to /rtc/<op>; the answer is the room {"version","members":{uid:video}}. */
	private static JsonObject ask(String op, String ch, long uid, String key, Object value) throws IOException
	{
		JsonObject body = new JsonObject();
		body.addProperty("channel", ch);
		body.addProperty("uid", String.valueOf(uid));
		if (value instanceof Boolean)
			body.addProperty(key, (Boolean) value);
		else if (value instanceof Number)
			body.addProperty(key, (Number) value);
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + ConfigEntity.serverIP + ":" + ROOM_PORT + "/rtc/" + op).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(60000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != 200)
			throw new IOException("room service answered " + c.getResponseCode());
		try (InputStream in = c.getInputStream())
		{
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		finally
		{
			c.disconnect();
		}
	}
}
