/*
 * Stand-in for the outside JSP compiler's runtime exception (com.sun.jsp): a page without an
 * errorPage threw a checked exception that is neither a ServletException nor an IOException.
 * It is a ServletException but not a com.sun.jsp.JspException.
 */
package com.sun.jsp;

import javax.servlet.ServletException;

public class JspWithNoErrorPageException extends ServletException
{
	public JspWithNoErrorPageException(Throwable rootCause) {
		super(rootCause.toString(), rootCause);
	}
}
