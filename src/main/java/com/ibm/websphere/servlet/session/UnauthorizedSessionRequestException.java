package com.ibm.websphere.servlet.session;

/**
 * Thrown when a user asks for a session owned by another user.
 */
public class UnauthorizedSessionRequestException extends RuntimeException {

	public UnauthorizedSessionRequestException() {
		super();
	}

	public UnauthorizedSessionRequestException(String message) {
		super(message);
	}
}
