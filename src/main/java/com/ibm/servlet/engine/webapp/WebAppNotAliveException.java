package com.ibm.servlet.engine.webapp;

/**
 * The web application has been destroyed (503).
 */
public class WebAppNotAliveException extends WebAppErrorReport {

	public WebAppNotAliveException() {
		super("WebApp is not alive");
		setErrorCode(503);
	}
}
