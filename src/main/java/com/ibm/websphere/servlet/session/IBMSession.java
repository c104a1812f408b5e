package com.ibm.websphere.servlet.session;

import javax.servlet.http.HttpSession;

/**
 * The session as an application may use it beyond HttpSession.
 */
public interface IBMSession extends HttpSession {

	/**
	 * The user that owns the session ("anonymous" when none).
	 */
	String getUserName();

	/**
	 * Stores the session data now rather than at the end of the request.
	 */
	void sync();

	/**
	 * True for the invalid session handed out when the session table is full.
	 */
	boolean isOverflow();
}
