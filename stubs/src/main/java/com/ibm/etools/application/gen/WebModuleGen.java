// Stand-in for the host J2EE deployment descriptor model, as a plain data object.
package com.ibm.etools.application.gen;

public class WebModuleGen {

	private String contextRoot = "/";

	public String getContextRoot() { return contextRoot; }
	public void setContextRoot(String contextRoot) { this.contextRoot = contextRoot; }
}
