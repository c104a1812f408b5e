/*
 * Checked exception carrying only an optional message; neither constructor adds state or a cause.
 */
package com.ibm.servlet.personalization.sessiontracking;

public class SessionContextRegistryInitializationException extends Exception {

	public SessionContextRegistryInitializationException() {
		super();
	}

	public SessionContextRegistryInitializationException(String message) {
		super(message);
	}
}
