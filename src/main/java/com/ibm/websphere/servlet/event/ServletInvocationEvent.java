package com.ibm.websphere.servlet.event;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Event sent to invocation listeners before and after a servlet services a request.
 */
public class ServletInvocationEvent extends ServletEvent {

	protected transient HttpServletRequest request;
	protected transient HttpServletResponse response;
	protected long responseTime;

	public ServletInvocationEvent(Object source, ServletContext context, String servletName, String servletClassName, HttpServletRequest req, HttpServletResponse resp) {
		super(source, context, servletName, servletClassName);
		request = req;
		response = resp;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * The time service took, in milliseconds; valid in the finish event.
	 */
	public long getResponseTime() {
		return responseTime;
	}
}
