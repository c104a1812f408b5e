package com.ibm.servlet.engine.webapp;

import com.ibm.websphere.servlet.error.ServletErrorReport;

import javax.servlet.ServletException;

/**
 * The error report of a web application. The exception type, used to pick an
 * exception-type error page, is the class name of the innermost root cause.
 */
public class WebAppErrorReport extends ServletErrorReport {

	public WebAppErrorReport(Throwable t) {
		super(t);
	}

	public WebAppErrorReport(String message, Throwable t) {
		super(message, t);
	}

	public WebAppErrorReport(String message) {
		super(message);
	}

	public String getExceptionType() {
		Throwable t = this;
		for (int i = 0; i < 20 && t instanceof ServletException && ((ServletException) t).getRootCause() != null; i++)
			t = ((ServletException) t).getRootCause();
		return t.getClass().getName();
	}
}
