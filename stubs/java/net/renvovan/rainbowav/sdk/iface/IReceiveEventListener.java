/*
 * Stand-in for the audio/video SDK's event listener interface (net.renvovan.rainbowav), which no
 * registry serves: the one callback that ChatMessageEventListener implements.
 */
package net.renvovan.rainbowav.sdk.iface;

public interface IReceiveEventListener
{
	void onReceiveEvent(int eventType, long fromAccount, byte[] detail);
}
