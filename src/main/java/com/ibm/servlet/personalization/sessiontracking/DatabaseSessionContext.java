/*
 * Keeps an application's HTTP sessions in a database-backed session table and runs the periodic
 * invalidation pass. initializeParameters copies configuration into static fields, and
 * createBackedHashtable uses them to pick a plain or multirow BackedHashtable, which the other
 * methods reach by casting mSessions. On the invalidator thread, performInvalidation first drops
 * expired cached entries. It then reads two gate rows in the session table, one keyed by the
 * application name and one named nuker, to decide whether this pass scans for expired stored
 * sessions and whether it runs the table's own invalidations. The scan is computeInvalidList,
 * which fills mInvalidateList from pollForInvalids over nukerCon, followed by processInvalidList,
 * which deletes each row and invalidates the session.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.dbm.jdbcext.StaleConnectionException;
import com.ibm.ejs.ras.Tr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/* ****************************************************************************************************************
   This is the context for sessions who are tracking on a database 
**************************************************************************************************************** */
public class DatabaseSessionContext extends SessionContext
{

	// jdbc driver properties used for connection pooling -
	// these should move to the parms class
	static String db2id = null;
	static String db2pwd = null;
	static String db2url = null;
	static int connectionSize;

	/**
	 * Static and shared by every context of this class; it picks BackedHashtableMR and adds the
	 * second delete in processInvalidList.
	 */
	static boolean usingMultirow = false;

	// whether or not to cache session objects
	static boolean mCacheEnabled = true;

	static int smallColSize;
	static int mediumColSize;
	static int largeColSize;

	// oracle-specific
	static boolean usingOracle = false;

	// asynchronous updates
	static boolean asyncUpd = false;

	// connection error(s)
	public final static int CONNECTION_NONE = -260;
	/**
	 * Both codes are negative, so neither can be mistaken for a count from computeInvalidList;
	 * processInvalidList treats either one as nothing to do.
	 */
	public final static int STALE_CONNECTION = -1224;

	//invalidate list
	DatabaseSessionData mInvalidateList[] = new DatabaseSessionData[32];
	
	// self
	private DatabaseSessionContext self;

	// connection from the nuker thread; no initializer, which would run after the super constructor has
	// started that thread and wipe the connection of its first pass
	protected Connection nukerCon;

	/* **************************************************************************************************************
	   updates the cache id of the newly created session
	************************************************************************************************************** */
	void insertSessionOnCreation(String id, SessionData sd)
	{
		if( SessionContext.entryEnabled )
			Tr.entry(SessionContext.tc, "DatabaseSessionContext:insertSessionOnCreation");

		((BackedHashtable)mSessions).updateCacheId((DatabaseSessionData)sd);

	} // end method --------------------------------------------------------------------------------------------------


	/* **************************************************************************************************************
	   creates a database session data object and returns that object
	************************************************************************************************************** */
	IHttpSession createSessionData(String ID)
	{

		if( SessionContext.entryEnabled )
			Tr.event(SessionContext.tc, "DatabaseSessionContext:createSessionData");

		return new DatabaseSessionData(this,ID);
	
	}

	/* *****************************************************************************************************
		returns a string that will be attached to the CR.
		**************************************************************************************************** */
	public String toHTML() {
		StringBuffer retBuff = new StringBuffer();

		retBuff.append(super.toHTML());

		retBuff.append("<b>  using multirow</b> : ").append(usingMultirow).append("<BR>").append(
			"<b>  using cache</b> : ").append(mCacheEnabled).append("<BR>").append("<b>  using async update </b> : ").append(
			asyncUpd).append("<BR>").append("<BR>");

		return retBuff.toString();
	}

	public void sync(HttpSession hs) {

		if( SessionContext.entryEnabled )
			Tr.event(SessionContext.tc, "DatabaseSessionContext:sync");

		DatabaseSessionData sessData = (DatabaseSessionData) hs;

		// The session is put back into the backed table under its id before the base sync runs.
		mSessions.put(hs.getId(), hs);

		super.sync(hs);
	}

    /* ****************************************************************************************************************
       is cache enabled flag - used by getSession, always true
	**************************************************************************************************************** */
	boolean isCacheEnabled()
	{
		if( SessionContext.entryEnabled )
			Tr.entry(SessionContext.tc, "DatabaseSessionContext:isCacheEnabled");

		// The static mCacheEnabled flag is not consulted; callers get true whatever it holds.
		return true;
	}

	void initializeParameters ()
	{
		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionContext:initializeParameters");

		super.initializeParameters();

		try {
			// These fields are static, so the last context to initialize sets them for all
			// database contexts; if a getter throws, the fields after it keep their earlier
			// values.
			usingMultirow = mParams.usingMultirow();
			// Caching is forced on regardless of configuration.
			mCacheEnabled = true;

			asyncUpd = mParams.getEnableAsyncUpd();

			db2id = mParams.getSessionDBID();
			db2pwd = mParams.getSessionDBPWD();
			db2url = mParams.getSessionDBURL();
			connectionSize = mParams.getConnectionSize();

		} catch (Throwable t)
		{
			Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionContext.paramError", "DatabaseSessionContext:initalizeParameters - problem access configuration parameters"), t);
			t.printStackTrace();
		}

	} // end method --------------------------------------------------------------------------------------------------

    /* ****************************************************************************************************************
       creates and returns the backed hashtable for the database impl, multirow if configured.
	   overridden by the EJB impl.
	**************************************************************************************************************** */
	BackedHashtable createBackedHashtable ()
	{
		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionContext:createBackedHashtable");

		// Reads the static flag set in initializeParameters, so the table kind follows the last
		// loaded configuration.
		if (usingMultirow)
			return new BackedHashtableMR(this,mParams);
		else
			return new BackedHashtable(this,mParams);

	} // end method --------------------------------------------------------------------------------------------------


    /* ****************************************************************************************************************
       creates and returns the session table, which is the backed hashtable
	**************************************************************************************************************** */
	Dictionary createSessionTable ()
	{

		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionContext:createSessionTable");

		Dictionary rVal = null;

		// The Dictionary returned is the BackedHashtable itself; other methods here rely on
		// mSessions being one when they cast it.
		rVal = createBackedHashtable();

		return rVal;

	} // end method --------------------------------------------------------------------------------------------------


	boolean doOverflow() {
		return false;
	} // end method --------------------------------------------------------------------------------------------------

    /* ****************************************************************************************************************
       compute the invalid list and return the total number of invalids in the session pool 
	**************************************************************************************************************** */
	int computeInvalidList()
	{

		if( SessionContext.entryEnabled )
			Tr.event(SessionContext.tc, "DatabaseSessionContext:computeInvalidList");

		// Without the connection opened by performInvalidation there is nothing to poll, so the
		// pass counts zero invalids.
		if (nukerCon == null)
			return 0;

		int badCount = 0;

		try {

			nowTime = System.currentTimeMillis();
			for (Enumeration e = loopThruSessions(); e.hasMoreElements();)
			{
				DatabaseSessionData sd = (DatabaseSessionData)e.nextElement();

				// Each polled session is attached to this context and its parameters before it is
				// queued, since processInvalidList will invalidate it.
				sd.initSession(this, scAppParms, scEpmData, scEnableEpm);

				// The list doubles when full, e.g. the 33rd session turns 32 slots into 64. It
				// never shrinks, and only the first badCount entries belong to this pass; later
				// slots may still hold sessions from earlier passes.
				if (badCount >= mInvalidateList.length ){
					DatabaseSessionData[] newList = new DatabaseSessionData[mInvalidateList.length * 2];
					System.arraycopy(mInvalidateList, 0, newList, 0, mInvalidateList.length);
					mInvalidateList = newList;
				}

				mInvalidateList[badCount++] = sd;
			}
		} catch (StaleConnectionException SCE){
			// A stale connection aborts the whole scan and returns the sentinel instead of a
			// partial count, so processInvalidList does nothing.
			return STALE_CONNECTION;
		}

		return badCount;

	} // end method --------------------------------------------------------------------------------------------------


	/* ****************************************************************************************************************
	   for the DB case, is able to find the sessions for a given application using the new primary index 
	**************************************************************************************************************** */
	Enumeration loopThruSessions( ) throws StaleConnectionException
	{

		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionContext:loopThruSessions");

		String appName = null;
		try {
			appName = scAppParms.getAppName();
		} catch (SessionApplicationParameterException SAPE) {
			// the app name stays null
		}

		// pollForInvalids runs on the invalidator's connection, so nukerCon must already be set,
		// as performInvalidation does before calling the scan; a null app name is passed through
		// as is.
		return ((BackedHashtable)mSessions).pollForInvalids(appName,nukerCon);

	} // end method --------------------------------------------------------------------------------------------------

    /* ****************************************************************************************************************
       processes the invalid list
	**************************************************************************************************************** */
	void processInvalidList(int invalidCount, Connection con )
	{
		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionContext:processInvalidList");
		if (invalidCount == STALE_CONNECTION)
			return;
		if (invalidCount == CONNECTION_NONE)
			return;

		// One timestamp is taken for the whole batch and built into every delete statement.
		nowTime = System.currentTimeMillis();
		for (int i = 0; i < invalidCount; i++) {
			String id = mInvalidateList[i].getId();
			DatabaseSessionData sd = mInvalidateList[i];
			PreparedStatement ps = null;
			try {
				sd.setNew(false);

				sd.getSwappableListeners();

				StringBuffer sb = new StringBuffer();
				ps = null;
				// delete the primary row of the session
				{
					// The statement text is the table's prefix, the batch time and a suffix, with
					// the session id bound to both placeholders.
					sb.append(BackedHashtable.delPrimaryListRowPre).append(nowTime).append(BackedHashtable.delPrimaryRowPost);
					ps = con.prepareStatement(sb.toString());
					ps.setString(1, id);
					ps.setString(2, id);
				}
				int rc = ps.executeUpdate();
				ps.close();

				// Only a delete that matched a row goes on to invalidate; when it matched none,
				// the session is left untouched in this pass.
				if (rc > 0) {
					// Set before invalidate so that removeSessionFromTable returns early instead
					// of removing the session from the table and store again.
					sd.nukedByInvalidator = true;
					sd.invalidate();
					// In multirow mode the session's remaining rows are deleted with delOne after
					// the primary row.
					if (usingMultirow) {
						ps = con.prepareStatement(BackedHashtable.delOne);
						ps.setString(1, id);
						ps.executeUpdate();
						ps.close();
					}
				}
			} catch (Exception e) {
				// On any failure the statement is closed, the connection is rolled back and the
				// loop goes on with the next session.
				if (ps != null) {
					try { ps.close(); } catch (SQLException ce) {}
				}
				e.printStackTrace();
				Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionContext.invalidateError", "DatabaseSessionContext:processInvalidList - problem invalidating session"), e);

				try {con.rollback();} catch (SQLException sqlE) {
					Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionContext.invalidateError", "DatabaseSessionContext:processInvalidList - problem invalidating session"), sqlE);
				}
			}
		}

	} // end method --------------------------------------------------------------------------------------------------


    /* ****************************************************************************************************************
       executed by nuker parent 
	 *
	 * WARNING:: this method is called by the nuker thread ( the invalidator thread )
	**************************************************************************************************************** */
	void performInvalidation()
	{

		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "DatabaseSessionContext:performInvalidations");

		// This local nowTime shadows the field; computeInvalidList and processInvalidList refresh
		// the field separately.
		long nowTime = System.currentTimeMillis();
		Vector remVect = new Vector();

		// This first loop works only on cached entries through the super accessors and leaves
		// stored rows alone.
		Enumeration ses = ((BackedHashtable)mSessions).superKeys();

		String sKey = null;
		DatabaseSessionData s = null;

		while (ses.hasMoreElements()) {
			sKey = (String) ses.nextElement();
			s = (DatabaseSessionData) ((BackedHashtable)mSessions).superGet(sKey);
			// A max inactive interval of -1 marks a session that never expires, so it is skipped.
			if ((s == null) || (s.getMaxInactiveInterval() == -1))
				continue;
			// The interval is in seconds: with 1800, a session last used 1,800,000 ms or more
			// before now has expired.
			boolean mii = s.getLastAccTime() <= (nowTime - (1000L * s.getMaxInactiveInterval()));
			if (mii) {
				remVect.addElement(s.getId());
			}
		}
		// Expired ids are collected first and removed afterwards, so the key enumeration is not
		// changed while it is being walked.
		Enumeration re = remVect.elements();
		while (re.hasMoreElements()) {
			String sKey1 = (String) re.nextElement();
			((BackedHashtable)mSessions).superRemove(sKey1);
		}

		String appName = null;
		try {
			// A failure leaves the app name null, and that value is then used as both id and
			// propid of the application gate row.
			appName = scAppParms.getAppName();
		} catch (Exception E1) {
		}
		boolean checkInvalid = false;
		boolean doInvalidations = false;
		ResultSet rs1 = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps = null;

		try {

			// Kept in the field so that computeInvalidList and loopThruSessions can use the same
			// connection.
			nukerCon = BackedHashtable.getConnection();

			if (nukerCon == null) {
				// There is no connection to close, so returning before closeConnection loses
				// nothing.
				return;
			}

			// do updates
			if (asyncUpd) {
				((BackedHashtable)mSessions).handleAsyncUpdates(nukerCon);
			}

			// The gate rows below are read "for update" and updated "where current of" the
			// cursor, which needs the cursor to stay open: auto-commit is off until they are done.
			nukerCon.setAutoCommit(false);

			// check invalid conditions
			if (usingOracle || BackedHashtable.usingSybase) {
				// Oracle and Sybase read the application gate row without a row lock and later
				// update it by key instead of through the cursor.
				String query = "select lastaccess from " + BackedHashtable.tableName + " where id = ? and propid = ?";
				ps1 = nukerCon.prepareStatement(query);
				ps1.setString(1, appName);
				ps1.setString(2, appName);

			} else {
				// Other databases lock the gate row, so another connection reading it for update
				// waits until this transaction commits.
				String query = "select lastaccess from " + BackedHashtable.tableName + " where id = ? and propid = ?" + " " + "for update of lastaccess";
				ps1 = nukerCon.prepareStatement(query);
				ps1.setString(1, appName);
				ps1.setString(2, appName);

			}
			rs1 = ps1.executeQuery();
			if (rs1.next()) {
				long la = rs1.getLong("lastaccess");
				// The row holds the time of the last scan. With a poll interval of 60 s, a row
				// stamped 90,000 ms ago gives 90,000 > 60,000, so this pass scans and restamps the
				// row with now.
				if (nowTime - (1000L * mInvalidationCheckPollInterval) > la) {
					checkInvalid = true;
					if (usingOracle || BackedHashtable.usingSybase) {
						String update = null;
						update = "update " + BackedHashtable.tableName + " set lastaccess = ? where id = ?" + " and propid = ?";
						ps = nukerCon.prepareStatement(update);
						ps.setLong(1, nowTime);
						ps.setString(2, appName);
						ps.setString(3, appName);
						ps.executeUpdate();
					} else {
						String update = null;
						update = "update " + BackedHashtable.tableName + " set lastaccess = ?" + " where current of " + rs1.getCursorName();
						ps = nukerCon.prepareStatement(update);
						ps.setLong(1, nowTime);
						ps.executeUpdate();
					}

				} else {
					checkInvalid = false;
				}
			} else {
				// no row for the application yet, create it
				String ins = "insert into " + BackedHashtable.tableName + " " + "(id, propid, lastaccess, maxinactivetime) values (?, ?, ?, ?) ";
				ps = nukerCon.prepareStatement(ins);
				ps.setString(1, appName);
				ps.setString(2, appName);
				ps.setLong(3, nowTime);
				ps.setInt(4, -1);
				ps.executeUpdate();
			}

			// Statements are closed and the variables cleared so they can be reused for the second
			// gate row.
			rs1.close();
			ps1.close();
			if (ps != null)
				ps.close();
			ps = null;
			rs1 = null;
			ps1 = null;

			// check do invalidation flag
			if (usingOracle == false) {

				// The nuker row gates doInvalidations in the same way, but here only Oracle skips
				// the locking read and updates by key; Sybase takes the cursor path.
				String query = "select lastaccess from " + BackedHashtable.tableName + " where id = ? and propid = ? for update of lastaccess";
				ps1 = nukerCon.prepareStatement(query);
				ps1.setString(1, "nuker");
				ps1.setString(2, "nuker");
			}
			else {
				String query = "select lastaccess from " + BackedHashtable.tableName + " sessions where id = ? and propid = ?";
				ps1 = nukerCon.prepareStatement(query);
				ps1.setString(1, "nuker");
				ps1.setString(2, "nuker");
			}

			rs1 = ps1.executeQuery();
			if (rs1.next()) {
				long la = rs1.getLong("lastaccess");
				if (nowTime - (1000L * mInvalidationCheckPollInterval) > la) {
					doInvalidations = true;
					if (usingOracle == false) {
						String update = "update " + BackedHashtable.tableName + " set lastaccess = ?" + " where current of " + rs1.getCursorName();
						ps = nukerCon.prepareStatement(update);
						ps.setLong(1, nowTime);
						ps.executeUpdate();
					} else {
						String update = "update " + BackedHashtable.tableName + " set lastaccess = ? where id = ? and propid = ?";
						ps = nukerCon.prepareStatement(update);
						ps.setLong(1, nowTime);
						ps.setString(2, "nuker");
						ps.setString(3, "nuker");
						ps.executeUpdate();
					}

				} else {
					doInvalidations = false;
				}
			} else {
				// no nuker row yet, create it
				String ins = "insert into " + BackedHashtable.tableName + " " + "(id, propid, lastaccess, maxinactivetime) values (?, ?, ?, ?) ";
				ps = nukerCon.prepareStatement(ins);
				ps.setString(1, "nuker");
				ps.setString(2, "nuker");
				ps.setLong(3, nowTime);
				ps.setInt(4, -1);
				ps.executeUpdate();
			}

			rs1.close();
			ps1.close();
			if (ps != null)
				ps.close();
			ps = null;
			rs1 = null;
			ps1 = null;

			// Committing releases the gate-row locks before the longer work below. With
			// auto-commit back on, each per-session delete commits on its own.
			nukerCon.commit();
			nukerCon.setAutoCommit(true);

			// Each step runs only if its gate row was overdue, and it runs after the commit, so
			// the locks are not held during the scan.
			if (checkInvalid) {
				processInvalidList(computeInvalidList(),nukerCon);
			}

			if (doInvalidations) {
				((BackedHashtable)mSessions).doInvalidations(nukerCon);
			}

		} catch (Throwable t1) {
			// Any failure rolls back gate-row changes not yet committed, and errors from the
			// rollback itself are ignored.
			t1.printStackTrace();
			Tr.error(SessionContext.tc, " ", t1);
			try {
				nukerCon.rollback();
			} catch (Throwable t2) {}
		}

		// Reached after success or a caught failure, so the connection is closed on both paths;
		// only the early return above skips it.
		BackedHashtable.closeConnection(nukerCon);

	} // end method --------------------------------------------------------------------------------------------------

	/*
	   Removes the session from our internal table and from the backing store,
	   unless the invalidator already removed it.
	  */
	void removeSessionFromTable(SessionData sess)
	{
		if( SessionContext.entryEnabled )
			Tr.entry(SessionContext.tc, "DatabaseSessionContext:removeSessionFromTable");
		if (((DatabaseSessionData)sess).nukedByInvalidator) 
			return;

		super.removeSessionFromTable(sess);

		((BackedHashtable)mSessions).removeSessions((DatabaseSessionData)sess);
	} // end method --------------------------------------------------------------------------------------------------

	void setAppParmsAfterReload(SessionApplicationParameters scAP)
	{
		super.setAppParmsAfterReload(scAP);
	} // end method --------------------------------------------------------------------------------------------------

	/* 
	   reloads the base context, then the backed hashtable for the application
	 */
	public void reload()
	{
		// The base context reloads first, then the backed table for the current app name; if the
		// name cannot be read, the table reload is skipped without a message.
		super.reload();
		try {
			((BackedHashtable)mSessions).reload(scAppParms.getAppName());
		} catch (SessionApplicationParameterException ex) {
		}

	} // end method --------------------------------------------------------------------------------------------------

	public String toString()
	{
		StringBuffer lBuffer = new StringBuffer(super.toString());

		// The password is masked with asterisks unless it is null; the invalidate list prints as
		// an array reference, not its contents.
		lBuffer.append("").
		append("db id : ").append(db2id).append("\n").
		append("db pwd : ").append(db2pwd == null ? "null" : "********").append("\n").
		append("db url : ").append(db2url).append("\n").
		append("connection pool size : ").append(connectionSize).append("\n").
		append("using multirow : ").append(usingMultirow).append("\n").
		append("using cache : ").append(mCacheEnabled).append("\n").
		append("last invalidate list : ").append(mInvalidateList).append("\n");

		return lBuffer.toString();
	} // end method --------------------------------------------------------------------------------------------------

	public DatabaseSessionContext( SessionContextParameters scPM, SessionApplicationParameters scAM, SessionTrackingEPMApplicationData scE )
	{

		super(scPM, scAM, scE);

		self = this;

	} // end constructor --------------------------------------------------------------------------------------------------

} // end class definition
