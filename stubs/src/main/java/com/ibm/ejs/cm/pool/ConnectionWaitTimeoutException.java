// Stand-in for the host connection manager's exception for no pooled connection becoming free in time.
package com.ibm.ejs.cm.pool;

import java.sql.SQLException;

public class ConnectionWaitTimeoutException extends SQLException {

	public ConnectionWaitTimeoutException() {
		super();
	}

	public ConnectionWaitTimeoutException(String reason) {
		super(reason);
	}
}
