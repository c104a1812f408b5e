// Stand-in for the admin server's repository exception of the same name.
package com.ibm.ejs.sm.exception;

public class RelationOpException extends OpException {

	public RelationOpException(String message) {
		super(message);
	}
}
