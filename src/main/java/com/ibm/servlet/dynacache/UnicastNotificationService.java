/*
 * Announces a cache unit to each peer in the sprayer's unit table, one remote call per peer,
 * skipping the unit itself.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Announces a unit by calling registerCacheUnit on every peer the sprayer knows.
 */
public class UnicastNotificationService implements NotificationService {

	private static final TraceComponent tc = Tr.register(UnicastNotificationService.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private CacheSprayer cacheSprayer = null;

	public void setCacheSprayer(CacheSprayer cacheSprayer) {
		this.cacheSprayer = cacheSprayer;
	}

	public void start() {
	}

	public void registerCacheUnit(String name, CacheUnit cacheUnit) {
		if (cacheSprayer == null)
			return;
		// Iterates a clone, so the sprayer's table can change during the remote calls without
		// disturbing the loop.
		Hashtable units = (Hashtable) cacheSprayer.getCacheUnits().clone();
		for (Enumeration e = units.keys(); e.hasMoreElements();) {
			String peer = (String) e.nextElement();
			if (peer.equals(name))
				continue;
			// A failing peer is only traced, so one unreachable unit does not stop the
			// announcement to the rest.
			try {
				((CacheUnit) units.get(peer)).registerCacheUnit(name);
			} catch (Exception ex) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "could not announce " + name + " to " + peer + ": " + ex);
			}
		}
	}
}
