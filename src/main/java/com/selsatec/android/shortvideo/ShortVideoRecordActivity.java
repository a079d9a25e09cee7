package com.selsatec.android.shortvideo;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;

import java.io.File;

/**
 * 短视频录制界面：用后置摄像头和麦克风录制，最长{@link #MAX_RECORD_TIME}毫秒.
 * <p>
 * 录制完成时以RESULT_OK返回：path（视频文件路径）、duration（时长，毫秒）、
 * reachedMaxRecordTime（是否因达到最长时间而结束）.
 */
public class ShortVideoRecordActivity extends BaseActivity
{
	private static final String TAG = ShortVideoRecordActivity.class.getSimpleName();

	/** 最长录制时间（毫秒） */
	public static final long MAX_RECORD_TIME = 10 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private SurfaceView preview;
	private Button btnRecord;
	private Camera camera;
	private MediaRecorder recorder;
	private File videoFile;
	private long startTime;

	private final Runnable maxTimeReached = () -> stopRecord(true);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		preview = new SurfaceView(this);
		root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		btnRecord = new Button(this);
		btnRecord.setText(R.string.short_video_record_start);
		btnRecord.setOnClickListener(v -> {
			if(recorder == null)
				startRecord();
			else
				stopRecord(false);
		});
		root.addView(btnRecord);
		setContentView(root);
	}

	private void startRecord()
	{
		try
		{
			camera = Camera.open();
			camera.unlock();
			videoFile = new File(getCacheDir(), "shortvideo_" + System.currentTimeMillis() + ".mp4");
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
			recorder.setOutputFile(videoFile.getAbsolutePath());
			SurfaceHolder holder = preview.getHolder();
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.prepare();
			recorder.start();
			startTime = SystemClock.elapsedRealtime();
			btnRecord.setText(R.string.short_video_record_stop);
			handler.postDelayed(maxTimeReached, MAX_RECORD_TIME);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			release();
			WidgetUtils.showToast(this, getString(R.string.short_video_record_failed), WidgetUtils.ToastType.WARN);
		}
	}

	private void stopRecord(boolean reachedMaxRecordTime)
	{
		handler.removeCallbacks(maxTimeReached);
		long duration = SystemClock.elapsedRealtime() - startTime;
		boolean ok = true;
		try
		{
			recorder.stop();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			ok = false;
		}
		release();
		if(ok)
		{
			setResult(RESULT_OK, new Intent()
					.putExtra("path", videoFile.getAbsolutePath())
					.putExtra("duration", duration)
					.putExtra("reachedMaxRecordTime", reachedMaxRecordTime));
		}
		finish();
	}

	private void release()
	{
		if(recorder != null)
		{
			recorder.release();
			recorder = null;
		}
		if(camera != null)
		{
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onPause()
	{
		if(recorder != null)
		{
			handler.removeCallbacks(maxTimeReached);
			release();
		}
		super.onPause();
	}
}
