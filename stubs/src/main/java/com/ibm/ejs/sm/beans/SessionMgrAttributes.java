// Stand-in for the admin repository's session manager attributes: a plain data object.
package com.ibm.ejs.sm.beans;

/**
 * Holds session manager settings in plain fields with no checks; a field never set reads as null,
 * false or 0.
 */
public class SessionMgrAttributes {

	private String name;
	private boolean persistentSessions;
	private String dbLocation;
	private String dbDriver;
	private String dbUserid;
	private String dbPswd;
	private int dbNumberConnections;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getPersistentSessions() {
		return persistentSessions;
	}

	public void setPersistentSessions(boolean persistentSessions) {
		this.persistentSessions = persistentSessions;
	}

	public String getDbLocation() {
		return dbLocation;
	}

	public void setDbLocation(String dbLocation) {
		this.dbLocation = dbLocation;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}

	public String getDbUserid() {
		return dbUserid;
	}

	public void setDbUserid(String dbUserid) {
		this.dbUserid = dbUserid;
	}

	public String getDbPswd() {
		return dbPswd;
	}

	public void setDbPswd(String dbPswd) {
		this.dbPswd = dbPswd;
	}

	public int getDbNumberConnections() {
		return dbNumberConnections;
	}

	public void setDbNumberConnections(int dbNumberConnections) {
		this.dbNumberConnections = dbNumberConnections;
	}
}
