/*
 * Plays a short video, either from a local file path or after downloading it from a URL. The
 * intent supplies the source type, the source and a save directory. refreshToView then either
 * plays the path directly or starts VideoDownloadAsyncTask, whose success callback stores the
 * downloaded path and plays it. NoVideoWrapper shows the loading, progress and error states in
 * place of layoutVideoView. Failures at every stage end in shitHintForException. Closing stops
 * playback first.
 */
package com.selsatec.android.shortvideo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.qrcode.utils.StatusBarUtils;

import java.util.ArrayList;

/**
 * 短视频播放界面。该界面是本软件所有类型短视频播放时的统一运行界面。<br>
 * <p>
 * 本界面就目前本软件的设计，可播放的视频类型支持以下两种：<br>
 * 1）从sd卡缓存的视频（即已下载到本地的视频文件），对应的参数{@link VideoDataType#FILE_PATH}。<br>
 * 2）从网络URL中下载后再播放的视频，对应的参数{@link VideoDataType#URL}。<br>
 *
 */
public class ShortVideoPlayerActivity extends DataLoadableActivity
{
	private final static String TAG = "ShortVideoPlayerActivity";
	
	/** 视频显示数据的类型。 */
	protected int mVideoDataType = VideoDataType.FILE_PATH;
	/** 显示的视频对应的数据值。当 {@link #mVideoDataType}为{@link VideoDataType#FILE_PATH}时，此字段是已下载到本地的视频文件路径；为{@link VideoDataType#URL}时，此字段对应的就是视频的网络访问绝对地址。 */
	protected String mVideoDataSrc = null;
	protected String mSavedDir = null; // 从网络URL下载视频时，可一并传入建议的视频文件可保存至的目录值。
	protected String mVideoFileSavedPath = null; // 想要打开的视频文件保存在本地的完整路径（含文件名），使用VideoPlay类打开时，就可以直接使用本值来打开该视频文件。
	
	/** 视频播放组件封装对象 */
	private VideoPlayWrapper videoPlayWrapper = null;
	protected ViewGroup layoutVideoView = null;
	protected NoVideoWrapper noVideoWrapper = null;
	/** “关闭”按钮 */
	protected Button btnClose = null;
	
	/**
	 * The codes are read from the intent, and refreshToView switches on them.
	 */
	public interface VideoDataType
	{
		/** 从sd卡缓存的视频（即已下载到本地的视频文件。） */
		public final static int FILE_PATH = 0;
		/** 要加载的视频来自网络URL。 */
		public final static int URL = 2;
	}
	
	/**
	 * Playback is stopped before the activity finishes so the video does not keep running.
	 */
	@Override
	public void finish()
	{
		// 停止视频播放
		videoPlayWrapper.stop();
		
		super.finish();
	}
	
	
	@Override
	protected void initDataFromIntent()
	{
		// The parsed list is read by position: index 0 is the type (Integer), 1 is the source and
		// 2 is the save directory. The casts depend on that order.
		ArrayList intentData = IntentFactory.parseShortVideoPlayerActivityIntent(getIntent());
		mVideoDataType = (Integer)intentData.get(0);
		mVideoDataSrc = (String)intentData.get(1);
		mSavedDir = (String)intentData.get(2);
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// This must run before NoVideoWrapper is built, because its constructor finds its views in
		// this layout.
		setContentView(R.layout.common_short_video_player_activity);
		
		StatusBarUtils.immersiveStatusBar(this, findViewById(com.renvovan.rbchat.R.id.toolbar), 0);
		
		this.layoutVideoView = (ViewGroup)findViewById(R.id.common_short_video_player_ac_viewVideoFL);
		this.btnClose = (Button)findViewById(R.id.common_short_video_player_ac_closeBtn);
		
		// When playComplete reports an error through reportErrorOK, the player is swapped for the
		// error panel after the base handling has run.
		this.videoPlayWrapper = new VideoPlayWrapper(this)
		{
			@Override
			protected void playComplete(boolean reportErrorOK)
			{
				super.playComplete(reportErrorOK);

				if(reportErrorOK)
					shitHintForException("视频播放出错，请稍后再试！");
			}
		};
		this.noVideoWrapper = new NoVideoWrapper(this);
	}
	
	@Override
	protected void initListeners() 
	{
		// Closing goes through the overridden finish, so playback is stopped.
		this.btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShortVideoPlayerActivity.this.finish();
			}
		}); 
	}
	
	@Override
	protected void refreshToView(Object localDatas)
	{
		// Without a source, nothing is played or downloaded; only the error panel appears.
		if(mVideoDataSrc == null)
		{
			shitHintForException("参数错误，无法播放！");
			return;
		}
		

		try
		{
			switch(mVideoDataType)
			{
				case VideoDataType.FILE_PATH:
				{
					// For FILE_PATH the source already is the local file, so it is played
					// directly.
					mVideoFileSavedPath = mVideoDataSrc;
					playVideoFromFile();
					break;
				}
				case VideoDataType.URL:
				{	
					// Playback for URL sources starts later, in onPostExecute_onSucess. mSavedDir
					// is only a suggested directory, and the actual path comes back as the result.
					new VideoDownloadAsyncTask(ShortVideoPlayerActivity.this, mVideoDataSrc, mSavedDir).execute();
					break;
				}
			}
		}
		// 要打开视频时，OutOfMemoryError可能发生。这里专门对此进行下处理
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, e.getMessage(), e);
			shitHintForException("内存不足，请重启程序后再试。");
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			shitHintForException("需要打开的视频数据不正确，请关闭后再试！");
		}
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing is fetched from a server. refreshToView relies only on the fields set from the
		// intent.
		return null;
	}
	
	/**
	 * 播放 {@link #mVideoFileSavedPath} 指定的本地视频文件。
	 * @throws Exception 当视频出现无法播放时
	 */
	private void playVideoFromFile() throws Exception
	{
		// 显示视频区域并隐藏无视频提示
		this.layoutVideoView.setVisibility(View.VISIBLE);
		// Showing the panel earlier hid layoutVideoView, which is why it is made visible on the
		// line above. Because setVisible(false) only hides the panel, both steps are needed.
		this.noVideoWrapper.setVisible(false);
		this.videoPlayWrapper.play(this.mVideoFileSavedPath);
	}
	
	/**
	 * Shows the panel with the progress bar hidden, which also hides the video layout, then sets
	 * the error icon and the given message.
	 */
	protected void shitHintForException(String exception)
	{
		noVideoWrapper.setVisible(true, false)
			.setIcon(R.drawable.common_short_video_player_error_icon)
			.setText(exception);
	}
	
	/** 视频下载异步线程。 */
	private class VideoDownloadAsyncTask extends HttpFileDownloadHelper.DownloadAsyncRoot
	{
		public VideoDownloadAsyncTask(Context context, String videoDataSrc, String   savePath)
		{
			super(context, videoDataSrc, savePath);
		}

		@Override
		protected void onPreExecute()
		{
			Log.d(TAG, "【查看视频界面】马上开始从网络加载视频"+mVideoDataSrc+"。。。。");

			// The panel shows a progress bar, a placeholder icon and the loading text while the
			// download runs.
			noVideoWrapper.setVisible(true, true)
				.setIcon(R.drawable.null_pic)
				.setText(getString(R.string.video_loading));
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Only the first value is used and passed to the panel's bar.
			noVideoWrapper.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute_onSucess(String result)
		{
			Log.i(TAG, "【查看视频界面】从网络加载视频"+mVideoDataSrc+"成功完成！【OK】");
			try
			{
				// The result is the saved file's path. It is stored so that playVideoFromFile
				// opens the downloaded copy.
				mVideoFileSavedPath = result;
				playVideoFromFile();
			}
			catch (Exception e)
			{
				Log.e(TAG, "【查看视频界面】从网络加载视频时失败：videoDataSrc="+mVideoDataSrc+", mSavedDir="+mSavedDir+"：", e);
				shitHintForException("视频已失效或被移除，载入失败");
			}
		}
		
		@Override
		protected void onPostExecute_onException(Exception e)
		{
			Log.w(TAG, "【查看视频界面】从网络加载视频"+mVideoDataSrc+"发生了异常，原因："+e.getMessage(), e);
			// A failed download shows the same message as a downloaded file that then fails to
			// play.
			shitHintForException("视频已失效或被移除，载入失败");
		}
	}
}
