/*
 * Turns a servlet's UnavailableException into an error report that records the servlet's name and
 * picks the HTTP status from whether the unavailability is permanent.
 */
package com.ibm.servlet.engine.webapp;

import javax.servlet.UnavailableException;

/**
 * A servlet threw UnavailableException: 404 when permanent, else 503.
 */
public class ServletUnavailableException extends WebAppErrorReport {

	public ServletUnavailableException(String servletName, UnavailableException ue) {
		super(ue.getMessage(), ue);
		setTargetServletName(servletName);
		setErrorCode(ue.isPermanent() ? 404 : 503);
	}
}
