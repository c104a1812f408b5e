// Stand-in for the host's performance monitoring (PMI/EPM) API: a named group of counters.
package com.ibm.ejs.perf.epm;

import java.util.Enumeration;
import java.util.Hashtable;

public class EpmGroup {

	private EpmGroup parent;
	private String name;
	private String description;
	private Hashtable members = new Hashtable();

	EpmGroup(EpmGroup parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * Stores a member and returns it.
	 */
	Object put(String memberName, Object member) {
		members.put(memberName, member);
		return member;
	}

	/**
	 * The sub-group or counter of that name, or null.
	 */
	public Object get(String memberName) {
		return members.get(memberName);
	}

	public Enumeration getMemberNames() {
		return members.keys();
	}

	public EpmGroup getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
