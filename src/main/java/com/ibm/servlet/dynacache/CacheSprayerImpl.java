/*
 * Hands each batch of invalidations and entries to every registered cache unit except the one it
 * came from, in turn. Units are kept by name; a unit whose call throws is taken out, so later
 * batches skip it until it is added again.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends each batch to the registered units in turn; a unit that cannot be reached is dropped.
 */
public class CacheSprayerImpl implements CacheSprayer {

	private static final TraceComponent tc = Tr.register(CacheSprayerImpl.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private Hashtable cacheUnits = new Hashtable();

	public void addCacheUnit(String name, CacheUnit cacheUnit) {
		cacheUnits.put(name, cacheUnit);
	}

	/**
	 * Returns the live table, so changes made through it affect later batches.
	 */
	public Hashtable getCacheUnits() {
		return cacheUnits;
	}

	public void start() {
	}

	public void batchUpdate(Vector ids, Vector templates, Vector entries, CacheUnit originator) {
		// Iterates over a clone so that removing a failed unit below does not disturb the
		// enumeration.
		for (Enumeration e = ((Hashtable) cacheUnits.clone()).keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			CacheUnit cu = (CacheUnit) cacheUnits.get(name);
			// Compared by identity, so only the exact originating object is skipped.
			if (cu == originator)
				continue;
			try {
				cu.batchUpdate(ids, templates, entries, originator);
			} catch (Exception ex) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "dropping unreachable cache unit " + name + ": " + ex);
				cacheUnits.remove(name);
			}
		}
	}
}
