/*
 * Holds the state of one page request, set by initialize and dropped by release, so initialize
 * must come before any other call. Page-scope attributes live in a Hashtable preloaded with the
 * implicit objects. The other scopes delegate to the request, the session and the servlet context.
 * forward and include resolve page-relative URLs against the current servlet path and coordinate
 * with the JspWriterImpl buffer: forward discards it, and include flushes it first.
 * handlePageException marks the page as failed so that release drops its buffered output.
 */
package com.sun.jsp.runtime;

import com.sun.jsp.JspWithNoErrorPageException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * The JSP 1.1 page context: the page's implicit objects, attributes in the four scopes, forward
 * and include, and the page's exception handling.
 */
public class PageContextImpl extends PageContext
{
	private Servlet servlet;
	private ServletConfig config;
	private ServletContext context;
	private ServletRequest request;
	private ServletResponse response;
	private HttpSession session;
	private String errorPageURL;
	private JspWriterImpl out;
	/**
	 * Hashtable rejects null keys and values with NullPointerException, so setAttribute with a
	 * null value fails for page scope.
	 */
	private Hashtable attributes = new Hashtable();
	/**
	 * Set by handlePageException; release reads it to decide whether the buffered output is sent.
	 */
	private boolean failed;

	public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
			boolean needsSession, int bufferSize, boolean autoFlush) throws IOException {
		this.servlet = servlet;
		this.config = servlet.getServletConfig();
		this.context = config.getServletContext();
		this.request = request;
		this.response = response;
		this.errorPageURL = errorPageURL;
		this.failed = false;
		// Assumes an HTTP request; a session is created here if none exists yet.
		if (needsSession)
			session = ((HttpServletRequest) request).getSession(true);
		// JspWriter.DEFAULT_BUFFER becomes 8192 characters, while a size of zero gives an
		// unbuffered writer.
		out = new JspWriterImpl(response, bufferSize == JspWriter.DEFAULT_BUFFER ? 8192 : bufferSize, autoFlush);
		attributes.put(PAGE, servlet);
		attributes.put(PAGECONTEXT, this);
		attributes.put(REQUEST, request);
		attributes.put(RESPONSE, response);
		attributes.put(CONFIG, config);
		attributes.put(APPLICATION, context);
		attributes.put(OUT, out);
		// SESSION is registered only when the page asked for a session, so lookups of it in page
		// scope otherwise find nothing.
		if (session != null)
			attributes.put(SESSION, session);
	}

	/** The page's output goes to the response unless the page failed. */
	public void release() {
		try {
			// After a failure, the buffered page output is dropped. Otherwise it is only handed to
			// the response's writer, not flushed, and an IOException here is ignored.
			if (!failed && out != null)
				out.flushBuffer();
		} catch (IOException e) {
			// the client is gone
		}
		// Clearing and nulling everything lets this object be initialized again for another
		// request.
		attributes.clear();
		servlet = null;
		config = null;
		context = null;
		request = null;
		response = null;
		session = null;
		out = null;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object getAttribute(String name, int scope) {
		switch (scope) {
		case PAGE_SCOPE:
			return attributes.get(name);
		case REQUEST_SCOPE:
			return request.getAttribute(name);
		case SESSION_SCOPE:
			if (session == null)
				throw new IllegalArgumentException("page has no session");
			return session.getValue(name);
		case APPLICATION_SCOPE:
			return context.getAttribute(name);
		default:
			throw new IllegalArgumentException("bad scope " + scope);
		}
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, Object value, int scope) {
		switch (scope) {
		case PAGE_SCOPE:
			attributes.put(name, value);
			break;
		case REQUEST_SCOPE:
			request.setAttribute(name, value);
			break;
		case SESSION_SCOPE:
			if (session == null)
				throw new IllegalArgumentException("page has no session");
			session.putValue(name, value);
			break;
		case APPLICATION_SCOPE:
			context.setAttribute(name, value);
			break;
		default:
			throw new IllegalArgumentException("bad scope " + scope);
		}
	}

	/**
	 * Removes the name from all four scopes, skipping the session when the page has none.
	 */
	public void removeAttribute(String name) {
		attributes.remove(name);
		request.removeAttribute(name);
		if (session != null)
			session.removeValue(name);
		context.removeAttribute(name);
	}

	public void removeAttribute(String name, int scope) {
		switch (scope) {
		case PAGE_SCOPE:
			attributes.remove(name);
			break;
		case REQUEST_SCOPE:
			request.removeAttribute(name);
			break;
		case SESSION_SCOPE:
			if (session != null)
				session.removeValue(name);
			break;
		case APPLICATION_SCOPE:
			context.removeAttribute(name);
			break;
		default:
			throw new IllegalArgumentException("bad scope " + scope);
		}
	}

	public int getAttributesScope(String name) {
		// Searches page, request, session, then application, and returns the first scope holding a
		// non-null value. It returns 0 when no scope has one, a value distinct from every scope
		// constant.
		if (attributes.get(name) != null)
			return PAGE_SCOPE;
		if (request.getAttribute(name) != null)
			return REQUEST_SCOPE;
		if (session != null && session.getValue(name) != null)
			return SESSION_SCOPE;
		if (context.getAttribute(name) != null)
			return APPLICATION_SCOPE;
		return 0;
	}

	public Object findAttribute(String name) {
		int scope = getAttributesScope(name);
		// Looks the value up a second time in the scope found, and returns null when no scope had
		// it.
		return scope == 0 ? null : getAttribute(name, scope);
	}

	public Enumeration getAttributeNamesInScope(int scope) {
		switch (scope) {
		case PAGE_SCOPE:
			return attributes.keys();
		case REQUEST_SCOPE:
			return request.getAttributeNames();
		case SESSION_SCOPE:
			if (session == null)
				throw new IllegalArgumentException("page has no session");
			// The session's names come as an array, so they are copied into Hashtable keys to get
			// an Enumeration.
			Hashtable names = new Hashtable();
			String[] values = session.getValueNames();
			for (int i = 0; i < values.length; i++)
				names.put(values[i], values[i]);
			return names.keys();
		case APPLICATION_SCOPE:
			return context.getAttributeNames();
		default:
			throw new IllegalArgumentException("bad scope " + scope);
		}
	}

	public JspWriter getOut() {
		return out;
	}

	public HttpSession getSession() {
		return session;
	}

	public Object getPage() {
		return servlet;
	}

	public ServletRequest getRequest() {
		return request;
	}

	public ServletResponse getResponse() {
		return response;
	}

	public Exception getException() {
		// Anything stored under EXCEPTION that is not an Exception yields null.
		Object e = request.getAttribute(EXCEPTION);
		return e instanceof Exception ? (Exception) e : null;
	}

	public ServletConfig getServletConfig() {
		return config;
	}

	public ServletContext getServletContext() {
		return context;
	}

	/** A URL without a leading '/' is relative to the page's own directory. */
	private RequestDispatcher dispatcher(String url) throws ServletException {
		// The directory is everything up to and including the last '/'. For example, servlet path
		// "/examples/dir/page.jsp" with url "other.jsp" gives "/examples/dir/other.jsp".
		if (!url.startsWith("/")) {
			// Inside an include, the included page's path is set as this attribute, so relative
			// URLs resolve against that page rather than the outer one.
			String path = (String) request.getAttribute("javax.servlet.include.servlet_path");
			if (path == null)
				path = ((HttpServletRequest) request).getServletPath();
			url = path.substring(0, path.lastIndexOf('/') + 1) + url;
		}
		RequestDispatcher rd = context.getRequestDispatcher(url);
		if (rd == null)
			throw new ServletException("No dispatcher for " + url);
		return rd;
	}

	public void forward(String relativeUrlPath) throws ServletException, IOException {
		try {
			// Buffered output is discarded before forwarding. clear() fails once anything was
			// flushed, and that is reported as IllegalStateException.
			out.clear();
		} catch (IOException e) {
			throw new IllegalStateException("forward after the page's output was flushed");
		}
		dispatcher(relativeUrlPath).forward(request, response);
	}

	public void include(String relativeUrlPath) throws ServletException, IOException {
		// Flushing first makes the page's buffered output appear before the included output.
		out.flush();
		dispatcher(relativeUrlPath).include(request, response);
	}

	/**
	 * With an errorPage, JspServlet serves it (HandleErrorPageException); otherwise servlet, I/O
	 * and runtime exceptions go on as they are and any other is wrapped.
	 */
	public void handlePageException(Exception e) throws ServletException, IOException {
		// Set before any throw, so release drops the buffered output whichever exception leaves
		// here.
		failed = true;
		// An empty error page URL counts as none.
		if (errorPageURL != null && errorPageURL.length() > 0)
			throw new HandleErrorPageException(errorPageURL, e);
		if (e instanceof ServletException)
			throw (ServletException) e;
		if (e instanceof IOException)
			throw (IOException) e;
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		throw new JspWithNoErrorPageException(e);
	}
}
