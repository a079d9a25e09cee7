/*
 * Stand-in for the IM client library's receive-side de-duplication (net.renvovan.mobileimsdk),
 * which no registry serves: remembers the fingerprint of every QoS packet received, so a resent
 * packet (and a message that later comes again through the offline-message calls) is not handled
 * twice.
 */
package net.renvovan.mobileimsdk.android.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class QoS4ReciveDaemon
{
	private static final QoS4ReciveDaemon instance = new QoS4ReciveDaemon();

	private final Set<String> recieved = ConcurrentHashMap.newKeySet();

	public static QoS4ReciveDaemon getInstance()
	{
		return instance;
	}

	public boolean hasRecieved(String fingerPrint)
	{
		return recieved.contains(fingerPrint);
	}

	/** Records the fingerprint; false when it was already there. */
	boolean addRecieved(String fingerPrint)
	{
		return recieved.add(fingerPrint);
	}
}
