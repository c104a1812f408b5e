// Stand-in for the web security service's cache of the admin security configuration
// (com.ibm.ejs.security.web): no security service, so there are no security rules.
package com.ibm.ejs.security.web;

import java.util.Properties;

public class AdminWebCache {

	private static AdminWebCache instance = new AdminWebCache();

	public static AdminWebCache getInstance() {
		return instance;
	}

	/** URI path -> security rule; empty without a security service. */
	public Properties getSecurityConfig() {
		return new Properties();
	}
}
