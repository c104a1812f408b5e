// Stand-in for the admin server's repository exception of the same name.
package com.ibm.ejs.sm.exception;

public class OpException extends Exception {

	public OpException(String message) {
		super(message);
	}
}
