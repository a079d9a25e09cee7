/*
 * Stand-in for the IM client library's link events (net.renvovan.mobileimsdk), which no registry
 * serves. Called on the main thread.
 */
package net.renvovan.mobileimsdk.android.event;

import net.renvovan.mobileimsdk.server.protocal.s.PKickoutInfo;

public interface ChatBaseEvent
{
	/** The server's answer to a login: 0 ok, 1025 the token was not accepted. */
	void onLoginResponse(int code);

	/** The link to the server broke; the library reconnects and logs in again by itself. */
	void onLinkClose(int code);

	void onKickout(PKickoutInfo kickoutInfo);
}
