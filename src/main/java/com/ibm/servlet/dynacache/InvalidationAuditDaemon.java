/*
 * Records, per id and per template, when it was last invalidated, and drops entries or pages
 * rendered no later than that. Each registration first purges records older than the holding time,
 * after which a late entry of that id passes again.
 */
package com.ibm.servlet.dynacache;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Remembers recent invalidations for a while, so that an entry rendered before one of them and
 * arriving late is dropped.
 */
public class InvalidationAuditDaemon {

	/**
	 * Compared directly with millisecond times, so the value is taken as milliseconds.
	 */
	private long timeHoldingInvalidations;
	/**
	 * Id to time of its last invalidation; a repeat overwrites the older time.
	 */
	private HashMap idTimes = new HashMap();
	private HashMap templateTimes = new HashMap();

	public InvalidationAuditDaemon(int timeHoldingInvalidations) {
		this.timeHoldingInvalidations = timeHoldingInvalidations;
	}

	public void start() {
	}

	/**
	 * Takes a Vector of InvalidateByIdEvents or InvalidateByTemplateEvents.
	 */
	public synchronized void registerInvalidations(Vector events) {
		long now = System.currentTimeMillis();
		// Purging on each registration keeps both maps limited to invalidations within the holding
		// time.
		purge(idTimes, now);
		purge(templateTimes, now);
		if (events == null)
			return;
		for (Enumeration e = events.elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof InvalidateByIdEvent)
				idTimes.put(((InvalidateByIdEvent) o).getId(), new Long(now));
			else if (o instanceof InvalidateByTemplateEvent)
				templateTimes.put(((InvalidateByTemplateEvent) o).getTemplate(), new Long(now));
		}
	}

	public Vector filterEntryList(Vector entries) {
		Vector result = new Vector();
		if (entries == null)
			return result;
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			// Each entry is checked on its own; those that fail are left out, so the result may be
			// shorter or empty.
			CacheEntry ce = filterEntry((CacheEntry) e.nextElement());
			if (ce != null)
				result.addElement(ce);
		}
		return result;
	}

	/**
	 * Returns null when the entry was rendered before an invalidation of its id, a data id or a
	 * template.
	 */
	public synchronized CacheEntry filterEntry(CacheEntry ce) {
		// For example, an invalidation of "prod" registered at 1000 drops an entry with data id
		// "prod" and time stamp 990, but keeps one stamped 1005.
		if (ce == null || invalidatedSince(idTimes, ce.id, ce.timeStamp))
			return null;
		if (ce.dataIds != null)
			for (Enumeration e = ce.dataIds.elements(); e.hasMoreElements();)
				if (invalidatedSince(idTimes, e.nextElement(), ce.timeStamp))
					return null;
		if (ce.templates != null)
			for (Enumeration e = ce.templates.elements(); e.hasMoreElements();)
				if (invalidatedSince(templateTimes, e.nextElement(), ce.timeStamp))
					return null;
		return ce;
	}

	public synchronized ExternalCacheFragment filterExternalCacheFragment(ExternalCacheFragment fragment) {
		// The page's URI is looked up among the template invalidation times.
		if (fragment == null || invalidatedSince(templateTimes, fragment.getUri(), fragment.timeStamp))
			return null;
		return fragment;
	}

	private boolean invalidatedSince(HashMap times, Object key, long timeStamp) {
		Long t = (Long) times.get(key);
		// Uses greater-or-equal, so an invalidation in the same millisecond as the rendering also
		// drops the entry.
		return t != null && t.longValue() >= timeStamp;
	}

	private void purge(HashMap times, long now) {
		// Removes through the iterator, the only way to delete while iterating over a HashMap.
		for (Iterator it = times.values().iterator(); it.hasNext();)
			if (((Long) it.next()).longValue() < now - timeHoldingInvalidations)
				it.remove();
	}
}
