/*
 * Adds only a setter for responseTime to ServletInvocationEvent. The constructor passes every
 * argument straight to the superclass.
 */
package com.ibm.servlet.engine.webapp;

import com.ibm.websphere.servlet.event.ServletInvocationEvent;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An invocation event whose response time the engine sets.
 */
public class WebAppServletInvocationEvent extends ServletInvocationEvent {

	public WebAppServletInvocationEvent(Object source, ServletContext context, String servletName, String servletClassName, HttpServletRequest req, HttpServletResponse resp) {
		super(source, context, servletName, servletClassName, req, resp);
	}

	/**
	 * The value is in milliseconds. WebAppRequestDispatcherServletInvocationEvent.prepareEvent
	 * sets it back to 0 for each dispatch.
	 */
	public void setResponseTime(long ms) {
		responseTime = ms;
	}
}
