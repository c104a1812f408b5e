/*
 * Adds only the SingleThreadModel marker to ServletWrapper, so the container passes one request at
 * a time through the wrapper.
 */
package com.ibm.servlet.dynacache;

import com.ibm.websphere.servlet.cache.CacheConfig;

import javax.servlet.Servlet;
import javax.servlet.SingleThreadModel;

/**
 * Cache wrapper for SingleThreadModel servlets.
 */
public class SingleThreadServletWrapper extends ServletWrapper implements SingleThreadModel {

	public SingleThreadServletWrapper(Servlet proxied, CacheConfig cacheConfig) {
		super(proxied, cacheConfig);
	}
}
