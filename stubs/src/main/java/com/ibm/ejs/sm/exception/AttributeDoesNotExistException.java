// Stand-in for the admin server's repository exception of the same name.
package com.ibm.ejs.sm.exception;

public class AttributeDoesNotExistException extends OpException {

	public AttributeDoesNotExistException(String message) {
		super(message);
	}
}
