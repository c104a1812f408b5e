package com.ibm.websphere.servlet.cache;

import com.ibm.servlet.dynacache.ServerCache;

/**
 * Entry point for applications: the server's servlet cache.
 */
public class DynamicCacheAccessor {

	/**
	 * The first call builds the server's cache unit.
	 */
	public static Cache getCache() {
		return ServerCache.cache;
	}
}
