/*
 * Stand-in for the RTC engine's video view (NetEase NERTC, com.netease.lava), which no registry
 * serves: a plain surface that layouts can hold. No video is drawn on it.
 */
package com.netease.lava.nertc.sdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.netease.lava.api.IVideoRender;

public class NERtcVideoView extends SurfaceView implements IVideoRender
{
	private ScalingType scalingType;

	public NERtcVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setScalingType(ScalingType scalingType)
	{
		this.scalingType = scalingType;
	}
}
