package com.ibm.servlet.engine.webapp;

/**
 * No servlet is mapped to the URI (404).
 */
public class NoTargetForURIException extends WebAppErrorReport {

	public NoTargetForURIException(String uri) {
		super("No target servlet configured for uri: " + uri);
		setErrorCode(404);
	}
}
