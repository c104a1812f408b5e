// Stand-in for the admin repository's session manager bean: holds the attributes it was created with.
package com.ibm.ejs.sm.beans;

public class SessionMgr {

	private SessionMgrAttributes attributes;

	public SessionMgr(SessionMgrAttributes attributes) {
		this.attributes = attributes;
	}

	public SessionMgrAttributes getAttributes() {
		return attributes;
	}
}
