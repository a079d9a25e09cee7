/*
 * Stand-in for the RTC engine's video render interface (NetEase NERTC, com.netease.lava), which no
 * registry serves: what a video canvas is, and the scaling type the call screen sets.
 */
package com.netease.lava.api;

public interface IVideoRender
{
	enum ScalingType
	{
		SCALE_ASPECT_FIT
	}

	void setScalingType(ScalingType scalingType);
}
