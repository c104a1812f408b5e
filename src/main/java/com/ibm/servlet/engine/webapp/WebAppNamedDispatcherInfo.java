package com.ibm.servlet.engine.webapp;

import javax.servlet.ServletException;

/**
 * Looks a servlet up by name for a named dispatcher.
 */
public class WebAppNamedDispatcherInfo implements ServletReferenceListener {

	private WebApp _webapp;
	private String _servletName;
	private ServletReference _targetServlet;

	WebAppNamedDispatcherInfo(WebApp webapp, String servletName) {
		_webapp = webapp;
		_servletName = servletName;
	}

	/**
	 * The servlet of that name, loaded if need be; throws for an unknown name.
	 */
	synchronized ServletReference getTargetServlet() throws ServletException {
		if (_targetServlet == null)
			_targetServlet = _webapp.getServletReference(_servletName, this);
		return _targetServlet;
	}

	public synchronized void servletReferenceInvalidated(ServletReferenceEvent event) {
		_targetServlet = null;
	}
}
