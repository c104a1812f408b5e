package com.ibm.servlet.engine.invocation;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the invocations that are in use, so that all of them can be
 * invalidated at once (for example when their web group reloads). The set
 * is weak: an invocation no longer referenced elsewhere drops out by itself.
 */
public class CachedObjectSupport implements CacheContext {
	private static TraceComponent tc = Tr.register(CachedObjectSupport.class.getName(), "Servlet_Engine");
	private Map _cached = new WeakHashMap();

	public void addCachedObject(CachedInvocation inv) {
		synchronized (this) {
			_cached.put(inv, Boolean.TRUE);
		}
		inv.postAddedToCacheHook(this);
	}

	public void removeCachedObject(CachedInvocation inv) {
		Object was;
		synchronized (this) {
			was = _cached.remove(inv);
		}
		if (was != null)
			inv.postRemovedFromCacheHook(this);
	}

	/**
	 * Invalidates every invocation in the cache.
	 */
	public void invalidateCachedObjects() {
		ArrayList all;
		synchronized (this) {
			all = new ArrayList(_cached.keySet());
		}
		if (tc.isDebugEnabled()) Tr.debug(tc, "invalidating " + all.size() + " cached invocations");
		for (Iterator i = all.iterator(); i.hasNext();) {
			((CachedInvocation) i.next()).invalidate();
		}
	}
}
