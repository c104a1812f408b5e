package com.ibm.websphere.servlet.event;

import java.util.Enumeration;
import java.util.EventObject;

import javax.servlet.ServletContext;

/**
 * Event sent to application listeners when a web application changes state.
 */
public class ApplicationEvent extends EventObject {

	private transient ServletContext _context;
	private transient Enumeration _servletNames;

	public ApplicationEvent(Object source, ServletContext context, Enumeration servletNames) {
		super(source);
		_context = context;
		_servletNames = servletNames;
	}

	public ServletContext getServletContext() {
		return _context;
	}

	/**
	 * The names of the servlets configured in the application.
	 */
	public Enumeration getServletNames() {
		return _servletNames;
	}
}
