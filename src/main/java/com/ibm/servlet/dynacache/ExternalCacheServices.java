/*
 * Keeps the external cache groups by name, routes a new page to the group it names, and turns
 * invalidation events into sets of ids and templates that every group then checks its pages
 * against.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the external cache groups and the pages each was given, and takes invalidated pages out of
 * them.
 */
public class ExternalCacheServices {

	private static final TraceComponent tc = Tr.register(ExternalCacheServices.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private Hashtable groups = new Hashtable();

	public void setExternalCacheGroups(Hashtable groups) {
		// Replaces the whole table; groups added before are no longer known.
		this.groups = groups;
	}

	public Enumeration getExternalCacheGroupNames() {
		return groups.keys();
	}

	public void start() {
	}

	public void addExternalCacheAdapter(String groupName, String address, String adapterBeanName) {
		ExternalCacheGroup g = (ExternalCacheGroup) groups.get(groupName);
		// An adapter for an unknown group name creates that group, as not shared.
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
		// A page whose group is unknown is dropped without notice.
		if (g != null)
			g.setFragment(fragment);
	}

	/**
	 * Takes a Vector of InvalidateByIdEvents and one of InvalidateByTemplateEvents: the pages of
	 * that id (or data id) or template leave every group.
	 */
	public void invalidateExternalCaches(Vector ids, Vector templates) {
		// For example, an id event for "p1" and no template events give idSet {"p1"}; each group
		// then removes any page whose own id or a data id is "p1".
		Set idSet = new HashSet(), templateSet = new HashSet();
		// A null vector is treated as empty.
		for (int i = 0; ids != null && i < ids.size(); i++)
			idSet.add(((InvalidateByIdEvent) ids.elementAt(i)).getId());
		for (int i = 0; templates != null && i < templates.size(); i++)
			templateSet.add(((InvalidateByTemplateEvent) templates.elementAt(i)).getTemplate());
		if (tc.isDebugEnabled())
			Tr.debug(tc, "external caches: invalidating " + idSet + " " + templateSet);
		// Every group is checked, since any of them may hold pages for these ids.
		for (Enumeration g = groups.elements(); g.hasMoreElements();)
			((ExternalCacheGroup) g.nextElement()).invalidate(idSet, templateSet);
	}
}
