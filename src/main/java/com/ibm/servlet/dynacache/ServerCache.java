package com.ibm.servlet.dynacache;

import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;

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
			// The unit exports itself but leaves its stub unconnected: connect it to the server's
			// ORB, so the unit can pass itself to its peers and be called through it.
			((Stub) PortableRemoteObject.toStub(unit)).connect(EJSORB.getORBInstance());
			cache = unit.getCache();
			jspCache = unit.getJSPCache();
			commandCache = unit.getCommandCache();
			cacheUnit = unit;
		} catch (Exception e) {
			Tr.error(tc, "dynacache.configerror", e.toString());
		}
	}
}
