/*
 * Four callbacks, each given an ApplicationEvent: start and end, and gaining or losing
 * availability for service.
 */
package com.ibm.websphere.servlet.event;

import java.util.EventListener;

/**
 * Receives the life-cycle events of a web application.
 */
public interface ApplicationListener extends EventListener {

	public void onApplicationStart(ApplicationEvent evt);

	public void onApplicationEnd(ApplicationEvent evt);

	public void onApplicationAvailableForService(ApplicationEvent evt);

	public void onApplicationUnavailableForService(ApplicationEvent evt);
}
