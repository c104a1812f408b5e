package com.ibm.servlet.personalization.sessiontracking;

/**
 * Thrown by a session table's put when the table is full.
 */
public class TooManySessionsException extends RuntimeException {

	public TooManySessionsException() {
		super();
	}
}
