package com.ibm.servlet.engine.webapp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The invocation event a dispatcher reuses for each dispatch: prepareEvent
 * names the target servlet, and ServletReference.dispatch sets the request and
 * response the servlet gets.
 */
public class WebAppRequestDispatcherServletInvocationEvent extends WebAppServletInvocationEvent {

	public WebAppRequestDispatcherServletInvocationEvent(Object source, WebApp webapp, WebAppRequest req, HttpServletResponse resp) {
		super(source, webapp, null, null, req, resp);
	}

	public void prepareEvent(String servletName, String servletClassName) {
		this.servletName = servletName;
		this.servletClassName = servletClassName;
		responseTime = 0;
	}

	void setRequestAndResponse(HttpServletRequest req, HttpServletResponse resp) {
		request = req;
		response = resp;
	}
}
