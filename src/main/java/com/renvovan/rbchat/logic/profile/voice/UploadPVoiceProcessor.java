/*
 * Uploads one recorded voice introduction. doSend() first runs the shared voice-message checks and
 * renaming, then uploads the renamed file. On success it passes the file's object-store URL to the
 * subclass's processUpload; on failure it shows a warning toast.
 */
package com.renvovan.rbchat.logic.profile.voice;

import android.app.Activity;

import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceProcessor;
import com.renvovan.rbchat.network.http.AWSS3Helper;

/**
 * 上传一段录好的个人语音介绍：与语音留言一样先按MD5和时长重命名录音文件，
 * 再上传（对象存储 + 登记到服务端），成功后把它的下载地址交给 {@link #processUpload(String)}.
 */
public abstract class UploadPVoiceProcessor
{
	private Activity activity = null;
	private String voicePath = null;
	private long duration = 0L;

	/**
	 * Filled in by the beforeSend callback with the renamed file name; both the upload and the
	 * download URL use it.
	 */
	private String processedFileName = null;

	public UploadPVoiceProcessor(Activity activity, String voicePath, long duration)
	{
		this.activity = activity;
		this.voicePath = voicePath;
		this.duration = duration;
	}

	public void doSend()
	{
		// A false result from beforeSend ends the call here, before anything is uploaded.
		if(!SendVoiceProcessor.beforeSend(activity, voicePath, duration, SendVoiceHelper.MIN_DURATION_FOR_SEND
				, (o, fileName) -> processedFileName = (String)fileName))
			return;

		SendVoiceHelper.processVoiceUpload(activity, processedFileName, new Message.SendStatusSecondaryResult()
		{
			@Override
			public void processing()
			{
			}

			@Override
			public void processOk()
			{
				// The URL points into the user_voice_intro folder, the same place
				// ProfileBinaryActivity streams intros from.
				processUpload(AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.USER_VOICE_INTRO, processedFileName));
			}

			@Override
			public void processFaild()
			{
				WidgetUtils.showToast(activity, activity.getString(R.string.main_more_profile_pvoice_upload_faild), WidgetUtils.ToastType.WARN);
			}
		}, true);
	}

	/**
	 * 上传成功后（主线程）.
	 *
	 * @param urlString 这段语音介绍的下载地址
	 */
	protected abstract void processUpload(String urlString);
}
