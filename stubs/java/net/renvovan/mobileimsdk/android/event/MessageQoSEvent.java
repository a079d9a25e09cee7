/*
 * Stand-in for the IM client library's delivery (QoS) events (net.renvovan.mobileimsdk), which no
 * registry serves. Called on the main thread.
 */
package net.renvovan.mobileimsdk.android.event;

import java.util.ArrayList;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

public interface MessageQoSEvent
{
	/** Packets that the server did not acknowledge after all resends. */
	void messagesLost(ArrayList<Protocal> lostMessages);

	/** The server acknowledged the packet with this fingerprint. */
	void messagesBeReceived(String messageFPArrivedAtServer);
}
