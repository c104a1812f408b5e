package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * The server's cache unit and its caches. Loading this class builds the unit from dynacache.xml
 * in the properties directory (or from the dynamic cache configuration CacheManager holds); when
 * that fails the fields stay null and CacheManager switches caching off.
 */
public class ServerCache {

	private static final TraceComponent tc = Tr.register(ServerCache.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	public static CacheUnitImpl cacheUnit = null;
	public static Cache cache = null;
	public static JSPCache jspCache = null;
	public static CommandCache commandCache = null;

	static {
		try {
			CacheUnitImpl unit = new CacheUnitImpl(XMLUtil.findFileInPropertiesDir(CacheManager.configFile));
			cache = unit.getCache();
			jspCache = unit.getJSPCache();
			commandCache = unit.getCommandCache();
			cacheUnit = unit;
		} catch (Exception e) {
			Tr.error(tc, "dynacache.configerror", e.toString());
		}
	}
}
