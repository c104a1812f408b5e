package com.ibm.websphere.servlet.error;

import javax.servlet.ServletException;

/**
 * Describes an error to be reported to the client: the HTTP status code, the
 * servlet that failed and the exception that caused it.
 */
public class ServletErrorReport extends ServletException {

	private int _errorCode = 500;
	private String _targetServletName;

	public ServletErrorReport(String message) {
		super(message);
	}

	public ServletErrorReport(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public ServletErrorReport(Throwable rootCause) {
		super(rootCause == null || rootCause.getMessage() == null ? String.valueOf(rootCause) : rootCause.getMessage(), rootCause);
	}

	/**
	 * The HTTP status code of the error; 0 means no status.
	 */
	public int getErrorCode() {
		return _errorCode;
	}

	public void setErrorCode(int code) {
		_errorCode = code;
	}

	/**
	 * The name of the servlet that failed, or null if none is known.
	 */
	public String getTargetServletName() {
		return _targetServletName;
	}

	public void setTargetServletName(String name) {
		_targetServletName = name;
	}
}
