package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;
import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.dbm.jdbcext.ConnectionTimeoutException;
import com.ibm.ejs.dbm.jdbcext.StaleConnectionException;
import com.ibm.ejs.ras.Tr;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

public class BackedHashtable extends SessionSimpleHashtable {
	// Variables pertinent to backed table only
	static final String varList = "id, propid, appname, listenercnt, lastaccess, creationtime, maxinactivetime, username, small, medium, large";
	/**
	 * Not final, and read by the static initialisers below when they build their SQL.
	 * createAS400SQLStrings does not change this name; it replaces many of those strings with
	 * collection-qualified versions instead.
	 */
	static String tableName = "sessions";
	static String dburl;
	static String dbid;
	static String dbpwd;
	/**
	 * A map from session id to a queued last access time in milliseconds, shared by all instances.
	 * cacheAndReturn fills it and handleAsyncUpdates drains it. Each constructor call assigns a
	 * new table here, so every instance uses the map created most recently.
	 */
	static Hashtable asyncUps = null;
	static String getAll = "select " + varList + " from " + tableName; // var list from above
	/**
	 * id = propid selects only primary rows, because property rows carry the attribute name in
	 * propid.
	 */
	static String getAllBase = getAll + " where id = propid ";
	static String getOne = getAll + " where id = ? and propid = ? for update"; // var list from above + where clause
	static String getOneOracle = "select rowid, " + varList + " from " + tableName + " where id = ? and propid = ? for update"; // varlist from above + where clause
	static String idCol = "id";
	static final String propCol = "propid";
	static final String appCol = "appname";
	static final String listenCol = "listenercnt";
	static final String lastAccCol = "lastaccess";
	static final String smallCol = "small";
	static final String medCol = "medium";
	static final String lgCol = "large";
	static final String userCol = "username";
	static final String createCol = "creationtime";
	static final String maxInactCol = "maxinactivetime";
	/**
	 * upBaseAcc and asyncUpdate are rebuilt by createAS400SQLStrings, so any statement prepared
	 * from them must be created after construction has finished.
	 */
	static String upBaseAcc = "update " + tableName + " set lastaccess = ? ";
	static String upBase = "update " + tableName + " set ";
	/**
	 * Takes three parameters in order: lastaccess, id and propid. Callers pass the session id for
	 * both id and propid, so only the primary row is touched and its updated-row count tells
	 * whether the session still exists.
	 */
	static String asyncUpdate = upBaseAcc + " where id = ? and propid = ? ";
	static final String comma = " , ";
	static final String equals = " = ? ";
	static final String upCurs = " where current of ";
	static final String upOracle = " where rowid = ? ";
	static final String upId = " where id = ? and propid = ? ";
	/**
	 * The four insert forms differ only in which data column gets a placeholder. ejbCreate picks
	 * one by buflen, and insNoProp writes a row with no data at all.
	 */
	static String insNoProp = "insert into " + tableName + " (" + varList + ") values (?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, NULL)";
	static String insSm = "insert into " + tableName + " (" + varList + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL)";
	static String insMed = "insert into " + tableName + " (" + varList + ") values (?, ?, ?, ?, ?, ?, ?, ?, NULL, ?, NULL)";
	static String insLg = "insert into " + tableName + " (" + varList + ") values (?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, ?)";
	static String delOldSm = "update " + tableName + " set small = NULL where current of ";
	static String delOldMed = "update " + tableName + " set medium = NULL where current of ";
	static String delOldLg = "update " + tableName + " set large = NULL where current of ";
	static String delOldSmOracle = "update " + tableName + " set small = NULL where rowid = ?";
	static String delOldMedOracle = "update " + tableName + " set medium = NULL where rowid = ?";
	static String delOldLgOracle = "update " + tableName + " set large = NULL where rowid = ?";
	static String delOldSmCache = "update " + tableName + " set small = NULL where id = ? and propid = ? ";
	static String delOldMedCache = "update " + tableName + " set medium = NULL where id = ? and propid = ? ";
	static String delOldLgCache = "update " + tableName + " set large = NULL where id = ? and propid = ? ";
	/**
	 * Matches on id alone, so it removes the primary row together with every property row of the
	 * session.
	 */
	protected static String delOne = "delete from sessions where id = ?";
	private static String delOneLocked = "delete from " + tableName + " where current of ";
	private static String delOneLockedOracle = "delete from " + tableName + " where rowid = ?";
	/**
	 * Each Pre and Post pair wraps a literal millisecond timestamp appended between them, which
	 * gives the test (now - (maxinactivetime * 1000)) > lastaccess. For example, now 5,000,000 and
	 * maxinactivetime 600 give 4,400,000, so a row last accessed at 4,000,000 is expired. The
	 * maxinactivetime >= 0 term leaves out rows set to -1, which never expire.
	 */
	private static String delNukerPre = "delete from sessions where id in (select id from sessions where listenercnt = 0 and maxinactivetime >= 0 and (";
	private final String selNukerPost = " - (maxinactivetime * 1000)) > lastaccess";
	private static String delNukerPost = " - (maxinactivetime * 1000)) > lastaccess)";
	private static String delApp = "delete from sessions where id in (select id from sessions where appname = ?)";
	private static String selNukerPre = "select id from sessions where appname = ? and listenercnt > 0 and maxinactivetime >= 0 and (";
	private static String selDelNoListenerPre = "select id from sessions where (listenercnt = 0 and maxinactivetime >= 0 and ( ";
	private static String selDelNoListenerPost = " - (maxinactivetime * 1000)) > lastaccess)";
	/**
	 * Repeats the expiry test inside the delete itself. A session that was accessed after the scan
	 * no longer matches, so it stays and the delete reports zero rows.
	 */
	static String delPrimaryRowPre = "delete from sessions where (id = ? and propid = ? and listenercnt = 0 and maxinactivetime >= 0 and ( ";
	/**
	 * The listener variant matches only rows whose listenercnt is above zero, so rows with
	 * listeners are never removed by the no-listener delete.
	 */
	static String delPrimaryListRowPre = "delete from sessions where (id = ? and propid = ? and listenercnt > 0 and maxinactivetime >= 0 and ( ";
	static String delPrimaryRowPost = " - (maxinactivetime * 1000)) > lastaccess)";
	static String delSubRows = "delete from sessions where id = ?";
	/**
	 * Matches any row with the id, so finder reports a session present even if only a property row
	 * remains.
	 */
	static String findOne = "select id from " + tableName + " where id = ?";
	/**
	 * getValue uses this form for DB2 and the getPropOra form, which has no for read only clause,
	 * for Oracle and Sybase.
	 */
	static String getProp = "select small, medium, large from sessions where id = ? and propid = ? for read only";
	static String getPropOra = "select small, medium, large from sessions where id = ? and propid = ?";
	static String delProp = "delete from " + tableName + " where id = ? and propid = ?";
	static String insSmProp = "insert into " + tableName + " (id, propid, small) values (?, ?, ?)";
	static String insMedProp = "insert into " + tableName + " (id, propid, medium) values (?, ?, ?)";
	static String insLgProp = "insert into " + tableName + " (id, propid, large) values (?, ?, ?)";
	static String selMed = "select medium from " + tableName;
	static String selLg = "select large from " + tableName;
	static String dropIt = "drop table " + tableName;
	/**
	 * Fragments that handlePropertyHits appends to clear the two data columns that were not chosen
	 * for the current buffer.
	 */
	static String setSmallNull = "small = NULL";
	static String setMediumNull = "medium = NULL";
	static String setLargeNull = "large = NULL";
	/**
	 * Each read pair differs only in the trailing for read only clause: the Ora form is the Oracle
	 * variant and the plain form the DB2 one.
	 */
	static String readCreate = "select creationtime from " + tableName + " where id = ? and propid = ? " + " for read only ";
	static String readCreateOra = "select creationtime from " + tableName + " where id = ? and propid = ? ";
	static String readListen = "select listenercnt from " + tableName + " where id = ? and propid = ? " + " for read only ";
	static String readListenOra = "select listenercnt from " + tableName + " where id = ? and propid = ? ";
	static String readMaxInact = "select maxinactivetime from " + tableName + " where id = ? and propid = ? " + " for read only ";
	static String readMaxInactOra = "select maxinactivetime from " + tableName + " where id = ? and propid = ? ";
	static String readAppname = "select appname from " + tableName + " where id = ? and propid = ? " + " for read only ";
	static String readAppnameOra = "select appname from " + tableName + " where id = ? and propid = ? ";
	static String readUsername = "select username from " + tableName + " where id = ? and propid = ? " + " for read only ";
	static String readUsernameOra = "select username from " + tableName + " where id = ? and propid = ? ";

	/**
	 * Set by getDataSource. While it stays null, getConnection returns null and the database
	 * methods skip their work.
	 */
	private static DataSource dataSource;
	/**
	 * Serialises initConnPool, so two instances built at the same time do not probe the vendor and
	 * create the table together.
	 */
	static Object conPoolLock = new Object();
	static ConnObjectPool conPool;
	static boolean conPoolReady = false;

	/**
	 * The default collection, used when the JDBC URL names none. createTable calls
	 * createAS400SQLStrings only when the resolved collection equals this value, and that method
	 * qualifies the SQL with this literal name.
	 */
	static final String as400_collection = "QEJBSESSON";
	/**
	 * Set by createTable on AS400 from the connection URL. It qualifies the CREATE COLLECTION,
	 * create table and create index statements.
	 */
	static String collectionName = null;
	/**
	 * These vendor flags are set once by initConnPool. Most statement builders then read them to
	 * choose timestamp binding (BigDecimal on AS400) and SQL forms.
	 */
	static boolean usingAS400DB2 = false;
	static boolean usingSybase = false;

	/**
	 * Held so that getDataSource can read the JNDI name and getSessionWrapper can create new
	 * session objects.
	 */
	SessionContextParameters bhSessionContextParams;
	DatabaseSessionContext bhSessionContext;
	/**
	 * Padding used by updateCacheId to keep the cache id at exactly four characters.
	 */
	private final String THREE_ZEROS = "000";
	private final String TWO_ZEROS = "00";
	private final String ONE_ZERO = "0";

	/**
	 * Copies the configured credentials into the static dbid and dbpwd only while dburl is null,
	 * then delegates to getConnection. Every later connection from any instance uses those copied
	 * values.
	 */
	static Connection getConnectionFromDB(SessionContextParameters sessionContextParams) {
		// Once set, dbid and dbpwd stay in place for all later calls in this class.
		if (dburl == null) {
			// Use configured username and password
			dbid = sessionContextParams.sessionDBID;
			dbpwd = sessionContextParams.sessionDBPWD;
		}

		return getConnection();
	}

	/**
	 * Runs once for each constructor, under conPoolLock. It borrows a connection to learn the
	 * vendor code, sets the static column size limits that decide between small, medium and large,
	 * and then calls createTable. If no connection can be obtained it returns before createTable.
	 * If the probe throws, it logs the error, closes the connection and still goes on to
	 * createTable.
	 */
	static void initConnPool(SessionContextParameters sessionContextParams) {

		synchronized (conPoolLock) {
			Connection con = null;

			try {
				con = getConnectionFromDB(sessionContextParams);

				if (con != null) {
					Statement stmt = con.createStatement();
					// The vendor code comes from DBPortability. The comments in each branch below
					// name the vendor for the codes handled here.
					int dbVendor = DBPortability.getDBCode(con.getMetaData());

					// Establish page sizes by selecting each columns optimum
					// per DBMS

					if (dbVendor == 4) {
						// Oracle
						DatabaseSessionContext.smallColSize = 2000;
						DatabaseSessionContext.mediumColSize = 2048 * 1024; // 2M
						// With large set to 1, any payload above the medium limit also exceeds the
						// large limit. On Oracle, data therefore never goes to the large column,
						// which matches the raw(1) column that createTable defines.
						DatabaseSessionContext.largeColSize = 1;
						DatabaseSessionContext.usingOracle = true;
					} else if (dbVendor == 5) {
						// Sybase: everything goes into the small column
						DatabaseSessionContext.smallColSize = 10 * 1024 * 1024; // 10M
						// Medium and large are set to 1, so every Sybase payload up to 10M goes to
						// small, and anything larger fits no column at all.
						DatabaseSessionContext.mediumColSize = 1;
						DatabaseSessionContext.largeColSize = 1;
						usingSybase = true;
					} else {
						// Assume DB2 (including DB2 for AS400)
						DatabaseSessionContext.smallColSize = 3314;
						// These DB2 limits match the varchar(3314), long varchar and BLOB(2M)
						// columns in createTable. For example, 3314 bytes still goes to small and
						// 3315 goes to medium.
						DatabaseSessionContext.mediumColSize = 32700;
						// For DB2 use the large object type for large
						// column sizes
						DatabaseSessionContext.largeColSize = 2 * 1024 * 1024;
						// Code 2 marks DB2 for AS400. It turns on collection-qualified SQL in
						// createTable and BigDecimal timestamps wherever lastaccess or
						// creationtime is bound.
						if (dbVendor == 2) {
							usingAS400DB2 = true;
						}
					}
					con.close(); // return to pool
				} else {
					return;
				}

			} // try setting up Session Tables
			catch (SQLException ex) {
				// The connection is closed here as well, because the normal close above is skipped
				// when the probe throws.
				Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionContext.createTableError", "DatabaseSessionContext:createSessionTable - problem creating a table for sessions"),
						ex);

				try {
					con.close();
				} catch (SQLException ignoredEx) {
				}
			}

			// Reached both after a successful probe and after a logged SQLException, so table
			// creation is attempted with whatever sizes were set.
			createTable(sessionContextParams);

		}

	}

	/**
	 * Opens its own connection. On AS400 it resolves the collection from the JDBC URL and creates
	 * that collection. It then drops a back-level table and creates the table and index using the
	 * vendor's column types. Create failures go to DBPortability.processCreateTableException, and
	 * anything that method rethrows is only printed, so construction carries on.
	 */
	static void createTable(SessionContextParameters sessionContextParams) {
		try {
			Connection con = getConnectionFromDB(sessionContextParams);
			DatabaseMetaData meta = con.getMetaData();
			int dbCode = DBPortability.getDBCode(meta);
			Statement stmt = con.createStatement();
			if (usingAS400DB2) {
				try {
					// See getCollectionName for how the URL is reduced to a collection name. Any
					// failure is printed, and the SQL strings are then left unqualified.
					collectionName = getCollectionName(meta.getURL());
					// qualify the SQL strings with the default collection
					if (collectionName.equals(as400_collection)) {
						createAS400SQLStrings();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Errors from CREATE COLLECTION are swallowed, so an existing collection does
					// not stop the table creation that follows.
					String cmd = new StringBuffer("CREATE COLLECTION ").append(collectionName).toString();
					stmt.executeUpdate(cmd);
				} catch (Exception sqe) {
				}
			}
			// Runs before the create, so a table missing the large column is removed and then
			// recreated in the current layout.
			dropTable(con);

			// create new table
			try {
				// Column types differ by vendor. Oracle uses raw(2000), long raw and raw(1); AS400
				// uses decimal(21) timestamps; Sybase uses image columns with explicit null; other
				// DB2 uses bigint with varchar for bit data and BLOB(2M). These sizes line up with
				// the limits set in initConnPool.
				if (DatabaseSessionContext.usingOracle) {
					stmt
							.executeUpdate("create table sessions (id varchar(64) not null, propid varchar(64) not null, appname varchar(64), listenercnt smallint, lastaccess integer, creationtime integer, maxinactivetime integer, username varchar(256), small raw(2000), medium long raw, large raw(1))");
				} else {
					if (usingAS400DB2) {
						stmt
								.executeUpdate("create table "
										+ collectionName
										+ ".sessions (id varchar(64) not null, propid varchar(64) not null, appname varchar(64), listenercnt smallint, lastaccess decimal(21), creationtime decimal(21), maxinactivetime integer, username varchar(256), small "
										+ "varchar(3314) for bit data, medium long varchar for bit data, large BLOB(2M))");
					} else {
						if (usingSybase) {
							stmt
									.executeUpdate("create table sessions (id varchar(64) not null, propid varchar(64) not null, appname varchar(64) null, listenercnt smallint null, lastaccess numeric(21,0) null, creationtime numeric(21,0) null, maxinactivetime numeric(10,0) null, username varchar(255) null, small image null, medium image null, large image null)");
						} else {
							stmt
									.executeUpdate("create table sessions (id varchar(64) not null, propid varchar(64) not null, appname varchar(64), listenercnt smallint, lastaccess bigint, creationtime bigint, maxinactivetime integer, username varchar(256), small "
											+ "varchar(3314) for bit data, medium long varchar for bit data, large BLOB(2M))");
						}
					}
				}

				// create the index(s)
				if (usingSybase) {
					// Only Sybase gets a unique index on (id, propid). AS400 qualifies both the
					// index and the table with the collection.
					stmt.executeUpdate("create unique index " + "sess_index on sessions (id, propid)");
				} else if (usingAS400DB2) {
					stmt.executeUpdate("create index " + collectionName + ".sess_index on " + collectionName + ".sessions (id,propid)");
				} else {
					stmt.executeUpdate("create index " + "sess_index on sessions (id, propid)");
				}

				stmt.close();
			} catch (SQLException sqe) {
				try {// see if we can stand this exception
					// This is where an existing table or index ends up, because the create
					// statements are issued unconditionally every time.
					DBPortability.processCreateTableException(sqe, "sessions", dbCode);
				} catch (SQLException sqex) {
					sqex.printStackTrace();
				}
			}
			closeConnection(con);

		} catch (SQLException sqe) {
			sqe.printStackTrace();
		}
	}

	/**
	 * Checks for the medium and large columns by running a select on each, and reads any
	 * SQLException as a missing column. The table is dropped only when medium exists but large
	 * does not. A missing medium column, including no table at all, leads to no drop.
	 */
	static void dropTable(Connection con) {

		boolean mediumExists = true;
		boolean largeExists = true;

		// check for backlevel table - always check medium column.
		try {
			// Closing the result set at once is enough: the select is used only to see whether the
			// column can be queried.
			PreparedStatement pst = con.prepareStatement(selMed);
			pst.executeQuery().close();
			pst.close();
		} catch (SQLException se) {
			mediumExists = false;
		}
		// check for large sessionshandling column
		if (mediumExists == true) {
			try {
				PreparedStatement pstLg = con.prepareStatement(selLg);
				pstLg.executeQuery().close();
				pstLg.close();
			} catch (SQLException sqex) {
				largeExists = false;
			}
		}

		try {
			// This one combination marks the back-level layout that lacks the large column. A
			// current table passes both checks and is kept.
			if ((mediumExists == true) && (largeExists == false)) {

				PreparedStatement pstDrop = con.prepareStatement(dropIt);
				pstDrop.executeUpdate();
				// Logged at error level so the table drop shows up in the error log, not only in
				// trace.
				Tr.error(SessionContext.tc, "BackedHashtable:dropTable  - Dropping old sessions table");
				pstDrop.close();

			}
		} catch (SQLException sqe) {
			Tr.error(SessionContext.tc, "BackedHashtable:dropTable: Exception dropping sessions table - You Should Drop the sessions table manually");
			sqe.printStackTrace();
		}
		return;
	}

	// Looks up the configured JDBC data source through JNDI
	DataSource getDataSource() {
		if (SessionContext.entryEnabled) {
			Tr.entry(SessionContext.tc, "BackedHashtable:getDataSource");
		}

		if (dataSource != null) {
			return dataSource;
		}

		try {
			Properties bindProps = new Properties();
			// Names the naming factory explicitly instead of relying on the environment's default.
			bindProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
			InitialContext ic = new InitialContext(bindProps);

			String dsName = bhSessionContextParams.getJNDIDataSourceName();
			// A name without the jdbc/ prefix gets one: SessionDS becomes jdbc/SessionDS, while
			// jdbc/SessionDS is used unchanged.
			dataSource = (DataSource) ic.lookup(dsName.startsWith("jdbc/") ? dsName : "jdbc/" + dsName);

			return dataSource;
		} catch (Exception e) {
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.dataSrcErr", "BackedHashtable: problem obtaining the configured datasource"), e);
			e.printStackTrace();

			// Left null so the next call tries the lookup again.
			dataSource = null;
			return null;
		}
	}

	/**
	 * Removes only the in-memory entry, including any overflow copy and its LRU link, and returns
	 * what was cached. Database rows are not touched. It is synchronised on this table, as
	 * selectAndLock is when it caches an entry.
	 */
	public synchronized Object remove(Object key) {
		Object returnValue = superGet(key);
		superRemove(key); // call the actual remove from session table
		return returnValue;
	}

	/**
	 * Deletes every row of the session id on an auto-commit connection, then marks the session
	 * uncached, even if the delete failed. A null connection returns at once and leaves cached
	 * set.
	 */
	void removeCachedSession(DatabaseSessionData sess) {
		Connection con = getConnection();
		String id = sess.getId();
		if (con == null) {
			return;
		}
		try {
			// Each getConnection connection is in auto-commit mode, so the delete takes effect
			// when it executes.
			PreparedStatement psDel = con.prepareStatement(delOne);
			psDel.setString(1, id);
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:removeCachedSession - before upd" + id);
			psDel.executeUpdate();
			psDel.close();
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:removeCachedSession - after upd, before commit " + id);
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:removeCachedSession - after commit " + id);
		} catch (SQLException ex) {
			System.err.println("SQLException in  removeCachedSession " + id + "");
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error ") + sess.toString(), ex);
			try {
				con.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error "), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			System.err.println("Exception in  removeCachedSession " + sess.toString() + "");
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error "), ex);
			ex.printStackTrace();
		}
		closeConnection(con);
		// With cached false, a later put caches the session again and updateCacheId will advance
		// its cache id.
		sess.cached = false;
	}

	/**
	 * For a session that is valid and not new, deletes its database rows and then clears every
	 * per-request write field, so no pending update survives the removal. An invalid or new
	 * session returns before any connection is taken and keeps its fields.
	 */
	void removeSessions(DatabaseSessionData sess) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:removeSessions");
		String id = sess.getId();
		if (sess.isValid() == false) {
			return;
		}
		if (sess.isNew()) {
			return;
		}
		// A cached session is deleted through removeCachedSession, which also clears cached. The
		// same field reset as on the uncached path follows.
		if (sess.cached) {
			removeCachedSession(sess);

			sess.lockId = null;
			if (sess.appDataChanges != null)
				sess.appDataChanges.clear();
			if (sess.appDataRemovals != null)
				sess.appDataRemovals.clear();
			sess.syncFromServlet = false;
			sess.buflen = 0;
			sess.update = null;
			sess.objbuf = null;
			sess.userWriteHit = false;
			sess.maxInactWriteHit = false;
			sess.listenCntHit = false;
			return;
		}
		// An uncached session runs the same delete on its own connection. If no connection is
		// available, the method returns with the write fields left as they were.
		Connection con2 = getConnection();
		if (con2 == null) {
			return;
		}
		try {
			PreparedStatement psDel = con2.prepareStatement(delOne);
			psDel.setString(1, sess.getId());
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:removeSession - before upd " + id);
			psDel.executeUpdate();
			psDel.close();
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:removeSession - after upd " + id);
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:removeSession - before commit " + id);
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:removeSession - after commit " + id);
		} catch (SQLException ex) {
			System.err.println("SQLException removing the session " + sess.toString() + "");
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error ") + sess.toString(), ex);
			try {
				con2.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error "), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			System.err.println("Exception removing the session " + sess.toString() + "");
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error "), ex);
			ex.printStackTrace();
		}
		closeConnection(con2);
		sess.lockId = null;
		if (sess.appDataChanges != null)
			sess.appDataChanges.clear();
		if (sess.appDataRemovals != null)
			sess.appDataRemovals.clear();
		sess.syncFromServlet = false;
		sess.buflen = 0;
		sess.update = null;
		sess.objbuf = null;
		sess.userWriteHit = false;
		sess.maxInactWriteHit = false;
		sess.listenCntHit = false;
	}

	/**
	 * Deletes expired sessions that have no listeners, in three phases on the caller's connection.
	 * First a read-uncommitted scan collects candidate ids, then a query per id records its
	 * property rows, and then each primary row is deleted with the expiry checked again at that
	 * moment. Property rows are deleted only when multirow mode is on and the primary delete
	 * removed a row. A StaleConnectionException is passed up; other errors are logged and rolled
	 * back, which ends the pass early.
	 */
	void doInvalidations(Connection con) throws StaleConnectionException {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:doInvalidations");
		String nuke = null;
		try {
			PreparedStatement pst = null;
			// select the ids that need deletion, record them, commit, then delete
			int tii = 0;
			// The isolation level is saved and lowered so the scan reads rows that open
			// transactions are still changing. Oracle keeps its level, and the saved level is
			// restored only after the property scan has finished.
			if (!DatabaseSessionContext.usingOracle) {
				try {
					tii = con.getTransactionIsolation();
					con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				} catch (SQLException sqeit) {
					sqeit.printStackTrace();
				}
			}
			java.util.Vector<String> del = null;
			// The cutoff uses this single timestamp for the whole scan. With time 9,000,000, a
			// session with maxinactivetime 1800 is selected if its lastaccess is below 7,200,000.
			long time = System.currentTimeMillis();
			StringBuffer sbSelDel = new StringBuffer();
			sbSelDel.append(selDelNoListenerPre).append(time).append(selDelNoListenerPost);
			pst = con.prepareStatement(sbSelDel.toString());
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - executing read/uncom scan");
			ResultSet selDelRs = pst.executeQuery();
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after uncom query ");
			del = new java.util.Vector<String>();
			// Holds the same ids as del, but as keys, so the property scan visits each id once.
			// del keeps the scan order for the deletes.
			Hashtable ht = new Hashtable();
			while (selDelRs.next()) {
				nuke = selDelRs.getString(1);
				del.addElement(nuke);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - executing read/uncom scan, recording " + nuke);
				ht.put(nuke, nuke);
			}
			selDelRs.close();
			pst.close();
			// Ends the scan's transaction before the per-id queries start.
			con.commit();
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - before read of ucom scan results ");
			// collect the property rows of each session to be deleted
			Enumeration enid = ht.keys();
			Hashtable propIF = new Hashtable();
			while (enid.hasMoreElements()) {
				// propid <> id selects only the property rows, leaving out the primary row that
				// the later delete handles.
				pst = con.prepareStatement(new StringBuffer().append("select propid from ").append(tableName).append(" where id = ? and propid <> id").toString());
				nuke = (String) (enid.nextElement());
				pst.setString(1, nuke);
				selDelRs = pst.executeQuery();
				Vector v = new Vector();
				while (selDelRs.next()) {
					String data_id = selDelRs.getString("propid");
					v.addElement(data_id);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - executing read/uncom scan," + "recording for " + nuke + " prop " + data_id);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:doInvaldation - propVec currently " + v.toString());
				}
				// A session with no property rows still gets an empty vector, so the delete loop
				// finds an entry for each scanned id.
				propIF.put(nuke, v);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvaldation - ht currently " + propIF.toString());
				selDelRs.close();
				pst.close();
				con.commit();
			}
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after read of ucom scan results, befor commit ");
			try {
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - committing read/uncom scan");
				if (!DatabaseSessionContext.usingOracle) { // only do this if
															// we messed with it
					con.setTransactionIsolation(tii);
				}
			} catch (SQLException sqeii) {
				sqeii.printStackTrace();
			}
			if (SessionContext.debugEnabled) {
				Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - delete primary row vector " + del);
				if (del != null)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations -  with size reported " + del.size());
			}
			// Each delete is committed separately, so a failure part way through keeps the
			// deletions already made.
			for (int i = 0; i < del.size(); i++) {
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - current index into delete primary row vector " + i);
				nuke = del.elementAt(i);
				// A new timestamp is taken so the delete checks expiry against the current time
				// and not the time of the scan.
				time = System.currentTimeMillis();
				StringBuffer sbDelPrimary = new StringBuffer();
				sbDelPrimary.append(delPrimaryRowPre).append(time).append(delPrimaryRowPost);
				pst = con.prepareStatement(sbDelPrimary.toString());
				pst.setString(1, nuke);
				pst.setString(2, nuke);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - delete for " + nuke);
				int rc = pst.executeUpdate();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after del of  " + nuke);
				pst.close();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - num of rows deleted " + rc);
				con.commit();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after commit of del of  " + nuke);
				// rc is zero when the session was accessed after the scan or is already gone. In
				// that case its property rows are kept.
				if ((rc > 0) && (DatabaseSessionContext.usingMultirow)) { // primary row deleted in multirow mode
					java.util.Vector v2 = (java.util.Vector) propIF.get(nuke);
					if (SessionContext.debugEnabled) {
						Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - delete vector for sub rows " + v2);
						if (v2 != null)
							Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - delete vector for sub rows " + " with reported size " + v2.size());
					}
					if (v2 != null) {
						for (int j = 0; j < v2.size(); j++) {
							if (SessionContext.debugEnabled)
								Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - current index in delete sub rows is " + i);
							String prop_del = (String) v2.elementAt(j);
							pst = con.prepareStatement(new StringBuffer().append("delete from ").append(tableName).append(" where id = ?" + " and propid = ?").toString());
							pst.setString(1, nuke);
							pst.setString(2, prop_del);
							if (SessionContext.debugEnabled)
								Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - before deleting subrow " + prop_del + " for session " + nuke);
							pst.executeUpdate();
							if (SessionContext.debugEnabled)
								Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after deleting subrow, before commit " + prop_del + " for session " + nuke);
							con.commit();
							if (SessionContext.debugEnabled)
								Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after deleting subrow, after commit " + prop_del + " for session " + nuke);
						}
					}
				}
				// Drops the id from the parent table, the overflow table and the LRU list.
				superRemove(nuke); // remove from the in-memory cache
			}
		} catch (StaleConnectionException ex) {
			Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
			throw ex;
		} catch (SQLException ex) {
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.doInvalidationsError", "BackedHashtable:doInvalidations - database error") + " with id " + nuke, ex);
			try {
				con.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.doInvalidationsError", "BackedHashtable:doInvalidations - database error"), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.doInvalidationsError", "BackedHashtable:doInvalidations - database error"), ex);
			ex.printStackTrace();
		}
	}

	/**
	 * The id argument is bound to appname. The method finds that application's sessions that have
	 * listeners and have expired, and returns them as new wrappers marked valid, without deleting
	 * any row. The scan runs read uncommitted except on Oracle. An error ends the scan and returns
	 * whatever was collected up to that point.
	 */
	Enumeration pollForInvalids(String id, Connection con) throws StaleConnectionException {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:pollForInvalids");
		Hashtable invals = new Hashtable();
		String sessid = null;
		try {
			long time = System.currentTimeMillis();
			int tiim = 0;
			StringBuffer sbSelNuker = new StringBuffer();
			// Same cutoff as the no-listener scan: with time 9,000,000 and maxinactivetime 600,
			// rows with lastaccess below 8,400,000 are returned.
			sbSelNuker.append(selNukerPre).append(time).append(" - (maxinactivetime * 1000)) > lastaccess");
			// read uncommitted while scanning
			if (!DatabaseSessionContext.usingOracle) {
				try {
					tiim = con.getTransactionIsolation();
					con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				} catch (SQLException sqeiim) {
					sqeiim.printStackTrace();
				}
			}
			PreparedStatement pst = con.prepareStatement(sbSelNuker.toString());
			// Parameter 1 is the appname placeholder in selNukerPre, so the caller's id must be an
			// application name.
			pst.setString(1, id);
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - exec query for " + id);
			ResultSet rs = pst.executeQuery();
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - after query for " + id + " processing results");
			while (rs.next()) {
				sessid = rs.getString(idCol);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - processing " + sessid);
				// A new wrapper is built for each row instead of the cached object. Keying invals
				// by session id collapses repeated ids into one entry.
				DatabaseSessionData sess = getSessionWrapper(sessid);
				sess.setValidity(true);
				invals.put(sessid, sess);
			}
			rs.close();
			pst.close();
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - before commit for " + id);
			try {
				con.commit();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - after commit for " + id);
				if (!DatabaseSessionContext.usingOracle) { // only if set it
															// above
					con.setTransactionIsolation(tiim);
				}
			} catch (SQLException sqeii) {
				sqeii.printStackTrace();
			}
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - close/commit ");
		} catch (StaleConnectionException ex) {
			Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
			throw ex;
		} catch (SQLException ex) {
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.pollForInvalidsError", "BackedHashtable:pollForInvalids - database error") + " for id " + sessid, ex);
			try {
				con.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.pollForInvalidsError", "BackedHashtable:pollForInvalids - database error"), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {

			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.pollForInvalidsError", "BackedHashtable:pollForInvalids - database error"), ex);
			ex.printStackTrace();
		}
		// Returns only the session objects; the ids are available from each wrapper.
		return invals.elements();
	}

	/**
	 * Returns the given id when any row with that id exists, and null when none does or on any
	 * error. With no connection, prepareStatement throws; the generic catch logs it and the method
	 * returns null.
	 */
	String finder(String sessionID) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:finder");
		Connection con2 = null;
		boolean found = false;

		try {
			con2 = getConnection();

			// findOne matches on id alone, so a surviving property row is enough for the id to
			// count as found.
			PreparedStatement finder = con2.prepareStatement(findOne);
			finder.setString(1, sessionID);

			ResultSet rsFinder = finder.executeQuery();
			if (rsFinder.next()) {
				found = true;
			}
			rsFinder.close();
			finder.close();
			closeConnection(con2);

			if (found == true) {
				return sessionID;
			} else {
				return null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.finderError", "BackedHashtable:finder - database error"), ex);
			try {
				con2.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.finderError", "BackedHashtable:finder - database error"), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.finderError", "BackedHashtable:finder - database error"), ex);
			ex.printStackTrace();
		}

		closeConnection(con2);
		return null;
	}

	/**
	 * On Oracle, commits before closing. All errors from commit and close are swallowed, so a null
	 * or already closed connection causes no exception to escape.
	 */
	static void closeConnection(Connection con2) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:closeConnection - closing " + con2);
		// Other vendors rely on the auto-commit set by getConnection.
		if (DatabaseSessionContext.usingOracle) {
			try {
				con2.commit();
			} catch (Throwable t) {
			}
		}
		try {
			con2.close();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Returns null when no data source has been found. Each connection comes from the data source
	 * with the shared dbid and dbpwd and is set to auto-commit. A StaleConnectionException loops
	 * back for another connection with no limit on retries. A ConnectionTimeoutException gets one
	 * immediate retry; if that retry fails with anything other than a stale connection, the method
	 * returns null.
	 */
	static Connection getConnection() {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:getConnection");

		Connection con = null;
		try {
			con = null;
			// Without a data source the loop is skipped and con stays null.
			if (dataSource != null) { // only using datasource
				while (true) {
					try {
						// Auto-commit makes each statement in the callers take effect on its own,
						// which is why they log commits without calling commit.
						con = dataSource.getConnection(dbid, dbpwd);
						con.setAutoCommit(true);
						if (SessionContext.debugEnabled)
							Tr.entry(SessionContext.tc, "BackedHashtable:getConnection - connection isolation level is " + con.getTransactionIsolation());
						break;
					} catch (com.ibm.ejs.dbm.jdbcext.ConnectionTimeoutException ex) {
						// A stale connection during this retry leaves the loop running, so the
						// outer loop tries again.
						try {
							con = dataSource.getConnection(dbid, dbpwd);
							con.setAutoCommit(true);
							break;
						} catch (com.ibm.ejs.dbm.jdbcext.StaleConnectionException ste) {
							Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
						} catch (Throwable th) {

							Tr.entry(SessionContext.tc, "BackedHashtable:getConnection - could not recover from connection timeout", th);
							con = null;
							break;
						}
					} catch (com.ibm.ejs.dbm.jdbcext.StaleConnectionException ste) {
						// No break, so the loop asks the data source again.
						Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
					}
				}

			}

			return con;
		} catch (Exception ex) {
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.getConnectionError", "BackedHashtable:getConnection - database error"), ex);
			return null;
		}
	}

	/**
	 * Reads one attribute, keyed by its name in propid, from the session's property row, and
	 * deserialises it with the application's class loader so that application classes resolve.
	 * Returns null when the row is missing or no connection is available. Any failure sets
	 * exceptionOccurred on the session, which sends a later ejbStore to its branch that writes
	 * nothing, and returns whatever was read before the failure.
	 */
	Object getValue(String key, DatabaseSessionData sess) {

		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:getValueBH");

		String threadId = Thread.currentThread().getName();
		Connection con = null;
		BufferedInputStream bis = null;
		ObjectInputStream ois = null;

		String id = sess.getId();
		Object returnObject = null;
		InputStream smallInput = null;
		InputStream mediumInput = null;
		InputStream largeInput = null;
		try {

			con = getConnection();
			if (con != null) {

				PreparedStatement pstGetProp = null;
				// Oracle and Sybase use the form without for read only.
				if ((DatabaseSessionContext.usingOracle) || (usingSybase)) {
					pstGetProp = con.prepareStatement(getPropOra);
				} else
					pstGetProp = con.prepareStatement(getProp);
				pstGetProp.setString(1, id);
				pstGetProp.setString(2, key);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:getValue - before query for " + key + " session " + id);
				ResultSet rs = pstGetProp.executeQuery();
				if (rs.next() == false) {
					rs.close();
					pstGetProp.close();
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:getValue - before commit after query (NOT FOUND) for " + key + " session " + id);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:getValue - after commit after query (NOT FOUND) for " + key + " session " + id);
					closeConnection(con);
					return null;
				} else if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:getValue - read results after query (FOUND) for " + key + " session " + id);
				// Oracle reads the columns as byte arrays in oracleGetValue and never uses the
				// stream logic below.
				if (DatabaseSessionContext.usingOracle) {
					returnObject = oracleGetValue(rs, sess);
				} else {
					int got = 0;
					smallInput = rs.getBinaryStream(smallCol);
					if (smallInput != null) {
						// available() above 1 counts as data present. A stream reporting 0 or 1 is
						// closed and the next column is tried. Columns are tried small, then
						// medium, then large, and the first that yields an object wins.
						if (smallInput.available() > 1) {
							bis = new BufferedInputStream(smallInput);
							ois = sess.mAppParms.getAppClassLoader().getObjectInputStream(bis);
							returnObject = ois.readObject();
							ois.close();
							bis.close();
							smallInput.close();
							got = 1;
						} else
							smallInput.close(); // nothing in input stream
					}
					if (got == 0) {
						mediumInput = rs.getBinaryStream(medCol);
						if (mediumInput != null) {
							if (mediumInput.available() > 1) {
								bis = new BufferedInputStream(mediumInput);
								ois = sess.mAppParms.getAppClassLoader().getObjectInputStream(bis);
								returnObject = ois.readObject();
								ois.close();
								bis.close();
								mediumInput.close();
								got = 1;
							} else
								mediumInput.close(); // nothing in input stream
						}
					}
					// Sybase stores everything in small, so the large column is not read for it.
					if ((got == 0) && (!DatabaseSessionContext.usingOracle) && (!usingSybase)) {
						largeInput = rs.getBinaryStream(lgCol);
						if (largeInput != null) {
							if (largeInput.available() > 1) {
								bis = new BufferedInputStream(largeInput);
								ois = sess.mAppParms.getAppClassLoader().getObjectInputStream(bis);
								returnObject = ois.readObject();
								ois.close();
								bis.close();
								largeInput.close();
								got = 1;
							} else
								largeInput.close(); // nothing in input stream
						}
					}
				}
				rs.close();
				pstGetProp.close();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:getValue - before commit after query (FOUND) for " + key + " session " + id);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:getValue - after commit after query (FOUND) for " + key + " session " + id);

			} else {
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:getValue - unable to get con when processing session " + id + " for prop " + key);
				return null;
			}

		} catch (StaleConnectionException ex) {
			sess.exceptionOccurred = true;
			Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");

		} catch (SQLException ex) {
			System.err.println("SQLException occurred " + sess.toString() + "");
			sess.exceptionOccurred = true;
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.BackedHashtable.getValueErrBH",
					"BackedHashtable: problem occurred reading in a single object of the application data for a session from the database")
					+ " for session " + id + " and prop " + key, ex);
			try {
				con.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.getValueErrBH",
						"BackedHashtable: problem occurred reading in a single object of the application data for a session from the database"), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			System.err.println("Exception occurred " + sess.toString() + "");
			sess.exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.BackedHashtable.getValueErrBH",
					"BackedHashtable: problem occurred reading in a single object of the application data for a session from the database")
					+ sess.toString(), ex);
			ex.printStackTrace();
			try {
				con.rollback();
			} catch (Exception e) {

			}
		}
		closeConnection(con);
		return returnObject;
	}

	// Creates a fresh session wrapper for the given id
	DatabaseSessionData getSessionWrapper(String id) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:getSessionWrapper");
		DatabaseSessionData sess = null;

		sess = (DatabaseSessionData) bhSessionContext.createSessionData(id);
		sess.setValidity(true);

		return sess;
	}

	/**
	 * Resolves a 27-character external id: a 4-character cache id followed by the 23-character
	 * session id, for example 0003 followed by the stored id. A cached entry is reused only if it
	 * has not expired and its cacheId equals the prefix. A mismatch or expiry evicts it and
	 * reloads the session through ejbLoad, after which the cache id is assigned and may be
	 * advanced.
	 */
	DatabaseSessionData getSession(String id) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:getSession");
		DatabaseSessionData sessdata = null;
		Connection con = null;
		// Any other length returns null without touching the cache or the database.
		if (id.length() != 27) {
			return null;
		}

		// the first 4 characters are the cache id
		String extractCacheIdPortion = id.substring(0, 4);
		// From here on, id is the 23-character key used in the caches and the database.
		id = id.substring(4);
		DatabaseSessionData sess = (DatabaseSessionData) superGet(id);
		if (SessionContext.debugEnabled) {
			if (sess == null) {
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:getSession - There is NO found session");
				;
			} else {
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:getSession - cacheId is:       " + extractCacheIdPortion);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:getSession - sess.cacheId is:  " + sess.cacheId);
			}
		}

		if (sess != null) {
			long time = System.currentTimeMillis();
			int maxinact = sess.getMaxInactiveInterval();
			// -1 never expires. Otherwise, with maxinact 1800 and time 10,000,000, the cutoff is
			// 8,200,000, so a last access at 8,500,000 keeps the entry and 8,000,000 evicts it.
			if ((maxinact == -1) || ((sess.getLastAccTime()) >= (time - (((long) maxinact) * 1000)))) {
				// If the prefix does not match the cached cacheId, the cached object is dropped
				// and the row reloaded, even though it has not expired.
				if (!sess.cacheId.equals(extractCacheIdPortion)) {
					if (SessionContext.debugEnabled)
						Tr.entry(SessionContext.tc, "BackedHashtable:getSession - The session has expired in the Cache on ");
					superRemove(id); // expired in cache
					sess = null;

				} else {
					if (SessionContext.debugEnabled)
						Tr.entry(SessionContext.tc, "BackedHashtable:getSession - Using Cache Entry");

					// In synchronous mode the access time is written now. In async mode this write
					// is skipped here.
					if (!DatabaseSessionContext.asyncUpd) {
						con = getConnection();
						if (con != null) { // write the last access time to the database
							try {
								PreparedStatement psUp = con.prepareStatement(asyncUpdate);
								// AS400 stores timestamps as decimal(21), so the value is bound as
								// a BigDecimal there and as a long elsewhere.
								if (!usingAS400DB2) {
									psUp.setLong(1, time);
								} else {
									psUp.setBigDecimal(1, BigDecimal.valueOf(time));
								}
								psUp.setString(2, id);
								psUp.setString(3, id);
								if (SessionContext.debugEnabled)
									Tr.debug(SessionContext.tc, "BackedHashtable:getSession(id) - before lastacc upd for " + id);
								int rc = psUp.executeUpdate();
								psUp.close();
								if (SessionContext.debugEnabled)
									Tr.debug(SessionContext.tc, "BackedHashtable:getSession(id) - after lastacc upd for " + id);
								if (SessionContext.debugEnabled)
									Tr.debug(SessionContext.tc, "BackedHashtable:getSession(id) - after commit of lastacc upd for " + id);
								// No primary row matched, so the session is gone from the database
								// and the cached copy is discarded; the lookup then falls through
								// to ejbLoad, which finds no row either.
								if (rc == 0) {
									if (SessionContext.debugEnabled)
										Tr.debug(SessionContext.tc, "BackedHashtable:getSession(id) - already inval'ed " + id);
									superRemove(id); // expired in database
									sess = null;
								}

							} catch (Throwable t) {
								Tr.error(SessionContext.tc, "BackedHashtable:selectAndLock(id) - updating last acc time", t);
							}
							closeConnection(con);
						}
					}

					if (sess != null) {
						// Cleared on a cache hit. updateCacheId sets it to true when a reload
						// changes the cache id.
						sess.cacheIdUpdated = false;
						return sess;
					}
				}
			} else { // expired in cache
				if (SessionContext.debugEnabled)
					Tr.entry(SessionContext.tc, "BackedHashtable:getSession - The session has expired in the Cache on ");
				superRemove(id); // expired in cache
				sess = null;
			}
		}

		// Reached on a cache miss, an expiry, a prefix mismatch or a missing database row.
		sessdata = ejbLoad(id); // not found in cache - get it from db

		if (sessdata != null) {
			// The caller's prefix is stored first. If the session is not flagged cached,
			// updateCacheId then advances it, so prefix 0003 becomes 0004.
			sessdata.cacheId = extractCacheIdPortion;
			updateCacheId(sessdata);
			long maxinact = sessdata.getMaxInactiveInterval();
		}
		return sessdata;
	}

	/**
	 * Public form that allows one retry after a stale connection.
	 */
	DatabaseSessionData selectAndLock(String id) {
		return selectAndLock(id, true);
	}

	/**
	 * Takes no row lock. It updates the primary row's lastaccess to now and treats an updated-row
	 * count above zero as proof that the session exists. On success it reuses the cached object
	 * for the id or creates a wrapper, and caches it through superPut under this table's monitor.
	 * With no matching row it returns null. A stale connection triggers one retry with retryStale
	 * false; other errors are logged and the method returns whatever sess holds.
	 */
	private DatabaseSessionData selectAndLock(String id, boolean retryStale) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:selectAndLock");
		PreparedStatement psUp = null;
		int rc = 0;
		Connection con2 = null;
		DatabaseSessionData sess = null;
		long time = System.currentTimeMillis();
		try {
			con2 = getConnection();
			if (con2 == null)
				return null;
			psUp = con2.prepareStatement(asyncUpdate);
			if (!usingAS400DB2) {
				psUp.setLong(1, time);
			} else {
				psUp.setBigDecimal(1, BigDecimal.valueOf(time));
			}
			psUp.setString(2, id);
			psUp.setString(3, id);
			if (SessionContext.debugEnabled)
				Tr.entry(SessionContext.tc, "BackedHashtable:selectAndLock(id) - before lastacc upd for " + id);
			// The update also records this access, so loading a session refreshes its expiry in
			// the database.
			rc = psUp.executeUpdate();
			if (SessionContext.debugEnabled)
				Tr.entry(SessionContext.tc, "BackedHashtable:selectAndLock(id) - after lastacc upd for " + id);
			if (rc > 0) { // the session row exists
				if (SessionContext.debugEnabled)
					Tr.entry(SessionContext.tc, "BackedHashtable:selectAnLock(id) - after upd (row changed " + id);
				// Holding the monitor makes get-or-create and superPut one step against remove and
				// other lookups on this instance.
				synchronized (this) {
					sess = (DatabaseSessionData) superGet(id);
					if (sess == null) {
						sess = getSessionWrapper(id);
					}
					// Also runs for an object that is already cached; superPut then links it at
					// the most recently used end again.
					superPut(id, sess);
				}
				psUp.close();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:selectAndLock - prior to comm (row changed) " + id);
				;
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:selectAndLock - after comm (row changed) " + id);
				;
				closeConnection(con2);
				return sess;

			} else {
				if (SessionContext.debugEnabled)
					Tr.entry(SessionContext.tc, "BackedHashtable:selectAnLock(id) - row does not exist for " + id);
				;
				psUp.close();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:selectAndLock - before comm (no row changed) " + id);
				;
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtable:selectAndLock - after comm (no row changed) " + id);
				closeConnection(con2);
				return null;
			}
		} catch (StaleConnectionException ex) {
			Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
			// A stale connection is closed and the whole lookup is retried once on a new connection.
			closeConnection(con2);
			con2 = null;
			// The retry passes false, so a second stale connection ends with a null result and not
			// another attempt.
			if (retryStale)
				return selectAndLock(id, false);
		} catch (SQLException ex) {
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.selectAndLockError", "BackedHashtable:selectAndLock - database error") + "for id " + id, ex);
			try {
				psUp.close();
				con2.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.selectAndLockError", "BackedHashtable:selectAndLock - database error"), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.selectAndLockError", "BackedHashtable:selectAndLock - database error"), ex);
			ex.printStackTrace();
			try {
				psUp.close();
				con2.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.selectAndLockError", "BackedHashtable:selectAndLock - database error"), e);
				e.printStackTrace();
			}
		}
		closeConnection(con2);
		return sess;
	}

	/**
	 * Returns selectAndLock's result unchanged: the cached or newly wrapped session, or null when
	 * no primary row exists.
	 */
	public DatabaseSessionData ejbLoad(String primaryKey) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:ejbLoad");
		DatabaseSessionData sessdata = null;

		sessdata = selectAndLock(primaryKey);
		if (sessdata == null)
			return null;

		return sessdata;
	}

	/**
	 * Every map lookup goes through getSession, so callers must pass the full 27-character
	 * prefixed id. Other String lengths give null, and a key that is not a String fails the cast.
	 */
	public Object get(Object key) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:get");
		;
		return getSession((String) key);
	}

	/**
	 * On success buflen and objbuf describe the same bytes. ejbCreate and handlePropertyHits pick
	 * the data column from buflen, and ejbStore binds objbuf.
	 */
	void commonSetup(DatabaseSessionData sess) {
		// Serializes "swappable data" to objbuf
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:commonSetup");
		ByteArrayOutputStream bja = null;
		ObjectOutputStream oos = null;
		try {
			bja = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bja);
			// write swappable area to the object stream
			oos.writeObject(sess.getSwappableData());

			oos.flush();
			// Taken after the flush, so buflen counts every byte the stream has written.
			sess.buflen = bja.size();
			if (SessionContext.debugEnabled)
				Tr.entry(SessionContext.tc, "BackedHashtable:commonSetup - app data size of " + sess.buflen);
			sess.objbuf = bja.toByteArray();
			oos.close();
			bja.close();

		} catch (Exception ex) {
			System.err.println("Exception while commonSetup " + sess.toString() + "");
			// exceptionOccurred sends ejbStore to its branch that writes nothing. buflen and
			// objbuf keep their earlier values.
			sess.exceptionOccurred = true;
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.commonSetupError", "BackedHashtable:commonSetup - problem streaming object"), ex);
		}
	}

	/**
	 * Serialises only when a change or removal map is non-empty. An unchanged session therefore
	 * reaches ejbStore with buflen at its reset value, and only its flagged columns are written.
	 */
	void storeSession(DatabaseSessionData sess) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:storeSession");
		// serialize the app data only when it changed
		boolean isChanged = false;
		if (sess.appDataChanges != null) {
			isChanged = !sess.appDataChanges.isEmpty();
		}
		if (isChanged == false) {
			if (sess.appDataRemovals != null) {
				isChanged = !sess.appDataRemovals.isEmpty();
			}
		}
		if (isChanged == true) {
			commonSetup(sess);
		}
		ejbStore(sess); // write data back to DB
	}

	/**
	 * Unlike storeSession, serialises whenever either map exists, even if it is empty. A new
	 * session then normally reaches ejbCreate with a non-zero buflen and is inserted with a data
	 * payload.
	 */
	void insertSession(DatabaseSessionData sess) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:insertSession");
		boolean isChanged = false;
		// Only null-ness is tested here, not emptiness.
		if (sess.appDataChanges != null)
			isChanged = true;
		if (isChanged == false) {
			if (sess.appDataRemovals != null) {
				isChanged = true;
			}
		}
		if (isChanged == true) {
			commonSetup(sess);
		}
		ejbCreate(sess); // write data back to DB
	}

	/**
	 * Chooses between a queued write and a full write. While syncFromServlet is false, the last
	 * access time is queued in asyncUps and true tells ejbStore to stop. When it is true, any
	 * queued time is discarded and false lets ejbStore write at once.
	 */
	boolean cacheAndReturn(DatabaseSessionData sess) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:cacheAndReturn");
		String id = sess.getId();
		// A later call for the same id replaces the queued time, so only the newest access is
		// written.
		if (sess.syncFromServlet == false) {
			// queue the last access time for the asynchronous update
			asyncUps.put(id, new Long(sess.getLastAccessedTime()));
			return true;
		} else {
			// The full write that follows includes the current state, so a queued time would only
			// repeat it.
			asyncUps.remove(id);
			return false;
		}

	}

	/**
	 * Appends the SET fragment for the data columns. When the buffer fits, exactly one column gets
	 * a placeholder and the other two are set to NULL, so no column keeps older data. With the DB2
	 * limits of 3314, 32700 and 2M, a 5000-byte buffer gives small = NULL , medium = ? , large =
	 * NULL. A buffer over the large limit appends nothing and only logs an error.
	 */
	void handlePropertyHits(DatabaseSessionData sess, String threadId) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:handlePropertyHits");
		// Limits are checked smallest first, so a buffer goes to the smallest column that holds
		// it.
		if (sess.buflen <= DatabaseSessionContext.smallColSize) {
			sess.update.append(smallCol).append(equals).append(comma).append(setMediumNull).append(comma).append(setLargeNull);
		} else if (sess.buflen <= DatabaseSessionContext.mediumColSize) {
			sess.update.append(setSmallNull).append(comma).append(medCol).append(equals).append(comma).append(setLargeNull);
		} else {
			// On the large path the current thread's entry in appDataChanges is removed before the
			// limit check.
			sess.appDataChanges.remove(Thread.currentThread().getName());
			if (sess.buflen <= DatabaseSessionContext.largeColSize) {
				sess.update.append(setSmallNull).append(comma).append(setMediumNull).append(comma).append(lgCol).append(equals);
			} else {
				sess.appDataChanges.remove(Thread.currentThread().getName());
				Tr.error(SessionContext.tc, "BackedHashtable: An attempt was made to write more than 2M to large column");
			}
		}
	}

	/**
	 * Writes back a session that is not new. An invalid session only drops its pending changes,
	 * and in async mode cacheAndReturn may reduce the write to a queued access time. Otherwise it
	 * builds an update of just the flagged columns in a fixed order, binds parameters in the same
	 * order, and ends with the id bound twice for the primary row. When nothing is flagged, no
	 * statement is sent. Paths that reach the end close the connection and reset the per-request
	 * fields.
	 */
	public void ejbStore(DatabaseSessionData sess) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:ejbStore");
		Connection con = null;
		String id = sess.getId();
		String threadId = Thread.currentThread().getName();
		// An invalidated session keeps its write flags; only the change and removal maps are
		// cleared.
		if (sess.isValid() == false) {
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - session " + id + " has been invalidated since last access, clean up and return ");
			if (sess.appDataChanges != null) {
				sess.appDataChanges.clear();
			}
			if (sess.appDataRemovals != null) {
				sess.appDataRemovals.clear();
			}
			return;
		} else {
			// A session whose earlier read or serialisation failed goes to the else branch, where
			// nothing is written.
			if (sess.exceptionOccurred == false) {
				// with async updates only the last access time is queued
				if (DatabaseSessionContext.asyncUpd && (cacheAndReturn(sess) == true)) {
					return;
				}
				try {
					sess.update = new StringBuffer();
					// previousAdded records whether a column has already been appended, so a comma
					// is placed before every later one.
					boolean previousAdded = false;
					sess.update.append(upBase);
					// Example: with userWriteHit and listenCntHit set, the statement becomes
					// update sessions set username = ? , listenercnt = ? where id = ? and propid =
					// ?, bound as parameters 1 to 4.
					if (sess.userWriteHit == true) {
						if (previousAdded == true)
							sess.update.append(comma);
						sess.update.append(userCol).append(equals);
						previousAdded = true;
					}

					if (sess.maxInactWriteHit == true) {
						if (previousAdded == true) {
							sess.update.append(comma);
						} else {
							previousAdded = true;
						}
						sess.update.append(maxInactCol).append(equals);
					}
					if (sess.listenCntHit == true) {
						if (previousAdded == true) {
							sess.update.append(comma);
						} else {
							previousAdded = true;
						}
						sess.update.append(listenCol).append(equals);
					}
					boolean handlePropHit = false;
					if (sess.appDataChanges != null) {
						handlePropHit = !sess.appDataChanges.isEmpty();
					}
					if (handlePropHit == false) {
						if (sess.appDataRemovals != null) {
							handlePropHit = !sess.appDataRemovals.isEmpty();
						}
					}
					// Data too large for every column is left out of the statement.
					if ((handlePropHit == true) && (sess.buflen > DatabaseSessionContext.smallColSize) && (sess.buflen > DatabaseSessionContext.mediumColSize)
							&& (sess.buflen > DatabaseSessionContext.largeColSize)) {
						handlePropertyHits(sess, threadId);
						handlePropHit = false;
					}
					if (handlePropHit == true) {
						if (previousAdded == true) {
							// In multirow mode the data is not bound in this statement, so no
							// comma is added and previousAdded is not set for it.
							if (!DatabaseSessionContext.usingMultirow) {
								sess.update.append(comma);
							}
						} else if (!DatabaseSessionContext.usingMultirow) {
							previousAdded = true;
						}
						if (SessionContext.debugEnabled)
							Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - prop hit " + handlePropHit + " app changes " + sess.appDataChanges + " app removals " + sess.appDataRemovals);
						handlePropertyHits(sess, threadId);
					}

					// No flagged column, so the per-request fields are reset and no connection is
					// taken.
					if (previousAdded == false) { // nothing to write
						sess.syncFromServlet = false;
						sess.buflen = 0;
						sess.update = null;
						sess.objbuf = null;
						sess.userWriteHit = false;
						sess.maxInactWriteHit = false;
						sess.listenCntHit = false;
						return;
					}

					// Adds the where id = ? and propid = ? clause, whose two parameters are bound
					// last.
					sess.update.append(upId);
					con = getConnection();
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - thread " + threadId + " is dealing with session " + id);
					;
					if (con == null) {
						return;
					}
					PreparedStatement pst2 = con.prepareStatement(sess.update.toString());
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - doing a sql update of " + sess.update.toString());
					// index advances in the same order the columns were appended. Any change to
					// one sequence must be made in the other, or every later parameter shifts.
					int index = 0;
					if (sess.userWriteHit == true) {
						if (SessionContext.debugEnabled)
							Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - update username " + sess.getUserName());
						pst2.setString(++index, sess.getUserName());
					}
					if (sess.maxInactWriteHit == true) {
						if (SessionContext.debugEnabled)
							Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - update maxinactive " + sess.getMaxInactiveInterval());
						pst2.setInt(++index, sess.getMaxInactiveInterval());
					}
					if (sess.listenCntHit == true) {
						if (SessionContext.debugEnabled)
							Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - update listerncnt " + sess.listenerCnt);
						pst2.setShort(++index, sess.listenerCnt);
					}
					ByteArrayInputStream bja = null;
					if ((handlePropHit == true) && (!DatabaseSessionContext.usingMultirow)) {
						if (SessionContext.debugEnabled)
							Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - update  " + sess.getLastAccessedTime());
						++index;

						// Non-Oracle drivers take the whole array with setBytes.
						if (!DatabaseSessionContext.usingOracle) {
							pst2.setBytes(index, sess.objbuf);
						} else {
							// 2000 matches the raw(2000) small column. Larger Oracle payloads are
							// bound as a binary stream with their exact length.
							if (sess.buflen <= 2000) {
								Tr.entry(SessionContext.tc, "OCI Fix:Inside codefix <=2000");
								pst2.setBytes(index, sess.objbuf);
							} else {
								Tr.entry(SessionContext.tc, "OCI Fix:Inside codefix >2000");
								// set binary stream
								bja = new ByteArrayInputStream(sess.objbuf);
								pst2.setBinaryStream(index, bja, sess.buflen);
							}
						}
					}
					pst2.setString(++index, id);
					pst2.setString(++index, id);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - before upd " + sess.update.toString() + " for sess " + id);
					pst2.executeUpdate();
					// The flags are cleared right after the update runs, and again in the reset at
					// the end.
					sess.userWriteHit = false;
					sess.maxInactWriteHit = false;
					sess.listenCntHit = false;
					pst2.close();
					if (bja != null)
						bja.close();
					;
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - after upd, before comm " + sess.update.toString() + " for sess " + id);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - after  comm " + sess.update.toString() + " for sess " + id);
					;
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - thread " + threadId + " has sent updates for " + id);
					;
					// The change maps are keyed by thread name. Only this thread's entries are
					// removed, so other threads' pending changes remain for their own writes.
					if (sess.appDataChanges != null) {
						sess.appDataChanges.remove(threadId);
					}
					if (sess.appDataRemovals != null) {
						sess.appDataRemovals.remove(threadId);
					}
				} catch (com.ibm.ejs.dbm.jdbcext.StaleConnectionException ex) {
					Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
					// Retries by calling itself again with the same session. sess.update is
					// rebuilt from scratch because it is reassigned at the start of the try.
					ejbStore(sess);
				} catch (SQLException ex) {
					System.err.println("SQLException while Storing " + sess.toString() + "" + "\n\n Update SQL String:" + sess.update);
					ex.printStackTrace();
					Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbStoreError", "BackedHashtable:ejbStore - database error") + " for session " + sess.toString(), ex);
					try {
						con.rollback();
					} catch (Exception e) {
						e.printStackTrace();
						Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbStoreError", "BackedHashtable:ejbStore - database error"), e);
					}
				} catch (Exception ex) {
					System.err.println("Exception while Storing " + sess.toString() + "" + "\n\n Update String:" + sess.update);
					Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbStoreError", "BackedHashtable:ejbStore - database error"), ex);
					ex.printStackTrace();
				}

			} else {
				// exception handling code
				try {
					if ((con != null) && (!con.isClosed())) {
						try {
							con.rollback();
						} catch (Exception ex) {
							ex.printStackTrace();
							Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbStoreError", "BackedHashtable:ejbStore - database error"), ex);
						}
					}

				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		closeConnection(con);
		sess.syncFromServlet = false;
		sess.buflen = 0;
		sess.update = null;
		sess.objbuf = null;
		sess.userWriteHit = false;
		sess.maxInactWriteHit = false;
		sess.listenCntHit = false;
	}

	/**
	 * Takes a copy of asyncUps and clears the map under its lock, so ids queued during the writes
	 * wait for the next pass and are neither lost nor written twice. Each copied id gets its own
	 * lastaccess update on the primary row. An ordinary failure rolls back and moves on to the
	 * next id, while a stale connection is rethrown at once and the rest of the copy is not
	 * written.
	 */
	void handleAsyncUpdates(Connection con) throws StaleConnectionException {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:handleAsyncUpdates");
		Hashtable clone;
		// Other threads queue through cacheAndReturn without this lock; the lock only covers the
		// copy and the clear.
		synchronized (asyncUps) {
			clone = (Hashtable) asyncUps.clone();
			asyncUps.clear();
		}
		Enumeration ens = clone.keys();
		PreparedStatement pst = null;
		try {
			while (ens.hasMoreElements()) {
				String id = (String) ens.nextElement();
				long lastAcc = ((Long) clone.get(id)).longValue();
				// A statement is prepared and closed for each id.
				pst = con.prepareStatement(asyncUpdate);
				try {
					if (!usingAS400DB2) {
						pst.setLong(1, lastAcc); // lastacc
					} else {
						pst.setBigDecimal(1, BigDecimal.valueOf(lastAcc)); // lastacc
					}
					pst.setString(2, id);
					pst.setString(3, id);
					pst.executeUpdate();
					pst.close();
				} catch (com.ibm.ejs.dbm.jdbcext.StaleConnectionException ex) {
					Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
					throw ex; // let infrastructure deal with it
				} catch (Exception ignore) {
					// The failing id is dropped and not queued again.
					System.err.println("Exception in handleAsyncUpdates " + id + "");
					try {
						con.rollback();
					} catch (SQLException sqexx) {
					}
				}

			}
		} catch (SQLException ex) {
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.asynUpErr", "BackedHashtable: problem sending asynchronous last access updates to the database"), ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Advances the four-character cache id only for sessions not flagged cached, and sets
	 * cacheIdUpdated. Example: 0009 parses to 9, becomes 10, has length 2 and is padded to 0010.
	 * 9999 wraps to 0001, and a null id starts at 0001.
	 */
	void updateCacheId(DatabaseSessionData sess) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:updateCacheId");
		;

		if (sess.cached == false) {
			String id = sess.getId();
			sess.cacheIdUpdated = true;

			// cache ids cycle from 0001 to 9999, zero padded to four digits
			if (sess.cacheId == null) {
				sess.cacheId = "0001";
			} else {
				// The id must hold decimal digits; anything else makes parseInt throw.
				int currentCacheId = Integer.parseInt(sess.cacheId);
				// Resets to 0001 so the id stays at four characters.
				if (currentCacheId == 9999) {
					sess.cacheId = "0001";
					currentCacheId = 0;
				} else {
					currentCacheId++;
					sess.cacheId = Integer.toString(currentCacheId);
					int length = sess.cacheId.length();
					if (length == 1) {
						sess.cacheId = THREE_ZEROS + sess.cacheId;
					}
					if (length == 2) {
						sess.cacheId = TWO_ZEROS + sess.cacheId;
					}
					if (length == 3) {
						sess.cacheId = ONE_ZERO + sess.cacheId;
					}
				}
			}
		}
	}

	/**
	 * Inserts the primary row for a new session, with app data when a change or removal map
	 * exists. The statement is chosen by buflen against the column limits, for example insMed for
	 * 5000 bytes on DB2. Above every limit the row is inserted without data and an error is
	 * logged. Once a connection is obtained, pending changes and write fields are cleared and the
	 * connection closed at the end, whether or not the insert succeeded.
	 */
	public void ejbCreate(DatabaseSessionData sess) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:ejbCreate");

		PreparedStatement pst2 = null;

		sess.update = new StringBuffer();

		Connection con = null;
		try {
			boolean insertSerial = false;
			if (sess.appDataChanges != null) {
				insertSerial = true;
			}
			if (insertSerial == false) {
				if (sess.appDataRemovals != null) {
					insertSerial = true;
				}
			}
			con = getConnection();
			if (con == null)
				return;
			if (insertSerial == true) {
				// buflen 0 means nothing was serialised. The method returns without inserting any
				// row and clears the pending state.
				if (sess.buflen == 0) {
					closeConnection(con);
					if (sess.appDataChanges != null)
						sess.appDataChanges.clear();
					if (sess.appDataRemovals != null)
						sess.appDataRemovals.clear();
					sess.update = null;
					sess.objbuf = null;
					sess.userWriteHit = false;
					sess.maxInactWriteHit = false;
					sess.listenCntHit = false;
					return;
				}
				// Limits are checked smallest first, as in handlePropertyHits, so new and updated
				// sessions use the same column for the same size.
				if (sess.buflen <= DatabaseSessionContext.smallColSize) {
					sess.update.append(insSm);
				} else if (sess.buflen <= DatabaseSessionContext.mediumColSize) {
					sess.update.append(insMed);
				} else if (sess.buflen <= DatabaseSessionContext.largeColSize) {
					sess.update.append(insLg);
				} else {
					// insertSerial is turned off so that parameter 9 is not bound for insNoProp,
					// which has only eight placeholders.
					sess.update.append(insNoProp);
					insertSerial = false;
					Tr.error(SessionContext.tc, "BackedHashtable: An attempt was made to write more than 2M to large column");
				}
			} else {
				sess.update.append(insNoProp);
			}
			pst2 = con.prepareStatement(sess.update.toString());
			// start param setting
			String id = sess.getId();
			pst2.setString(1, id);
			pst2.setString(2, id);
			pst2.setString(3, sess.appName);
			pst2.setShort(4, sess.listenerCnt);

			// In varList order, parameters 5 and 6 are lastaccess and creationtime, so a new row
			// starts with its last access equal to its creation time.
			long creationTime = sess.getCreationTime();
			if (!usingAS400DB2) {
				// AS400 binds BigDecimal for its decimal(21) columns; other vendors bind a long.
				pst2.setLong(5, creationTime);
				pst2.setLong(6, creationTime);
			} else {
				BigDecimal ct = BigDecimal.valueOf(creationTime);
				pst2.setBigDecimal(5, ct);
				pst2.setBigDecimal(6, ct);
			}
			pst2.setInt(7, sess.getMaxInactiveInterval());
			pst2.setString(8, sess.getUserName());
			ByteArrayInputStream bja = null;
			if (insertSerial == true) {
				if (!DatabaseSessionContext.usingOracle) {
					// Parameter 9 is the single data placeholder in each of the three data
					// inserts.
					pst2.setBytes(9, sess.objbuf);
				} else {
					if (sess.buflen <= 2000) {
						Tr.entry(SessionContext.tc, "OCI Fix:Inside codefix <=2000");
						pst2.setBytes(9, sess.objbuf);
					} else {
						Tr.entry(SessionContext.tc, "OCI Fix:Inside codefix >2000");
						// set binary stream
						bja = new ByteArrayInputStream(sess.objbuf);
						pst2.setBinaryStream(9, bja, (sess.buflen));
					}
				}

			}

			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:ejbCreate - before upd " + sess.update.toString() + " for sess " + id);
			pst2.executeUpdate();

			if (bja != null)
				bja.close();
			;
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:ejbCreate - after upd " + sess.update.toString() + " for sess " + id);
			pst2.close();
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:ejbCreate - after close, before comm " + sess.update.toString() + " for sess " + id);
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtable:ejbCreate - after  comm " + sess.update.toString() + " for sess " + id);
		} catch (com.ibm.ejs.dbm.jdbcext.StaleConnectionException ex) {
			Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
			// Retries by calling itself again, rebuilding the statement from scratch. The outer
			// call then still clears the fields and closes its own connection.
			ejbCreate(sess);
		} catch (SQLException ex) {
			System.err.println("SQLException Occurred on Create: " + sess.toString() + "\n" + " Update SQL " + sess.update);
			ex.printStackTrace();

			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbCreateError", "BackedHashtable:ejbCreate - database error") + "for session " + sess.toString(), ex);
			try {
				con.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbCreateError", "BackedHashtable:ejbCreate - database error"), e);
				e.printStackTrace();
			}

		} catch (Exception ex) {
			System.err.println("Exception Occurred on Create: " + sess.toString() + "");
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbCreateError", "BackedHashtable:ejbCreate - database error"), ex);
			ex.printStackTrace();

		}
		// Runs after success and after a logged failure alike, so a failed insert does not keep
		// its pending changes.
		if (sess.appDataChanges != null)
			sess.appDataChanges.clear();
		if (sess.appDataRemovals != null)
			sess.appDataRemovals.clear();
		sess.buflen = 0;
		sess.update = null;
		sess.objbuf = null;
		sess.userWriteHit = false;
		sess.maxInactWriteHit = false;
		sess.listenCntHit = false;
		closeConnection(con);
	}

	/**
	 * Ignores invalid sessions and otherwise writes to the database first: storeSession for
	 * existing sessions, insertSession for new ones. The first put caches the session, marks it
	 * cached and clears its new flag; later puts move it to the most recently used end of the LRU
	 * list. The key is used only for caching, and the method always returns null.
	 */
	public Object put(Object key, Object val) {

		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:put");
		String casheid = (String) key;
		DatabaseSessionData sess = (DatabaseSessionData) val;

		// An invalid session is neither written nor cached.
		if (sess.isValid() == false) {
			return null;
		}
		// A session stays new until this method has cached it, so a session cached once is always
		// stored with an update afterwards.
		if (!sess.isNew()) { // not brand new
			storeSession(sess);
		} else {
			insertSession(sess);
		}

		// If it is not already in the hash, we'll put it in there.
		if (sess.cached == false) {
			// superPut also links the entry at the most recently used end, and may evict another
			// session to make room.
			superPut(key, sess);
			sess.cached = true;
			sess.setNew(false);

		} else { // already cached, move it to the most recently used position
			// The list is changed under mValidLRU, the same lock that superPut and superRemove
			// use.
			synchronized (SessionContext.mValidLRU) {
				sess.getValidList().insertAfter(SessionContext.mValidMRU);
			}
		}

		return null;
	}

	// Deletes all sessions of the given application
	void reload(String iName) {
		Connection con = getConnection();
		if (con == null)
			return;
		try {
			// delApp removes every row, primary and property, whose id belongs to a session with
			// this appname.
			PreparedStatement pstRel = con.prepareStatement(delApp);
			pstRel.setString(1, iName);
			pstRel.executeUpdate();
			pstRel.close();
		}

		catch (SQLException ex) {
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.reloadErr",
					"BackedHashtable: an database error occurred trying to clean up sessions after a web application reload"), ex);

			try {
				con.rollback();
			} catch (Exception ee) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.reloadErr",
						"BackedHashtable: an database error occurred trying to clean up sessions after a web application reload"), ee);
				ee.printStackTrace();
			}
		}

		catch (Exception ex) {

			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.reloadErr",
					"BackedHashtable: an database error occurred trying to clean up sessions after a web application reload"), ex);
			ex.printStackTrace();
		}
		closeConnection(con);
	}

	/**
	 * Removes the key from the parent table, falls back to the overflow table when it was not
	 * there, and unlinks whatever was found from the LRU list under its lock. A key found in
	 * neither table changes nothing.
	 */
	void superRemove(Object obj) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:superRemove");

		Object val = super.remove(obj);

		// The overflow table is searched only when overflow mode is on and it holds something.
		if (val == null && DatabaseSessionContext.sessionOverflow && DatabaseSessionContext.oflowSessionTbl.size() > 0) {
			val = DatabaseSessionContext.oflowSessionTbl.remove(obj);
		}

		// The link is removed even when the entry came from the overflow table, because both
		// tables share the one list.
		synchronized (SessionContext.mValidLRU) {
			if (val != null)
				((SessionData) val).getValidList().remove();
		}
	}

	/**
	 * Returns the parent table's entry when it has one, and otherwise the overflow entry if
	 * overflow mode is on; null when neither has the key.
	 */
	Object superGet(Object obj) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:superGet");
		Object val = super.get(obj);
		// no session in the in-memory table, check the oflow table
		if (val == null && DatabaseSessionContext.sessionOverflow && DatabaseSessionContext.oflowSessionTbl.size() > 0) {
			val = DatabaseSessionContext.oflowSessionTbl.get(obj);
		}
		return val;
	}

	/**
	 * Stores the entry in the parent table. If the parent refuses with TooManySessionsException,
	 * the least recently used session is unlinked and removed, and the put is retried once. If
	 * there is still no room and overflow mode is on, the entry goes to the overflow table.
	 * Finally it is linked at the most recently used end.
	 */
	void superPut(Object key, Object val) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:superPut");

		boolean success = false;

		try {
			super.put(key, val);
		} catch (TooManySessionsException ex) {

			String nuke = null;
			// Remove the least recently used session to make room for the new entry

			synchronized (SessionContext.mValidLRU) {

				// getPrev of mValidLRU is the least recently used entry in the list.
				SessionDataList sd = SessionContext.mValidLRU.getPrev();

				// A tail equal to mValidMRU is treated as nothing to evict.
				if (sd != SessionContext.mValidMRU) {// something to nuke

					nuke = ((DatabaseSessionData) sd.getSessionData()).getId();

					SessionContext.mValidLRU.getPrev().remove();
				}
			}

			// only remove what exists
			if (nuke != null) {
				// A null result means the victim was not in the parent table, so it is removed
				// from the overflow table.
				Object result = super.remove(nuke);

				if (result == null) { // it was in the oflow table
					DatabaseSessionContext.oflowSessionTbl.remove(nuke); // Remove session from oflow table
				}
			}
			try {
				// try again to force the insert.
				super.put(key, val);
				success = true;
			} catch (TooManySessionsException seMax) {
			}

			// Without overflow mode, an entry that still does not fit is not stored in either
			// table.
			if (DatabaseSessionContext.sessionOverflow) {
				if (!success) { // still no room, keep it in the oflow table
					DatabaseSessionContext.oflowSessionTbl.put(key, val);
				}
			}
		} // catch end

		// The entry is linked even when it was already linked, which moves it to the most recently
		// used end.
		synchronized (SessionContext.mValidLRU) {
			((SessionData) val).getValidList().insertAfter(SessionContext.mValidMRU);
		}
	}

	/**
	 * Also true for a key held only in the overflow table, so callers see both tables as one.
	 */
	boolean superContainsKey(Object obj) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:superContainsKeyBH");
		boolean returnCode = super.containsKey(obj);

		// containsKey returned true don't search oflow table
		if (returnCode)
			return returnCode;

		// check for a session overflow
		if (DatabaseSessionContext.sessionOverflow && DatabaseSessionContext.oflowSessionTbl.size() > 0) {
			returnCode = DatabaseSessionContext.oflowSessionTbl.containsKey(obj);

		} else {
			// oflow empty don't look
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * Returns the parent's keys directly when overflow is off or empty. Otherwise it returns an
	 * enumeration that yields this table's keys and then the overflow table's keys.
	 */
	Enumeration superKeys() {

		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:superKeys");

		// Do we have any in the oflow table
		if (!DatabaseSessionContext.sessionOverflow || DatabaseSessionContext.oflowSessionTbl.size() == 0) {
			// With no overflow entries, the parent enumeration alone covers every key.
			return super.keys();
		} else {
			// Enumerates the in-memory table first, then the oflow table
			return new Enumeration() {
				// The overflow keys are only reached after this enumeration has no more elements.
				Enumeration propEnum = keys();
				Enumeration overflowEnum = DatabaseSessionContext.oflowSessionTbl.keys();

				public boolean hasMoreElements() {

					if (propEnum.hasMoreElements()) {
						return true;
					}

					if (DatabaseSessionContext.sessionOverflow) {

						if (overflowEnum.hasMoreElements()) {
							return true;
						}
					}

					return false;
				}

				public Object nextElement() {
					Object tmpObj = null;

					// First try to get next from the in-memory table
					try {
						tmpObj = propEnum.nextElement();
					} // exhausted, try the Overflow table
					catch (NoSuchElementException altacEx) {

						// If overflow mode was turned off or the table emptied during the
						// iteration, the parent's NoSuchElementException is rethrown.
						if (DatabaseSessionContext.sessionOverflow && DatabaseSessionContext.oflowSessionTbl.size() > 0) {
							try {
								tmpObj = overflowEnum.nextElement();
							} catch (NoSuchElementException invalidEx) {
								throw invalidEx;
							}
						} else { // the Oflow table is empty so it should all be exhausted
							throw altacEx;
						}
					}

					return tmpObj;
				}
			};
		}
	}

	/**
	 * Clears both tables. The LRU list is not changed here.
	 */
	void superClear() {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtable:superClear");

		super.clear();
		DatabaseSessionContext.oflowSessionTbl.clear();
	}

	static String getCollectionName(String url) {
		String collName = null;

		if (url == null) {
			return as400_collection;
		}
		collName = url;
		// Trim off any Specifications
		int j = collName.indexOf(";");
		// Cuts off the property list that starts at the first semicolon.
		if (j != -1) {
			collName = collName.substring(0, j);
		}
		// Trim off prefix to collection
		int i = collName.indexOf("//");
		// Removes the scheme and the double slash, leaving host/collection.
		if (i != -1) {
			collName = collName.substring(i + 2);
		}

		// Trim off anything in front of the slash
		i = collName.indexOf("/");
		if (i == -1) { // no explicit collection, use the default
			return as400_collection;
		}
		collName = collName.substring(i + 1);
		// Use default if nothing follows the slash
		if (collName.length() == 0) {
			return as400_collection;
		}
		return collName;
	}

	/**
	 * Rewrites the shared static SQL so statements target QEJBSESSON.sessions. It has to run
	 * before those strings are prepared, which createTable arranges during construction. Strings
	 * not reassigned here keep the unqualified sessions name.
	 */
	static void createAS400SQLStrings() {
		String qual = "QEJBSESSON.sessions";
		getAll = new StringBuffer().append("select ").append(varList).append(" from ").append(qual).toString();
		getAllBase = new StringBuffer().append(getAll).append(" where id = propid ").toString();
		getOne = new StringBuffer().append(getAll).append(" where id = ? and propid = ?" + " for update").toString();
		// On AS400 the last access base sets lastaccess, so asyncUpdate keeps the
		// three-parameter shape: lastaccess, id, propid.
		upBaseAcc = new StringBuffer().append("update ").append(qual).append(" set ").append(lastAccCol).append(equals).toString();
		upBase = new StringBuffer().append("update ").append(qual).append(" set ").toString();
		asyncUpdate = new StringBuffer().append(upBaseAcc).append(upId).toString();
		insNoProp = new StringBuffer().append("insert into ").append(qual).append(" (").append(varList).append(") values (?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, NULL)").toString();
		insSm = new StringBuffer().append("insert into ").append(qual).append(" (").append(varList).append(")" + "     values (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL)").toString();
		insMed = new StringBuffer().append("insert into ").append(qual).append(" (").append(varList).append(")" + "    values (?, ?, ?, ?, ?, ?, ?, ?, NULL, ?, NULL)").toString();
		insLg = new StringBuffer().append("insert into ").append(qual).append(" (").append(varList).append(")" + "    values (?, ?, ?, ?, ?, ?, ?, ?, NULL,NULL, ?)").toString();
		delOldSm = new StringBuffer().append("update ").append(qual).append(" set ").append(smallCol).append(" = NULL where current of ").toString();
		delOldMed = new StringBuffer().append("update ").append(qual).append(" set ").append(medCol).append(" = NULL where current of ").toString();
		delOldLg = new StringBuffer().append("update ").append(qual).append(" set ").append(lgCol).append(" = NULL where current of ").toString();
		delOldSmCache = new StringBuffer().append("update ").append(qual).append(" set ").append(smallCol).append(" = NULL where id = ? and propid = ? ").toString();
		delOldMedCache = new StringBuffer().append("update ").append(qual).append(" set ").append(medCol).append(" = NULL where id = ? and propid = ? ").toString();
		delOldLgCache = new StringBuffer().append("update ").append(qual).append(" set ").append(lgCol).append(" = NULL where id = ? and propid = ? ").toString();
		delOne = new StringBuffer().append("delete from ").append(qual).append(" where id = ?").toString();
		delOneLocked = new StringBuffer().append("delete from ").append(qual).append(" where current of ").toString();
		delNukerPre = new StringBuffer().append("delete from ").append(qual).append(" where id in (select id from ").append(qual).append(" where listenercnt = 0 and maxinactivetime >= 0 and (")
				.toString();
		delApp = new StringBuffer().append("delete from ").append(qual).append(" where id in (select id from ").append(qual).append(" where appname = ?)").toString();
		selNukerPre = new StringBuffer().append("select id from ").append(qual).append(" where appname = ? and listenercnt > 0 and maxinactivetime >= 0 and (").toString();
		findOne = new StringBuffer().append("select id from ").append(qual).append(" where id = ?").toString();
		getProp = new StringBuffer().append("select small, medium, large from ").append(qual).append(" where id = ? and propid = ?").toString();
		delProp = new StringBuffer().append("delete from ").append(qual).append(" where id = ? and propid = ?").toString();
		insSmProp = new StringBuffer().append("insert into ").append(qual).append(" (id, propid, small) values (?, ?, ?)").toString();
		insMedProp = new StringBuffer().append("insert into ").append(qual).append(" (id, propid, medium) values (?, ?, ?)").toString();
		insLgProp = new StringBuffer().append("insert into ").append(qual).append(" (id, propid, large) values (?, ?, ?)").toString();
		readCreate = new StringBuffer().append("select ").append(createCol).append(" from ").append(tableName).append(" for read only ").toString();
		readMaxInact = new StringBuffer().append("select ").append(maxInactCol).append(" from ").append(tableName).append(" for read only ").toString();
		readAppname = new StringBuffer().append("select ").append(appCol).append(" from ").append(tableName).append(" for read only ").toString();
		readUsername = new StringBuffer().append("select ").append(userCol).append(" from ").append(tableName).append(" for read only ").toString();
		readListen = new StringBuffer().append("select ").append(listenCol).append(" from ").append(tableName).append(" where id = ? and propid = ? ").append(" for read only ").toString();
	}

	/**
	 * Reads small first and falls back to medium only when small is null. Large is not read,
	 * because the Oracle limits never send data there. An empty or missing array returns null. Any
	 * error is logged and sets exceptionOccurred, and the method returns whatever had been read.
	 */
	private Object oracleGetValue(ResultSet rs, DatabaseSessionData sess) {
		Object returnObject = null;
		ObjectInputStream ois = null;
		BufferedInputStream bis = null;
		ByteArrayInputStream bai = null;
		byte[] oracleStream;

		try {
			// read from small, fall back to medium
			oracleStream = rs.getBytes(smallCol);
			// A null small column means the data was written to medium, since the write path sets
			// the columns not chosen to NULL.
			if (oracleStream == null) {
				oracleStream = rs.getBytes(medCol);
			}
			if ((oracleStream != null) && (oracleStream.length > 0)) {
				bai = new ByteArrayInputStream(oracleStream);
				bis = new BufferedInputStream(bai);
				ois = sess.mAppParms.getAppClassLoader().getObjectInputStream(bis);
				returnObject = ois.readObject();
				ois.close();
				bis.close();
				bai.close();

			}
		} catch (Throwable ex) {
			System.err.println("Exception occurred " + sess.toString() + "");
			sess.exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashTable.BackedHashtable.getValueErrBH",
					"BackedHashtable: problem occurred reading in a single object of the application data for a session from the database"), ex);
			ex.printStackTrace();
		}
		return returnObject;
	}

	/**
	 * The order of steps matters here. getDataSource must set the static data source first,
	 * because initConnPool and every later call get their connections through getConnection, which
	 * returns null without it.
	 */
	public BackedHashtable(DatabaseSessionContext parent, SessionContextParameters scp) {
		super(DatabaseSessionContext.tableSize);
		bhSessionContext = parent;
		bhSessionContextParams = scp;
		// Replaces the shared queue, so updates queued by an earlier instance and not yet written
		// no longer appear in it.
		asyncUps = new Hashtable<String, Long>(DatabaseSessionContext.tableSize);

		// Also sets the static dataSource used by every instance.
		getDataSource();
		initConnPool(bhSessionContextParams);
	}

}
