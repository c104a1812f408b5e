package com.ibm.servlet.engine.webapp;

/**
 * An application attribute value that is told when it is added to or removed
 * from a web application.
 */
public interface WebAppBean {

	public void beanAddedToWebApp(WebApp webapp, String name);

	public void beanRemovedFromWebApp(WebApp webapp);
}
