/*
 * Drives short-video playback in a host Activity's layout, on a SurfaceView with a progress bar,
 * elapsed and total time labels and a replay icon. play() resets or rebuilds the MediaPlayer,
 * loads the file asynchronously and starts playback in onPrepared. A Handler-posted Runnable then
 * refreshes the time label and progress bar while the player is playing. Taps on the surface or
 * icon call pause, resume or play depending on playStatus, and regreshUI shows or hides the icon
 * from that same field. stop() releases the player, either when called or when the surface is
 * destroyed, and every later play() must build a new one.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.R;

import java.io.File;

/**
 * 视频播放器的封装类，主要封装了视频播放时的暂停、播放、继续等交互功能。
 */
public class VideoPlayWrapper {
	private static final String TAG = "VideoPlayWrapper";

	/** 播放进度条 */
	private ProgressBar seekBar;
	/** 显示视频的可视化区域 */
	private SurfaceView sv;
	/** MediaPlayer 播放器工具 */
	private MediaPlayer mediaPlayer;
	/** 实时播放进度显示View */
	private TextView viewCurrentPlayedTime;
	/** 视频总时长显示View */
	private TextView viewVideoDuration;
	/** 因为暂停、终止后的可继续播放的图片按钮视图View */
	private ImageView viewContinuePlayIcon;
	
	/** 播放器所在的Activity */
	private Activity parentActivity = null;
	/** 播放的视频文件路径 */
	private String videoFilePath = null;
	/** 因播放进度条的实时刷新 */
	private Handler progressRefreshHandler = null;
	/**
	 * Ticks the elapsed-time label and progress bar, and re-posts itself while the player is
	 * playing; start_progressRefresh and stop_progressRefresh are the only places that start or
	 * cancel it.
	 */
	private Runnable progressRefreshRunnable = null;
	/** 是否正在执行播放进度条刷新 */
	private boolean progressRefreshExcuting = false;
	
	/** 
	 * 当前播放状态。
	 */
	enum PlayStatus {
		/** 初始状态 */
		NONE,
		/** 正在播放 */
		PLAYING,
		/** 暂停 */
		PAUSED
	}
	/** 
	 * 当前播放状态：初始 NONE 
	 */
	private PlayStatus playStatus = PlayStatus.NONE;
	
	/** 
	 * 可视化控件SurfaceView 的事件过滤器。
	 * <p>
	 * 本回调主要用于记录该可视化控件的生命周期，实际主要功能为：
	 * 当本回调的 surfaceDestroyed(SurfaceHolder) 被调用时，立即
	 * 停止播放操作（由本类内的 {@link #stop()}方法实现）。
	 */
	private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被销毁【3】!");
			
			// 此时停止播放并释放播放器资源
			stop();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被创建【1】.");
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 大小被改变【2】.");	
		}
	};	
		
	/**
	 * 构造函数。
	 * 
	 * @param parentActivity
	 */
	public VideoPlayWrapper(Activity parentActivity) {
		// The views are looked up with findViewById, so the Activity must already have set a
		// layout containing all five ids, or the casts yield null views.
		this.parentActivity = parentActivity;

		// initListeners attaches click handlers to sv and viewContinuePlayIcon, so initViews must
		// run first to assign them.
		this.initViews();
		this.initListeners();
	}

	/**
	 * 界面init初始化。
	 */
	private void initViews() {
		// 初始化mediaPlayer变量，播放时通过MediaPlayer的reset()方法重置一下状态即可
		mediaPlayer = new MediaPlayer();
		
		seekBar = (ProgressBar) this.parentActivity.findViewById(R.id.common_short_video_player_ac_progressView);
		sv = (SurfaceView) this.parentActivity.findViewById(R.id.common_short_video_player_ac_videoView);
		viewCurrentPlayedTime = (TextView) this.parentActivity.findViewById(R.id.common_short_video_player_ac_currentPlayTimeView);
		viewVideoDuration = (TextView) this.parentActivity.findViewById(R.id.common_short_video_player_ac_videoDurationView);
		viewContinuePlayIcon = (ImageView) this.parentActivity.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);
		
		// 监听当SurfaceHolder被创建和销毁时回调函数，销毁时释放资源
		sv.getHolder().addCallback(callback);
		// 设置该SurfaceHolder是否应该保持屏幕打开的状态
		sv.getHolder().setKeepScreenOn(true);
		// 以便MediaPlayer播放过程中视频大小发生变化时能相应的调整
		// surfaceview的大小
		mediaPlayer.setOnVideoSizeChangedListener(createOnVideoSizeChangedListener());

		// 初始化视频播放时进度刷新用的工具
		progressRefreshHandler = new Handler();
		// The tick ends itself, without posting again, once the player is null or not playing, so
		// pause, completion or stop also halt the refresh loop.
		progressRefreshRunnable = () -> {
			if (VideoPlayWrapper.this.mediaPlayer != null && VideoPlayWrapper.this.mediaPlayer.isPlaying()) {
				int playPosition = VideoPlayWrapper.this.mediaPlayer.getCurrentPosition();
				// 设置时间显示
				viewCurrentPlayedTime.setText(ToolKits.durationFormatToString(
						playPosition / 1000));

				// seekbar
				VideoPlayWrapper.this.seekBar.setProgress(playPosition);
				// This flag is only ever set to false in the shown code, so every tick that finds
				// the player playing posts the next one 500 ms later.
				if (!progressRefreshExcuting) {
					progressRefreshExcuting = false;
					VideoPlayWrapper.this.progressRefreshHandler.postDelayed(
							VideoPlayWrapper.this.progressRefreshRunnable, 500);
				}
			}
		};
	}
	
	/**
	 * 本类的事件监听器初始化。
	 */
	private void initListeners() {
		// 当surfaceview被点击时
		View.OnClickListener viewClickListener = (v -> {
			// Both the surface and the replay icon share this handler, so tapping either one
			// toggles playback the same way.
			Log.d(TAG, "【视频播放器】正在点击surfaceView，当前playStatus=" + VideoPlayWrapper.this.playStatus);

			// 情况1：视频还在播放
			if (playStatus == PlayStatus.PLAYING) {
				// 则应暂停视频播放
				pause();
			}
			// 情况2：视频已经被停止或从未被播放过
			else if (playStatus == PlayStatus.NONE) {
				// 则重新从头播放视频(支持重播功能)
				// 注意：videoFilePath变量的值来自于播放play()方法时传过来的视频本地路径，它有可能为null
				if (videoFilePath != null) {		
					play(videoFilePath);
				} else {
					Log.d(TAG, "【视频播放器】正在点击surfaceView，且playStatus=NONE，但videoFilePath==null，无法播放视频！");
				}
			}
			// 情况3：视频被暂停了
			else if (playStatus == PlayStatus.PAUSED) {
				// 则继续播放该视频
				resume();
			}
		});
		sv.setOnClickListener(viewClickListener);
		viewContinuePlayIcon.setOnClickListener(viewClickListener);
	}

	/** 
	 * 创建视频大小变化监听器。
	 */
	private OnVideoSizeChangedListener createOnVideoSizeChangedListener() {
		return new OnVideoSizeChangedListener() {
			/**
			 * 当MediaPlayer播放过程中视频大小发生变化时会回调本方法，
			 * 此时按视频比例重新计算SurfaceView的显示大小。
			 * 
			 * @param mp the MediaPlayer associated with this callback
			 * @param width the width of the video
			 * @param height the height of the video
			 */
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				changeVideoSize();
			}
			
			//改变视频画面的大小
			public void changeVideoSize() {
				try {
					// Calls mediaPlayer directly rather than the mp argument; after a stop() this
					// is null, and the resulting exception is caught and logged below.
					int videoWidth = mediaPlayer.getVideoWidth();
					int videoHeight = mediaPlayer.getVideoHeight();
					int surfaceWidth = sv.getWidth();
					int surfaceHeight = sv.getHeight();
					
					// 比例 = 视频尺寸 / 界面尺寸
					//根据视频的属性调整比例（竖屏与横屏下均按宽对宽、高对高计算）
					float max;
					Configuration mConfiguration = parentActivity.getResources().getConfiguration(); //获取设置的配置信息
					int ori = mConfiguration.orientation; //获取屏幕方向
					if (ori == Configuration.ORIENTATION_PORTRAIT) {
						// 竖屏
						max = Math.max((float) videoWidth / surfaceWidth, (float) videoHeight / surfaceHeight);
					} else {
						// 横屏
						max = Math.max((float) videoWidth / surfaceWidth, (float) videoHeight / surfaceHeight);
					}
					
					// Dividing by the larger ratio fits the video inside the surface and keeps its
					// aspect. For example, a 1280x720 video on a 1080x1920 surface gives ratios of
					// about 1.185 and 0.375, so max is about 1.185 and the size becomes roughly
					// 1080 by 608.
					videoWidth = (int) Math.ceil(videoWidth / max);
					videoHeight = (int) Math.ceil(videoHeight / max);
					
					Log.d(TAG, "【播放短视频时自动计算视频显示大小】 [videoWidth=" + videoWidth + ", videoHeight=" + videoHeight + "]" +
							", [surfaceWidth=" + surfaceWidth + ", surfaceHeight=" + surfaceHeight + "]" +
							", max=" + max + ", 计算结果=> [videoWidth=" + videoWidth + ", videoHeight=" + videoHeight + "]");
					
					// 设置 SurfaceView 的视频显示效果为自动缩放
					ViewGroup.LayoutParams params = sv.getLayoutParams();
					params.width = videoWidth;
					params.height = videoHeight;
					// Setting the layout params resizes the SurfaceView itself, which triggers a
					// new layout pass; the player simply renders into whatever surface size
					// results.
					sv.setLayoutParams(params);
				} catch (Exception e) {
					Log.w(TAG, "【播放短视频时自动计算视频显示大小】发生了异常：" + e.getMessage(), e);
				}
			}
		};	
	}	

	/**
	 * Maps playStatus onto the replay icon's visibility and is called after each status change, so
	 * the icon shows exactly when a tap would start or resume playback.
	 */
	private void regreshUI() {
		// 显示或隐藏可继续播放的按钮（仅当中止（未播放过、播放完成、主动终止播放）或暂停时显示）
		switch (playStatus) {
			case NONE:
			case PAUSED: {
				viewContinuePlayIcon.setVisibility(View.VISIBLE);
				break;
			}
			case PLAYING: {
				viewContinuePlayIcon.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 停止播放短视频（并同时释放掉播放器）。
	 * <p>
	 * 调用此方法后，要短视频继续播放，通过resume()方法是无法恢复播放的。
	 * 要再次播放只能重新调用play(String videoFilePath)方法。
	 */
	public void stop() {
		stop_progressRefresh();

		// stop() is only called on a playing player, but release() runs whenever a player exists,
		// paused or idle alike; nulling the field makes the next play() create a fresh instance.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		playStatus = PlayStatus.NONE;
		regreshUI();
	}

	/**
	 * 暂停播放短视频。
	 * <p>
	 * 调用此方法后可通过resume()方法恢复视频播放。
	 */
	public void pause() {
		// Does nothing unless the player is actually playing, so playStatus stays unchanged on
		// repeated or early calls.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playStatus = PlayStatus.PAUSED;
			stop_progressRefresh();
			regreshUI();
			Log.d(TAG, "【视频播放器】播放已被暂停。");
		}
	}
	
	/**
	 * 恢复短视频暂停状态。
	 */
	public void resume() {
		// 当前之所以能调用本方法，要么是播放被暂停了，要么就从未播放过，下面分2种情况处理
		// 情况1：是暂停状态
		if (playStatus == PlayStatus.PAUSED) {		
			// Relies on mediaPlayer still existing; the PAUSED state is only entered through
			// pause(), which requires a live, playing player.
			mediaPlayer.start();
			playStatus = PlayStatus.PLAYING;
			start_progressRefresh();
			Log.d(TAG, "【视频播放器】播放已被恢复。。");
		} else {		
			// 情况2：从未播放过
			play(videoFilePath);
			Log.d(TAG, "【视频播放器】播放已重新开始。。。");
		}
		regreshUI();
	}
	
	/**
	 * 播放指定短视频。
	 *
	 * @param videoFilePath 要播放的短视频文件在本地磁盘上的绝对路径
	 */
	public void play(String videoFilePath) {
		// The path is saved before it is checked, so a later tap in NONE state retries the same
		// path even after a failed attempt.
		this.videoFilePath = videoFilePath;
		
		// A missing file, or a null path that makes the File constructor throw, drops to the outer
		// catch, which calls playComplete(true) and leaves the status at NONE.
		try {
			final File file = new File(this.videoFilePath);
			if (!file.exists()) {
				Log.w(TAG, "【视频播放器】视频文件" + this.videoFilePath + "不存在!");
                throw new Exception("【视频播放器】[play]视频文件不存在，本次播放不能继续！(file=" + file.getAbsolutePath()+")");
			}
			
			if(mediaPlayer == null) {
				Log.w(TAG, "【视频播放器】[play]mediaPlayer居然=null，它不是在initViews里就实例化好了吗？");
				// A player released by stop() is replaced here, and the size listener must be
				// attached again because the one set in initViews belonged to the old instance.
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnVideoSizeChangedListener(createOnVideoSizeChangedListener());
			} else {
				// reset() returns the existing player to its idle state, which setDataSource
				// requires before a new file can be loaded.
				mediaPlayer.reset();
			}

			// 设置播放进度条
			seekBar.setProgress(0);

			// 设置默认音频流（AudioManager.STREAM_MUSIC）
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(file.getAbsolutePath()); // 设置数据源
			Log.i(TAG, "【视频播放器】[play]mediaPlayer开始装载视频文件\"" + file.getAbsolutePath() + "\"");

			// prepareAsync returns at once; the actual start happens later in onPrepared on the
			// thread whose Looper the player uses for callbacks.
			mediaPlayer.prepareAsync(); // 异步准备，就绪后在onPrepared中开始播放
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				// 当媒体文件准备就绪时的回调函数
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\"" + file.getAbsolutePath() + "\" 完成.");
						// 将SurfaceView与MediaPlayer绑定
						mediaPlayer.setDisplay(sv.getHolder());

						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\"" + file.getAbsolutePath() + "\" 马上开始播放(起始位置0ms)...");

						mediaPlayer.start();
						playStatus = PlayStatus.PLAYING;
						regreshUI();

						// seekBar 的最大值为视频长度
						mediaPlayer.seekTo(0);
						// The bar's maximum is in milliseconds, matching the millisecond positions
						// the refresh tick passes to setProgress.
						seekBar.setMax(mediaPlayer.getDuration());
						Log.i(TAG, "【视频播放器】>>>>>>>>>>> mediaPlayer.getDuration()=" + mediaPlayer.getDuration());
						// A zero or negative duration cannot drive the bar or the label, so it is
						// handled as a failed playback and the status returns to NONE.
						if(mediaPlayer.getDuration() <= 0) {
							Log.e(TAG, "【视频播放器】[play_onPrepared]本次竟然mediaPlayer.getDuration()=" + mediaPlayer.getDuration()+"！赶紧调用delayToPlayForErrorEtc()，不然视频就不往下播放了！");
							playComplete(true);
						} else {
							viewVideoDuration.setText(ToolKits.durationFormatToString(
									mediaPlayer.getDuration() / 1000));

							start_progressRefresh();
						}
					} catch (Exception e) {
						Log.e(TAG, "【视频播放器】[play_onPrepared]出错了，", e);
						playComplete(true);
					}
				}
			});
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				// 当视频播放完毕时的回调函数
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						Log.i(TAG, "【视频播放器】[play_onCompletion]视频文件\"" + file.getAbsolutePath() + "\" 播放完毕.");
						// Guards against the player having been released and nulled by stop()
						// before this callback arrives.
						if (mediaPlayer != null) {
							// 停止播放
							mediaPlayer.stop();
						}

						playComplete(false);
					} catch (Exception e) {
						Log.e(TAG, "【视频播放器】[play_onCompletion]出错了，", e);
						playComplete(true);
					}
				}
			});
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(TAG, "【视频播放器】[play_onError]onError中的回调：播放出错，马上自动重播，what=" + what + ",extra=" + extra);
					playComplete(true);
					// Returning false lets MediaPlayer also invoke the completion listener, so the
					// completion path runs after this one as well.
					return false;
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "【视频播放器】[play]播放视频广告时发生了未知错误，" + e.getMessage(), e);
			playComplete(true);
		}
	}

	/**
	 * Shared ending for normal completion and for every error path: it resets the status, stops
	 * the tick and shows the replay icon.
	 */
	protected void playComplete(boolean withError) {
		Log.d(TAG, "播放完成，到这里来了吗？？？withError=" + withError);
		playStatus = PlayStatus.NONE;// 重要：这个地方要重置为NONE，否则下次就无法播放了
		stop_progressRefresh();
		regreshUI();
		if (!withError) {
			// On a normal finish the last tick may have landed before the end, so the bar is
			// filled completely; on an error the bar is left where it stopped.
			seekBar.setProgress(seekBar.getMax());
		}
	}

	/**
	 * 暂停进度同步更新。
	 */
	public void stop_progressRefresh() {
		// Removes any pending tick, so a tick already queued cannot redraw progress after a pause
		// or stop.
		progressRefreshHandler.removeCallbacks(progressRefreshRunnable);
		progressRefreshExcuting = false;
	}

	/**
	 * 启动进度同步更新
	 */
	public void start_progressRefresh() {
		// 先停之前的
		stop_progressRefresh();

		// A delay of 0 runs the first tick on the next pass of the Handler's queue, after which
		// the tick reschedules itself every 500 ms.
		progressRefreshHandler.postDelayed(progressRefreshRunnable, 0);
	}
}
