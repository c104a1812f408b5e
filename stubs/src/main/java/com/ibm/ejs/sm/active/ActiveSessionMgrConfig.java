// Stand-in for the admin server's active session manager configuration: a plain data object the
// start can fill and hand to SessionContextRegistry.initSessionContextRegistry.
package com.ibm.ejs.sm.active;

/**
 * Session manager settings. IntervalInvalidateTime is in seconds; DataSource is the JNDI name
 * under jdbc/.
 */
public class ActiveSessionMgrConfig {

	private boolean enableSessions = true;
	private boolean enableUrlRewriting = false;
	private boolean enableCookies = true;
	private boolean enableProtSwitchRewriting = false;
	private boolean enableStatCollection = true;
	private String cookieName = "sessionid";
	private String cookieComment = "Session id";
	private String cookieDomain;
	private int cookieMaximum = -1;
	private String cookiePath = "/";
	private boolean cookieSecure = false;
	private int intervalInvalidateTime = 1800;
	private int baseMemorySize = 1000;
	private boolean allowOverflow = true;
	private boolean persistentSessions = false;
	private String persistentType = "directodb";
	private String relativePath;
	private String dbLocation;
	private String dbDriver;
	private String dbUserid;
	private String dbPswd;
	private int dbNumberConnections = 30;
	private String dataSource = "sample";
	private boolean usingCache = true;
	private boolean usingNativeAccess = false;
	private boolean usingMultirow = false;
	private boolean usingManualUpdate = false;

	public boolean getEnableSessions() {
		return enableSessions;
	}

	public void setEnableSessions(boolean enableSessions) {
		this.enableSessions = enableSessions;
	}

	public boolean getEnableUrlRewriting() {
		return enableUrlRewriting;
	}

	public void setEnableUrlRewriting(boolean enableUrlRewriting) {
		this.enableUrlRewriting = enableUrlRewriting;
	}

	public boolean getEnableCookies() {
		return enableCookies;
	}

	public void setEnableCookies(boolean enableCookies) {
		this.enableCookies = enableCookies;
	}

	public boolean getEnableProtSwitchRewriting() {
		return enableProtSwitchRewriting;
	}

	public void setEnableProtSwitchRewriting(boolean enableProtSwitchRewriting) {
		this.enableProtSwitchRewriting = enableProtSwitchRewriting;
	}

	public boolean getEnableStatCollection() {
		return enableStatCollection;
	}

	public void setEnableStatCollection(boolean enableStatCollection) {
		this.enableStatCollection = enableStatCollection;
	}

	public String getCookieName() {
		return cookieName;
	}

	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}

	public String getCookieComment() {
		return cookieComment;
	}

	public void setCookieComment(String cookieComment) {
		this.cookieComment = cookieComment;
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
	}

	public int getCookieMaximum() {
		return cookieMaximum;
	}

	public void setCookieMaximum(int cookieMaximum) {
		this.cookieMaximum = cookieMaximum;
	}

	public String getCookiePath() {
		return cookiePath;
	}

	public void setCookiePath(String cookiePath) {
		this.cookiePath = cookiePath;
	}

	public boolean getCookieSecure() {
		return cookieSecure;
	}

	public void setCookieSecure(boolean cookieSecure) {
		this.cookieSecure = cookieSecure;
	}

	public int getIntervalInvalidateTime() {
		return intervalInvalidateTime;
	}

	public void setIntervalInvalidateTime(int intervalInvalidateTime) {
		this.intervalInvalidateTime = intervalInvalidateTime;
	}

	public int getBaseMemorySize() {
		return baseMemorySize;
	}

	public void setBaseMemorySize(int baseMemorySize) {
		this.baseMemorySize = baseMemorySize;
	}

	public boolean getAllowOverflow() {
		return allowOverflow;
	}

	public void setAllowOverflow(boolean allowOverflow) {
		this.allowOverflow = allowOverflow;
	}

	public boolean getPersistentSessions() {
		return persistentSessions;
	}

	public void setPersistentSessions(boolean persistentSessions) {
		this.persistentSessions = persistentSessions;
	}

	public String getPersistentType() {
		return persistentType;
	}

	public void setPersistentType(String persistentType) {
		this.persistentType = persistentType;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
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

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public boolean getUsingCache() {
		return usingCache;
	}

	public void setUsingCache(boolean usingCache) {
		this.usingCache = usingCache;
	}

	public boolean getUsingNativeAccess() {
		return usingNativeAccess;
	}

	public void setUsingNativeAccess(boolean usingNativeAccess) {
		this.usingNativeAccess = usingNativeAccess;
	}

	public boolean getUsingMultirow() {
		return usingMultirow;
	}

	public void setUsingMultirow(boolean usingMultirow) {
		this.usingMultirow = usingMultirow;
	}

	public boolean getUsingManualUpdate() {
		return usingManualUpdate;
	}

	public void setUsingManualUpdate(boolean usingManualUpdate) {
		this.usingManualUpdate = usingManualUpdate;
	}
}
