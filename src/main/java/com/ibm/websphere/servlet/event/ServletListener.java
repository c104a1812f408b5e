package com.ibm.websphere.servlet.event;

import java.util.EventListener;

/**
 * Receives the life-cycle events of the servlets of a web application.
 */
public interface ServletListener extends EventListener {

	public void onServletStartInit(ServletEvent evt);

	public void onServletFinishInit(ServletEvent evt);

	public void onServletStartDestroy(ServletEvent evt);

	public void onServletFinishDestroy(ServletEvent evt);

	public void onServletAvailableForService(ServletEvent evt);

	public void onServletUnavailableForService(ServletEvent evt);

	public void onServletUnloaded(ServletEvent evt);
}
