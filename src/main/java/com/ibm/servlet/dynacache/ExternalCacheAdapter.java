package com.ibm.servlet.dynacache;

import java.util.Vector;

/**
 * One external cache (a web server's or an edge cache) of an external cache group, reached at the
 * address its group member names. The member's adapterBeanName names the class, instantiated as a
 * bean.
 */
public interface ExternalCacheAdapter {

	public void setAddress(String address);

	/**
	 * Pages rendered for the external cache: ExternalCacheFragments.
	 */
	public void writePages(Vector fragments);

	/**
	 * The URIs of pages no longer valid.
	 */
	public void invalidatePages(Vector uris);
}
