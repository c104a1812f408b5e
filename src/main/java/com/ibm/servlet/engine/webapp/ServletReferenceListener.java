package com.ibm.servlet.engine.webapp;

import java.util.EventListener;

/**
 * Told when a servlet it holds a reference to is unloaded, so that it looks the
 * servlet up again.
 */
public interface ServletReferenceListener extends EventListener {

	public void servletReferenceInvalidated(ServletReferenceEvent event);
}
