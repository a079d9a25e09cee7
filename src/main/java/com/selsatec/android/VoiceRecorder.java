/*
 * Records microphone audio to an AMR-NB file and, while recording, polls the recorder on the main
 * thread every REFRESH_INTERVAL milliseconds to report elapsed time and a decibel level through
 * two overridable hooks. start and stop are synchronized and share the recorder field, which is
 * non-null exactly while recording; the polling Runnable ends itself once stop clears it. duration
 * is refreshed on each poll, fixed by stop and zeroed only by start or resetDuration.
 */
package com.selsatec.android;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * 录音：把麦克风的声音录成AMR文件；录音中在UI主线程中定时报告时长和音量.
 */
public class VoiceRecorder
{
	private static final long REFRESH_INTERVAL = 200;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaRecorder recorder = null;
	private String filePath = null;
	private long startTime = 0;
	private long duration = 0;

	private final Runnable refresher = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the field once so the instance used below cannot change if stop nulls it
			// meanwhile; returning here also ends the polling chain.
			MediaRecorder r = recorder;
			if(r == null)
				return;
			duration = System.currentTimeMillis() - startTime;
			durationChanged(duration);
			try
			{
				int amplitude = r.getMaxAmplitude();
				// Converts the peak amplitude to decibels, e.g. 1000 gives 20 * 3 = 60; amplitudes
				// of 0 or 1 report 0, which avoids log10 of zero.
				volumnCaptured(amplitude > 1 ? 20 * Math.log10(amplitude) : 0);
			}
			catch (Exception e)
			{
				// 取不到音量时只报告时长
			}
			handler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	public VoiceRecorder(Context context)
	{
		this.context = context;
	}

	/**
	 * 开始录音到指定文件.
	 *
	 * @throws Exception 录音设备无法开启时
	 */
	public synchronized void start(String filePath) throws Exception
	{
		// Starting while already recording first stops and releases the previous session.
		if(recorder != null)
			stop();
		MediaRecorder r = new MediaRecorder(context);
		try
		{
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			r.setOutputFile(filePath);
			r.prepare();
			r.start();
		}
		catch (Exception e)
		{
			// A recorder that failed to prepare or start is released before the exception
			// propagates, and no field has been changed yet.
			r.release();
			throw e;
		}
		this.recorder = r;
		this.filePath = filePath;
		this.startTime = System.currentTimeMillis();
		this.duration = 0;
		handler.post(refresher);
	}

	/**
	 * 停止录音.
	 *
	 * @return 录音文件的完整路径
	 */
	public synchronized String stop()
	{
		handler.removeCallbacks(refresher);
		MediaRecorder r = recorder;
		recorder = null;
		if(r != null)
		{
			duration = System.currentTimeMillis() - startTime;
			try
			{
				r.stop();
			}
			catch (Exception e)
			{
				// 录音时间过短时stop会失败，文件仍保留
			}
			r.release();
		}
		return filePath;
	}

	public boolean isRecording()
	{
		return recorder != null;
	}

	/**
	 * 已录音的时长（毫秒）.
	 */
	public long getDuration()
	{
		return duration;
	}

	public void resetDuration()
	{
		duration = 0;
	}

	/**
	 * 录音中的时长（毫秒），在UI主线程中定时调用.
	 */
	protected void durationChanged(long milliseconds)
	{
	}

	/**
	 * 录音中的音量（分贝），在UI主线程中定时调用.
	 */
	protected void volumnCaptured(double value)
	{
	}
}
