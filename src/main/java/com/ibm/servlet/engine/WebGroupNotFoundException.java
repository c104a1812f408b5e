package com.ibm.servlet.engine;

/**
 * No web group has the given name or serves the given URI.
 */
public class WebGroupNotFoundException extends Exception
{
	public WebGroupNotFoundException(String nameOrURI) {
		super(nameOrURI);
	}
}
