package com.ibm.servlet.engine.webapp;

import javax.servlet.http.HttpServletResponse;

/**
 * The servlet mapped to a URI could not be loaded (500).
 */
public class LoadTargetServletFailure extends WebAppErrorReport {

	public LoadTargetServletFailure(String servletName, Throwable t) {
		super("Failed to load target servlet [" + servletName + "]", t);
		setTargetServletName(servletName);
		setErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
}
