package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the external cache groups and the pages each was given, and takes invalidated pages out of
 * them.
 */
public class ExternalCacheServices {

	private static final TraceComponent tc = Tr.register(ExternalCacheServices.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private Hashtable groups = new Hashtable();

	public void setExternalCacheGroups(Hashtable groups) {
		this.groups = groups;
	}

	public Enumeration getExternalCacheGroupNames() {
		return groups.keys();
	}

	public void start() {
	}

	public void addExternalCacheAdapter(String groupName, String address, String adapterBeanName) {
		ExternalCacheGroup g = (ExternalCacheGroup) groups.get(groupName);
		if (g == null) {
			g = new ExternalCacheGroup(groupName, ExternalCacheGroup.NOT_SHARED);
			groups.put(groupName, g);
		}
		g.addExternalCacheAdapter(address, adapterBeanName);
	}

	public void removeExternalCacheAdapter(String groupName, String address) {
		ExternalCacheGroup g = (ExternalCacheGroup) groups.get(groupName);
		if (g != null)
			g.removeExternalCacheAdapter(address);
	}

	public void setExternalCacheFragment(ExternalCacheFragment fragment) {
		ExternalCacheGroup g = (ExternalCacheGroup) groups.get(fragment.externalCacheGroupId);
		if (g != null)
			g.fragments.put(fragment.getUri(), fragment);
	}

	/**
	 * Takes a Vector of InvalidateByIdEvents and one of InvalidateByTemplateEvents; pages are kept
	 * by URI, so both name pages.
	 */
	public void invalidateExternalCaches(Vector ids, Vector templates) {
		for (Enumeration g = groups.elements(); g.hasMoreElements();) {
			Hashtable fragments = ((ExternalCacheGroup) g.nextElement()).fragments;
			for (int i = 0; ids != null && i < ids.size(); i++)
				fragments.remove(((InvalidateByIdEvent) ids.elementAt(i)).getId());
			for (int i = 0; templates != null && i < templates.size(); i++) {
				String t = ((InvalidateByTemplateEvent) templates.elementAt(i)).getTemplate();
				if (fragments.remove(t) != null && tc.isDebugEnabled())
					Tr.debug(tc, "external page invalidated: " + t);
			}
		}
	}
}
