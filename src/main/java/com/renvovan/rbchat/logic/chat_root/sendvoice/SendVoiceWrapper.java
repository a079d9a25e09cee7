/*
 * Records a voice message inside a popup whose views the subclass supplies. The constructor wires
 * the send and cancel buttons and the volume and duration callbacks, and starts a background
 * cleanup of old temp recordings. start() writes to a new temp file and sets a timer that calls
 * sendVoice once MAX_DURATION_FOR_SEND is reached. stop() clears that timer before anything else.
 * sendVoice passes the file and its duration to SendVoiceProcessor. findViewById is called from
 * this constructor, so the subclass version must work before the subclass's own fields are set.
 */
package com.renvovan.rbchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DelayedHandler;
import com.selsatec.android.VoiceRecorder;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.utils.PromtHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 录制并发送语音留言消息的UI壳和业务打包类：开始录音、显示时长和音量、发送或取消；
 * 录到最长时长时自动发送.
 * <p>
 * 界面的关闭和View的查找由子类实现（录音界面的布局为chatting_list_view_voice_recording_popup）。
 */
public abstract class SendVoiceWrapper
{
	private final static String TAG = SendVoiceWrapper.class.getSimpleName();

	/** 录音时长的显示格式 */
	public final static SimpleDateFormat duraionFormatter = new SimpleDateFormat("mm:ss");
	static
	{
		// GMT makes the milliseconds print as elapsed time rather than local clock time, for
		// example 65000 gives "01:05".
		duraionFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private Activity parentActivity = null;
	private String friendUid = null;
	private String usedFor = null;

	private ImageView viewVolumn = null;
	private TextView viewDuration = null;

	private VoiceRecorder voiceRecorder = null;
	/** 录音达到最长时长时自动发送 */
	private DelayedHandler maxTimeDelayer = null;

	/**
	 * @param friendUid 发给谁
	 * @param usedFor 用于哪种聊天，详见Const.CHAT_TYPE_FREIDN$CHAT等
	 */
	public SendVoiceWrapper(Activity parentActivity, String friendUid, String usedFor)
	{
		this.parentActivity = parentActivity;
		this.friendUid = friendUid;
		this.usedFor = usedFor;

		viewVolumn = (ImageView)findViewById(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		viewDuration = (TextView)findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend).setOnClickListener(v -> sendVoice());
		findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel).setOnClickListener(v -> {
			stop(true);
			closeUI();
		});

		voiceRecorder = new VoiceRecorder(parentActivity)
		{
			@Override
			protected void volumnCaptured(double value)
			{
				refreshVolumnAnimationToUI(viewVolumn, value);
			}

			@Override
			protected void durationChanged(long milliseconds)
			{
				refreshDurationToUI(duraionFormatter, viewDuration, milliseconds);
			}
		};

		tryClearOldFilesAsync(parentActivity, SendVoiceHelper.MAX_TIME_FOR_OLD_VOICE_FILE, SendVoiceHelper.TEMP_VOICE_FILE_NAME_PREFIX);
	}

	/** 关闭录音界面 */
	public abstract void closeUI();

	protected abstract View findViewById(int id);

	/**
	 * 开始录音（录音文件为语音目录中的临时文件），录音设备无法开启时提示并关闭界面.
	 */
	public void start()
	{
		// A recording still running is stopped without deleting its file. That file has the temp
		// prefix, so the cleanup removes it later once it is old enough.
		stop(false);
		refreshDurationToUI(duraionFormatter, viewDuration, 0);
		PromtHelper.voiceRecordingPromt(parentActivity);
		String dir = SendVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity);
		try
		{
			new File(dir).mkdirs();
			voiceRecorder.start(dir + SendVoiceHelper.constructVoiceFileName(SendVoiceHelper.TEMP_VOICE_FILE_NAME_PREFIX + System.currentTimeMillis()));
		}
		catch (Exception e)
		{
			Log.e(TAG, "开启录音时出错了：" + e.getMessage(), e);
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.WARN);
			closeUI();
			return;
		}
		// The timer is set only after the recorder started; the failure path above returns before
		// this, so nothing auto-sends.
		maxTimeDelayer = new DelayedHandler(SendVoiceHelper.MAX_DURATION_FOR_SEND)
		{
			@Override
			protected void fireRun()
			{
				sendVoice();
			}
		};
	}

	/**
	 * 停止录音.
	 *
	 * @param deleteFile true表示删除刚录好的文件
	 * @return 录音文件的完整路径，未在录音时为null
	 */
	public String stop(boolean deleteFile)
	{
		// The timer is cleared even when nothing is recording, so an old timer can never call
		// sendVoice later.
		if(maxTimeDelayer != null)
		{
			maxTimeDelayer.stop();
			maxTimeDelayer = null;
		}
		// Returning null here makes a second stop harmless, so a send after the timer already sent
		// delivers nothing twice.
		if(!voiceRecorder.isRecording())
			return null;

		String path = voiceRecorder.stop();
		if(deleteFile)
			FileHelper.deleteFile(path);
		return path;
	}

	/**
	 * 停止录音、关闭界面并发送录好的语音.
	 */
	private void sendVoice()
	{
		String path = stop(false);
		closeUI();
		// The duration is read after stopping. When path is null, the UI still closes but nothing
		// is sent.
		if(path != null)
			new SendVoiceProcessor(parentActivity, usedFor, friendUid, path, voiceRecorder.getDuration()).doSend();
	}

	/**
	 * 在后台删除语音目录中超过maxAge毫秒、文件名以prefix开头的文件（录音后未发送的临时文件）.
	 */
	public static void tryClearOldFilesAsync(final Activity activity, final long maxAge, final String prefix)
	{
		final String dir = SendVoiceHelper.getSendVoiceSavedDir(activity);
		if(dir == null)
			return;
		// The listing runs off the UI thread. listFiles returns null when the folder is missing or
		// cannot be read.
		new Thread(() -> {
			File[] files = new File(dir).listFiles();
			if(files == null)
				return;
			long now = System.currentTimeMillis();
			for(File f : files)
			{
				// A file is deleted only when both conditions hold. For example, with maxAge
				// 3600000, a prefixed file last changed two hours ago is deleted.
				if(f.getName().startsWith(prefix) && now - f.lastModified() > maxAge)
					f.delete();
			}
		}).start();
	}

	/**
	 * 按录音音量（分贝）缩放音量图标.
	 */
	public static void refreshVolumnAnimationToUI(ImageView viewVolumn, double value)
	{
		// The dB value is clamped to 0–90 and mapped to a scale of 0.6–1.0. For example, 45 gives
		// 0.6+0.4*0.5=0.8, a negative value gives 0.6, and 120 gives 1.0.
		float scale = 0.6f + 0.4f * (float)Math.min(Math.max(value, 0), 90) / 90;
		viewVolumn.setScaleX(scale);
		viewVolumn.setScaleY(scale);
	}

	/**
	 * 显示录音时长.
	 */
	public static void refreshDurationToUI(SimpleDateFormat formatter, TextView viewDuration, long milliseconds)
	{
		viewDuration.setText(formatter.format(milliseconds));
	}
}
