/*
 * Plain checked exception; it adds nothing to Exception beyond the two constructors.
 */
package com.ibm.servlet.personalization.sessiontracking;

public class SessionContextRegistryException extends Exception {

	public SessionContextRegistryException() {
		super();
	}

	public SessionContextRegistryException(String message) {
		super(message);
	}
}
