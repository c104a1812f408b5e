// Stand-in for the host web application extensions model (servlet caching configuration), as a plain data object.
package com.ibm.ejs.models.base.extensions.webappext.gen;

import java.util.ArrayList;
import java.util.List;

public class WebAppExtensionGen {

	private List servletCacheConfigs = new ArrayList();

	/**
	 * The servlet caching configurations (ServletCachingConfiguration).
	 */
	public List getServletCacheConfigs() {
		return servletCacheConfigs;
	}
}
