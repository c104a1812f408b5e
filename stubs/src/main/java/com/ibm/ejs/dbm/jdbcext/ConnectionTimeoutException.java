// Stand-in for the host connection manager's exception for no pooled connection becoming free in time.
package com.ibm.ejs.dbm.jdbcext;

import java.sql.SQLException;

public class ConnectionTimeoutException extends SQLException {

	public ConnectionTimeoutException() {
		super();
	}

	public ConnectionTimeoutException(String reason) {
		super(reason);
	}
}
