/*
 * Each call to getPageContext builds and initializes a fresh context, and releasePageContext hands
 * it back for release.
 */
package com.sun.jsp.runtime;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The JSP 1.1 factory: one new PageContextImpl per page request.
 */
public class JspFactoryImpl extends JspFactory
{
	private static JspEngineInfo info = new JspEngineInfo() {
		public String getSpecificationVersion() {
			return "1.1";
		}
	};

	public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
			String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) {
		PageContextImpl pc = new PageContextImpl();
		try {
			pc.initialize(servlet, request, response, errorPageURL, needsSession, bufferSize, autoFlush);
		} catch (IOException e) {
			// The caller gets null, not an exception, when initialize throws IOException, so the
			// result must be checked.
			return null;
		}
		return pc;
	}

	public void releasePageContext(PageContext pc) {
		// Null is ignored, so the result of a failed getPageContext can be passed here safely.
		if (pc != null)
			pc.release();
	}

	public JspEngineInfo getEngineInfo() {
		return info;
	}
}
