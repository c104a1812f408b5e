/*
 * Same cache proxy as CacheProxyServlet, marked SingleThreadModel so the container serialises
 * requests to it.
 */
package com.ibm.servlet.dynacache;

import javax.servlet.Servlet;
import javax.servlet.SingleThreadModel;

/**
 * Cache proxy for SingleThreadModel servlets.
 */
public class SingleThreadCacheProxyServlet extends CacheProxyServlet implements SingleThreadModel {

	public SingleThreadCacheProxyServlet(Servlet servlet) {
		super(servlet);
	}
}
