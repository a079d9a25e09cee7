package com.renvovan.rbchat.logic.chat_root.impl;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;

import com.selsatec.android.HttpFileDownloadHelper;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceHelper;

import java.io.File;

/**
 * 聊天列表中语音消息的播放：本地没有语音文件时先下载（下载状态记在消息的DownloadStatus中），
 * 同一时间只播放一条，正在播放的消息由子类保存.
 */
public abstract class VoicePlayerWrapper
{
	private final static String TAG = VoicePlayerWrapper.class.getSimpleName();

	private Activity parentActivity = null;
	private AbstractChattingListAdapter listAdapter = null;
	private MediaPlayer mediaPlayer = null;

	public VoicePlayerWrapper(Activity parentActivity, AbstractChattingListAdapter listAdapter)
	{
		this.parentActivity = parentActivity;
		this.listAdapter = listAdapter;
	}

	/** 当前正在播放的语音消息，没有时为null */
	protected abstract Message getCurrentVoicePlayingCME();

	protected abstract void setCurrentVoicePlayingCME(Message cme);

	/**
	 * 此消息的语音是否正在播放.
	 */
	public boolean isEntityVoicePlaying(Message cme)
	{
		return cme != null && cme == getCurrentVoicePlayingCME();
	}

	/**
	 * 标记此消息为正在播放的消息.
	 *
	 * @param refreshUI true表示随即刷新列表
	 */
	public void setPlayingStatus(Message cme, boolean refreshUI)
	{
		setCurrentVoicePlayingCME(cme);
		if(refreshUI)
			listAdapter.notifyDataSetChanged();
	}

	/**
	 * 清除正在播放的标记.
	 *
	 * @param refreshUI true表示随即刷新列表
	 */
	public void clearPlayingStatus(boolean refreshUI)
	{
		setPlayingStatus(null, refreshUI);
	}

	/**
	 * 播放消息中的语音（本地没有时先下载），播完后清除播放标记.
	 *
	 * @param needDump 未使用：下载的语音文件总是存到语音目录中
	 * @return false表示无法播放
	 */
	public boolean playVoice(final Message cme, boolean needDump)
	{
		stopPlayer();
		String voiceDir = SendVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity);
		String fileName = cme.getText();
		if(voiceDir == null || fileName == null)
			return false;

		File voiceFile = new File(voiceDir + fileName);
		if(voiceFile.exists())
			return play(cme, voiceFile.getAbsolutePath());

		cme.getDownloadStatus().setStatus(1);
		new HttpFileDownloadHelper.DownloadAsyncRoot(parentActivity, SendVoiceHelper.getVoiceDownloadURL(parentActivity, fileName, needDump), voiceDir)
		{
			@Override
			protected void onPostExecute_onSucess(String localPath)
			{
				cme.getDownloadStatus().setStatus(2);
				// 下载期间没有换播别的消息时才播放
				if(!isEntityVoicePlaying(cme))
					listAdapter.notifyDataSetChanged();
				else if(!play(cme, localPath))
					clearPlayingStatus(true);
			}

			@Override
			protected void onPostExecute_onException(Exception e)
			{
				Log.w(TAG, "语音文件下载失败：" + e.getMessage());
				cme.getDownloadStatus().setStatus(3);
				if(isEntityVoicePlaying(cme))
					clearPlayingStatus(false);
				listAdapter.notifyDataSetChanged();
			}
		}.execute();
		listAdapter.notifyDataSetChanged();
		return true;
	}

	private boolean play(final Message cme, String filePath)
	{
		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setDataSource(filePath);
			mp.prepare();
		}
		catch (Exception e)
		{
			Log.w(TAG, "无法播放语音文件" + filePath, e);
			mp.release();
			return false;
		}
		mp.setOnCompletionListener(player -> {
			if(player == mediaPlayer)
				stopVoice();
		});
		this.mediaPlayer = mp;
		mp.start();
		listAdapter.notifyDataSetChanged();
		return true;
	}

	private void stopPlayer()
	{
		MediaPlayer mp = this.mediaPlayer;
		this.mediaPlayer = null;
		if(mp != null)
		{
			try
			{
				mp.stop();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			mp.release();
		}
	}

	/**
	 * 停止播放并清除播放标记.
	 */
	public void stopVoice()
	{
		stopPlayer();
		clearPlayingStatus(true);
	}

	/**
	 * 界面销毁时释放播放器.
	 */
	public void release()
	{
		stopPlayer();
		setCurrentVoicePlayingCME(null);
	}
}
