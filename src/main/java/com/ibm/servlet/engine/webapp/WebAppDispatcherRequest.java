package com.ibm.servlet.engine.webapp;

import com.sun.server.http.HttpServiceRequest;

import java.util.EmptyStackException;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

public class WebAppDispatcherRequest extends HttpServletRequestProxy implements WebAppRequest, HttpServiceRequest {

	// Private members ----------------------------------------------------------
	private WebAppDispatcherContext _dispatcherContext;

	private HttpServletRequest _proxiedRequest;

	private String _servletPath;

	private String _pathInfo;

	private String _requestURI;

	private Stack urlVisitStack = new Stack();

	/**
	 * Creates a new WebAppDispatcherRequest object.
	 *
	 * @param dispatcherContext  The associated dispatcher context.
	 */
	WebAppDispatcherRequest(WebAppDispatcherContext dispatcherContext) {
		_dispatcherContext = dispatcherContext;
	}

	/**
	 * Gets the path info from this dispatcher.
	 * 
	 * @return The dispatcher's path info.
	 */
	public String getPathInfo() {
		return _pathInfo;
	}

	/**
	 * Sets the path info for this dispatcher.
	 * 
	 * @param pathInfo The dispatcher's path info.
	 */
	public void setPathInfo(String pathInfo) {
		_pathInfo = pathInfo;
	}

	/**
	 * Gets the request URI for this dispatcher.
	 * 
	 * @return The dispatcher's request URI.
	 */
	public String getRequestURI() {
		return _requestURI;
	}

	/**
	 * Sets the request URI for this dispatcher.
	 * 
	 * @param requestURI The dispatcher's request URI.
	 */
	public void setRequestURI(String requestURI) {
		_requestURI = requestURI;
	}

	/**
	 * Gets the servlet path from this dispatcher.
	 * 
	 * @return The dispatcher's servlet path.
	 */
	public String getServletPath() {
		return _servletPath;
	}

	/**
	 * Sets the servlet path for this dispatcher.
	 * 
	 * @param servletPath The dispatcher's servlet path.
	 */
	public void setServletPath(String servletPath) {
		_servletPath = servletPath;
	}

	/**
	 * Gets the context path from this dispatcher.
	 * 
	 * @return The dispatcher's context path.
	 */
	public String getContextPath() {
		String cpath = _dispatcherContext.getWebApp().getRootURI();
		if (cpath.equals("/"))
			return "";
		return cpath;
	}

	/**
	 * Gets the translated path from this dispatcher.
	 * 
	 * @return The dispatcher's translated path.
	 */
	public String getPathTranslated() {
		String pathInfo = this.getPathInfo();
		if (pathInfo == null) {
			return null;
		}
		return _dispatcherContext.getWebApp().getRealPath(pathInfo);
	}

	/**
	 * Sets a request proxy.
	 * 
	 * @param request A request proxy.
	 */
	void setHttpServletRequest(HttpServletRequest request) {

		// the paths are those of the calling request, the proxied request the innermost one
		_servletPath = request.getServletPath();
		_pathInfo = request.getPathInfo();
		_requestURI = request.getRequestURI();

		while (request instanceof WebAppDispatcherRequest) {
			request = ((WebAppDispatcherRequest) request).getProxiedHttpServletRequest();
		}

		_proxiedRequest = request;
	}

	/**
	 * Sets a proxied request to the current request.
	 * 
	 * @param request              A proxied request.
	 */
	public void setProxiedRequest(HttpServletRequest request) {
		while (request instanceof WebAppDispatcherRequest) {
			request = ((WebAppDispatcherRequest) request)._proxiedRequest;
		}

		_proxiedRequest = request;
	}

	/**
	 * Gets the proxied request to the current request.
	 * 
	 * @return The proxied request.
	 */
	public HttpServletRequest getProxiedHttpServletRequest() {
		return _proxiedRequest;
	}

	/**
	 * Gets the proxied uri to the current request.
	 * 
	 * @return The proxied uri.
	 */
	public String getProxiedRequestURI() {
		return _requestURI;
	}

	/**
	 * Gets the request dispatcher for this dispatcher.
	 * 
	 * @param uri  A file path.
	 * @return The dispatcher.
	 */
	public RequestDispatcher getRequestDispatcher(String uri) {
		String dispatchURI = null;
		String currentURI = "";

		if (uri.startsWith("/")) {
			return _dispatcherContext.getWebApp().getRequestDispatcher(uri);
		} else if (uri.startsWith("./")) {
			uri = uri.substring(2);
		}

		String curNestedURI = null;

		if (!urlVisitStack.isEmpty())
			curNestedURI = (String) urlVisitStack.peek();

		/* 
		 * the urlVisitStack is empty (meaning that no nested files have been 
		 * included or forwarded to... so get the request path info.
		 */
		if (curNestedURI == null) {
			String curServletPath = getServletPath();
			if (curServletPath != null) {
				String curPathInfo = getPathInfo();
				String combinedPath = curServletPath + curPathInfo;

				int lastSlash = combinedPath.lastIndexOf("/");
				String baseURI = combinedPath.substring(0, lastSlash);
				dispatchURI = baseURI + "/" + uri;
			}
		}

		if (dispatchURI == null) {
			// Use the last URI in the list
			if (curNestedURI == null) {
				curNestedURI = "/";
			}
			String baseURI = curNestedURI.substring(0, curNestedURI.lastIndexOf("/"));
			dispatchURI = baseURI + "/" + uri;
		}

		return _dispatcherContext.getWebApp().getRequestDispatcher(dispatchURI);
	}

	private void addURIToVisitList(String curURI) {
		String realURI = null, parentURI = null;

		if (curURI == null || (realURI = curURI.trim()).length() < 1)
			return; /* no uri */

		if (realURI.startsWith("/")) {
			// Absolute url
			urlVisitStack.push(RequestUtils.resolveURI(realURI));
		} else {
			// possible relative url
			String currentURI = null;
			try {
				currentURI = (String) urlVisitStack.peek();
			} catch (EmptyStackException emptyStack) {
				// nothing visited yet; make the uri absolute
				urlVisitStack.push(RequestUtils.resolveURI("/" + realURI));
				return;
			}

			// an empty entry at the top of the stack counts as the root
			if (currentURI == null || (currentURI = currentURI.trim()).length() < 1) {
				currentURI = "/";
			}
			if (!currentURI.startsWith("/")) {
				// parent is not absolute; make the uri absolute
				urlVisitStack.push(RequestUtils.resolveURI("/" + realURI));
				return;
			}
			int index = currentURI.lastIndexOf("/");
			if (index >= 0) {
				parentURI = currentURI.substring(0, index + 1);
			} else {
				parentURI = "/";
			}
			urlVisitStack.push(RequestUtils.resolveURI(parentURI + realURI));
		}

		return;
	}

	private void removeLastURIFromVisitList() {
		if (!urlVisitStack.isEmpty()) {
			urlVisitStack.pop();
		}

		return;
	}

	public void pushVisitedURI(String uri) {
		addURIToVisitList(uri);
		return;
	}

	public void popVisitedURI() {
		removeLastURIFromVisitList();

		return;
	}
}
