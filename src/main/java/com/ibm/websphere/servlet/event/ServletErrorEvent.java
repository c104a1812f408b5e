package com.ibm.websphere.servlet.event;

import javax.servlet.ServletContext;

/**
 * Event sent to error listeners when a servlet fails.
 */
public class ServletErrorEvent extends ServletEvent {

	private Throwable _error;

	public ServletErrorEvent(Object source, ServletContext context, String servletName, String servletClassName, Throwable error) {
		super(source, context, servletName, servletClassName);
		_error = error;
	}

	public Throwable getError() {
		return _error;
	}
}
