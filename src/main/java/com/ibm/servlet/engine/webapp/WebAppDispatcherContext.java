package com.ibm.servlet.engine.webapp;

import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of one dispatcher: the request wrapper whose paths a forward
 * changes, the response of the current dispatch, and the stack of servlets
 * being run.
 */
public class WebAppDispatcherContext {

	private WebApp _webapp;
	private WebAppDispatcherRequest _request;
	private HttpServletResponse _response;
	private Stack _servletReferences = new Stack();

	public WebAppDispatcherContext(WebApp webapp) {
		_webapp = webapp;
		_request = new WebAppDispatcherRequest(this);
	}

	public WebApp getWebApp() {
		return _webapp;
	}

	public WebAppRequest getRequest() {
		return _request;
	}

	public HttpServletResponse getResponse() {
		return _response;
	}

	/**
	 * Wraps the caller's request (taking over its paths) and keeps the response.
	 */
	public void initForNextDispatch(HttpServletRequest req, HttpServletResponse resp) {
		_request.setHttpServletRequest(req);
		_response = resp;
	}

	public void pushServletReference(ServletReference ref) {
		_servletReferences.push(ref);
	}

	public void popServletReference() {
		if (!_servletReferences.isEmpty())
			_servletReferences.pop();
	}

	public ServletReference getCurrentServletReference() {
		return _servletReferences.isEmpty() ? null : (ServletReference) _servletReferences.peek();
	}

	public void pushVisitedURI(String uri) {
		_request.pushVisitedURI(uri);
	}

	public void popVisitedURI() {
		_request.popVisitedURI();
	}
}
