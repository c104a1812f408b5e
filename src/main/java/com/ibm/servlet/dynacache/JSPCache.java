/*
 * Front for servlet and JSP fragment caching over the shared Cache: reads go to Cache.getValue
 * with true as the second argument, writes give unprioritised entries the default priority, and
 * uncacheable ids go to the Cache. setCache must be called before any of these.
 */
package com.ibm.servlet.dynacache;

import java.io.Serializable;

/**
 * The servlet and JSP fragment cache on top of Cache.
 */
public class JSPCache {

	private BatchUpdateDaemon batchUpdateDaemon = null;
	private Cache cache = null;
	private RemoteServices remoteServices = null;
	private int defaultPriority = CacheEntry.DEFAULT_PRIORITY;

	public void setBatchUpdateDaemon(BatchUpdateDaemon batchUpdateDaemon) {
		this.batchUpdateDaemon = batchUpdateDaemon;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setRemoteServices(RemoteServices remoteServices) {
		this.remoteServices = remoteServices;
	}

	public void setDefaultPriority(int defaultPriority) {
		this.defaultPriority = defaultPriority;
	}

	public void start() {
	}

	public Serializable getValue(String id) {
		return cache.getValue(id, true);
	}

	public void setValue(EntryInfo entryInfo, Serializable value) {
		// An explicitly set priority is kept; only the other entries get defaultPriority.
		if (!entryInfo.wasPrioritySet())
			entryInfo.setPriority(defaultPriority);
		cache.setValue(entryInfo, value);
	}

	public void itsUncacheable(String id) {
		cache.itsUncacheable(id);
	}
}
