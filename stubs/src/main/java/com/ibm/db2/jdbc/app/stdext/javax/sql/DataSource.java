// Stand-in for the DB2 "app" driver's DataSource class: connections come from a wrapped
// javax.sql.DataSource or, without one, from the embedded Apache Derby database named by
// setDatabaseName (created on first use).
package com.ibm.db2.jdbc.app.stdext.javax.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

public class DataSource implements javax.sql.DataSource {

	private javax.sql.DataSource delegate;
	private String databaseName;
	private int loginTimeout;
	private PrintWriter logWriter;

	public DataSource() {
	}

	public DataSource(javax.sql.DataSource delegate) {
		this.delegate = delegate;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public Connection getConnection() throws SQLException {
		if (delegate != null)
			return delegate.getConnection();
		if (databaseName == null)
			throw new SQLException("no database name set", "08001");
		return DriverManager.getConnection("jdbc:derby:" + databaseName + ";create=true");
	}

	/**
	 * A null or empty user means the connection without a user.
	 */
	public Connection getConnection(String user, String password) throws SQLException {
		if (user == null || user.length() == 0)
			return getConnection();
		if (delegate != null)
			return delegate.getConnection(user, password);
		if (databaseName == null)
			throw new SQLException("no database name set", "08001");
		return DriverManager.getConnection("jdbc:derby:" + databaseName + ";create=true", user, password);
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	public void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this))
			return this;
		if (delegate != null)
			return delegate.unwrap(iface);
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this) || (delegate != null && delegate.isWrapperFor(iface));
	}
}
