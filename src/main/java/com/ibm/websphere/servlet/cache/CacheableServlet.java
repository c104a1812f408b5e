package com.ibm.websphere.servlet.cache;

import javax.servlet.http.HttpServletRequest;

/**
 * A servlet whose output may be cached. getId returns null when this request's output must not be
 * cached.
 */
public interface CacheableServlet {

	public String getId(HttpServletRequest request);

	public int getSharingPolicy(HttpServletRequest request);
}
