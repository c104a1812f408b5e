package com.ibm.servlet.personalization.sessiontracking;

import java.util.LinkedList;

import javax.servlet.http.HttpSession;

/**
 * The per-request view of a session that the servlet engine holds: the id sent to the browser,
 * the end-of-request release, and the queue that serializes requests on one session.
 */
public interface IHttpSession extends HttpSession {

	/**
	 * The id sent to the browser (in a cookie or the URL) for this session.
	 */
	String getBrowserToken();

	/**
	 * True when the browser token changed and must be sent to the browser again.
	 */
	boolean isBrowserTokenUpdated();

	boolean isValid();

	/**
	 * Called at the end of a request: the session data is stored and the session marked inactive.
	 */
	void releaseSession();

	/**
	 * A lock object for one request, queued on getLockList() while the request waits its turn.
	 */
	Object getLockObj();

	LinkedList getLockList();

	/**
	 * Hands back a lock object taken with getLockObj.
	 */
	void retLockObj(Object lock);
}
