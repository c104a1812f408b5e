package com.sun.jsp.runtime;

import com.sun.jsp.JspException;

/**
 * Thrown out of a page that names an errorPage; JspServlet catches it and serves the error page
 * with the exception.
 */
public class HandleErrorPageException extends JspException
{
	public String errorPage;
	public Throwable exception;

	public HandleErrorPageException(String errorPage, Throwable exception) {
		super("Error page " + errorPage + " for " + exception, exception);
		this.errorPage = errorPage;
		this.exception = exception;
	}
}
