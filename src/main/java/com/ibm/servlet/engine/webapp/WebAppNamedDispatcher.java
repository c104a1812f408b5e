/*
 * Sends a forward or include to the servlet that its WebAppNamedDispatcherInfo names. forward
 * refuses a committed response and clears buffered output first, while include wraps the response
 * in an IncludedResponse. Both then go through dispatch, which looks up the target, prepares a new
 * invocation event and calls the servlet reference.
 */
package com.ibm.servlet.engine.webapp;

import com.ibm.servlet.engine.srt.IExtendedResponse;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches to a servlet by name. The request paths stay as they are, and no
 * include attributes are set.
 */
public class WebAppNamedDispatcher implements RequestDispatcher {

	private WebAppNamedDispatcherInfo _info;
	private WebApp _webapp;

	WebAppNamedDispatcher(WebAppNamedDispatcherInfo info, WebApp webapp) {
		_info = info;
		_webapp = webapp;
	}

	public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// The check comes before any clearing. A committed response gets an IllegalStateException
		// and is left as it is.
		if (res.isCommitted())
			throw new IllegalStateException("Cannot forward. The response has already been committed.");
		// An IExtendedResponse gets resetBuffer, and any other response gets a full reset.
		if (res instanceof IExtendedResponse)
			((IExtendedResponse) res).resetBuffer();
		else
			res.reset();
		dispatch((HttpServletRequest) req, (HttpServletResponse) res);
	}

	public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		IncludedResponse included = new IncludedResponse();
		included.setProxiedHttpServletResponse((HttpServletResponse) res);
		dispatch((HttpServletRequest) req, included);
	}

	private void dispatch(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Throws ServletException for an unknown name. The info keeps the reference until it is
		// invalidated.
		ServletReference ref = _info.getTargetServlet();
		// A new event is made for each dispatch, with a null request and response, which
		// ServletReference.dispatch fills in.
		WebAppRequestDispatcherServletInvocationEvent evt = new WebAppRequestDispatcherServletInvocationEvent(this, _webapp, null, null);
		evt.prepareEvent(ref.getServletName(), ref.getServletClassName());
		try {
			ref.dispatch(req, res, evt);
		} catch (UnavailableException ue) {
			// The UnavailableException is wrapped together with the servlet name.
			throw new ServletUnavailableException(ref.getServletName(), ue);
		}
	}
}
