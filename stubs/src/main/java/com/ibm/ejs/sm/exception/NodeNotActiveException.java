// Stand-in for the admin server's repository exception of the same name.
package com.ibm.ejs.sm.exception;

public class NodeNotActiveException extends OpException {

	public NodeNotActiveException(String message) {
		super(message);
	}
}
