package com.ibm.servlet.engine.webapp;

/**
 * The dispatcher for getRequestDispatcher("") in an application that is not at
 * the server root: it dispatches to the application root.
 */
public class WebAppRootDispatcher extends WebAppRequestDispatcher {

	WebAppRootDispatcher(WebAppRequestDispatcherInfo info, WebApp webapp) {
		super(info, webapp);
	}
}
