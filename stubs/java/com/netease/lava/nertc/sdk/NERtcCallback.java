/*
 * Stand-in for the RTC engine's event callback (NetEase NERTC, com.netease.lava), which no registry
 * serves: the events the app's call service handles. NERtcEx calls them on the main thread.
 */
package com.netease.lava.nertc.sdk;

public interface NERtcCallback
{
	/** result 0: this client is in the channel. */
	void onJoinChannel(int result, long channelId, long elapsed, long uid);

	void onLeaveChannel(int result);

	void onUserJoined(long uid);

	void onUserLeave(long uid, int reason);

	void onUserVideoStart(long uid, int maxProfile);

	void onUserVideoStop(long uid);
}
