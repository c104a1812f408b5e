package com.ibm.servlet.engine.srt;

import javax.servlet.ServletException;

/**
 * An error the engine reports to the client without reaching a web application.
 */
public class SRTErrorReport extends ServletException {
	private int _errorCode;

	public SRTErrorReport(int errorCode, String message, Throwable rootCause) {
		super(message, rootCause);
		_errorCode = errorCode;
	}

	public int getErrorCode() {
		return _errorCode;
	}
}
