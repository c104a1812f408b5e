/*
 * Expires cache entries by time. valueHasChanged records each id's expiry, capped at now plus the
 * maximum time limit, and run wakes every granularity interval to invalidate each id whose expiry
 * has come. Both use the expirations map under this object's monitor, and setCache must precede
 * the first expiry.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Invalidates entries whose time limit has passed, checking every granularity interval.
 */
public class TimeLimitDaemon extends Thread {

	private static final TraceComponent tc = Tr.register(TimeLimitDaemon.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private long maxTimeLimit;
	private long granularity;
	private HashMap expirations = new HashMap();
	private Cache cache = null;

	public TimeLimitDaemon(int maxTimeLimitInSeconds, int timeGranularityInSeconds) {
		super("Dynacache TimeLimitDaemon");
		setDaemon(true);
		maxTimeLimit = maxTimeLimitInSeconds * 1000L;
		// A granularity of zero or less becomes one second, so the loop never runs without
		// sleeping.
		granularity = Math.max(1, timeGranularityInSeconds) * 1000L;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public synchronized void valueHasChanged(String id, long expirationTime) {
		long max = System.currentTimeMillis() + maxTimeLimit;
		// Replaces any earlier expiry for the id. With a 60 s maximum, an expiry two hours away is
		// stored as now plus 60000 ms.
		expirations.put(id, new Long(Math.min(expirationTime, max)));
	}

	public void run() {
		while (true) {
			try {
				sleep(granularity);
				long now = System.currentTimeMillis();
				synchronized (this) {
					for (Iterator it = expirations.entrySet().iterator(); it.hasNext();) {
						Map.Entry e = (Map.Entry) it.next();
						if (((Long) e.getValue()).longValue() <= now) {
							it.remove();
							if (tc.isDebugEnabled())
								Tr.debug(tc, "time limit passed: " + e.getKey());
							cache.invalidateById((String) e.getKey(), false);
						}
					}
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				Tr.error(tc, "dynacache.error", t.toString());
			}
		}
	}
}
