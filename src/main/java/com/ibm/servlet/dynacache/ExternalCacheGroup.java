/*
 * Keeps, per URI, the latest page handed to the group and passes every new page and every
 * invalidation to all adapters of the group. Adapters are created by name as beans and keyed by
 * address; a failure in one adapter is logged and does not stop the others.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.beans.Beans;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * A group of external caches, each reached at an address through an adapter bean, and the pages
 * given to them.
 */
public class ExternalCacheGroup {

	private static final TraceComponent tc = Tr.register(ExternalCacheGroup.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	/**
	 * The group's sharing type; a group created on demand by the services is NOT_SHARED.
	 */
	public static final int SHARED = 0;
	public static final int NOT_SHARED = 1;

	String id;
	int type;
	Hashtable adapters = new Hashtable();	// address -> ExternalCacheAdapter
	Hashtable fragments = new Hashtable();	// uri -> ExternalCacheFragment

	public ExternalCacheGroup(String id, int type) {
		this.id = id;
		this.type = type;
	}

	public void addExternalCacheAdapter(String address, String adapterBeanName) {
		try {
			// The class name is resolved with this class's loader; on any failure the error is
			// logged and no adapter is added.
			ExternalCacheAdapter adapter = (ExternalCacheAdapter) Beans.instantiate(ExternalCacheGroup.class.getClassLoader(), adapterBeanName);
			adapter.setAddress(address);
			// A second adapter at the same address replaces the first.
			adapters.put(address, adapter);
		} catch (Exception e) {
			Tr.error(tc, "dynacache.configerror", "external cache adapter " + adapterBeanName + ": " + e);
		}
	}

	public void removeExternalCacheAdapter(String address) {
		adapters.remove(address);
	}

	synchronized void setFragment(ExternalCacheFragment fragment) {
		// Only one page per URI is kept; a newer page replaces the older one.
		fragments.put(fragment.getUri(), fragment);
		// Adapters take a vector, so the single page is wrapped in one.
		Vector v = new Vector();
		v.addElement(fragment);
		for (Enumeration e = adapters.elements(); e.hasMoreElements();) {
			// Each adapter is tried on its own, so one throwing, such as a file adapter whose file
			// cannot be written, does not keep the page from the rest.
			try {
				((ExternalCacheAdapter) e.nextElement()).writePages(v);
			} catch (RuntimeException ex) {
				Tr.error(tc, "dynacache.error", ex.toString());
			}
		}
	}

	/**
	 * Takes out the pages these ids and templates invalidate and tells the adapters.
	 */
	synchronized void invalidate(Set ids, Set templates) {
		Vector uris = new Vector();
		// Iterates over a clone because matching pages are removed from the table inside the loop.
		for (Enumeration e = ((Hashtable) fragments.clone()).elements(); e.hasMoreElements();) {
			ExternalCacheFragment f = (ExternalCacheFragment) e.nextElement();
			if (f.isInvalidatedBy(ids, templates)) {
				fragments.remove(f.getUri());
				uris.addElement(f.getUri());
			}
		}
		// When no page matched, the adapters are not called at all.
		if (uris.isEmpty())
			return;
		for (Enumeration e = adapters.elements(); e.hasMoreElements();) {
			try {
				((ExternalCacheAdapter) e.nextElement()).invalidatePages(uris);
			} catch (RuntimeException ex) {
				Tr.error(tc, "dynacache.error", ex.toString());
			}
		}
	}

	public String toString() {
		return "ExternalCacheGroup(" + id + ", " + adapters.keySet() + ")";
	}
}
