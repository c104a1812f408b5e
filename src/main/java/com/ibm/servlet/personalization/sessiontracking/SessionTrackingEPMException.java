/*
 * Checked exception with an optional message and no extra fields.
 */
package com.ibm.servlet.personalization.sessiontracking;

public class SessionTrackingEPMException extends Exception {

	public SessionTrackingEPMException() {
		super();
	}

	public SessionTrackingEPMException(String message) {
		super(message);
	}
}
