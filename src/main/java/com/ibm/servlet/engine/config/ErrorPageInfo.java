package com.ibm.servlet.engine.config;

/**
 * An error page: the location (a URI inside the web application) shown for an error code or an
 * exception type.
 */
public class ErrorPageInfo
{
	private String location;

	public ErrorPageInfo(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public String toString() {
		return "ErrorPageInfo[" + location + "]";
	}
}
