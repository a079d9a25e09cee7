/*
 * Plays raw sound resources through a lazily created singleton that holds the application context.
 * play starts a one-shot player that releases itself on completion; createMediaPlayer leaves
 * starting and releasing to the caller.
 */
package com.selsatec.android;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 播放声音资源（res/raw）的工具.
 */
public class MediaPlayerHelper
{
	private static MediaPlayerHelper instance = null;

	private final Context context;

	private MediaPlayerHelper(Context context)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized MediaPlayerHelper getInstance(Context context)
	{
		// Only the first caller's context is kept; later arguments are ignored.
		if(instance == null)
			instance = new MediaPlayerHelper(context);
		return instance;
	}

	/**
	 * 创建一个播放指定声音资源的MediaPlayer（由调用者开始播放和释放）.
	 */
	public MediaPlayer createMediaPlayer(int rawResId)
	{
		return MediaPlayer.create(context, rawResId);
	}

	/**
	 * 播放一次声音资源，播完后释放.
	 */
	public void play(int rawResId)
	{
		MediaPlayer mp = createMediaPlayer(rawResId);
		// MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
		// plays.
		if(mp == null)
			return;
		mp.setOnCompletionListener(MediaPlayer::release);
		mp.start();
	}
}
