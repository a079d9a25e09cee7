/*
 * Stand-in for the IM client library's send-side QoS (net.renvovan.mobileimsdk), which no registry
 * serves: keeps each QoS packet until the server acknowledges it, resends it twice, then reports
 * it lost through MessageQoSEvent.messagesLost.
 */
package net.renvovan.mobileimsdk.android.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

public class QoS4SendDaemon
{
	static final long RESEND_AFTER = 3000;
	static final int RESENDS = 2;

	private static final QoS4SendDaemon instance = new QoS4SendDaemon();

	private final Map<String, Pending> pending = new LinkedHashMap<>();

	public static QoS4SendDaemon getInstance()
	{
		return instance;
	}

	synchronized void put(Protocal p)
	{
		pending.put(p.getFp(), new Pending(p));
	}

	/** Drops the packet with this fingerprint; true if it was waiting. */
	synchronized boolean remove(String fingerPrint)
	{
		return pending.remove(fingerPrint) != null;
	}

	public synchronized void clear()
	{
		pending.clear();
	}

	/** Called by the link's timer: resends what waited too long, reports what ran out of resends. */
	void check(ServerLink link, long now)
	{
		ArrayList<Protocal> resend = new ArrayList<>();
		ArrayList<Protocal> lost = new ArrayList<>();
		synchronized (this)
		{
			for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); )
			{
				Pending e = it.next();
				if (now - e.sent < RESEND_AFTER)
					continue;
				if (e.resends >= RESENDS)
				{
					lost.add(e.packet);
					it.remove();
				}
				else
				{
					e.resends++;
					e.sent = now;
					resend.add(e.packet);
				}
			}
		}
		for (Protocal p : resend)
			link.send(p);
		if (!lost.isEmpty())
		{
			ServerLink.qos(e -> e.messagesLost(lost));
		}
	}

	private static class Pending
	{
		final Protocal packet;
		long sent = System.currentTimeMillis();
		int resends;

		Pending(Protocal packet)
		{
			this.packet = packet;
		}
	}
}
