/*
 * Decides at startup whether servlet output caching is on, and wraps servlets in caching proxies
 * when it is. initializeDynamicCache must run first. It stores the configuration, fills the
 * exclusion set and checks for dynacache.xml or an enabled config. It then resolves the support
 * classes reflectively, registers a module listener and sets cacheEnabled from the readiness of
 * ServerCache; any Throwable leaves caching off. getProxiedServlet reads cacheEnabled and
 * excludedServlets to return the servlet as is or wrapped, and the remaining static methods
 * forward to CacheHook and ServletCacheConfig or hold the sharing policy.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.models.base.config.applicationserver.DynamicCache;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.ws.runtime.Server;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CacheManager factory used to plugin the cache get/create logic around the user's
 * servlets 
 */

public class CacheManager{
	
	
	/**
	 *Trace details
	 */
	private static TraceComponent tc = Tr.register(CacheManager.cacheManagerClass == null ? (CacheManager.cacheManagerClass = loadClass("com.ibm.servlet.dynacache.CacheManager")) : CacheManager.cacheManagerClass, "Servlet Cache", "com.ibm.servlet.resources.dynacache");
	
	/**
	 * Common Cache Manager variables
	 */
	public static boolean cacheEnabled = false;
	/**
	 * Default base class; it becomes CacheableServletImpl once initialization gets past the
	 * ServerCache class lookup, and a later failure in initialization does not reset it.
	 */
	public static String jspExtendClass = "javax.servlet.http.HttpServlet";
	
	public static final String CONSUME_SUBFRAGMENTS = "com.ibm.servlet.dynacache.consumeSubfragments";
	public static final String CACHE_RELATIVE_URI = "com.ibm.servlet.dynacache.relativeURI";
	public static final String CACHE_ABSOLUTE_URI = "com.ibm.servlet.dynacache.absoluteURI";
	public static final String CACHE_IS_INCLUDE = "com.ibm.servlet.dynacache.isInclude";
	public static final String CACHE_INIT_PARAM_URI = "_cache_uri";
	public static final String CACHE_CONSUMED_DATA_IDS = "com.ibm.servlet.dynacache.consumed_data_ids";
	
	public static NLS nls = new NLS("com.ibm.servlet.resources.dynacache");
	
	/**
	 * Reflection variables, methods
	 */
	private static Class cacheProxyServletClass = null;
	private static Constructor cacheProxyServletConstructor = null;
	private static Method handleServlet = null;
	private static Method getCacheableServlet = null;
	
	/**
	 * Starts at 0 and changes only through setSharingPolicy; nothing in this class interprets the
	 * number.
	 */
	private static int sharingPolicy = 0;
	
	public final static String configFile = "dynacache.xml";
	
	/**
	 * Holds class names matched exactly against servlet.getClass().getName(), so a subclass of a
	 * listed servlet is still proxied; being a set, repeated initialization adds no duplicates.
	 */
	protected static HashSet excludedServlets = new HashSet();
	
	protected static DynamicCache _dynamicCacheConfig=null;
	
	
	/**
	 * Initializes the dynamic cache from the given configuration.
	 * @param serviceConfigGen
	 */
	public synchronized static void initializeDynamicCache(DynamicCache serviceConfigGen){
		
		// Stored before the enable check below reads it, and kept even when caching ends up
		// disabled.
		_dynamicCacheConfig=serviceConfigGen;
		
		try{
			
			//Servlets that should never get cache proxied
			excludedServlets.add("org.apache.jasper.runtime.JspServlet");
			excludedServlets.add("com.ibm.servlet.engine.webapp.InvokerServlet");
			excludedServlets.add("com.ibm.wps.portletcontainer.jasper.runtime.JspServlet");
			excludedServlets.add("com.ibm.ws.jsp.servlet.JspServlet");
			excludedServlets.add("com.sun.jsp.runtime.JspServlet");
			
			//If dynacache.xml is not found and cache is disabled in the gui, dynacache disabled.
			Object cacheConfig = null;
			// A non-null result alone takes the enable branch, whatever the config's enable flag
			// says: with a null config but the file found, caching proceeds.
			cacheConfig = XMLUtil.findFileInPropertiesDir(configFile);
			
			if ((cacheConfig != null) || ((_dynamicCacheConfig!=null) && (_dynamicCacheConfig.isEnable()))){
				
				// Provisional only; the ServerCache readiness check below or the catch block
				// overwrites it.
				cacheEnabled = true;	
			
			}else {
				if(tc.isDebugEnabled()){
					Tr.debug(tc, "caching disabled in the GUI, and " + configFile + " is not present");
				}
				
				Tr.audit(tc, "dynacache.fileNotFound", configFile);
				// Returning here leaves the reflective fields null and jspExtendClass at its
				// default.
				return;
			}
			
			
			
			//Look up the caching support classes reflectively
			cacheProxyServletClass = Class.forName ("com.ibm.servlet.dynacache.CacheProxyServlet");
			// The Class reference is cached lazily through loadClass, whose NoClassDefFoundError
			// on a missing class is caught by the Throwable handler below and disables caching.
			Class[] types = new Class[] {  servletClass == null ? (servletClass = loadClass("javax.servlet.Servlet")) : servletClass };
		    cacheProxyServletConstructor = cacheProxyServletClass.getConstructor((types));
		    	    
		    Class cacheHookClass = Class.forName("com.ibm.servlet.dynacache.CacheHook");
		    
		    handleServlet = cacheHookClass.getMethod("handleServlet", new Class[] { servletClass == null ? (servletClass = loadClass("javax.servlet.Servlet")) : servletClass, httpServletRequestClass == null ? (httpServletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")) : httpServletRequestClass, httpServletResponseClass == null ? (httpServletResponseClass = loadClass("javax.servlet.http.HttpServletResponse")) : httpServletResponseClass });

		    Class servletCacheConfigClass = Class.forName("com.ibm.servlet.dynacache.ServletCacheConfig");
		    getCacheableServlet = servletCacheConfigClass.getMethod("getCacheableServlet", new Class[] { servletClass == null ? (servletClass = loadClass("javax.servlet.Servlet")) : servletClass, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
			
			/**
			 * If correct classes available, initialize configuration, else disable dynamic cache
			 */
			
			Class serverCacheClass = Class.forName( "com.ibm.servlet.dynacache.ServerCache" );	
			jspExtendClass = "com.ibm.websphere.servlet.cache.CacheableServletImpl";
	
			//Add the hook for the servlet engine to push updates to the actual configuration
			
			Server.getServerInstance().addModuleListener(ServletCacheConfig.getInstance());
			
			// Final decision: all four ServerCache statics must be non-null; if only jspCache were
			// null, caching is turned off even though dynacache.xml was found.
			if(ServerCache.cacheUnit != null &&
			   ServerCache.jspCache != null &&
		       ServerCache.commandCache != null &&
			   ServerCache.cache != null){
				cacheEnabled = true;
			
				Tr.audit(tc, "dynacache.cachingEnabled");
			
			}
			else{
				cacheEnabled = false;
				Tr.audit(tc, "dynacache.cachingDisabled");
			}
		
		}catch(Throwable t){
			// Catching Throwable rather than Exception also covers errors such as
			// NoClassDefFoundError from loadClass.
			cacheEnabled = false;
			Tr.audit(tc, "dynacache.cachingDisabled");
			t.printStackTrace();
		}
		
		
		
	}
	/**
	 * Get a proxy servlet that has cache logic around a normal servlet
	 */
	 public static Servlet getProxiedServlet(Servlet servlet){
		if(tc.isEntryEnabled()){
			Tr.entry(tc, "getProxiedServlet");
		}
		
		if(tc.isDebugEnabled()){
			Tr.debug(tc, "getting the proxy servlet for " + servlet);
		}
		try{
			String className = servlet.getClass().getName();
			
			// When caching is off or the class is excluded, the same servlet instance is handed
			// back unwrapped.
			if(cacheEnabled && !excludedServlets.contains(className)){
				return _getProxiedServlet(servlet);
				
			}
			else{
				return servlet;
			}	
		}finally{
			// In a finally block so the exit trace is written on both return paths and if proxy
			// creation throws.
			if(tc.isEntryEnabled()){
				Tr.exit(tc,"getProxiedServlet");
			}
		}
	}
	
	private static Servlet _getProxiedServlet(Servlet servlet){
		CacheProxyServlet proxyServlet = null;

		try{
			// SingleThreadModel servlets get their own proxy subclass; all others share the
			// general proxy type.
			if(servlet instanceof SingleThreadModel){
				proxyServlet = new SingleThreadCacheProxyServlet(servlet);
			}
			else
			{
				proxyServlet = new CacheProxyServlet(servlet);
			}

		}catch(Exception e){
			e.printStackTrace();
			return servlet;
		}

		// If the proxy constructor threw, the original servlet was returned above instead.
		return proxyServlet;
	}
	
	/**
	 * Forwards directly to CacheHook without consulting cacheEnabled.
	 */
	public static void handleServlet(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		CacheHook.handleServlet(servlet, request, response);
	}
	
	/**
	 * Delegates to ServletCacheConfig without consulting cacheEnabled.
	 */
	public static Servlet getCacheableServlet(Servlet servlet, String requestURI){
		return ServletCacheConfig.getCacheableServlet(servlet, requestURI);
	}
	
	public static int getSharingPolicy(){
		return sharingPolicy;
	}
	
	public static void setSharingPolicy(int policy){
		sharingPolicy = policy;
	}
	
	/**
	 * Cached class references and class loading utility
	 */
	static Class cacheManagerClass;
	/**
	 * Each reference is null until the conditional expression at its first use fills it through
	 * loadClass.
	 */
	static Class servletClass;
	static Class httpServletRequestClass;
	static Class httpServletResponseClass;
	static Class stringClass;

	/**
	 * Turns the checked ClassNotFoundException into an Error so the method can sit inside field
	 * initializers and inline expressions such as the one that registers tc.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
