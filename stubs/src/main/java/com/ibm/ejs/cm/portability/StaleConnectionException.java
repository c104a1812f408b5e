// Stand-in for the host connection manager's exception for a pooled connection that no longer works.
package com.ibm.ejs.cm.portability;

import java.sql.SQLException;

public class StaleConnectionException extends SQLException {

	public StaleConnectionException() {
		super();
	}

	public StaleConnectionException(String reason) {
		super(reason);
	}
}
