package com.ibm.websphere.servlet.cache;

/**
 * One cache variable of a policy: a request parameter, request attribute, session value or cookie
 * that takes part in the cache id.
 */
public class ConfigElement {

	public String id = null;
	public String dataId = null;
	public String invalidate = null;
	public String method = null;
	public boolean required = false;

	public String toString() {
		return id;
	}
}
