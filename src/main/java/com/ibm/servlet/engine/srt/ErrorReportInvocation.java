/*
 * Answers the connection passed in as data with the status code and message of an engine error
 * report. The connection is first asked to send the error itself. Only when it declines is a
 * minimal HTML page written, with explicit Content-Type and Content-Length headers. Any failure is
 * logged and never thrown.
 */
package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.engine.invocation.InvocationTarget;
import com.ibm.servlet.engine.srp.ISRPConnection;

/**
 * Answers a request with an error report, straight on the connection.
 */
public class ErrorReportInvocation implements InvocationTarget {
	private static TraceComponent tc = Tr.register(ErrorReportInvocation.class.getName(), "Servlet_Engine");
	private SRTErrorReport _error;
	private WebGroup _webgroup;

	public ErrorReportInvocation(SRTErrorReport error, WebGroup webgroup) {
		_error = error;
		_webgroup = webgroup;
	}

	public void handleInvocation(Object data) {
		ISRPConnection conn = (ISRPConnection) data;
		int code = _error.getErrorCode();
		String reason = _error.getMessage();
		String message = "Error " + code + ": " + reason;
		try {
			// When the connection does not send the error page itself, one is written here.
			if (!conn.sendError(code, reason, message)) {
				// The page is encoded as Latin-1 bytes, so the Content-Length below counts bytes,
				// not characters.
				byte[] body = ("<HTML><HEAD><TITLE>" + message + "</TITLE></HEAD><BODY><H1>" + message
					+ "</H1></BODY></HTML>").getBytes("ISO-8859-1");
				conn.prepareForWrite(code, reason,
					new String[] { "Content-Type", "Content-Length" },
					new String[] { "text/html", String.valueOf(body.length) }, 2);
				conn.write(body, 0, body.length);
			}
		} catch (Throwable th) {
			Tr.error(tc, "Could not send error {0} for web group {1}", new Object[] { new Integer(code), _webgroup, th });
		}
	}
}
