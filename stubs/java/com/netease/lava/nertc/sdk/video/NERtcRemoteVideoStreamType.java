/*
 * Stand-in for the RTC engine's remote stream types (NetEase NERTC, com.netease.lava), which no
 * registry serves: the one type the call screen subscribes to.
 */
package com.netease.lava.nertc.sdk.video;

public enum NERtcRemoteVideoStreamType
{
	kNERtcRemoteVideoStreamTypeHigh
}
