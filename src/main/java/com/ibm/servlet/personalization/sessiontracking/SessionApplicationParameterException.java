/*
 * A checked exception with an optional message; both constructors defer to Exception.
 */
package com.ibm.servlet.personalization.sessiontracking;

public class SessionApplicationParameterException extends Exception {

	public SessionApplicationParameterException() {
		super();
	}

	public SessionApplicationParameterException(String message) {
		super(message);
	}
}
