// Stand-in for the host J2EE deployment descriptor model, as a plain data object.
package com.ibm.etools.webapplication;

/**
 * What a servlet entry names: a servlet class or, as JSPType, a JSP file.
 */
public class WebType {

	public boolean isJspType() {
		return false;
	}
}
