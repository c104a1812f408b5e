/*
 * Runs the lifecycle of pages compiled from JSP. init, destroy and service are final, so generated
 * subclasses hook in only through jspInit, jspDestroy and _jspService.
 */
package com.sun.jsp.runtime;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Superclass of the servlets generated from JSP pages: init runs jspInit, destroy runs jspDestroy
 * and every request goes to _jspService.
 */
public abstract class HttpJspBase extends HttpServlet implements HttpJspPage
{
	protected ClassLoader classLoader;

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * super.init runs first so that getServletConfig is already set when jspInit runs.
	 */
	public final void init(ServletConfig config) throws ServletException {
		super.init(config);
		jspInit();
	}

	public void jspInit() {
	}

	public final void destroy() {
		jspDestroy();
	}

	public void jspDestroy() {
	}

	public final void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		_jspService(request, response);
	}

	public abstract void _jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
