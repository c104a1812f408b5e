package com.ibm.websphere.servlet.event;

/**
 * Registers listeners for the events of a web application. It is available
 * as the servlet context attribute of the same name as this interface.
 */
public interface ServletContextEventSource {

	public void addApplicationListener(ApplicationListener al);

	public void addServletListener(ServletListener sl);

	public void addServletInvocationListener(ServletInvocationListener sil);

	public void addServletErrorListener(ServletErrorListener sel);
}
