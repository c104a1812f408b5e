/*
 * Checked exception, with or without a message, each constructor passing straight to Exception.
 */
package com.ibm.servlet.personalization.sessiontracking;

public class SessionContextParameterException extends Exception {

	public SessionContextParameterException() {
		super();
	}

	public SessionContextParameterException(String message) {
		super(message);
	}
}
