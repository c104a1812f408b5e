package com.ibm.servlet.dynacache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Put around every servlet while caching is on (CacheManager.getProxiedServlet). Per URI it asks
 * the servlet cache policies whether the servlet is cacheable there, and runs each request through
 * CacheHook. The URI is the servlet's init parameter CacheManager.CACHE_INIT_PARAM_URI when
 * given, otherwise the URI of the request.
 */
public class CacheProxyServlet implements Servlet {

	protected Servlet servlet;
	private String cacheURI = null;
	private HashMap cacheableServlets = new HashMap();	// uri -> ServletWrapper or the servlet itself

	public CacheProxyServlet(Servlet servlet) {
		this.servlet = servlet;
	}

	public void init(ServletConfig config) throws ServletException {
		cacheURI = config.getInitParameter(CacheManager.CACHE_INIT_PARAM_URI);
		servlet.init(config);
	}

	public ServletConfig getServletConfig() {
		return servlet.getServletConfig();
	}

	public String getServletInfo() {
		return servlet.getServletInfo();
	}

	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		if (!CacheManager.cacheEnabled || !(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			servlet.service(request, response);
			return;
		}
		HttpServletRequest req = (HttpServletRequest) request;
		String uri = cacheURI != null ? cacheURI : CacheHook.getURI(req);
		Servlet s;
		synchronized (cacheableServlets) {
			s = (Servlet) cacheableServlets.get(uri);
			if (s == null) {
				s = CacheManager.getCacheableServlet(servlet, uri);
				cacheableServlets.put(uri, s);
			}
		}
		CacheHook.handleServlet(s, req, (HttpServletResponse) response);
	}

	/**
	 * Drops what was cached under the policies' URIs, then destroys the servlet once.
	 */
	public void destroy() {
		synchronized (cacheableServlets) {
			for (Iterator it = cacheableServlets.values().iterator(); it.hasNext();) {
				Object s = it.next();
				if (s instanceof ServletWrapper) {
					String[] uris = ((ServletWrapper) s).cacheConfig.getURIs();
					for (int i = 0; i < uris.length; i++)
						ServerCache.cache.invalidateByTemplate(uris[i], true);
				}
			}
			cacheableServlets.clear();
		}
		servlet.destroy();
	}
}
