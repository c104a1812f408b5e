/*
 * Wraps a servlet or JSP so the dynamic cache can ask it for cache ids, sharing policies and
 * fragment metadata, while lifecycle and JSP calls pass straight to the wrapped object. The
 * constructor loads an id generator and a metadata generator by the class names in the config,
 * using the thread's context class loader. A generator that cannot be created stays null, and the
 * wrapper then falls back. Requests and responses must be the cache proxy types, since service,
 * getId and getSharingPolicy cast them.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.servlet.cache.CacheConfig;
import com.ibm.websphere.servlet.cache.CacheableServlet;
import com.ibm.websphere.servlet.cache.IdGenerator;
import com.ibm.websphere.servlet.cache.MetaDataGenerator;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

public class ServletWrapper implements CacheableServlet,Servlet,HttpJspPage{


	/**
	 * Fills servletWrapperClass on first use, then registers tracing under the "Servlet Cache"
	 * group with the dynacache resource bundle.
	 */
	private static TraceComponent tc = Tr.register(ServletWrapper.servletWrapperClass == null ? (ServletWrapper.servletWrapperClass = classForName("com.ibm.servlet.dynacache.ServletWrapper")) : ServletWrapper.servletWrapperClass, "Servlet Cache",  "com.ibm.servlet.resources.dynacache");

	Servlet proxied = null;
	IdGenerator idgenerator = null;
	MetaDataGenerator metadatagenerator = null;
	CacheConfig cacheConfig;

	public ServletWrapper (Servlet proxied, CacheConfig cacheConfig) {
		this.proxied = proxied;
		this.cacheConfig = cacheConfig;

		if (idgenerator == null) {
		try {
		  // Needs cacheConfig to be a CacheConfigImpl; a failed cast, load or instantiation is
		  // caught below, logged, and leaves the field null.
		  idgenerator = (IdGenerator)(Thread.currentThread().getContextClassLoader().loadClass(((CacheConfigImpl)cacheConfig).idGeneratorClassName).newInstance());
		  idgenerator.initialize(cacheConfig);
		  if (tc.isDebugEnabled())
		     Tr.debug(tc,"initialized idgenerator "+((CacheConfigImpl)cacheConfig).idGeneratorClassName);
		} catch (Exception e) {
		  // Errors are logged, not rethrown, so the wrapper is still built and serves requests
		  // without this generator.
		  Tr.error(tc,"dynacache.idgeneratorerror", e.getMessage());
		  e.printStackTrace();
		}
		}

		if (metadatagenerator == null) {
		try {
	 	   metadatagenerator = (MetaDataGenerator)(Thread.currentThread().getContextClassLoader().loadClass(((CacheConfigImpl)cacheConfig).metaDataGeneratorClassName).newInstance());
	 	   metadatagenerator.initialize(cacheConfig);
  		  if (tc.isDebugEnabled())
		     Tr.debug(tc,"initialized metadatagenerator "+((CacheConfigImpl)cacheConfig).metaDataGeneratorClassName);
		} catch (Exception e) {
		  Tr.error(tc, "dynacache.metadatageneratorerror", e.getMessage());
		  e.printStackTrace();
		}
		}
	}

	public String getId (HttpServletRequest request) {
		// Without a generator, no id is produced for the request.
		if (idgenerator == null)
			return null;
		return idgenerator.getId((CacheProxyRequest)request);
	}

	public int getSharingPolicy (HttpServletRequest request) {
		if (tc.isEntryEnabled())
    		   Tr.entry(tc, "getSharingPolicy");
		if (idgenerator != null)
			return idgenerator.getSharingPolicy((CacheProxyRequest)request);
		// With no id generator, the config's single policy applies to every request.
		return cacheConfig.getSharingPolicy();
	}

	public void destroy() {
		// Cached entries are invalidated for each configured URI before the wrapped servlet is
		// destroyed.
		String[] uris = cacheConfig.getURIs();
		for (int i = 0; i < uris.length; i++) {
			ServerCache.cache.invalidateByTemplate(uris[i], true);
		}
		proxied.destroy();
	}

	public ServletConfig getServletConfig() {
		return proxied.getServletConfig();
	}

	public String getServletInfo() {
		return proxied.getServletInfo();
	}

	public ServletContext getServletContext() {
		// Works only when the wrapped servlet is an HttpServlet; otherwise the cast throws
		// ClassCastException.
		return ((HttpServlet)proxied).getServletContext();
	}

	public void init( ServletConfig config) throws ServletException {
		proxied.init(config);
	}

	public void service (ServletRequest _request, ServletResponse response) throws IOException, ServletException {
		
		//if the request has an id set i.e. this is a cacheable sub include
		//then the metadata is set for this fragment
		CacheProxyRequest request = (CacheProxyRequest)_request;  

		// Metadata is written to the proxy response before the wrapped servlet produces its
		// output.
		if (metadatagenerator != null && request.getFragmentInfo().getId() != null) {
	           metadatagenerator.setMetaData(request,(CacheProxyResponse)response);
		}
		proxied.service(request, response);
		
	}

	/**
	 * This method and the two after it need the wrapped object to be an HttpJspPage.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		((HttpJspPage)proxied)._jspService(request, response);
	}

	public void jspInit() {
		((HttpJspPage)proxied).jspInit();
	}

	public void jspDestroy() {
		((HttpJspPage)proxied).jspDestroy();
	}

    static Class servletWrapperClass;

    /**
     * Turns the checked ClassNotFoundException into an Error, so the call can run in a static
     * field initializer.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
