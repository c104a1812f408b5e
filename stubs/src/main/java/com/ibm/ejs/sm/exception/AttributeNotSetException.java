// Stand-in for the admin server's repository exception of the same name.
package com.ibm.ejs.sm.exception;

public class AttributeNotSetException extends OpException {

	public AttributeNotSetException(String message) {
		super(message);
	}
}
