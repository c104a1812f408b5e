// Stand-in for the host J2EE deployment descriptor model, as a plain data object.
package com.ibm.etools.webapplication.gen;

import com.ibm.etools.webapplication.WebType;

public class ServletGen {

	private String servletName = null;
	private WebType webType = new WebType();

	public String getServletName() { return servletName; }
	public void setServletName(String servletName) { this.servletName = servletName; }
	public WebType getWebType() { return webType; }
	public void setWebType(WebType webType) { this.webType = webType; }
}
