/*
 * Stand-in for the IM client library's settings (net.renvovan.mobileimsdk), which no registry
 * serves: the IM server's address and the heartbeat interval.
 */
package net.renvovan.mobileimsdk.android.conf;

public class ConfigEntity
{
	public static String serverIP;
	public static int serverPort;

	/** Heartbeat interval in ms; the link counts as lost after three intervals without a packet. */
	static long heartbeatInterval = SenseMode.MODE_5S.interval;

	public static void setSenseMode(SenseMode mode)
	{
		heartbeatInterval = mode.interval;
	}

	public static long getHeartbeatInterval()
	{
		return heartbeatInterval;
	}

	public enum SenseMode
	{
		MODE_5S(5000);

		private final long interval;

		SenseMode(long interval)
		{
			this.interval = interval;
		}
	}
}
