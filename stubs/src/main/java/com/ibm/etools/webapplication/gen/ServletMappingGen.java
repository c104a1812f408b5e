// Stand-in for the host J2EE deployment descriptor model, as a plain data object.
package com.ibm.etools.webapplication.gen;

import com.ibm.etools.webapplication.Servlet;

public class ServletMappingGen {

	private Servlet servlet = null;
	private String urlPattern = null;

	public Servlet getServlet() { return servlet; }
	public void setServlet(Servlet servlet) { this.servlet = servlet; }
	public String getUrlPattern() { return urlPattern; }
	public void setUrlPattern(String urlPattern) { this.urlPattern = urlPattern; }
}
