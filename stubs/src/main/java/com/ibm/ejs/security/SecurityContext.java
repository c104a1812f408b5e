// Stand-in for the host's security service context (com.ibm.ejs.security): no security service
// runs here, so security is off and there is no authenticated caller.
package com.ibm.ejs.security;

public class SecurityContext {

	public static void initialize() {
	}

	public static boolean isSecurityEnabled() {
		return false;
	}

	/** The authenticated caller; none without a security service. */
	public static String getName() {
		return null;
	}

	/** The authenticated user; none without a security service. */
	public static String getUser() {
		return null;
	}
}
