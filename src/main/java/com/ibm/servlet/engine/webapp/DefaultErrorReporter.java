package com.ibm.servlet.engine.webapp;

import com.ibm.websphere.servlet.error.ServletErrorReport;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The default error page: renders the error report that WebApp.sendError puts
 * in the request attribute "ErrorReport".
 */
public class DefaultErrorReporter extends HttpServlet {

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		report(req, res, (ServletErrorReport) req.getAttribute(WebApp.ERROR_BEAN_NAME));
	}

	/**
	 * Writes the error page for the report: status code and message, and for
	 * server errors the failing servlet and the stack trace.
	 */
	static void report(HttpServletRequest req, HttpServletResponse res, ServletErrorReport report) throws IOException {
		if (report == null)
			report = new WebAppErrorReport("No error to report");
		PrintWriter out;
		try {
			out = res.getWriter();
		} catch (IllegalStateException e) {
			out = new PrintWriter(new OutputStreamWriter(res.getOutputStream(), res.getCharacterEncoding()));
		}
		int code = report.getErrorCode();
		String title = (code == 0) ? "Error" : "Error " + code;
		out.println("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY>");
		out.println("<H1>" + title + "</H1>");
		out.println("<H4>" + escape(report.getMessage()) + "</H4>");
		if (code == 0 || code >= 500) {
			if (report.getTargetServletName() != null)
				out.println("<B>Target Servlet: </B>" + escape(report.getTargetServletName()) + "<BR>");
			StringWriter stack = new StringWriter();
			PrintWriter p = new PrintWriter(stack);
			printFullStackTrace(p, report);
			p.flush();
			out.println("<PRE>" + escape(stack.toString()) + "</PRE>");
		}
		out.println("</BODY></HTML>");
		out.flush();
	}

	/**
	 * Prints the stack trace of the exception and of each root cause below it.
	 */
	public static void printFullStackTrace(PrintWriter out, ServletException e) {
		e.printStackTrace(out);
		Throwable t = e;
		for (int i = 0; i < 20 && t instanceof ServletException; i++) {
			Throwable root = ((ServletException) t).getRootCause();
			if (root == null || root == t)
				break;
			out.println("---- Root cause:");
			root.printStackTrace(out);
			t = root;
		}
	}

	/** The text with its HTML-significant characters as entities; nothing for null. */
	private static String escape(String text) {
		return text == null ? "" : WebApp.escapeHtml(text);
	}
}
