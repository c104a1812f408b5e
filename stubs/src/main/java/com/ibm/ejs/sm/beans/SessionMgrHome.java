// Stand-in for the admin repository's session manager bean home (found in JNDI as "SessionMgrHome").
package com.ibm.ejs.sm.beans;

public class SessionMgrHome {

	/**
	 * A new session manager with these attributes; the servlet engine that contains it is not
	 * recorded.
	 */
	public SessionMgr create(SessionMgrAttributes attributes, ServletEngine engine) {
		return new SessionMgr(attributes);
	}
}
