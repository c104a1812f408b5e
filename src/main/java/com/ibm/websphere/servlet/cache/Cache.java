package com.ibm.websphere.servlet.cache;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * The application's view of the servlet cache (see DynamicCacheAccessor.getCache()).
 */
public interface Cache {

	public int getDefaultPriority();

	public CacheEntry getEntry(String id);

	public Serializable getValue(String id, boolean askPeers);

	/**
	 * Invalidates the entry with this id and every entry that names it as a data id.
	 * With wait true the call returns once the invalidation has been applied.
	 */
	public void invalidateById(String id, boolean wait);

	/**
	 * Invalidates every entry rendered under this template (servlet URI).
	 */
	public void invalidateByTemplate(String template, boolean wait);

	public void clear();

	public Enumeration getAllIds();

	public int getMaxNumberCacheEntries();

	public int getNumberCacheEntries();
}
