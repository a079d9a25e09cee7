/*
 * Static helpers for voice-message files: building and parsing file names that carry a duration
 * prefix, locating the local voice directory, building the download URL and uploading a recorded
 * file to S3. processVoiceUpload reports processing() to its listener first, then processOk() or
 * processFaild(). For profile voices, a form POST to the server follows the S3 upload, and its
 * outcome decides the result. The private VoiceUploadAsync task uploads through
 * HttpFileUploadHelper and hands success or failure to subclass hooks.
 */
package com.renvovan.rbchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.profile.voice.UploadPVoiceHelper;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.http.HttpFileUploadHelper;
import com.renvovan.rbchat.utils.ToolKits;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 发送语音/留言通用帮助类.
 */
public class SendVoiceHelper
{
	private static final String TAG = "SendVoiceHelper";
	
	/** 语音消息在发送前的临时文件名前缀 */
	public static final String TEMP_VOICE_FILE_NAME_PREFIX = "temp_";
	/** 可发送的语音消息的最短时长：单位：秒 */
	public static final long MIN_DURATION_FOR_SEND = 1L;
	/** 可发送的语音消息的最大时长：单位：毫秒 */
	public static final long MAX_DURATION_FOR_SEND = 60 * 1000L;
	/** voice子目录中的超时人语音留言存放时间（超出此时间直接删除），单位：毫秒 */
	public static final long MAX_TIME_FOR_OLD_VOICE_FILE = 1 * 60 * 60 * 1000L;
	
	/**
	 * Appends the .amr extension; a null base name is logged and yields null.
	 */
	public static String constructVoiceFileName(String fileNameNoExt)
	{
		if(fileNameNoExt == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		else
		{
			return fileNameNoExt + ".amr";
		}
	}
	
	/**
	 * Puts the duration, as given, in front of the base name: duration 5300 and base abc give
	 * 5300_abc.amr, which getDurationFromVoiceFileName turns back into 5.
	 */
	public static String constructVoiceFileName(long duration, String fileNameNoExt)
	{
		if(fileNameNoExt == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		else
		{
			return String.valueOf(duration)+"_"+fileNameNoExt + ".amr";
		}
	}
	
	/**
	 * Reads the digits before the first underscore as milliseconds and truncates them to whole
	 * seconds: 5300_abc.amr gives 5300 / 1000 = 5. A null name, a name without an underscore or a
	 * non-numeric prefix each give 0.
	 */
	public static int getDurationFromVoiceFileName(String fileName)
	{
		int d = 0;
		if(fileName != null && fileName.contains("_"))
		{
			String s = fileName.substring(0, fileName.indexOf("_"));
			try
			{
				long ms = Long.parseLong(s);
				d = (int)(ms / 1000);
			}
			catch(Exception e)
			{}
		}
		return d;
	}

	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		String dir = getSendVoiceSavedDir(context);
		return dir == null ? null : dir+"/";
	}
	
	public static String getSendVoiceSavedDir(Context context)
	{
		
		// The voice directory is a fixed subpath of the default cache directory; null is returned
		// when that root is missing, and the subdirectory itself is not checked or created here.
		File rootDir = ToolKits.getDefaultCacheDir();
		if(rootDir != null && rootDir.exists())
		{
			return rootDir.getAbsolutePath()+"/rainbowchatx_pro/voice";
		}
		return null;
	}
	
	public static String getVoiceDownloadURL(Context context, String fileKey, boolean withRoot)
	{
		String voice = AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.VOICE_MESSAGE, fileKey);
		return voice;
	}
	
	/**
	 * 处理文件上传的业务细节.
	 * 
	 * @param context 用于定位sdcard目中
	 * @param fileNameNoExt 要上传的文件名
	 * @param completeUploadLisener 本次语音留言文件上传完成后的结果回调
	 * @param usedForUploadProfilePVoice true表示本次上传的是个人语音介绍资源，否则为语音留言消息
	 */
	public static void processVoiceUpload(Context context, final String fileNameNoExt, Message.SendStatusSecondaryResult completeUploadLisener, boolean usedForUploadProfilePVoice)
	{
		// processing() is reported before any check, so a listener sees it even when the call
		// fails at once.
		if (completeUploadLisener != null)
		{
			completeUploadLisener.processing();
		}

		if(fileNameNoExt == null)
		{
			Log.d(TAG, "【SendVoice】要上传的语音留言文件名居然是null!");
			
			if (completeUploadLisener != null)
			{
				completeUploadLisener.processFaild();
			}

			return;
		}
		
		try
		{
			// The name is appended as given, with no extension added; profile voices and chat
			// voices are looked up in different directories.
			String saveToPath = (usedForUploadProfilePVoice?UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(context):getSendVoiceSavedDirHasSlash(context))+fileNameNoExt;

			File file = new File(saveToPath);

			try
			{
				// 语音文件超过1MB时不上传
				if(file.length() > 1048576L)
				{
					WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_so_big), WidgetUtils.ToastType.WARN);
					Log.e(TAG, "【SendVoice】要发送的语音留言大小大于"+1048576L+"字节，上传（到服务端）没有继续！");

					if (completeUploadLisener != null)
					{
						completeUploadLisener.processFaild();
					}

					return;
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "【SendVoice】尝试将音留言临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
			}

			final UserEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();

			Log.d(TAG, "【SendVoice】========================filePath="+file.getAbsolutePath());

			// Without a logged-in local user, the upload is not attempted and the listener is told
			// it failed.
			if (localUserInfo != null) {
				// The S3 key is built from the media type (profile voice intro or voice message)
				// and the same name used for the local file.
				AWSS3Helper.uploadFile(context, file,
						AWSS3Helper.getS3KeyWithType(usedForUploadProfilePVoice ? AWSS3Helper.MediaType.USER_VOICE_INTRO : AWSS3Helper.MediaType.VOICE_MESSAGE,
								fileNameNoExt), new AWSS3Helper.Callback() {
					@Override
					public void onSuccess() {
						// For profile voices, the S3 upload alone is not success: the server is
						// told of the new file by a form POST carrying s3=1 and the file size, and
						// only a successful HTTP status counts.
						if (usedForUploadProfilePVoice) {
							OkHttpClient client = new OkHttpClient();
							FormBody params = new FormBody.Builder()
									.add("user_uid", localUserInfo.getUser_uid())
									.add("file_name", fileNameNoExt)
									.add("s3", "1")
									.add("fileSize", "" + file.length())
									.build();
							Request request = new Request.Builder()
									.url(Const.getMY$VOICE_UPLOAD_CONTROLLER_URL_ROOT())
									.post(params)
									.build();
							client.newCall(request).enqueue(new Callback() {
								@Override
								public void onFailure(Call call, IOException e) {
									// OkHttp calls back on a worker thread, so both outcomes are
									// posted to the main looper before they reach the listener.
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											if (completeUploadLisener != null) {
												completeUploadLisener.processFaild();
											}
										}
									});
								}

								@Override
								public void onResponse(Call call, final Response response) throws IOException {
									// The status is read and the response closed before posting,
									// so the runnable holds only the boolean.
									final boolean ok = response.isSuccessful();
									response.close();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											if (ok) {
												if (completeUploadLisener != null) {
													completeUploadLisener.processOk();
												}
											} else {
												if (completeUploadLisener != null) {
													completeUploadLisener.processFaild();
												}
											}
										}
									});
								}
							});
						} else {
							// Chat voice messages count as done once the S3 upload succeeds.
							if (completeUploadLisener != null) {
								completeUploadLisener.processOk();
							}
						}
					}

					@Override
					public void onFailure() {
						if (completeUploadLisener != null) {
							completeUploadLisener.processFaild();
						}
					}

					@Override
					public void onProgress(double progress) {

					}
				});
			} else if (completeUploadLisener != null) {
				completeUploadLisener.processFaild();
			}
		}
		catch(Exception e)
		{
			// Any exception while building the path or starting the upload ends in failure.
			if (completeUploadLisener != null)
			{
				completeUploadLisener.processFaild();
			}

			Log.e(TAG, "【SendVoice】出错了。", e);
		}
		
	}
	
	/**
	 * 文件上传异步任务类.
	 */
	private abstract static class VoiceUploadAsync extends DataLoadingAsyncTask<Object, Integer, Boolean>
	{
		public VoiceUploadAsync(Activity context)
		{
			super(context, false);
		}
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean succe = false;
			
			// Params must be exactly four strings, in this order: file name, local user uid, local
			// file path and server URL. Any other count, or a null among them, returns false
			// without uploading.
			if(params != null && params.length == 4)
			{
				String fileName = (String)params[0];
				String localUserUid = (String)params[1];
				String filePath = (String)params[2];
				String serverURL = (String)params[3];
				
				if(fileName == null || localUserUid == null || filePath == null || serverURL == null)
				{
					Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数：fileName="+fileName+", localUserUid="+localUserUid+", filePath="+filePath+", serverURL="+serverURL);
				}
				else
				{
					HashMap<String, String> extraFields = new HashMap<String, String>();
					// 上传文件附加的字段
					extraFields.put("user_uid", localUserUid);
					extraFields.put("file_name", fileName);
					succe = HttpFileUploadHelper.uploadFile(filePath, fileName, serverURL, extraFields);
				}
			}
			else
			{
				Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数个数：" + (params!=null?params.length:0));
			}
			
			return succe;
		}
		
		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A null result calls neither hook.
			if(result != null)
			{
				boolean succe = (Boolean)result;
				
				if(succe)
				{
					this.afterSucess();
				}
				else
				{
					this.afterFaild();
				}
			}
		}
		
		/**
		 * 文件上传成功后需要做的事。<p>
		 * 因为各个调用本VoiceUploadAsync任务类的语境不同，本方法设计成了事件回调方式，由接口使用者自行决定在文件异步上传成功后需要个性化的操作。
		 */
		protected abstract void afterSucess();
		/**
		 * 文件上传失败后需要做的事。<p>
		 * 因为各个调用本VoiceUploadAsync任务类的语境不同，本方法设计成了事件回调方式，由接口使用者自行决定在文件异步上传失败后需要个性化的操作。
		 */
		protected abstract void afterFaild();
	}
}
