/*
 * Carries the name and class name of the servlet whose state changed, on top of the source and
 * context kept by ApplicationEvent.
 */
package com.ibm.websphere.servlet.event;

import javax.servlet.ServletContext;

/**
 * Event sent to servlet listeners when a servlet changes state.
 */
public class ServletEvent extends ApplicationEvent {

	protected String servletName;
	protected String servletClassName;

	public ServletEvent(Object source, ServletContext context, String servletName, String servletClassName) {
		// The third ApplicationEvent argument is always null for servlet events.
		super(source, context, null);
		this.servletName = servletName;
		this.servletClassName = servletClassName;
	}

	public String getServletName() {
		return servletName;
	}

	public String getServletClassName() {
		return servletClassName;
	}
}
