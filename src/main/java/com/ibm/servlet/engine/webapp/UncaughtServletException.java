package com.ibm.servlet.engine.webapp;

import com.ibm.websphere.servlet.error.ServletErrorReport;

/**
 * A servlet ended with an exception (500, or the code of a report it passed on).
 */
public class UncaughtServletException extends WebAppErrorReport {

	public UncaughtServletException(String servletName, Throwable t) {
		super("Server caught unhandled exception from servlet [" + servletName + "]: " + t.getMessage(), t);
		setTargetServletName(servletName);
		setErrorCode((t instanceof ServletErrorReport) ? ((ServletErrorReport) t).getErrorCode() : 500);
	}
}
