package com.ibm.servlet.personalization.sessiontracking;

import javax.servlet.http.HttpServletRequest;

/**
 * The session manager of one web application, as the servlet engine sees it.
 */
public interface IHttpSessionContext {

	IHttpSession createSession(HttpServletRequest req);

	/**
	 * The valid session with this id, or null.
	 */
	IHttpSession getIHttpSession(String id, HttpServletRequest req);

	boolean isUsingCookies();

	String getSessionCookieName();

	String getSessionCookieComment();

	String getSessionCookieDomain();

	String getSessionCookiePath();

	int getSessionCookieMaxAge();

	boolean getSessionCookieSecure();

	boolean shouldEncodeURL(String url, HttpServletRequest req);

	/**
	 * True when the web application should add this context as a reload dependency again.
	 */
	boolean shouldRegisterForReload();

	void registeredForReload();
}
