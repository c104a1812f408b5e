package com.ibm.websphere.servlet.cache;

/**
 * Public view of one servlet cache policy.
 */
public interface CacheConfig {

	public int getSharingPolicy();

	public String[] getURIs();
}
