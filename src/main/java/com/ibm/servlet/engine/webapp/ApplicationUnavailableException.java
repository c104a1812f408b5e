/*
 * An error report with status 503 and a message that names the application, taken from
 * getWebAppName.
 */
package com.ibm.servlet.engine.webapp;

import javax.servlet.http.HttpServletResponse;

/**
 * The web application is not available for service (503).
 */
public class ApplicationUnavailableException extends WebAppErrorReport {

	public ApplicationUnavailableException(WebApp webapp) {
		super("Application [" + webapp.getWebAppName() + "] is currently unavailable for service");
		setErrorCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	}
}
