/*
 * Wraps the panel that stands in for the video (icon, progress bar and hint text). The constructor
 * looks up these views through the parent activity, so that activity's content view must already
 * be set. Every setter returns this so calls can be chained, as in setVisible(true,
 * false).setIcon(...).setText(...). Showing the panel also hides the activity's video layout, but
 * hiding the panel leaves that layout as it was.
 */
package com.selsatec.android.shortvideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovan.rbchat.R;

class NoVideoWrapper
{
	private ShortVideoPlayerActivity parentActivity = null;
	private ViewGroup layoutOfNoVideo = null;
	private ImageView viewIcon = null;
	private ProgressBar progressForDownload = null;
	private TextView viewHint = null;
	
	public NoVideoWrapper(ShortVideoPlayerActivity parentActivity)
	{
		this.parentActivity = parentActivity;
		initViews();
	}
	
	private void initViews()
	{
		layoutOfNoVideo = (ViewGroup)parentActivity.findViewById(R.id.common_short_video_player_ac_noVideoLL);
		viewIcon = (ImageView)parentActivity.findViewById(R.id.common_short_video_player_ac_viewHintIco);
		progressForDownload = (ProgressBar)parentActivity.findViewById(R.id.common_short_video_player_ac_progressBar);
		viewHint = (TextView)parentActivity.findViewById(R.id.common_short_video_player_ac_viewHintText);
	}
	
	/**
	 * Showing hides parentActivity.layoutVideoView so the two never appear together. Hiding
	 * touches only this panel, so callers must make the video layout visible themselves, as
	 * playVideoFromFile does.
	 */
	public NoVideoWrapper setVisible(boolean visible)
	{
		if(visible)
		{
			parentActivity.layoutVideoView.setVisibility(View.GONE);
			layoutOfNoVideo.setVisibility(View.VISIBLE);
		}
		else
		{
			layoutOfNoVideo.setVisibility(View.GONE);
		}
		
		return this;
	}
	
	/**
	 * The progress bar's visibility is set on its own, after the panel. For example, (true, true)
	 * gives the download state with a bar, and (true, false) gives the error state without one.
	 */
	public NoVideoWrapper setVisible(boolean visible, boolean isLoadingProgressVisible)
	{
		setVisible(visible);
		
		if(isLoadingProgressVisible)
			progressForDownload.setVisibility(View.VISIBLE);
		else
			progressForDownload.setVisibility(View.GONE);
		
		return this;
	}
	
	/**
	 * The value goes straight to the ProgressBar and is read against that bar's max.
	 */
	public NoVideoWrapper setProgress(int progress)
	{
		progressForDownload.setProgress(progress);
		return this;
	}
	
	public NoVideoWrapper setText(String text)
	{
		viewHint.setText(text);
		return this;
	}
	
	public NoVideoWrapper setIcon(int iconRes)
	{
		viewIcon.setImageResource(iconRes);
		return this;
	}
}
