package com.ibm.websphere.servlet.cache;

/**
 * Public view of one cache entry.
 */
public interface CacheEntry {

	public String getId();

	public Object getValue();
}
