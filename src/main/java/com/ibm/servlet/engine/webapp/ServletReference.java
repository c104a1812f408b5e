package com.ibm.servlet.engine.webapp;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A handle on a loaded servlet, given out by the servlet manager. dispatch runs
 * the servlet's service() and fires the invocation events around it.
 */
public class ServletReference {

	private ServletManager _manager;
	private String _servletName;
	private Servlet _servlet;
	private ServletReferenceListener _listener;

	ServletReference(ServletManager manager, String servletName, Servlet servlet, ServletReferenceListener listener) {
		_manager = manager;
		_servletName = servletName;
		_servlet = servlet;
		_listener = listener;
	}

	public String getServletName() {
		return _servletName;
	}

	public String getServletClassName() {
		return _servlet.getClass().getName();
	}

	public void dispatch(HttpServletRequest req, HttpServletResponse res, WebAppRequestDispatcherServletInvocationEvent evt) throws ServletException, IOException {
		evt.setRequestAndResponse(req, res);
		_manager.fireStartService(evt);
		long start = System.currentTimeMillis();
		// A SingleThreadModel servlet serves one request at a time.
		if (_servlet instanceof SingleThreadModel) {
			synchronized (_servlet) {
				_servlet.service(req, res);
			}
		} else
			_servlet.service(req, res);
		evt.setResponseTime(System.currentTimeMillis() - start);
		_manager.fireFinishService(evt);
	}

	/**
	 * The holder no longer needs the reference; its listener is dropped.
	 */
	public void releaseServletReference() {
		_manager.releaseServletReference(_servletName, _listener);
	}
}
