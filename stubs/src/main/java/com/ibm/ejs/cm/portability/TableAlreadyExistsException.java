// Stand-in for the host connection manager's exception for creating a table that already exists.
package com.ibm.ejs.cm.portability;

import java.sql.SQLException;

public class TableAlreadyExistsException extends SQLException {

	public TableAlreadyExistsException() {
		super();
	}

	public TableAlreadyExistsException(String reason) {
		super(reason);
	}
}
