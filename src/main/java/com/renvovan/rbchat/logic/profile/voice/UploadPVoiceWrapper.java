/*
 * Records a spoken self-introduction and uploads it, while the subclass supplies view lookup,
 * closing of the screen and handling of the uploaded result. start() stops any earlier recording,
 * shows the recording panel and starts a max-time timer on the UI thread, then starts the recorder
 * on a background thread. From then on, the send button, the cancel button, the timer or a start
 * failure each end the session: each goes through stop(), which cancels the timer and hides the
 * panel, and then either uploads the file or discards it. The recorder, the timer and the views
 * are shared by every path.
 */
package com.renvovan.rbchat.logic.profile.voice;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DelayedHandler;
import com.selsatec.android.VoiceRecorder;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceWrapper;
import com.renvovan.rbchat.utils.PromtHelper;

/**
 * 录制并上传个人语音介绍的UI壳和业务打包类。  <br>
 * <p>
 * 界面的关闭、View的查找和上传完成后的处理由子类实现。
 */
public abstract class UploadPVoiceWrapper
{
	private final static String TAG = UploadPVoiceWrapper.class.getSimpleName();

	// ui相关
	private Activity parentActivity = null;
	/**
	 * These views are all found through the subclass's findViewById during construction, so every
	 * later method assumes they are non-null.
	 */
	private ViewGroup layoutOfRecording = null;
	private Animation animLightEfect = null;
	private ImageView viewVolumn = null;
	private ImageView viewLightEfect = null;
	private TextView viewDuration = null;
	private View layoutSend = null;
	private Button btnCancel = null;

	// 录音引擎
	private VoiceRecorder voiceRecorderWrapper = null;
	
	// 定时监听器（录音超过最长时长时进行提示处理）
	private DelayedHandler delayedHandler = null;
	
	/**
	 * findViewById is called from here, before any subclass field initializers have run, so the
	 * subclass implementation must work without its own fields. initListeners must follow
	 * initViews because it needs layoutSend and btnCancel.
	 */
	public UploadPVoiceWrapper(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
		
		initVoiceRecorderWrapper();
		initViews();
		initListeners();
		
		// 尝试清除过期（超过1小时）的录音临时文件
		SendVoiceWrapper.tryClearOldFilesAsync(parentActivity, 3600000L, "temp_");
	}
	
	/**
	 * 对录音引擎进行初始化和定制化。
	 */
	protected void initVoiceRecorderWrapper()
	{
		// The callbacks read viewVolumn and viewDuration only when they fire, so building the
		// recorder before initViews is fine.
		voiceRecorderWrapper = new VoiceRecorder(parentActivity) {
			protected void volumnCaptured(double value) {
				// refresh voice recording view volumn images
				SendVoiceWrapper.refreshVolumnAnimationToUI(viewVolumn, value);
			}

			/**
			 * 实时录音时长。
			 */
			@Override
			protected void durationChanged(long milliseconds) {
				SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, milliseconds);
			}
		};
	}

	/**
	 * 各UI所必要的资源id初始化。
	 */
	protected void initViews()
	{
		// 录音 开始时的提示界面
		layoutOfRecording = (ViewGroup)findViewById(R.id.main_more_profile_pvoice_recording_popup_llRecording);
		animLightEfect = AnimationUtils.loadAnimation(parentActivity, R.anim.chatting_list_view_voice_recording_light_rotate);
		layoutSend = findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend);
		viewVolumn = (ImageView)findViewById(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		viewLightEfect = (ImageView)findViewById(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
		viewDuration = (TextView)findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		btnCancel = (Button)findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
	}

	/**
	 * 对上个方法里初始化好的UI为之添加事件监听器。
	 */
	protected void initListeners()
	{
		layoutSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendVoice();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelRecording(true);
			}
		});
	}
	
	/**
	 * 在录音界面中点“发送”后所要做的最终处理：停止录音、关闭界面并上传
	 * 录制好的音频文件，上传完成后交由processUploadImpl()处理。
	 */
	public void sendVoice()
	{
		// stop returns null if nothing was recording; sendVoiceImpl then shows a warning toast
		// instead of uploading.
		String path = stop(false);
		closeUI();
		sendVoiceImpl(path);
	}
	/**
	 * 上传录制好的语音文件，路径为null时给出提示。
	 * 
	 * @param voicePath 语音文件的完整路径
	 * @see #sendVoice()
	 */
	private void sendVoiceImpl(String voicePath) {
		if(voicePath != null)
		{
			// The duration is read after stop, so it is the final length of the stopped recording.
			// The anonymous subclass forwards the uploaded URL to the subclass's
			// processUploadImpl.
			UploadPVoiceProcessor pvp = new UploadPVoiceProcessor(parentActivity, voicePath, voiceRecorderWrapper.getDuration()) {
				@Override
				protected void processUpload(String urlString) {
					UploadPVoiceWrapper.this.processUploadImpl(urlString);
				}
			};
			pvp.doSend();
		}
		else
		{
			WidgetUtils.showToast(parentActivity
					, parentActivity.getString(R.string.main_more_profile_pvoice_upload_validpath)
					, WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 取消录音：可选地停止录音并删除录音文件，然后关闭界面。
	 * 
	 * @param deleteFile 为true则在停止录音后会自动删除刚才录制的语音数据文件
	 */
	private void cancelRecording(boolean deleteFile)
	{
		// With deleteFile false, nothing is stopped here. The timer and any running recording are
		// left for whoever calls this.
		if(deleteFile)
			stop(true);
		closeUI();
	}
	
	/**
	 * 关闭录音界面，由子类实现。
	 * 
	 * @see #cancelRecording(boolean)
	 */
	public abstract void closeUI();

	protected abstract View findViewById(int id);
	protected abstract void processUploadImpl(String urlString);
	
	/**
	 * 开始语音录制业务，如期间遇到异常等将以UI方式作提示。
	 * 
	 * @see #stop(boolean)
	 */
    public void start()
    {
    	// onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it, so
    	// the panel is visible and the timer is running before the recorder actually starts.
    	new AsyncTask<Object, Boolean, Boolean>(){// TaskParams, Progress, Result
			@Override
			protected void onPreExecute()
			{
				// 先确保停止后再开启
				stopImpl(false);
				
				// The duration is reset before it is displayed, so the panel starts at the value
				// getDuration gives after a reset rather than at the previous session's length.
				voiceRecorderWrapper.resetDuration();
				// 重置时长显示
				SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, voiceRecorderWrapper.getDuration());
				
				// 先显示录音界面
				showRecordingUI(true);
				
				PromtHelper.voiceRecordingPromt(parentActivity);
				
				// 开启最长录音时间定时器
				startupMaxTimeDelayer();
			}

			@Override
			protected Boolean doInBackground(Object... args)
			{
				try
				{
					// 自定义录音文件生成的全路径
					String fullPathName =
							UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity)
							+ SendVoiceHelper.constructVoiceFileName("temp_" + String.valueOf(System.currentTimeMillis()));

					voiceRecorderWrapper.start(fullPathName);
					
					return true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "开启录音时出错了："+e.getMessage(), e);
					return false;
				}
			}

			/**
			 * 此方法将被主线程在doInBackground()执行完后被执行。
			 * <p>
			 * 可以在本方法里根据doInBackground()返回的Result参数来Update UI内容。
			 */
			@Override
			protected void onPostExecute(Boolean result)
			{
				// A null result counts as success, and only an explicit false from a caught
				// exception takes the failure branch.
				if(null == result || result)
				{
					// ok, 一切正常
				}
				else
				{
					stopMaxTimeDelayer();

					showRecordingUI(false);

					new AlertDialog.Builder(parentActivity)
							.setTitle(R.string.general_prompt)
							.setMessage(parentActivity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
							.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
							{
		            			public void onClick(DialogInterface dialog, int which)
								{
									// stop(true) deletes a file only if the recorder still reports
									// recording; after a failed start it usually just resets the
									// UI.
									stop(true);
									closeUI();
								}
							})
		            		.show();
				}
			}
    	}.execute();
    }
	
	/**
	 * 停止录音业务，并恢复录音界面。
	 *
	 * @param deleteFile 为true则在停止录音后会自动删除刚才录制的语音数据文件
	 * @return 录音文件的完整路径，未在录音或出错时为null
	 */
	public String stop(boolean deleteFile)
	{
		// When deleteFile is true, the returned path points to a file that has already been
		// deleted, so callers passing true ignore it.
		String dataFlePath = stopImpl(deleteFile);
		
        // ui restore
        showRecordingUI(false);
        SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, 0);
        
        return  dataFlePath;
	}
	
	/**
	 * 停止语音录音的私有方法。
	 * 
	 * @param deleteFile 为true则在停止录音后会自动删除刚才录制的语音数据文件
	 * @return 当前语音数据的即时完整路径名
	 * @see #stop(boolean)
	 */
	private String stopImpl(boolean deleteFile)
	{
		String dataFlePath = null;
		
		// stop the  max recording time delayed
		stopMaxTimeDelayer();
		
		//  perform only when Recorder has started
		if(voiceRecorderWrapper.isRecording())
		{
			try
			{
				// If stop throws, dataFlePath stays null and the exception is only logged. A
				// failed delete is also only logged, and the path is still returned.
				dataFlePath = voiceRecorderWrapper.stop();
				
				if(deleteFile)
				{
					try
					{
						FileHelper.deleteFile(dataFlePath);
					}
					catch (Exception e)
					{
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "停止录音时出错了："+e.getMessage(), e);
			}
		}
		
		return  dataFlePath;
	}
	
	/**
	 * 录音界面的显示与隐藏（含光效动画的启停）。
	 * 
	 * @param isShow 是否显示录音的子界面
	 */
	private void showRecordingUI(final boolean isShow)
	{
		if(isShow)
		{
			viewLightEfect.startAnimation(animLightEfect);
			// The interpolator is set after startAnimation and is cleared to null on hide, so each
			// show installs a fresh LinearInterpolator.
			animLightEfect.setInterpolator(new LinearInterpolator());
			layoutOfRecording.setVisibility(View.VISIBLE);
		}
		else
		{
			layoutOfRecording.setVisibility(View.GONE);
			viewLightEfect.clearAnimation();
			animLightEfect.setInterpolator(null);
		}
	}

	/**
	 * 定时监听本次语音录制是否超过了最长时间，如是则比较友好的提示用户可进行语音发送或取消。
     *
	 * @see #stop(boolean)
	 * @see #stopMaxTimeDelayer()
	 */
	private void startupMaxTimeDelayer()
	{
		// Cancelling first keeps at most one timer alive, so a restart cannot leave an old timer
		// firing into a new session.
		stopMaxTimeDelayer();
		
		delayedHandler = new DelayedHandler(60000)
		{
			@Override
			protected void fireRun()
			{
				// stop(false) keeps the file and hides the panel before the dialog appears, and
				// the path is captured for the send button.
				final String tempVoicePath = UploadPVoiceWrapper.this.stop(false);
				
				new AlertDialog.Builder(parentActivity)
				.setTitle(R.string.general_prompt)
				.setMessage(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
				.setPositiveButton(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_send)
						, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				closeUI();
				sendVoiceImpl(tempVoicePath);
			}
		})
		.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				// This closes the UI and then calls cancelRecording(false), which calls closeUI
				// again. The recorded file is not deleted.
				closeUI();
				cancelRecording(false);
			}
		})
		.show();
			}
		};
	}
	
	/**
	 * 显式停止语音录制最大时长判断的延时器。 
	 * 
	 * @see #startupMaxTimeDelayer()
	 * @see #stop(boolean)
	 */
	private void stopMaxTimeDelayer()
	{
		if(delayedHandler != null)
		{
			delayedHandler.stop();
			// Clearing the field makes repeated calls no-ops, which stopImpl relies on since it
			// calls this on every stop.
			delayedHandler = null;
		}
	}
}
