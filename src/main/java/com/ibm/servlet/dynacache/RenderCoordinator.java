/*
 * Answers calls arriving from other cache units. Lookups return a copy of a valid local entry,
 * pushed entries are stored in the local Cache, and external cache fragments go to the cache
 * unit's external cache services. Cache and cacheUnit must be set before those calls arrive.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * Serves the requests other cache units make for this unit's entries.
 */
public class RenderCoordinator {

	private static final TraceComponent tc = Tr.register(RenderCoordinator.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private BatchUpdateDaemon batchUpdateDaemon = null;
	private Cache cache = null;
	private CacheUnitImpl cacheUnit = null;

	public void setBatchUpdateDaemon(BatchUpdateDaemon batchUpdateDaemon) {
		this.batchUpdateDaemon = batchUpdateDaemon;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setCacheUnit(CacheUnitImpl cacheUnit) {
		this.cacheUnit = cacheUnit;
	}

	public void start() {
	}

	/**
	 * A copy of the local entry, or null when there is none.
	 */
	public CacheEntry getEntry(String id, CacheUnit originator) {
		// Holding the cache's monitor keeps the entry from changing between the lookup, the
		// validity check and the copy.
		synchronized (cache) {
			CacheEntry ce = (CacheEntry) cache.getEntry(id);
			// A missing entry, an entry without a value and an invalid id all give null.
			if (ce == null || ce.value == null || !cache.isValid(id))
				return null;
			CacheEntry copy = new CacheEntry();
			copy.copy(ce);
			return copy;
		}
	}

	public void itsUncacheable(String id, CacheUnit originator) {
		if (tc.isDebugEnabled())
			Tr.debug(tc, "uncacheable: " + id);
	}

	public void setEntry(CacheEntry ce, CacheUnit originator) {
		cache.setEntry(ce);
	}

	public void setExternalCacheFragment(ExternalCacheFragment fragment, CacheUnit originator) {
		cacheUnit.getExternalCacheServices().setExternalCacheFragment(fragment);
	}
}
