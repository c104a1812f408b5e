package com.ibm.servlet.personalization.sessiontracking;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * The empty context HttpSession.getSessionContext returns (the interface is deprecated and gives
 * access to no session).
 */
public class DummyHttpSessionContext implements HttpSessionContext {

	public HttpSession getSession(String id) {
		return null;
	}

	public Enumeration getIds() {
		return new Vector().elements();
	}
}
