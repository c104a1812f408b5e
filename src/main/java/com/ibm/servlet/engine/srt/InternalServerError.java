package com.ibm.servlet.engine.srt;

import javax.servlet.http.HttpServletResponse;

/**
 * A 500 error caused by an unexpected throwable.
 */
public class InternalServerError extends SRTErrorReport {
	public InternalServerError(Throwable th) {
		super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error", th);
	}
}
