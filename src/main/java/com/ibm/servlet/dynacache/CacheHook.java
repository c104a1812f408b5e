package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.servlet.cache.CacheableServlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The per-request cache logic around a cacheable servlet: compute the id, serve a hit, or run the
 * servlet with its output recorded and store it.
 */
public class CacheHook {

	private static final TraceComponent tc = Tr.register(CacheHook.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	public static void handleServlet(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!CacheManager.cacheEnabled || !(servlet instanceof CacheableServlet)) {
			servlet.service(request, response);
			return;
		}
		CacheableServlet cs = (CacheableServlet) servlet;
		CacheProxyRequest proxyRequest = new CacheProxyRequest(request);
		String id = cs.getId(proxyRequest);
		// a HEAD answer has no body to record or replay: it bypasses the cache
		if (id == null || "HEAD".equals(request.getMethod())) {
			servlet.service(proxyRequest, response);
			return;
		}
		JSPCache jspCache = ServerCache.jspCache;
		// the fragment that includes this one, if it is being recorded
		FragmentInfo parent = (FragmentInfo) request.getAttribute(CacheManager.CACHE_CONSUMED_DATA_IDS);

		CacheProxyResponse.Output out = (CacheProxyResponse.Output) jspCache.getValue(id);
		if (out != null && !out.isExpired()) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "cache hit: " + id);
			out.replay(response);
			if (parent != null)
				parent.consume(id, out.dataIds, out.templates);
			return;
		}
		if (tc.isDebugEnabled())
			Tr.debug(tc, "cache miss: " + id);

		FragmentInfo fi = proxyRequest.getFragmentInfo();
		fi.setId(id);
		fi.setSharingPolicy(cs.getSharingPolicy(proxyRequest));
		CacheProxyResponse proxyResponse = new CacheProxyResponse(response);
		request.setAttribute(CacheManager.CACHE_CONSUMED_DATA_IDS, fi);
		try {
			servlet.service(proxyRequest, proxyResponse);
		} finally {
			if (parent != null)
				request.setAttribute(CacheManager.CACHE_CONSUMED_DATA_IDS, parent);
			else
				request.removeAttribute(CacheManager.CACHE_CONSUMED_DATA_IDS);
		}
		out = proxyResponse.getOutput();
		if (out == null) {
			jspCache.itsUncacheable(id);
			return;
		}
		out.expirationTime = fi.getExpirationTime();
		out.dataIds = fi.getDataIds();
		out.templates = fi.getTemplates();
		jspCache.setValue(fi, out);
		if (parent != null)
			parent.consume(id, out.dataIds, out.templates);
		else if (fi.externalCacheGroupId != null) {
			// a whole page of a policy naming an external cache group goes to that group's caches
			String q = request.getQueryString();
			ServerCache.cacheUnit.getExternalCacheServices().setExternalCacheFragment(new ExternalCacheFragment(
					request.getRequestURI() + (q == null ? "" : "?" + q), fi.externalCacheGroupId, id, out.dataIds, out.templates, out));
		}
	}

	/**
	 * The URI a request renders: for an include or forward the dispatcher's absolute URI,
	 * otherwise the request URI, without a query string.
	 */
	static String getURI(HttpServletRequest request) {
		String uri = (String) request.getAttribute(CacheManager.CACHE_ABSOLUTE_URI);
		if (uri == null)
			uri = request.getRequestURI();
		int q = uri == null ? -1 : uri.indexOf('?');
		return q < 0 ? uri : uri.substring(0, q);
	}
}
