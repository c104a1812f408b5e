package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;
import com.ibm.servlet.util.SimpleHashtable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSessionBindingListener;

/**
 * Session data backed by a database. Values live in the superclass tables. This class loads fields
 * lazily and records what must be written back: changed and removed property ids, and the user,
 * max inactive interval and listener count write flags. Property ids are stored flat, or per
 * thread name when multirow is in use.
 */
public class DatabaseSessionData extends SessionData {

    static final int NONE = 0;
    static final int SMALL = 1;
    static final int MEDIUM = 2;
    static final int LARGE = 3;
    static final String initialCacheId = "0001";

    boolean listenCntHit;
    boolean userWriteHit;
    boolean maxInactWriteHit;
    SimpleHashtable appDataChanges;
    SimpleHashtable appDataRemovals;
    short listenerCnt = 0;
    int buflen;
    byte[] objbuf;
    StringBuffer update;

    boolean cached;
    String cacheId; // cacheable id prepended to session token
    boolean cacheIdUpdated; // true if cacheId was updated
    String lockId;
    boolean syncFromServlet; // set when sync() is called
    boolean calledFillAppData;
    boolean gotAppDataThisRequest; // set when swappable data is read while
    // the session is cached
    boolean exceptionOccurred; // set when a database access fails
    int col;
    boolean nukedByInvalidator = false;

    public DatabaseSessionData(DatabaseSessionContext mgr, String id) {
        super(mgr, id);
    }

    public DatabaseSessionData() {
        super();
    }

    /**
     * getCreationTime method - for DatabaseSessionData reads the creation
     * time from the database when it is not yet known in memory
     * 
     * @return long
     */
    public synchronized long getCreationTime() {

        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getCreationTime");

        String id = this.getId();
        long creationTime;
        Connection con = null;
        PreparedStatement pstmt;

        // A creation time of 0 means it has not been loaded. The database is queried only while it
        // is 0, and the value read is stored so later calls stay in memory. If no row is found, 0
        // is stored and the next call queries again.
        if ((creationTime = super.getCreationTime()) == 0) {
            try {

                con = BackedHashtable.getConnection();

                // With no connection, 0 is returned and nothing is stored, so a later call
                // retries.
                if (con == null) {
                    return 0;
                }

                ResultSet rslt = null;

                // Oracle and Sybase use their own query text. Every variant takes the session id
                // in two parameter positions.
                if ((DatabaseSessionContext.usingOracle)
                        || (BackedHashtable.usingSybase))
                    pstmt = con
                            .prepareStatement(BackedHashtable.readCreateOra);
                else
                    pstmt = con.prepareStatement(BackedHashtable.readCreate);

                pstmt.setString(1, this.getId());
                pstmt.setString(2, this.getId());

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getCreationTime - before qury "
                                    + id);
                rslt = pstmt.executeQuery();
                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getCreationTime - after qury  "
                                    + id);

                if (rslt.next()) {
                    // On AS/400 DB2 the column is read as a decimal with scale 1 and truncated by
                    // longValue, so 1234.0 becomes 1234.
                    if (!BackedHashtable.usingAS400DB2)
                        creationTime = rslt.getLong("creationtime");
                    else
                        creationTime = rslt.getBigDecimal("creationtime", 1)
                                .longValue();
                }

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getCreationTime - after rslt read  "
                                    + id);

                rslt.close();
                pstmt.close();

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getCreationTime - after commit  "
                                    + id);

                BackedHashtable.closeConnection(con);
                /*
                 * Update the variable to say the creation time has been
                 * retrieved
                 */
                this.setCreationTime(creationTime);
            } // try
            catch (SQLException e) {
                System.err.println("SQL Exception occurred " + this.toString());
                exceptionOccurred = true;
                e.printStackTrace();
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.getCreateErr",
                                        "DatabaseSessionData:  a problem occurred reading the creation time field from the database")
                                + this.toString(), e);
                try {
                    // A rollback failure is only logged; the caller still gets a return value.
                    con.rollback();
                } catch (Exception exc) {
                    Tr.error(
                            SessionContext.tc,
                            SessionContext
                                    .getString(
                                            "DatabaseSessionData.getCreateErr",
                                            "DatabaseSessionData:  a problem occurred reading the creation time field from the database")
                                    + this.toString(), exc);
                    exc.printStackTrace();
                }
                BackedHashtable.closeConnection(con);
            } catch (Exception e) {
                System.err.println("Exception Occurred " + this.toString());
                exceptionOccurred = true;
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.getCreateErr",
                                        "DatabaseSessionData:  a problem occurred reading the creation time field from the database")
                                + this.toString(), e);
                e.printStackTrace();
                BackedHashtable.closeConnection(con);
            }
        } // if super.getCreationTime() == 0
        return creationTime;
    } // method
    /**
     * getMaxInactiveInterval method - for DatabaseSessionData reads the
     * maximum inactive interval from the database when it is not yet known in
     * memory
     * 
     * @return int
     */

    synchronized public int getMaxInactiveInterval() {

        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getMaxInactiveInterval");

        String id = this.getId();
        int maxInactiveInterval;
        Connection con = null;
        ResultSet rslt = null;
        PreparedStatement pstmt;

        // As with creation time, 0 means not loaded. An interval that really is 0 is therefore
        // re-read from the database on every call.
        if ((maxInactiveInterval = super.getMaxInactiveInterval()) == 0) {
            try {
                con = BackedHashtable.getConnection();
                if (con == null) {
                    return 0;
                }

                if ((DatabaseSessionContext.usingOracle)
                        || (BackedHashtable.usingSybase))
                    pstmt = con
                            .prepareStatement(BackedHashtable.readMaxInactOra);
                else
                    pstmt = con.prepareStatement(BackedHashtable.readMaxInact);

                pstmt.setString(1, id);
                pstmt.setString(2, id);

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getMaxInactiveInterval - before qry  "
                                    + id);
                rslt = pstmt.executeQuery();
                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getMaxInactiveInterval - after qry  "
                                    + id);

                if (rslt.next()) {
                    maxInactiveInterval = rslt.getInt("maxinactivetime");
                }

                rslt.close();
                pstmt.close();

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getMaxInactiveInterval - before comm  "
                                    + id);

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getMaxInactiveInterval - after comm  "
                                    + id);

                BackedHashtable.closeConnection(con);
                // This uses the superclass setter rather than this class's setMaxInactiveInterval,
                // so a value loaded from the database does not set maxInactWriteHit and is not
                // marked to be written back.
                super.setMaxInactInterval(maxInactiveInterval);
            } // try
            catch (SQLException e) {
                System.err.println("SQL Exception occurred " + this.toString());
                exceptionOccurred = true;
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.getMaxInactErr",
                                        "DatabaseSessionData:  a problem occurred reading the maximum inactive interval field from the database")
                                + this.toString(), e);
                e.printStackTrace();
                try {
                    con.rollback();
                } catch (Exception exc) {
                    Tr.error(
                            SessionContext.tc,
                            SessionContext
                                    .getString(
                                            "DatabaseSessionData.getMaxInactErr",
                                            "DatabaseSessionData:  a problem occurred reading the maximum inactive interval field from the database")
                                    + this.toString(), exc);
                    exc.printStackTrace();
                }
                BackedHashtable.closeConnection(con);
            } catch (Exception e) {
                System.err.println("Exception Occurred " + this.toString());
                exceptionOccurred = true;
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.getMaxInactErr",
                                        "DatabaseSessionData:  a problem occurred reading the maximum inactive interval field from the database")
                                + this.toString(), e);
                e.printStackTrace();
                BackedHashtable.closeConnection(con);
            }
        } // if super.getMaxInactiveInterval() == 0
        return maxInactiveInterval;
    } // method
    /**
     * getAppName method - for DatabaseSessionData reads the application name
     * from the database when it is not yet known in memory
     * 
     * @return String
     */

    String getAppName() {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getAppName");

        String retVal = null;
        String id = this.getId();
        Connection con = null;
        ResultSet rslt = null;
        PreparedStatement pstmt;

        // Once a non-null name is cached, no further query is made.
        if (appName != null) {
            return appName;
        } // if appName != null
        else {
            try {

                con = BackedHashtable.getConnection();
                if (con == null) {
                    // With no connection, the name from the application parameters is returned but
                    // not cached.
                    return mManager.scAppParms.getAppName();
                }
                if ((DatabaseSessionContext.usingOracle)
                        || (BackedHashtable.usingSybase))
                    pstmt = con
                            .prepareStatement(BackedHashtable.readAppnameOra);
                else
                    pstmt = con.prepareStatement(BackedHashtable.readAppname);
                pstmt.setString(1, id);
                pstmt.setString(2, id);

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getAppName - before qry  "
                                    + id);
                rslt = pstmt.executeQuery();
                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc, "DatabaseSessionData:getAppName - after qry  ");

                if (rslt.next()) {
                    retVal = rslt.getString("appname");
                }

                rslt.close();
                pstmt.close();

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getAppName - before comm  "
                                    + id);

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getAppName - after comm  "
                                    + id);

                BackedHashtable.closeConnection(con);
                appName = retVal;
            } // try
            catch (SQLException e) {
                System.err.println("SQL Exception Occurred "
                        + this.toString());
                exceptionOccurred = true;
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.getAppNameErr",
                                        "DatabaseSessionData:  a problem occurred reading the application name field from the database")
                                + this.toString(), e);
                e.printStackTrace();
                try {
                    con.rollback();
                } catch (Exception exc) {
                    Tr.error(
                            SessionContext.tc,
                            SessionContext
                                    .getString(
                                            "DatabaseSessionData.getAppNameErr",
                                            "DatabaseSessionData:  a problem occurred reading the application name field from the database")
                                    + this.toString(), exc);
                    exc.printStackTrace();
                }
                BackedHashtable.closeConnection(con);
            } catch (Exception e) {
                System.err.println("Exception Occurred " + this.toString());
                exceptionOccurred = true;
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.getAppNameErr",
                                        "DatabaseSessionData:  a problem occurred reading the application name field from the database")
                                + this.toString(), e);
                e.printStackTrace();
                BackedHashtable.closeConnection(con);
            }
        } // end else (if appName == null) 
        // This is null when the read failed or found no name, and in that case appName stays null.
        return retVal;
    } // method
    /**
     * getUserName method - for DatabaseSessionData reads the user name from
     * the database when it is not yet known in memory
     * 
     * @return String
     */

    synchronized public String getUserName() {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getUserName");

        String retVal;
        String id = this.getId();
        Connection con = null;
        ResultSet rslt = null;
        PreparedStatement pstmt;

        if ((retVal = super.getUserName()) == null) {
            try {
                con = BackedHashtable.getConnection();
                if (con == null) {
                    // With no connection, "anonymous" is returned but not stored, so a later call
                    // retries.
                    return "anonymous";
                }
                if ((DatabaseSessionContext.usingOracle)
                        || (BackedHashtable.usingSybase))
                    pstmt = con
                            .prepareStatement(BackedHashtable.readUsernameOra);
                else
                    pstmt = con.prepareStatement(BackedHashtable.readUsername);
                pstmt.setString(1, id);
                pstmt.setString(2, id);

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getUserName - before qry  "
                                    + id);
                rslt = pstmt.executeQuery();
                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getUserName - after qry  "
                                    + id);

                if (rslt.next()) {
                    retVal = rslt.getString("username");
                }

                rslt.close();
                pstmt.close();

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getUserName - before comm  "
                                    + id);

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:getUserName - after comm  "
                                    + id);

                BackedHashtable.closeConnection(con);
                // This calls super.setUser directly, bypassing this class's setUser, so a name
                // loaded from the database does not set userWriteHit. If no row or a null name was
                // read, the stored value stays null and the next call queries again.
                super.setUser(retVal);
            } // try
            catch (SQLException e) {
                System.err.println("SQL Exception occurred " + this.toString());
                exceptionOccurred = true;
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.getUserErr",
                                        "DatabaseSessionData:  a problem occurred reading the user name field from the database")
                                + this.toString(), e);
                e.printStackTrace();
                try {
                    con.rollback();
                } catch (Exception exc) {
                    Tr.error(
                            SessionContext.tc,
                            SessionContext
                                    .getString(
                                            "DatabaseSessionData.getUserErr",
                                            "DatabaseSessionData:  a problem occurred reading the user name field from the database")
                                    + this.toString(), exc);
                    exc.printStackTrace();
                }
                BackedHashtable.closeConnection(con);
            } catch (Exception e) {
                System.err.println("Exception occurred " + this.toString());
                exceptionOccurred = true;
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.getAppNameErr",
                                        "DatabaseSessionData:  a problem occurred reading the application name field from the database")
                                + this.toString(), e);
                e.printStackTrace();
                BackedHashtable.closeConnection(con);
            }
        } // if super.getUser() == null
        return retVal;
    } // method
    /**
     * setUser method - over-rides SessionData, and calls upper layer method to
     * set userName
     * 
     * @param user
     *            String
     */
    void setUser(String user) {

        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:setUser");
        super.setUser(user);

        // The write flag is set under the session's monitor, after the superclass has stored the
        // name.
        synchronized (this) {
            userWriteHit = true;
        } // end SessionData: sync
    } // method
    /**
     * setMaxInactiveInterval method - over-rides SessionData, and calls upper
     * layer method to set maxInactiveTime
     * 
     * @param interval
     *            int
     */
    synchronized public void setMaxInactiveInterval(int interval) {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:setMaxInactiveInterval");
        super.setMaxInactiveInterval(interval);

        synchronized (this) {
            maxInactWriteHit = true;
        } // end SessionData: sync
    } // method

    /**
     * removeValue method - over-rides SessionData, removes the property from
     * the in memory session data and, for a session that is not new, records
     * the propId in the appDataRemovals table (per thread name when using
     * multirow).
     * 
     * @param propId
     *            String
     */

    synchronized public void removeValue(String propId)
            throws IllegalStateException {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:removeValue");
        if (SessionContext.debugEnabled)
            Tr.debug(SessionContext.tc, "DatabaseSessionData:removeValue - session "
                    + this.getId() + " prop id " + propId);

        // getValue may read from the database for a session that is not new, so a property held
        // only in the database is still found. A property found nowhere returns without recording
        // a removal.
        if (this.getValue(propId) == null) {
            if (SessionContext.debugEnabled)
                Tr.debug(SessionContext.tc, "DatabaseSessionData:removeValue - prop id "
                        + propId + " not in " + this.getId());
            return;
        }
        super.removeValue(propId);

        if (appDataRemovals == null) { // init table if needed
            if (SessionContext.debugEnabled)
                Tr.debug(SessionContext.tc,
                        "DatabaseSessionData:removeValue - init appDataRemovals "
                                + this.getId());
            appDataRemovals = new SimpleHashtable();
        }

        // A new session has nothing in the database, so no removal is recorded. The empty table is
        // still created.
        if (!isNew()) {
            if (DatabaseSessionContext.usingMultirow) {

                // store by thread name, then propId inside hashtable
                String tname = Thread.currentThread().getName();

                // Multirow layout: thread name maps to a table whose keys and values are both the
                // property id, so each thread's removals are kept apart.
                SimpleHashtable myChanges = (SimpleHashtable) appDataRemovals
                        .get(tname);
                if (myChanges == null) {
                    myChanges = new SimpleHashtable();
                    appDataRemovals.put(tname, myChanges);
                }

                if (SessionContext.debugEnabled)
                    Tr.debug(SessionContext.tc,
                            "DatabaseSessionData:removeValue - remove value for "
                                    + this.getId() + " and prop " + propId
                                    + " via thread " + tname);

                myChanges.put(propId, propId);
            } // if MR
            else // not MR, put removed value into table
            {
                appDataRemovals.put(propId, propId);
            } // end else - not MR
        } // if not new
    } // method

    /**
     * getSwappableData method - over-rides SessionData, and calls upper layer
     * method
     * 
     * @return table of swappable data for this session
     */
    Hashtable getSwappableData() {

        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getSwappableDataDB");

        // if swappable data is not in memory and the session is not a
        // valid new one, the data needs to be retrieved from the backing
        // store

        if ((mSwappableData == null || mSwappableData.isEmpty())
                && !(this.isValid() && this.isNew())) {
            // if session data is not new
            if (!DatabaseSessionContext.usingMultirow) {

                // getSwappableData called before get, load the
                // properties.

                if (!calledFillAppData)
                    fillAppData();
            } // if swapping and !multirow
        } // if swappable data is null
        else if (cached) {
            // The data was already in memory while the session is cached; the flag records that it
            // was used in this request.
            gotAppDataThisRequest = true;
        }

        return super.getSwappableData();
    } // method

    /**
     * getValue method: returns the value from the in-memory table if present.
     * Otherwise, for a session that is not new and whose property was not
     * removed by this thread, reads the value from the database and stores it
     * into the swappable data.
     * 
     * @param propId
     *            String
     * @return Object : the value, or null if not found
     */

    synchronized public Object getValue(String propId) throws IllegalStateException {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getValue");

        Object retVal = super.getValue(propId); // always checks super's hashtable
                                // first. if there, session data was
                                // found in mem

        if (SessionContext.debugEnabled)
            Tr
                    .event(
                            SessionContext.tc,
                            "DatabaseSessionData:getValue - retrieved object from in mem copy with id and value of "
                                    + propId + retVal);

        //    check if the property is in the in-memory hashtable. if it is, return it.

        if (retVal != null)

            return retVal;

        else {

            // A new session cannot have rows in the database, so a miss in memory returns null.
            if (!isNew()) { //new session can't be in db

                String tname = Thread.currentThread().getName();
                // In multirow mode, a property this thread removed earlier yields null without a
                // database read, so the removal is not undone by reloading the stored copy.
                if ((appDataRemovals != null)
                        && (appDataRemovals.get(tname) != null))

                    if (((SimpleHashtable) appDataRemovals.get(tname))
                            .get(propId) != null)
                        //property was removed
                        return retVal;

                // get value from DB, put it into the in-mem hashtable

                retVal = ((BackedHashtable) mManager.mSessions).getValue(propId,
                        this);

                if (retVal != null) {
                    // The value read is cached in the swappable table so the next call is served
                    // from memory. In single-row mode, getSwappableData may first load every value
                    // through fillAppData when that table is empty.
                    getSwappableData().put(propId, retVal);
                }
            } // if data not new

        } //else - property not in-mem
        if (SessionContext.debugEnabled)
            Tr
                    .event(
                            SessionContext.tc,
                            "DatabaseSessionData:getValue -retrieved object from db with id and value of  "
                                    + propId + retVal);

        return retVal;
    } // method

    /**
     * putValue method: stores the property id and object into the in-memory
     * hashtable and, for swappable data, records the change so that it is
     * written to the database
     * 
     * @param propId
     *            String
     * @param value
     *            Object
     */

    synchronized public void putValue(String propId, Object value) {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:putValue");

        if (SessionContext.debugEnabled)
            Tr
                    .event(
                            SessionContext.tc,
                            "DatabaseSessionData:putValue - storing id object pair of with swappability of "
                                    + propId
                                    + value
                                    + isSwappableData(value));

        // If the property id or value is null need not do anything

        if ((propId == null) || (value == null)) {
            // A null id or value is ignored. It neither stores nor removes anything, and an
            // existing value stays.
            return;
        }

        if (appDataChanges == null) { // init table if needed
            if (SessionContext.debugEnabled)
                Tr.debug(SessionContext.tc,
                        "DatabaseSessionData:putValue - init appDataChanges");
            appDataChanges = new SimpleHashtable();

        } // end init

        // check if object is swap-able type before recording the change

        if (isSwappableData(value)) {
            if (!isNew()) {

                if (DatabaseSessionContext.usingMultirow) {

                    // store by thread name, then propId inside hashtable
                    String tname = Thread.currentThread().getName();

                    SimpleHashtable myChanges = (SimpleHashtable) appDataChanges
                            .get(tname);
                    if (myChanges == null) {
                        myChanges = new SimpleHashtable();
                        appDataChanges.put(tname, myChanges);
                    }
                    if (SessionContext.debugEnabled)
                        Tr.debug(SessionContext.tc,
                                "DatabaseSessionData:putValue - storing for "
                                        + this.getId() + " prop " + propId
                                        + " with value " + value
                                        + " via thread " + tname);
                    myChanges.put(propId, propId);
                } // if MR
                else { // non-MultiRow - hashtable model
                    // Single-row layout: the property id is kept as both key and value.
                    appDataChanges.put(propId, propId);

                } // end else - not MR
            } // if not new

            // process HTTPSessionBindingListener object
            if (value instanceof HttpSessionBindingListener) {
                // The count is re-read from the database, unless a change is still to be written,
                // and then incremented, so a stored count of 2 becomes 3. listenCntHit marks it for
                // write back. This also happens for new sessions.
                if (!listenCntHit)
                    listenerCnt = this.getListenerCount();
                listenerCnt++;
                listenCntHit = true;
            } // end HttpSessionBindingListener processing

            // Storing a property cancels a pending removal of the same id by this thread. An
            // emptied per-thread table is dropped, so getValue and getValueNames no longer see it
            // as removed.
            if ((!isNew()) && (appDataRemovals != null)) {
                // remove value from table of items to remove
                if (DatabaseSessionContext.usingMultirow) {
                    String tname = Thread.currentThread().getName();
                    SimpleHashtable prevDel = (SimpleHashtable) appDataRemovals
                            .get(tname);
                    if (prevDel != null) {
                        prevDel.remove(propId);

                        // if no more removals for this thread, table empty,
                        // remove from via thread hashtable
                        if (prevDel.isEmpty()) {
                            appDataRemovals.remove(tname);
                        } // if table empty
                    } // if exist
                } // if MR
                else { // non MultiRow - one object in hashtable
                    appDataRemovals.remove(propId);

                } // end not MR
            } // if not new
        } // if obj swap data type

        // The in-memory store happens last, after the change bookkeeping.
        super.putValue(propId, value); // store into hashtable

    } // method

    /**
     * fillAppData method - reads all values of this session from the database
     * into the swappable data table.
     */
    void fillAppData() {

        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:fillAppData");

        // The flag is set before the load, so getSwappableData does not retry even if the load
        // returns nothing.
        calledFillAppData = true;
        // This replaces the whole swappable table with the stored values of this session. The cast
        // relies on getValue(id, session) returning a Hashtable for a session id.
        mSwappableData = (Hashtable) ((BackedHashtable) mManager.mSessions)
                .getValue(this.getId(), this);
    }

    /**
     * Loads the stored HttpSessionBindingListener values into the swappable table. Single-row mode
     * loads every value. Multirow mode reads all property rows, deserializes each one and keeps
     * only the listeners.
     */
    void getSwappableListeners() {

        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getSwappableListeners");

        if (!DatabaseSessionContext.usingMultirow) {

            // !MULTI_ROW, load all properties
            // into table stored in swappable data

            fillAppData();
            return;
        } // if not mult

        // read from the database just the HttpSessionBindingListeners
        // and load them into the swappable data.

        Hashtable targetTable = super.getSwappableData();

        Connection con = null;
        ResultSet rslt = null;
        PreparedStatement pstmt;

        try {
            // if no listeners then nothing to process
            listenerCnt = this.getListenerCount();
            // With no stored listeners, no query is made.
            if (listenerCnt == 0)

                return;

            String id = this.getId();
            con = BackedHashtable.getConnection();
            if (con == null) {
                return;
            } // con null

            pstmt = con.prepareStatement(BackedHashtableMR.findProps);

            pstmt.setString(1, id);
            pstmt.setString(2, id);
            rslt = pstmt.executeQuery();

            byte[] tmp;
            ObjectInputStream ois;
            Object tmpObj;
            int col = 1;
            while (rslt.next()) {
                ByteArrayInputStream binst;
                BufferedInputStream bis;
                // Each row holds its bytes in one of the small, medium or large columns; the first
                // non-null one is used.
                tmp = rslt.getBytes("small");
                if (tmp == null) {
                    tmp = rslt.getBytes("medium");
                }
                if (tmp == null) {
                    tmp = rslt.getBytes("large");
                } // if LRG

                binst = new ByteArrayInputStream(tmp);
                bis = new BufferedInputStream(binst);

                // Deserialization uses the application's class loader, so the application's own
                // classes can be resolved.
                ois = mAppParms.getAppClassLoader().getObjectInputStream(bis);
                tmpObj = ois.readObject();
                ois.close();
                bis.close();
                binst.close();
                // process the object as a HTTPSessionBindingListener
                if (tmpObj instanceof HttpSessionBindingListener) {
                    // Listeners are keyed by the property id of their row; all other values are
                    // discarded.
                    targetTable.put(rslt.getString("propid"), tmpObj);
                }

            } // loop through all appdata rows
            rslt.close();
            pstmt.close();
        } // try
        catch (SQLException e) {
            System.err.println("SQL Exception occurred " + this.toString());
            exceptionOccurred = true;
            Tr.error(
                    SessionContext.tc,
                    SessionContext
                            .getString(
                                    "DatabaseSessionData.checkListErr",
                                    "DatabaseSessionData:  a problem occurred processing HttpSessionBindingListeners stored in the database")
                            + this.toString(), e);
            e.printStackTrace();
            try {
                con.rollback();
            } catch (Exception exc) {
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.checkListErr",
                                        "DatabaseSessionData:  a problem occurred processing HttpSessionBindingListeners stored in the database")
                                + this.toString(), exc);
                exc.printStackTrace();
            }
        } catch (Exception e) {
            System.err.println("Exception occurred " + this.toString());
            exceptionOccurred = true;
            Tr.error(
                    SessionContext.tc,
                    SessionContext
                            .getString(
                                    "DatabaseSessionData.checkListErr",
                                    "DatabaseSessionData:  a problem occurred processing HttpSessionBindingListeners stored in the database")
                            + this.toString(), e);
            e.printStackTrace();
        }

        // This is reached after success and after either catch. The early returns happen before
        // any connection is obtained.
        BackedHashtable.closeConnection(con);

    } // method
    /**
     * toString method - provides a formatted version of a stored session data
     * object, showing affected/modified hashtable and all instance variables
     * based on super >>toString
     * 
     * @return String
     */

    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append(super.toString()).append("\n").append("app data changes : ").append(
                (appDataChanges != null) ? appDataChanges.toString() : null)
                .append("\n").append("app data removals : ").append(
                        (appDataRemovals != null) ? appDataRemovals.toString()
                                : null).append("\n").append("user write hit : ")
                .append(userWriteHit).append("\n").append(
                        "max inact write hit : ").append(maxInactWriteHit)
                .append("\n").append("listener count hit : ").append(
                        listenCntHit).append("\n").append("update : ").append(
                        (update != null) ? update.toString() : null).append(
                        "\n").append("listener count : ").append(listenerCnt)
                .append("\n").append("buflen : ").append(buflen).append("\n")
                .append("cached : ").append(cached).append("\n").append(
                        "cacheId : ").append(cacheId).append("\n").append(
                        "cacheIdUpdated : ").append(cacheIdUpdated).append(
                        "\n").append("syncFromServlet : ").append(
                        syncFromServlet).append("\n").append("lockId : ")
                .append(lockId).append("\n").append("app name").append(appName)
                .append("\n");

        return result.toString();
    } // method

    /**
     * processListeners method - decrements the listener count, then calls the
     * method in the upper layer, which does the real work
     * 
     * @param value
     *            Object
     * @param propId
     *            String
     */

    void processListeners(Object value, String propId) {

        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:processListeners");

        // The count never drops below 0. Decrementing sets listenCntHit, so the count is written
        // back.
        if (listenerCnt > 0) {
            listenerCnt--;

            synchronized (this) {
                listenCntHit = true;
            } // end SessionData: sync

        } // if listener count > 0
        super.processListeners(value, propId);
    } // method
    /**
     * getListenerCount method - reads the number of HTTPSessionBindingListener
     * objects of this session from the database
     * 
     * @return short
     */

    synchronized short getListenerCount() {

        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getListenerCount");

        String id = this.getId();

        Connection con = null;
        ResultSet rslt = null;
        PreparedStatement pstmt;
        try {
            con = BackedHashtable.getConnection();
            if (con == null) {
                return 0;
            }

            if (SessionContext.debugEnabled)
                Tr.debug(SessionContext.tc,
                        "DatabaseSessionData:getListenerCount - before before prep stmt  "
                                + id);
            if ((DatabaseSessionContext.usingOracle)
                    || (BackedHashtable.usingSybase))
                pstmt = con.prepareStatement(BackedHashtable.readListenOra);
            else {

                pstmt = con.prepareStatement(BackedHashtable.readListen);
            }

            pstmt.setString(1, id);
            pstmt.setString(2, id);

            if (SessionContext.debugEnabled)
                Tr.debug(SessionContext.tc,
                        "DatabaseSessionData:getListenerCount - before qry  "
                                + id);
            rslt = pstmt.executeQuery();
            if (SessionContext.debugEnabled)
                Tr.debug(SessionContext.tc,
                        "DatabaseSessionData:getListenerCount - after qry  "
                                + id);

            if (rslt.next()) {
                listenerCnt = rslt.getShort("listenercnt");
            }

            rslt.close();
            pstmt.close();

            if (SessionContext.debugEnabled)
                Tr.debug(SessionContext.tc,
                        "DatabaseSessionData:getListenerCount - before comm  "
                                + id);

            if (SessionContext.debugEnabled)
                Tr.debug(SessionContext.tc,
                        "DatabaseSessionData:getListenerCount - after comm  "
                                + id);

            BackedHashtable.closeConnection(con);
        } // try
        catch (SQLException e) {
            System.err.println("SQL Exception occurred " + this.toString());
            exceptionOccurred = true;
            Tr.error(
                    SessionContext.tc,
                    SessionContext
                            .getString(
                                    "DatabaseSessionData.listCntErr",
                                    "DatabaseSessionData:  a problem occurred reading the listener count field from the database")
                            + this.toString(), e);
            e.printStackTrace();
            try {
                con.rollback();
            } catch (Exception exc) {
                Tr.error(
                        SessionContext.tc,
                        SessionContext
                                .getString(
                                        "DatabaseSessionData.listCntErr",
                                        "DatabaseSessionData:  a problem occurred reading the listener count field from the database")
                                + this.toString(), exc);
                exc.printStackTrace();
            }
            BackedHashtable.closeConnection(con);
        } catch (Exception e) {
            System.err.println("Exception occurred " + this.toString());
            exceptionOccurred = true;

            Tr.error(
                    SessionContext.tc,
                    SessionContext
                            .getString(
                                    "DatabaseSessionData.listCntErr",
                                    "DatabaseSessionData:  a problem occurred reading the listener count field from the database")
                            + this.toString(), e);
            e.printStackTrace();
            BackedHashtable.closeConnection(con);
        }
        return listenerCnt;
    } // method

    //Syncs data back with the backing store, only when updates are asynchronous
    public void sync() {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:sync");

        DatabaseSessionContext dManager = (DatabaseSessionContext) mManager;
        // The sync request is honored only when asynchronous updates are configured.
        // syncFromServlet records that the servlet asked for it.
        if (!dManager.asyncUpd) {

            // updates should happen synchronously
            return;
        } // asyncupd
        syncFromServlet = true;
        super.sync();

    } // sync
    /**
     * isBrowserTokenUpdated method desc. - returns update status of
     * this.cacheIdUpdated field.
     * @return boolean
     */
    public boolean isBrowserTokenUpdated() {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:isBrowserTokenUpdated");

        return cacheIdUpdated;
    } // isBrowserTokenUpdated
    /** 
     * getBrowserToken method - returns the session id, prefixed with the
     *                    cache id when one is set
     *  @return String
     */
    public String getBrowserToken() {
        if (SessionContext.entryEnabled)
            Tr.event(SessionContext.tc, "DatabaseSessionData:getBrowserToken");
        // With no cache id, the token is the bare session id. Otherwise the cache id is prefixed,
        // so "0001" and "abc" give "0001abc".
        if (cacheId == null) {
            return this.getId();
        }
        return (cacheId + (this.getId()));
    } // getBrowserToken

    /**
     * In single-row mode only the in-memory names are returned. In multirow mode the result is the
     * database keys plus the in-memory names, minus every name recorded as removed by any thread.
     * For example, database {a, b}, memory {b, c} and removals {a} give {b, c}. If getAllKeys
     * returns null, the in-memory names are returned unchanged.
     */
    synchronized public String[] getValueNames() throws IllegalStateException {
        
        String[] valueNames = super.getValueNames();        
        if (!DatabaseSessionContext.usingMultirow) {
            return valueNames;
        }
        
        Vector allKeys = ((BackedHashtableMR)mManager.mSessions).getAllKeys(this);
        if (allKeys != null) {
            
            if (valueNames != null) {
                for (int i = 0; i < valueNames.length; i++) {
                    
                    if (!allKeys.contains(valueNames[i])) {
                        allKeys.addElement(valueNames[i]);
                    } // if not in
                } // for thru
            }
            if (appDataRemovals != null) {
                Enumeration threads = null;
                Enumeration propNames = null;
                String tname = null;
                String name = null;
                threads = appDataRemovals.keys();
                SimpleHashtable thash = null;
                while (threads.hasMoreElements()) {
                    tname = (String) threads.nextElement();
                    thash = (SimpleHashtable) appDataRemovals.get(tname);
                    // This expects every value in appDataRemovals to be a per-thread table of
                    // property ids, which is the layout removeValue builds in multirow mode.
                    propNames = thash.keys();
                    while (propNames.hasMoreElements()) {
                        name = (String) propNames.nextElement();

                        if (allKeys.contains(name)) {
                            allKeys.removeElement(name);
                        } // in set of keys
                    } // for list of properties for thread
                } // for list of threads
            } // if not null
            int size = allKeys.size();
            valueNames = new String[size];
            for (int i = 0; i < size; i++) {
                valueNames[i] = (String) allKeys.elementAt(i);
            }
            
            return valueNames;
            
        }
        return valueNames;
    }
} // End DatabaseSessionData Class
