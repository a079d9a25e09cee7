/*
 * Stand-in for the IM client library's packet class (net.renvovan.mobileimsdk), which no registry
 * serves. One packet of this replacement's own wire format: one JSON object per line over TCP,
 * spoken by stubs/server (stubserver.ImServer).
 */
package net.renvovan.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal
{
	/** Packet types of the wire format. 2 is app data, as the app's QoS helpers expect. */
	public static final int LOGIN = 0, HEARTBEAT = 1, DATA = 2, LOGOUT = 3, ACK = 4,
			LOGIN_RESPONSE = 5, KICKOUT = 6, ERROR = 7;

	private int type;
	private String fp;
	private String from;
	private String to;
	private String dataContent;
	private int typeu;
	private boolean qos;

	public Protocal(int type, String dataContent, String from, String to, boolean qos, String fp, int typeu)
	{
		this.type = type;
		this.dataContent = dataContent;
		this.from = from;
		this.to = to;
		this.qos = qos;
		this.fp = fp;
		this.typeu = typeu;
	}

	public static String genFingerPrint()
	{
		return UUID.randomUUID().toString();
	}

	public int getType()
	{
		return type;
	}

	public String getFp()
	{
		return fp;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	public String getDataContent()
	{
		return dataContent;
	}

	public int getTypeu()
	{
		return typeu;
	}

	public boolean isQoS()
	{
		return qos;
	}
}
