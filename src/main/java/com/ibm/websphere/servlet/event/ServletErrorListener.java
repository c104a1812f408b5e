package com.ibm.websphere.servlet.event;

import java.util.EventListener;

/**
 * Receives the errors of the servlets of a web application.
 */
public interface ServletErrorListener extends EventListener {

	public void onServletInitError(ServletErrorEvent evt);

	public void onServletServiceError(ServletErrorEvent evt);

	public void onServletServiceDenied(ServletErrorEvent evt);

	public void onServletDestroyError(ServletErrorEvent evt);
}
