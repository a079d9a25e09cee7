/*
 * Stand-in for the IM client library's data events (net.renvovan.mobileimsdk), which no registry
 * serves. Called on the main thread.
 */
package net.renvovan.mobileimsdk.android.event;

public interface ChatMessageEvent
{
	void onRecieveMessage(String fingerPrintOfProtocal, String fromUserId, String dataContent, int typeu);

	void onErrorResponse(int errorCode, String errorMsg);
}
