package com.ibm.websphere.servlet.event;

import java.util.EventListener;

/**
 * Receives an event before and after each request a servlet services.
 */
public interface ServletInvocationListener extends EventListener {

	public void onServletStartService(ServletInvocationEvent evt);

	public void onServletFinishService(ServletInvocationEvent evt);
}
