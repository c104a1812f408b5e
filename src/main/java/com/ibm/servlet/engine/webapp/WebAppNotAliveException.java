/*
 * Always carries status 503 and a fixed message, so every throw produces the same report.
 */
package com.ibm.servlet.engine.webapp;

import javax.servlet.http.HttpServletResponse;

/**
 * The web application has been destroyed (503).
 */
public class WebAppNotAliveException extends WebAppErrorReport {

	public WebAppNotAliveException() {
		super("WebApp is not alive");
		setErrorCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	}
}
