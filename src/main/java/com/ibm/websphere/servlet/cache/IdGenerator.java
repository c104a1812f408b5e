package com.ibm.websphere.servlet.cache;

import javax.servlet.http.HttpServletRequest;

/**
 * Computes the cache id of a request under one policy. null means not cacheable.
 */
public interface IdGenerator {

	public void initialize(CacheConfig cacheConfig);

	public String getId(HttpServletRequest request);

	public int getSharingPolicy(HttpServletRequest request);
}
