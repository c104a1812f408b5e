package com.ibm.servlet.engine.config;

/**
 * A web application's session settings: the session timeout in minutes (0 = the session
 * manager's own setting).
 */
public class SessionConfig
{
	private int sessionTimeout;

	public SessionConfig(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}
}
