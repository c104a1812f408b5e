// Stand-in for the host J2EE deployment descriptor model, as a plain data object.
package com.ibm.etools.webapplication;

public class JSPType extends WebType {

	private String jspFile = null;

	public boolean isJspType() { return true; }
	public String getJspFile() { return jspFile; }
	public void setJspFile(String jspFile) { this.jspFile = jspFile; }
}
