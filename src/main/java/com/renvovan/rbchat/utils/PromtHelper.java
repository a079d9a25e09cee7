/*
 * Plays the app's prompt sounds, each gated by the app-wide message-tone switch read from
 * PreferencesToolkits. Short prompts are passed to MediaPlayerHelper as raw resources and play
 * once. The two calling prompts instead return a looping MediaPlayer that the caller holds and
 * must stop. They return null when the switch is off.
 */
package com.renvovan.rbchat.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.selsatec.android.MediaPlayerHelper;
import com.renvovan.rbchat.R;

/**
 * 专门用于播放指定声音的工具类。
 */
public class PromtHelper
{
	public static void toJifenPromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			// Each short prompt only asks MediaPlayerHelper to play a raw resource and returns no
			// player, so the caller cannot stop it.
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_tojifen);
		}
	}
	
	public static void voiceRecordingPromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_voice_recording);
		}
	}
	
	public static void voiceSendPromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_voice_send);
		}
	}
	
	public static void voiceStopedPromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_voice_stoped);
		}
	}
	
	public static void newFriendAddSucessPromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_new_friend_add_sucess);
		}
	}

	public static void tixintPromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_prompt);
		}
	}

	public static void messagePromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_msg);
		}
	}

	public static void playendPromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_playend);
		}
	}

	public static MediaPlayer callingPromt(Context ctx, String chatTypeSign2UID)
	{
		// The switch is checked once, at start; turning tones off later does not stop a ringtone
		// that is already looping.
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			// Uses the device's default ringtone, not a bundled sound. MediaPlayer.create returns
			// null if that URI cannot be prepared.
			MediaPlayer mediaPlayer = MediaPlayer.create(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

			if(mediaPlayer != null)
			{
				// Looping keeps it ringing until the caller stops and releases the returned
				// player.
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			}

			// Null here means either the ringtone could not be created or the tone switch was off.
			return mediaPlayer;
		}

		return null;
	}

	public static MediaPlayer calling2Promt(Context ctx, String chatTypeSign2UID)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			// Same looping pattern as callingPromt, but it plays a bundled raw sound through
			// MediaPlayerHelper instead of the system ringtone.
			MediaPlayer mediaPlayer = MediaPlayerHelper.getInstance(ctx).createMediaPlayer(R.raw.audio_calling2);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();

			return mediaPlayer;
		}

		return null;
	}

	public static void rapidDidongdidongdiPromt(Context ctx)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(ctx))
		{
			// Like the other short prompts, this is silent whenever the app-wide tone switch is
			// off.
			MediaPlayerHelper.getInstance(ctx).play(R.raw.audio_rapid_didongdidongdi);
		}
	}
}
