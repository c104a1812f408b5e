// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.applicationserver.gen;

import com.ibm.etools.emf.ref.EList;

public class ExternalCacheGroupGen {

	private String name = null;
	private int type = 0;
	private EList members = new EList();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValueType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The members (ExternalCacheGroupMember).
	 */
	public EList getMembers() {
		return members;
	}
}
