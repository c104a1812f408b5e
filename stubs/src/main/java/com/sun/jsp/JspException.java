/*
 * Stand-in for the outside JSP compiler's exception type (com.sun.jsp): a page that cannot be
 * translated, compiled or loaded. It is a ServletException, so it may leave service().
 */
package com.sun.jsp;

import javax.servlet.ServletException;

public class JspException extends ServletException
{
	public JspException(String message) {
		super(message);
	}

	public JspException(Throwable rootCause) {
		super(rootCause);
	}

	public JspException(String message, Throwable rootCause) {
		super(message, rootCause);
	}
}
