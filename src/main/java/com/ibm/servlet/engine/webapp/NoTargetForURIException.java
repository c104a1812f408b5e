package com.ibm.servlet.engine.webapp;

import javax.servlet.http.HttpServletResponse;

/**
 * No servlet is mapped to the URI (404).
 */
public class NoTargetForURIException extends WebAppErrorReport {

	public NoTargetForURIException(String uri) {
		super("No target servlet configured for uri: " + uri);
		setErrorCode(HttpServletResponse.SC_NOT_FOUND);
	}
}
