/*
 * Keeps servlet sessions in a relational table and fronts that table with an in-memory cache. The
 * cache is made of the inherited table, plus an overflow table and an LRU list held by the session
 * context. The constructor runs a one-time, class-wide setup: it looks up the data source, detects
 * the database kind, sizes the small, medium and large data columns, builds every SQL string from
 * tableName and creates the table. Reads go through get, which checks the cache and last-access
 * time before falling back to a database load. Writes go through put, which inserts new sessions
 * or updates only the changed columns of existing ones. pollForInvalids and doInvalidations take a
 * caller's connection to find and delete expired rows, and handleAsyncUpdates flushes the
 * last-access times that ejbStore queued in asyncUps.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.cm.pool.ConnectionWaitTimeoutException;
import com.ibm.ejs.cm.portability.StaleConnectionException;
import com.ibm.ejs.cm.portability.TableAlreadyExistsException;
import com.ibm.ejs.dbm.DBPortability;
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
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Instances differ only in their context, their parameters and their asyncUps queue. The column
 * size limits, the database flags and all SQL strings are static and set once for every instance.
 */
public class BackedHashtable extends SessionSimpleHashtable
{
    /**
     * Column list shared by the selects and the inserts. Its order fixes the placeholder order, so
     * ejbCreate binds id at 1, propid at 2 and so on, up to the serialized data at 9.
     */
    static final String varList = "id, propid, appname, listenercnt, "
                                  + "lastaccess, creationtime, "
                                  + "maxinactivetime, username, "
                                  + "small, medium, large";

    /** **************  Some Local Variables **************** */
    // Name of Database table used to hold sessions
    static String tableName = "sessions";
    // Database url
    static String dburl;
    // User id
    static String dbid;
    // Password
    static String dbpwd;


    /** **************  SessionBackedHashtable Instance Variables **************** */

    // Used for asynchronous updates of last accessed time.   The key
    // is the session id for which the update should be made.  The
    // value is a Long (Java Long value object) that contains the
    // last access time for the session.
    Hashtable asyncUps;

    // Get all
    static String getAll;

    /**
     * Restricts getAll to primary rows, whose propid equals the session id. Rows with any other
     * propid hold a single property each.
     */
    static String getAllBase;


    // Column Names

    // Session ID.
    static final String idCol = "id";
    // Property ID.
    static final String propCol = "propid";
    // Application name.
    static final String appCol = "appname";

    /**
     * Number of listeners on a session. The expiry queries send rows with a zero count to direct
     * deletion and rows with a positive count to pollForInvalids.
     */
    static final String listenCol = "listenercnt";

    /**
     * Holds milliseconds from System.currentTimeMillis. Expiry compares it with the current time
     * minus maxinactivetime seconds times 1000.
     */
    static final String lastAccCol = "lastaccess";

    // Serializable Properties Portion Of Session.
    // Alternate if too large
    static final String smallCol = "small";

    // Serializable Properties Portion Of Session.
    // Alternate if too large
    static final String medCol = "medium";

    // Serializable Properties Portion Of Session.
    // Alternate if too large
    static final String lgCol = "large";

    // Username
    static final String userCol = "username";

    // Creation Time.
    static final String createCol = "creationtime";

    // Max inactive interval
    static final String maxInactCol = "maxinactivetime";

    // Read in One Row.
    static String getOne;
    /**
     * Variants ending in Old drop the appname test and match on id and propid only. They are
     * picked when sessionUsingGlobalScope is set.
     */
    static String getOneOld;

    /**
     * The Oracle variants also select rowid, which the rowid-keyed update and delete strings use
     * in place of a cursor position.
     */
    static String getOneOracle;
    static String getOneOracleOld;
    // Update of Last Accessed Time.
    static String upBaseAcc;
    /**
     * Existence probes for selectNoUpdate. The read-only clause is sent only when usingDB2 is set;
     * other databases get the plain select.
     */
    static String getOneNoUpdate;
    static String getOneNoUpdateNonDB2;

    // Second Stage of Properties Update Statement.
    static String upBase;

    // Asynchronous Update of Last Accessed Time Statement.
    static String asyncUpdate;

    /**
     * Binds the time at 1 and the session id at 2 and 3. The scoped form adds appname at 4, which
     * callers set only outside global scope.
     */
    static String asyncUpdateOld;


    /** **************  Use With Multirow Approach ****************** */
    // Used when creating query string to separate optionally changed columns
    static final String comma    = " , ";
    /**
     * Appended after a column name to form a settable ' col = ? ' pair. ejbStore binds these pairs
     * in the order it appends them.
     */
    static final String equals   = " = ? ";
    /**
     * Ends in 'where current of ', so a cursor name must follow before the text is valid SQL.
     */
    static final String upCurs   = " where current of ";
    static final String upOracle = " where rowid = ? ";
    /**
     * Closes ejbStore's update. id and propid both take the session id, so only the primary row
     * changes, and appname takes the session's application name.
     */
    static final String upId     = " where id = ? and propid = ? and appname = ? ";
    static final String upIdOld  = " where id = ? and propid = ? ";


    /** **************  Multirow Setup ****************** */
    // Insert without application data
    static String insNoProp;


    // Setup the SMALL column
    static String insSm;

    // Setup the MEDIUM column
    static String insMed;

    // Setup the LARGE column
    static String insLg;

    // Reset the SMALL column (by setting to null)
    static String delOldSm;

    // Reset the MEDIUM column (by setting to null)
    static String delOldMed;

    // Reset the LARGE column (by setting to null)
    static String delOldLg;


    /**
     * Twins of the delOld strings that key on rowid instead of a cursor position.
     */
    static String delOldSmOracle;

    // Use to reset the MEDIUM column (by setting to null)
    static String delOldMedOracle;

    // User to reset the LARGE column (by setting to null)
    static String delOldLgOracle;

    /**
     * These match on id, plus appname when scoped, but not on propid. They therefore remove the
     * primary row together with every property row of the session.
     */
    static protected String delOne;
    static protected String delOneOld;
    private static String delOneLocked;
    private static String delOneLockedOracle;
    /**
     * Used by reload. The Old form deletes every row whose id appears on any row carrying the
     * application name, which also reaches property rows written by the Old inserts without an
     * appname.
     */
    private static String delApp;
    private static String delAppOld;


    /** **************  BackedHashTable Instance Variables **************** */



    // First query of the main nuker table (sessions) used by the destroyer thread.
    private static String selNukerPre;
    /**
     * Completes the expiry test after the current time is appended. With now = 5,000,000 ms and
     * maxinactivetime = 1800 s, a row matches when lastaccess is below 3,200,000.
     */
    private final String selNukerPost = " - (maxinactivetime * 1000)) > lastaccess";

    // First query of the main nuker table (sessions) used by the destroyer thread.
    private static String selDelNoListenerPre;

    // First query of the main nuker table (sessions) used by the destroyer thread for global scope.
    private static String selDelNoListenerPreOld;
    /**
     * Besides finishing the expiry test, this also closes the parenthesis opened right after
     * 'where' in the selDelNoListener prefixes.
     */
    private static final String selDelNoListenerPost = " - (maxinactivetime * 1000)) > lastaccess)";

    // Delete row on the main table.
    static String delPrimaryRowPre;
    /**
     * Twins that match rows with listeners (listenercnt > 0), whereas delPrimaryRowPre matches
     * only listener-free rows.
     */
    static String delPrimaryListRowPre;

    static String delPrimaryRowPreOld;
    static String delPrimaryListRowPreOld;
    /**
     * Same text as selDelNoListenerPost. The primary-row delete therefore repeats the expiry test
     * against a fresh time, and a session whose lastaccess moved forward since the scan is spared.
     */
    static final String delPrimaryRowPost = " - (maxinactivetime * 1000)) > lastaccess)";

    // An existence check.
    static String findOne;

    // Read in One Property Only.
    static String getProp;
    static String getPropOld;


    /**
     * Same as getProp without the read-only clause; getValue uses it for Oracle and Sybase.
     */
    private static String getPropNotDB2;

    private static String getPropNotDB2old;


    // Delete all the prop with given session id and prop id.
    static String delProp;
    static String delPropOld;

    // Insert small property and session id.
    static String insSmProp;

    // Insert medium property and session id.
    static String insMedProp;

    // Insert large property and session id.
    static String insLgProp;
    /**
     * The Old property inserts leave appname unset, so such rows match only statements that ignore
     * appname.
     */
    static String insSmPropOld;

    static String insMedPropOld;

    static String insLgPropOld;
    // Used to determine if medium exists (for Table Setup).
    static String selMed;

    // Used to determine if large exists (for Table Setup).
    static String selLg;

    // Drops the sessions table (for Table Setup).
    static String dropIt;



    /**
     * handlePropertyHits uses these to clear the two data columns it did not choose. Without them
     * getValue, which tries small first, could read older data left in another column.
     */
    static final String setSmallNull  = "small = NULL";
    static final String setMediumNull = "medium = NULL";
    static final String setLargeNull  = "large = NULL";

    /**  SessionRead Stuff */
    static String readCreate;
    /**
     * Single-column reads of the session fields. As elsewhere, Old omits the appname test and Ora
     * omits the read-only clause.
     */
    static String readCreateOld;

    static String readCreateOra;
    static String readCreateOraOld;

    static String readListen;

    static String readListenOld;

    static String readListenOra;
    static String readListenOraOld;

    static String readMaxInact;

    static String readMaxInactOld;

    static String readMaxInactOra;
    static String readMaxInactOraOld;

    static String readAppname;
    static String readAppnameOld;

    static String readAppnameOra;
    static String readAppnameOraOld;

    static String readUsername;

    static String readUsernameOld;

    static String readUsernameOra;

    static String readUsernameOraOld;


    /**
     * Supplies the JNDI data source name and the database user settings read during the one-time
     * setup.
     */
    SessionContextParameters bhSessionContextParams = null;

    /**
     * Cast to SessionContext throughout to reach the scope flag, the application parameters, the
     * overflow table and the LRU/MRU list heads.
     */
    DatabaseSessionContext bhSessionContext = null;

    // The datasource is shared by all instances.
    private static DataSource dataSource;

    // Connection pool used by all session databases.
    static Object conPoolLock = new Object();

    static ConnObjectPool conPool;

    // Has the connection pool been setup.
    static boolean conPoolReady = false;

    // This is the library collection for type 2 as400 driver only
    static final String as400_collection = "QEJBSESSON" ;
    /**
     * Schema prefix put in front of tableName for AS/400 and DB2 Connect. It comes from the
     * connection URL or from the sessionDBID text.
     */
    static String collectionName = null;
    /**
     * Database flags set by initConnPool from metadata. They select the DDL, the statement
     * variants and the bind type for times (BigDecimal for the decimal time columns).
     */
    static boolean usingAS400DB2 = false;
    static boolean usingSybase = false;
    static boolean usingDB2 = false;
    static boolean usingDB2Connect = false;
    /**
     * Checked and set under the bhClass lock in the constructor, so the static setup runs once per
     * class load.
     */
    static boolean oneTimeSetupComplete = false;
    /**
     * Parsed from the text after '$V' in sessionDBID. Below 6 the DB2 Connect large column is
     * disabled by a limit of 1, and the default of 5 keeps it disabled when no version is given.
     */
    static int dbConnectVersion = 5;
    /**
     * Padding strings that updateCacheId uses to keep the cache id four digits wide.
     */
    private final String THREE_ZEROS = "000" ;
    private final String TWO_ZEROS   = "00" ;
    private final String ONE_ZERO   = "0" ;

    // Class object used as the lock for the one time setup
    static Class bhClass;

    /** ************************* Constructors ****************************** */

    public BackedHashtable(DatabaseSessionContext bhSessionContext,
                           SessionContextParameters bhSessionContextParams)
    {
      // The inherited table is sized from SessionContext.tableSize, and asyncUps gets the same
      // initial capacity.
      super(SessionContext.tableSize);
      this.bhSessionContext = bhSessionContext;
      this.bhSessionContextParams = bhSessionContextParams;
      this.asyncUps = new Hashtable(SessionContext.tableSize);

      // bhClass is filled on first use. The class object is one lock shared by every instance, so
      // concurrent constructors run the static setup only once.
      synchronized ((bhClass!=null) ? bhClass
              : (bhClass = classForName("com.ibm.servlet.personalization.sessiontracking.BackedHashtable")))
      {
        if (oneTimeSetupComplete != true)
        {
          Tr.debug(SessionContext.tc,
              "BackedHashtable:BackedHashtable - doing one time setup");
          // Must run before initConnPool, which reaches the database through getConnection;
          // getConnection returns null while dataSource is unset.
          getDataSource();
          initConnPool(bhSessionContextParams);
          // Set whether or not initConnPool found a connection, so later constructors skip the
          // setup in both cases.
          oneTimeSetupComplete = true;
        } else
        {
          Tr.debug(SessionContext.tc,
              "BackedHashtable:BackedHashtable - One time setup not needed");
        }
      }
    }


    /** ************************ Methods for SessionBackedHashtable **********************************/

    boolean cacheAndReturn(DatabaseSessionData sess)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:cacheAndReturn");
      }

      // Returns true when the write was deferred. A session not flagged syncFromServlet has its
      // last access time queued in asyncUps for handleAsyncUpdates, and ejbStore then returns
      // without touching the database.
      String curSessId = ((SessionData) sess).getId();

      if (sess.syncFromServlet != true)
      {
        // The queued value is getLastAccessedTime in milliseconds, which handleAsyncUpdates later
        // binds as the new lastaccess. A later put for the same id replaces the earlier value.
        asyncUps.put(curSessId, new Long(((SessionData) sess).getLastAccessedTime()));
        return true;
      } else
      {
        // A session synced from the servlet drops any queued time and returns false, so ejbStore
        // goes on to write it synchronously.
        asyncUps.remove(curSessId);
        return false;
      }
    }


    /**
     * Turns the checked ClassNotFoundException into an Error, so the constructor's synchronized
     * expression can call this inline.
     */
    static Class classForName(String name)
    {
      try
      {
        return Class.forName(name);
      } catch (ClassNotFoundException x)
      {
        throw new NoClassDefFoundError(x.getMessage());
      }
    }

    /**
     * Commits first only when usingOracle is set. Every Throwable from commit or close is
     * swallowed, including the NullPointerException from a null connection, so cleanup paths never
     * throw.
     */
    static void closeConnection(Connection conn)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:closeConnection - closing " + conn);
      }

      try
      {
        if (DatabaseSessionContext.usingOracle)
        {
          conn.commit();
        }
      }

      catch (Throwable e)
      {
      }

      try
      {
        conn.close();
      }

      catch (Throwable e)
      {
      }
    }



    /**
     * Swallows every Throwable, including the NullPointerException from a null argument, so
     * finally blocks can call it unguarded.
     */
    static void closeResultSet(ResultSet resultSet)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:closeResultSet - closing " + resultSet);
      }

      try
      {
        resultSet.close();
      }

      catch (Throwable e)
      {
      }
    }


    static void closeStatement(Statement statement)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:closeStatement - closing " + statement);
      }

      try
      {
        statement.close();
      }

      catch (Throwable e)
      {
      }
    }


    /**
     * Serializes the session's swappable data into objbuf and records its byte count in buflen;
     * ejbCreate and handlePropertyHits pick a data column from that count. On a streaming failure
     * exceptionOccurred is set, which later makes ejbStore skip its write.
     */
    void commonSetup(DatabaseSessionData sess)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:commonSetup");
      }

      ByteArrayOutputStream byteOut = null;
      ObjectOutputStream objectOut = null;
      Object save = null;

      try
      {
        byteOut = new ByteArrayOutputStream();
        objectOut = new ObjectOutputStream(byteOut);

        save = sess.getSwappableData();

        objectOut.writeObject(save);
        objectOut.flush();

        // Read after flush so the count includes every byte the object stream had buffered.
        sess.buflen = byteOut.size();

        if (SessionContext.debugEnabled)
        {
          Tr.entry(SessionContext.tc, "BackedHashtable:commonSetup - app data size of " + sess.buflen);
        }

        sess.objbuf = byteOut.toByteArray();

        objectOut.close();

        byteOut.close();
      }

      catch (Exception x)
      {
        System.err.println("Exception while commonSetup " + sess.toString());
        sess.exceptionOccurred = true;
        x.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.commonSetupError",
                "BackedHashtable:commonSetup - problem streaming object"), x);
      }
    }


    // API method used to create new tables needed for session tracking.
    static void createTable(SessionContextParameters scParams)
    {
      // Creates the table and its index with DDL that differs by database, after dropTable has
      // removed an outdated layout. An existing table surfaces as TableAlreadyExistsException or
      // goes through DBPortability, not as a failure of setup.
      Statement createStmt = null;
      int dbCode = 0;
      Connection conn = null;

      try
      {
        // A failure getting the connection, metadata or statement ends the method after a stack
        // trace, and no table is created.
        conn = getConnection();
        dbCode = DBPortability.getDBCode(conn.getMetaData());
        createStmt = conn.createStatement();
      } catch (SQLException ses)
      {
        ses.printStackTrace();
        return;
      }

      ///////////////////////////////////////////////////////////
      // Was a collection specified in the URL
      // if not, the create will fail with an error
      ///////////////////////////////////////////////////////////
      if (usingAS400DB2 == true)
      {
        // If the collection exists, the create will fail.
        try
        {
          // Errors are ignored because the collection may already exist.
          createStmt.executeUpdate("CREATE COLLECTION " + collectionName);
        } catch (Exception excep)
        {
        }
      }

      // If you aren't using DB2 connect, drop the table.  If you are
      // the table may already be properly setup and you don't want
      // to drop it.
      if (!usingDB2Connect)
      {
        // dropTable needs selMed, selLg and dropIt, so initializeSQL_Strings must have run;
        // initConnPool calls it before createTable.
        dropTable(conn);
      }
      // Create main table.
      try
      {
        // Column lengths mirror the limits set in initConnPool. Oracle's small raw(2000) matches
        // smallColSize 2000 and large raw(1) matches largeColSize 1, while the DB2 small length
        // 3314 and BLOB(2M) match 3314 and 2097152.
        if (DatabaseSessionContext.usingOracle)
        {
          createStmt.executeUpdate(
                  "create table " + tableName
                  + " (id varchar(64) not null, "
                  + "propid varchar(64) not null, "
                  + "appname varchar(64), listenercnt smallint, lastaccess integer, creationtime integer, "
                  + "maxinactivetime integer, "
                  + "username varchar(256), "
                  + "small raw(" + "2000" + "), "
                  + "medium long raw, "
                  + "large raw(" + "1" + "))");
        } else if (usingAS400DB2)
        {
          createStmt.executeUpdate(
                  "create table " + tableName
                  + " (id varchar(64) not null, "
                  + "propid varchar(64) not null, "
                  + "appname varchar(64), listenercnt smallint, "
                  + "lastaccess decimal(21), "
                  + "creationtime decimal(21), "
                  + "maxinactivetime integer, "
                  + "username varchar(256), "
                  + "small varchar(" + "3314" + ") for bit data, "
                  + "medium long varchar for bit data, "
                  + "large BLOB(2M))");
        } else if (usingSybase) // Sybase
        {
          createStmt.executeUpdate("create table " + tableName +
                  " (id varchar(64) not null, "
                  + "propid varchar(64) not null, "
                  + "appname varchar(64) null, listenercnt smallint null, "
                  + "lastaccess numeric(21,0) null, "
                  + "creationtime numeric(21,0) null, "
                  + "maxinactivetime numeric(10,0) null, "
                  + "username varchar(255) null, "
                  + "small image null, "
                  + "medium image null, "
                  + "large image null)");
        } else if (usingDB2Connect == false)  // DB2
        {
          // With DB2 Connect none of these branches runs, so the existing table is used as is; the
          // index statement below still runs.
          createStmt.executeUpdate(
                  "create table " + tableName
                  + " (id varchar(64) not null, propid varchar(64) not null, appname varchar(64), listenercnt smallint, lastaccess bigint, creationtime bigint, "
                  + "maxinactivetime integer, "
                  + "username varchar(256), "
                  + "small varchar(" + "3314" + ") for bit data, "
                  + "medium long varchar for bit data, "
                  + "large BLOB(2M))");
        } // db2Connect

        // Create index.
        if (usingSybase)
        {
          // Sybase gets a unique index on (id, propid) and row-level locking on the table.
          createStmt.executeUpdate("create unique index sess_index on sessions (id, propid)");
          createStmt.executeUpdate("alter table sessions lock datarows");
        } else if (usingAS400DB2)
        {
          // The collection is spelled out here; tableName already carries the same prefix from
          // initConnPool.
          createStmt.executeUpdate("create index " + collectionName +
                  ".sess_index on " + collectionName
                  + ".sessions (id,propid)");
        } else
        {
          createStmt.executeUpdate("create index sess_index on " + tableName + " (id, propid)");
        }
      }

      catch (TableAlreadyExistsException e)
      {
      }

      catch (SQLException s)
      {
        try
        {
          // Passed to DBPortability together with the database code; an SQLException it throws
          // back is logged.
          DBPortability.processCreateTableException(s, "sessions", dbCode);
        } catch (SQLException sess)
        {
          Tr.error(SessionContext.tc, "SQL Exception during CreateTable", sess);
          sess.printStackTrace();
        }
      }

      finally
      {
        try
        {
          // createStmt is non-null here because a failure creating it returned before the try.
          createStmt.close();
        } catch (Exception sees)
        {
          sees.printStackTrace();
        }
        closeConnection(conn);
      }
    }

    // Method used by the destroyer thread to invalidate sessions in the database.

    void doInvalidations(Connection conn)
            throws StaleConnectionException
    {

      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:doInvalidations");
      }

      // Deletes expired listener-free sessions on the caller's connection in four phases: scan
      // ids, read each session's property ids, restore isolation, then delete primary rows and, in
      // multirow mode, their property rows. Each step runs in its own short transaction. A
      // StaleConnectionException is rethrown; other errors are logged after a rollback and the
      // method returns normally.
      String id = null;
      ResultSet queryRS = null;
      PreparedStatement stmt = null;
      PreparedStatement propStmt = null;
      PreparedStatement delStmt = null;
      PreparedStatement delPStmt = null;
      ResultSet propRS = null;

      // Flags recording which statements have already been closed
      int primQueryDone = 0;
      // Each flag becomes 1 right after its statement closes normally, so the finally block closes
      // only a statement that an exception left open.
      int propQuerydone = 0;
      int delPStmtDone = 0;
      int delStmtDone = 0;
      try
      {

        int oldisolation = 0;

        // Not all SQL providers support explicitly raise the
        // transaction isolation.
        if (!DatabaseSessionContext.usingOracle)
        {
          try
          {
            oldisolation = conn.getTransactionIsolation();
            // Level 1 is Connection.TRANSACTION_READ_UNCOMMITTED, so the scan does not wait on
            // rows locked by request threads. oldisolation keeps the previous level for restoring
            // after the scan.
            conn.setTransactionIsolation(1);
          }

          catch (SQLException sess)
          {
            sess.printStackTrace();
          }
        }

        long curTime = System.currentTimeMillis(); // System time.
        StringBuffer qbuf = new StringBuffer();
        if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
        {
          // The current time is written into the SQL text, not bound. For example, curTime
          // 5,000,000 with maxinactivetime 1800 selects rows last accessed before 3,200,000. Only
          // the scoped prefix has an appname placeholder, hence the conditional bind below.
          qbuf.append(selDelNoListenerPre).append(curTime).append(selDelNoListenerPost);
        } else
        {
          qbuf.append(selDelNoListenerPreOld).append(curTime).append(selDelNoListenerPost);
        }

        // Main query is created.
        stmt = conn.prepareStatement(qbuf.toString());

        // The delete of the primary row repeats the last access time check, so a
        // session touched after this query is not deleted.

        if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
        {
          stmt.setString(1, ((SessionContext) bhSessionContext).scAppParms.getAppName());
        }

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - executing read/uncom scan");
        }

        queryRS = stmt.executeQuery();

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after uncom query ");
        }

        Vector outerVec = new Vector();
        // keyTable holds each id once even if the scan returned it twice, while outerVec keeps the
        // scan order for the delete pass.
        Hashtable keyTable = new Hashtable();

        while (queryRS.next())
        {
          id = queryRS.getString(1);
          outerVec.addElement(id);

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - executing read/uncom scan, recording " + id);
          }

          keyTable.put(id, id);
        }


        queryRS.close();
        stmt.close();

        primQueryDone = 1;

        // Ends the scan's transaction before the per-session reads begin.
        conn.commit();

        ///////////////////////////////////////////////////
        // The ids returned by the select are processed in separate,
        // short transactions, each followed by a commit.
        ///////////////////////////////////////////////////

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - before read of ucom scan results ");
        }


        Enumeration e = keyTable.keys();
        Hashtable ht = new Hashtable();

        while (e.hasMoreElements())
        {
          propStmt = null;
          propQuerydone = 0;
          if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
          {
            // Prepared anew for every id. The appname placeholder exists only in the scoped text,
            // so it is bound here and the id is bound below for both forms.
            propStmt = conn.prepareStatement(
                    "select propid from " + tableName
                    + " where id = ? and propid <> id" + " and appname = ?");
            propStmt.setString(2, ((SessionContext) bhSessionContext).scAppParms.getAppName());
          } else
          {
            propStmt = conn.prepareStatement(
                    "select propid from " + tableName
                    + " where id = ? and propid <> id");
          }

          id = (String) e.nextElement();
          propStmt.setString(1, id);

          propRS = propStmt.executeQuery();
          Vector propVec = new Vector();
          while (propRS.next())
          {
            // Rows whose propid differs from the id are the session's property rows. Their propids
            // are kept so the delete pass can remove them one by one.
            String curProp = propRS.getString("propid");
            propVec.addElement(curProp);

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - executing read/uncom scan,recording for "
                      + id + " prop " + curProp);
            }

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:doInvaldation - propVec currently " +
                      propVec.toString());
            }
          }

          // Maps each id to its property ids; the Vector is empty when the session has no property
          // rows.
          ht.put(id, propVec);

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:doInvaldation - ht currently " +
                    ht.toString());
          }
          propRS.close();
          propStmt.close();

          propQuerydone = 1;

          conn.commit();
        }

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after read of ucom scan results, befor commit ");
        }

        try
        {
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - committing read/uncom scan");
          }

          conn.commit();

          if (!DatabaseSessionContext.usingOracle)
          {
            // Restored before any delete, so the deletes run at the connection's original
            // isolation level.
            conn.setTransactionIsolation(oldisolation);
          }
        }

        catch (SQLException s)
        {
          s.printStackTrace();
        }

        // primRow delete vector contain session ids that will be deleted
        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - delete primary row vector " + outerVec);
          if (outerVec != null)
            Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations -  with size reported " + outerVec.size());
        }

        for (int i = 0; i < outerVec.size(); i++)
        {
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - current index into delete primary row vector " + i);
          }

          int delRows = 0;
          delPStmtDone = 0;
          id = (String) outerVec.elementAt(i);

          // Read again for each session, so a session touched since the scan fails the repeated
          // expiry test and delRows comes back 0.
          curTime = System.currentTimeMillis(); // System time.
          StringBuffer rowbuf = new StringBuffer();
          if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
          {
            rowbuf.append(delPrimaryRowPre).append(curTime).append(delPrimaryRowPost);
          } else
          {
            rowbuf.append(delPrimaryRowPreOld).append(curTime).append(delPrimaryRowPost);
          }
          delPStmt = conn.prepareStatement(rowbuf.toString());

          // Both placeholders take the id, so only the primary row (propid = id) can match.
          delPStmt.setString(1, id);
          delPStmt.setString(2, id);
          if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
          {
            delPStmt.setString(3, ((SessionContext) bhSessionContext).scAppParms.getAppName());
          }

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - delete for " + id);
          }

          delRows = delPStmt.executeUpdate();
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after del of  " + id);
          }

          delPStmt.close();

          delPStmtDone = 1;

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - num of rows deleted " + delRows);
          }

          conn.commit();

          if (SessionContext.debugEnabled)
          {

            Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after commit of del of  " + id);

          }

          // Property rows are removed only when the primary row was, and only in multirow mode.
          // Each delete commits on its own, so a later failure leaves earlier sessions fully
          // processed.
          if (delRows > 0 && DatabaseSessionContext.usingMultirow)
          {
            Vector vec = (Vector) ht.get(id);
            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - delete vector for sub rows " + vec);
              if (vec != null)
                Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - delete vector for sub rows  with reported size " + vec.size());
            }

            if (vec != null)
            {
              for (int j = 0; j < vec.size(); j++)
              {
                if (SessionContext.debugEnabled)
                {
                  Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - current index in delete sub rows is " + j);
                }

                String curroot = (String) vec.elementAt(j);
                delStmtDone = 0;

                // Each sub row is deleted with its own statement.

                if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
                {
                  delStmt = conn.prepareStatement("delete from " +
                          tableName + " where id = ? and propid = ? and appname = ?");
                  delStmt.setString(3, ((SessionContext) bhSessionContext).scAppParms.getAppName());
                } else
                {
                  delStmt = conn.prepareStatement("delete from " +
                          tableName + " where id = ? and propid = ?");
                }


                delStmt.setString(1, id);
                delStmt.setString(2, curroot);

                if (SessionContext.debugEnabled)
                {
                  Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - before deleting subrow " + curroot + " for session " + id);
                }

                delStmt.executeUpdate();

                delStmt.close();

                delStmtDone = 1;

                if (SessionContext.debugEnabled)
                {
                  Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after deleting subrow, before commit " + curroot + " for session " + id);
                }

                conn.commit();

                if (SessionContext.debugEnabled)
                {
                  Tr.debug(SessionContext.tc, "BackedHashtable:doInvalidations - after deleting subrow, after commit " + curroot + " for session " + id);
                }
              }
            }
          }

          // When its primary row was deleted, the session is dropped from the local cache and
          // counted as invalidated.
          if (delRows > 0)
          {
            // superRemove drops the session from the main table, the overflow table and the LRU
            // list.
            superRemove(id);

            ((SessionContext) bhSessionContext).scEpmData.incInvalidatedSessions();
          }
        }
      }

      // The StaleConnectionException goes to the caller of this method,
      // which has to discard the connection.

      catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
      {
        Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
        throw sce;
      }

      catch (SQLException s)
      {
        s.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.doInvalidationsError",
                "BackedHashtable:doInvalidations - database error") + " with id " + id, s);
        try
        {
          conn.rollback();
        } catch (Exception rex)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.doInvalidationsError",
                  "BackedHashtable:doInvalidations - database error"), rex);
          rex.printStackTrace();
        }
      }

      catch (Exception e)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.doInvalidationsError",
                "BackedHashtable:doInvalidations - database error"), e);
        e.printStackTrace();
      }


      finally
      {
        // At most the last statement of each kind can still be open here; earlier ones in the
        // loops were closed as they finished.
        if (primQueryDone == 0)
        {
          if (stmt != null)
          {
            closeResultSet(queryRS);
            closeStatement(stmt);
          }
        }
        if (propQuerydone == 0)
        {
          if (propStmt != null)
          {
            closeResultSet(propRS);
            closeStatement(propStmt);
          }
        }
        if (delPStmtDone == 0)
        {
          if (delPStmt != null)
          {
            closeStatement(delPStmt);
          }
        }
        if (delStmtDone == 0)
        {
          if (delStmt != null)
          {
            closeStatement(delStmt);
          }
        }
      }
    }


    // Delete database table.

    static void dropTable(Connection conn)
    {
      // Probes the medium and large columns by selecting them; a failing select means the column,
      // or the whole table, is missing. The table is dropped only when medium exists but large
      // does not, so createTable can recreate it with all three data columns. In every other case
      // it is left alone.
      PreparedStatement medQ = null;
      PreparedStatement lgQ = null;
      PreparedStatement dts = null;
      ResultSet medRS = null;
      ResultSet lgRS = null;

      // Find medium column.
      int usingMed = 1;
      int usingLg = 1;

      try
      {
        medQ = conn.prepareStatement(selMed);
        medRS = medQ.executeQuery();
      }

      catch (SQLException e)
      {
        // A missing medium column also skips the large probe, which keeps usingLg at 1 so no drop
        // happens.
        usingMed = 0;
      }

      finally
      {
        closeResultSet(medRS);
        closeStatement(medQ);
      }

      // Find large column.

      if (usingMed == 1)
      {
        try
        {
          lgQ = conn.prepareStatement(selLg);
          lgRS = lgQ.executeQuery();
        }

        catch (SQLException e)
        {
          usingLg = 0;
        }

        finally
        {
          closeResultSet(lgRS);
          closeStatement(lgQ);
        }
      }

      try
      {
        if ((usingMed == 1) && (usingLg == 0))
        {
          dts = conn.prepareStatement(dropIt);
          dts.executeUpdate();

          Tr.error(SessionContext.tc, "BackedHashtable:dropTable  - Dropping old sessions table");
        }

        // Runs even when nothing was dropped.
        conn.commit();
      }

      catch (SQLException e)
      {
        Tr.error(SessionContext.tc,
                "BackedHashtable:dropTable: Exception dropping sessions table - You Should Drop the sessions table manually");
        e.printStackTrace();
      }


      finally
      {
        closeStatement(dts);
      }
    }


    /**
     * Inserts the session's primary row with propid equal to the id and both time columns set to
     * the creation time. The insert string is chosen by buflen: with the DB2 limits
     * 3314/32700/2097152, a buflen of 5000 selects insMed. After the insert the pending changes,
     * buffers and write-hit flags are reset and the connection is closed.
     */
    public void ejbCreate(DatabaseSessionData sess)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:ejbCreate");
      }

      // Have to reset the update on ejbCreate and after a store.
      sess.update = new StringBuffer(); // This ensures it is non-null so
      // the existence check works.
      Connection conn = null;
      // Set when either change set exists, even an empty one. This is the same test insertSession
      // used to decide whether to serialize.
      int usingAppData = 0;
      PreparedStatement stmt = null;
      int retStmtClose = 0;

      // See if the session is non-empty, in which case insert into the appropriate column.

      if (sess.appDataChanges != null)
      {
        usingAppData = 1;
      }

      if ((usingAppData == 0) && (sess.appDataRemovals != null))
      {
        usingAppData = 1;
      }

      try
      {
        conn = getConnection();

        if (conn != null)
        {
          if (usingAppData != 0)
          {
            // A zero buflen with app data means commonSetup produced nothing. No row is inserted,
            // the method returns after closing the connection, and the reset code below is
            // skipped.
            if (sess.buflen != 0)
            {
              if (sess.buflen <= DatabaseSessionContext.smallColSize)
              {
                sess.update.append(insSm);
              } else if (sess.buflen <= DatabaseSessionContext.mediumColSize)
              {
                sess.update.append(insMed);
              } else if (sess.buflen <= DatabaseSessionContext.largeColSize)
              {
                sess.update.append(insLg);
              } else
              {
                // Data larger than largeColSize is dropped. The row is inserted without it, and
                // usingAppData is cleared so placeholder 9 is not bound.
                sess.update.append(insNoProp);
                usingAppData = 0;
                Tr.error(SessionContext.tc, "BackedHashtable: An attempt was made to write more than 2M to large column");
              }
            } else
            {
              closeConnection(conn);
              return;
            }
          } else
          {
            sess.update.append(insNoProp);
          }
          stmt = conn.prepareStatement(sess.update.toString());

          String id = ((SessionData) sess).getId();

          // Column #1 - session ID.
          stmt.setString(1, id);

          // Column #2 - Property ID.
          stmt.setString(2, id);

          // Column #3 - App ID
          stmt.setString(3, ((SessionData) sess).appName);

          // Column 4 listernercnt
          stmt.setShort(4, sess.listenerCnt);

          long creationTime = sess.getCreationTime();

          // AS/400 and DB2 Connect bind times as BigDecimal, matching the decimal(21) time columns
          // created for AS/400.
          if (usingAS400DB2 || usingDB2Connect)
          {
            // Both time columns get the same value, so a new session's lastaccess equals its
            // creation time.
            BigDecimal ln = BigDecimal.valueOf(creationTime);

            // Column #5 - Last accessed time.
            stmt.setBigDecimal(5, ln);

            // Column #6 - Creation Time.
            stmt.setBigDecimal(6, ln);
          } else
          {
            // Column #5 - Last accessed time.
            stmt.setLong(5, creationTime);

            // Column #6 - Creation Time.
            stmt.setLong(6, creationTime);
          }

          // Column #7 - Max Inactive Interval.
          stmt.setInt(7, sess.getMaxInactiveInterval());

          // Column #8 - User.
          stmt.setString(8, sess.getUserName());

          // Columns #9, #10, #11 - Properties
          if (usingAppData != 0)
          {
            // The ninth placeholder lands in small, medium or large depending on which insert
            // string was chosen, because the other two data columns are written as NULL literals.
            stmt.setBytes(9, sess.objbuf);
          }

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:ejbCreate - before upd " + sess.update.toString() + " for sess " + id);
          }

          stmt.executeUpdate();


          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:ejbCreate - after upd " + sess.update.toString() + " for sess " + id);
          }

          stmt.close();

          retStmtClose = 1;

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:ejbCreate - after close, before comm " + sess.update.toString() + " for sess " + id);
          }

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:ejbCreate - after  comm " + sess.update.toString() + " for sess " + id);
          }
        } else
        {
          // A null connection returns at once and also skips the resets below.
          return;
        }
      }

      catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
      {
        Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
        // Retries with a fresh connection from getConnection. The retry does its own reset and
        // close before this call continues with its own.
        ejbCreate(sess);
      }

      catch (SQLException e)
      {
        System.err.println("SQLException Occurred on Create: " + sess.toString() +
                "\n Update SQL " + sess.update);
        e.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbCreateError",
                "BackedHashtable:ejbCreate - database error") + "for session " + sess.toString(), e);
        try
        {
          conn.rollback();
        } catch (Exception ex)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbCreateError",
                  "BackedHashtable:ejbCreate - database error"), ex);
          ex.printStackTrace();
        }

      }

      catch (Exception x)
      {
        System.err.println("Exception Occurred on Create: " + sess.toString());
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbCreateError",
                "BackedHashtable:ejbCreate - database error"), x);
        x.printStackTrace();
      }

      finally
      {
        if (retStmtClose == 0 && stmt != null)
        {
          closeStatement(stmt);
        }
      }

      // Reset the properties changes for the current thread, else the session
      // may reuse the property set.

      if (sess.appDataChanges != null)
      {
        sess.appDataChanges.clear();
      }

      if (sess.appDataRemovals != null)
      {
        sess.appDataRemovals.clear();
      }

      sess.buflen = 0;
      sess.update = null;
      sess.objbuf = null;


      sess.userWriteHit = false;
      sess.maxInactWriteHit = false;
      sess.listenCntHit = false;
      closeConnection(conn);
    }

    // It is possible that the session has been removed from the database as an old
    // invalidaed session.

    public DatabaseSessionData ejbLoad(String id)
    {
      // Delegates to selectAndLock, which confirms the row by updating its last access time. Null
      // means the row is gone, for example because it was already invalidated.
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:ejbLoad");
      }

      DatabaseSessionData sess = selectAndLock(id);

      if (sess == null)
      {
        return null;
      }

      return sess;
    }


    // Writes the changed parts of the session back to the database.

    public void ejbStore(DatabaseSessionData sess)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:ejbStore");
      }

      // Builds an UPDATE naming only the columns flagged as changed, binds them in the same order
      // and writes the primary row. Invalid sessions only drop their pending changes, and with
      // asyncUpd on cacheAndReturn may defer the write. A session with exceptionOccurred is not
      // written, so data that failed to read or serialize does not overwrite the row.
      Connection conn = null;
      String id = ((SessionData) sess).getId();
      // The thread name keys the per-thread entries in appDataChanges and appDataRemovals, which
      // are removed after a successful write.
      String tname = Thread.currentThread().getName();
      PreparedStatement stmt = null;
      int retStmtdone = 0;

      if (!((SessionData) sess).isValid())
      {
        // No reason to update the session if it has been invalidated.
        // Just reset the internal bits and return.
        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - session " + id +
                  " has been invalidated since last access, clean up and return ");
        }

        if (sess.appDataChanges != null)
          sess.appDataChanges.clear();

        if (sess.appDataRemovals != null)
          sess.appDataRemovals.clear();

        return;
      }

      // If the session is marked for recovery don't sync our updates back to the
      // databse.  Doing so will corrupt the data
      if (!sess.exceptionOccurred)
      {
        // Do not store dirty session synchronously.
        // The async updater will handle this.
        if (DatabaseSessionContext.asyncUpd &&
                cacheAndReturn(sess))
        {
          return;
        }

        try
        {
          // Generate the query.
          sess.update = new StringBuffer();

          // Records that a column has been appended. It places the separators and, at the end,
          // tells whether there is anything to update.
          boolean commaStatus = false;


          sess.update.append(upBase);

          if (sess.userWriteHit)
          {
            if (commaStatus)
            {
              sess.update.append(comma);
            }

            sess.update.append(userCol).append(equals);
            commaStatus = true;
          }


          if (sess.maxInactWriteHit)
          {

            if (commaStatus)
            {
              sess.update.append(comma);
            } else
            {
              commaStatus = true;
            }

            sess.update.append(maxInactCol).append(equals);
          }

          if (sess.listenCntHit)
          {
            if (commaStatus)
            {
              sess.update.append(comma);
            } else
            {
              commaStatus = true;
            }

            sess.update.append(listenCol).append(equals);
          }

          // Computed once, before handlePropertyHits changes the property sets.
          boolean propHit = (sess.appDataChanges != null && !sess.appDataChanges.isEmpty()) ||
                  (sess.appDataRemovals != null && !sess.appDataRemovals.isEmpty());

          // In multirow mode a property change neither adds a separator nor sets commaStatus here,
          // so on its own it does not make the update run.
          if (propHit)
          {
            if (commaStatus)
            {
              if (!DatabaseSessionContext.usingMultirow)
              {
                sess.update.append(comma);
              }
            } else
            {
              if (!DatabaseSessionContext.usingMultirow)
              {
                commaStatus = true;
              }
            }

            // Handle the column hits and the related writes.

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - prop hit " +
                      propHit +
                      " app changes " +
                      sess.appDataChanges +
                      " app removals " +
                      sess.appDataRemovals);
            }

            // Appends the data column assignments, chosen by buflen, to sess.update.
            handlePropertyHits(sess, tname);
          } // Total Properties Set hit

          // Nothing changed, so the per-request state is reset and the method returns without
          // taking a connection.
          if (!commaStatus)
          {
            // No changes had been made on this transaction,
            // so no update is required.

            sess.syncFromServlet = false;

            sess.buflen = 0;
            sess.update = null;
            sess.objbuf = null;

            sess.userWriteHit = false;
            sess.maxInactWriteHit = false;
            sess.listenCntHit = false;
            return;
          }

          if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
          {
            sess.update.append(upId);
          } else
          {
            sess.update.append(upIdOld);
          }

          conn = getConnection();

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - thread " + tname + " is dealing with session " + id);
          }

          // Do the update.

          if (conn != null)
          {
            stmt = conn.prepareStatement(sess.update.toString());

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - doing a sql update of " + sess.update.toString());
            }

            // The usage of this index variable is needed because the columns that
            // have SQL statments may vary.
            int columnindex = 0;

            // Set Variables for non-null columns.
            columnindex++;

            // Binding follows the append order. With username and data changed in scoped mode the
            // SQL is 'set username = ? , small = ? , medium = NULL , large = NULL where id = ? and
            // propid = ? and appname = ?', bound as 1 username, 2 bytes, 3 id, 4 id, 5 appname.
            if (sess.userWriteHit)
            {
              if (SessionContext.debugEnabled)
              {
                Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - update username " + sess.getUserName());
              }

              stmt.setString(columnindex, sess.getUserName());
              // Each flag is cleared as its value is bound, so the next store starts clean.
              sess.userWriteHit = false;

              columnindex++;
            }

            if (sess.maxInactWriteHit)
            {

              if (SessionContext.debugEnabled)
              {
                Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - update maxinactive " + sess.getMaxInactiveInterval());
              }

              stmt.setInt(columnindex, sess.getMaxInactiveInterval());
              sess.maxInactWriteHit = false;

              columnindex++;
            }

            if (sess.listenCntHit)
            {

              if (SessionContext.debugEnabled)
              {
                Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - update listerncnt " + sess.listenerCnt);
              }

              stmt.setShort(columnindex, sess.listenerCnt);
              sess.listenCntHit = false;

              columnindex++;
            }

            // Only set the properties if you are not using multirow and property changes

            if (propHit && !DatabaseSessionContext.usingMultirow)
            {
              if (SessionContext.debugEnabled)
              {
                Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - update  " + sess.getLastAccessedTime());
              }

              // There is a single data placeholder, in whichever column handlePropertyHits chose.
              stmt.setBytes(columnindex, sess.objbuf);
              columnindex++;
            }

            // Set ID and Prop if Multirow as well.
            stmt.setString(columnindex, id);
            columnindex++;

            // The id and propid placeholders both take the session id, so only the primary row is
            // updated.
            stmt.setString(columnindex, id);
            // Increment for appName of Where Clause of NON-EE approach.
            if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
            {
              columnindex++;
              stmt.setString(columnindex, ((SessionData) sess).appName);
            }

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - before upd " + sess.update.toString() + " for sess " + id);
            }

            stmt.executeUpdate();
            stmt.close();
            retStmtdone = 1;

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - after upd, before comm " + sess.update.toString() + " for sess " + id);
            }

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - after  comm " + sess.update.toString() + " for sess " + id);
            }

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:ejbStore - thread " + tname + " has sent updates for " + id);
            }

            // Remove all property updates.
            if (sess.appDataChanges != null)
              sess.appDataChanges.remove(tname);

            if (sess.appDataRemovals != null)
              sess.appDataRemovals.remove(tname);
          } else
          {
            return;
          }
        }

        catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
          // Retries the whole store on a new connection, rebuilding sess.update from the start.
          ejbStore(sess);
        }

        catch (SQLException e)
        {
          System.err.println("SQLException while Storing " + sess.toString()
                  + "\n\n Update SQL String:" + sess.update);
          e.printStackTrace();
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbStoreError",
                  "BackedHashtable:ejbStore - database error") + " for session " + sess.toString(), e);

          try
          {
            conn.rollback();
          } catch (Exception rex)
          {
            rex.printStackTrace();
            Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbStoreError",
                    "BackedHashtable:ejbStore - database error"), rex);
          }

        }

        catch (Exception x)
        {
          System.err.println("Exception while Storing " + sess.toString()
                  + "\n\n Update String:" + sess.update);
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbStoreError",
                  "BackedHashtable:ejbStore - database error"), x);
          x.printStackTrace();
        }

        finally
        {
          if (retStmtdone == 0 && stmt != null)
          {
            closeStatement(stmt);
          }
        }
      } // !sess.exceptionOccured
      else
      {
        try
        {
          // Roll back any outstanding transaction
          if (conn != null)
          {
            if (!conn.isClosed())
            {
              try
              {
                conn.rollback();
              } catch (Exception rex)
              {
                rex.printStackTrace();
                Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.ejbStoreError",
                        "BackedHashtable:ejbStore - database error"), rex);
              }
            }
          }
        } catch (Throwable badexp)
        {
          badexp.printStackTrace();
        }
      }

      // Reached on every path except the early returns; closeConnection also accepts a null conn.
      closeConnection(conn);

      // Cleared so that a later store goes through cacheAndReturn again unless the servlet asks
      // for a sync.
      sess.syncFromServlet = false;

      sess.buflen = 0;
      sess.update = null;
      sess.objbuf = null;

      sess.userWriteHit = false;
      sess.maxInactWriteHit = false;
      sess.listenCntHit = false;
    }

    /**
     * Keys are full request ids that include the four-character cache id prefix; getSession splits
     * them.
     */
    public Object get(Object id)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:get");
      }

      return getSession((String) id);
    }


    // Utility method to decompose an IBM DB2 JDBC URL into the name of the DB2 collection,
    // which is needed to point tablename at.

    static String getCollectionName(String url)
    {
      String collection = url;
      if (collection == null)
        return as400_collection;

      int loc = collection.indexOf(";");
      if (loc != -1)
        collection = collection.substring(0, loc);

      loc = collection.indexOf("//");
      if (loc != -1)
        collection = collection.substring(loc + 2);

      loc = collection.indexOf("/");
      if (loc == -1)
        return as400_collection;

      collection = collection.substring(loc + 1);

      if (collection.length() == 0)
        return as400_collection;

      return collection;
    }


    // Obtains a connection from the datasource, retrying after stale connections.
    static Connection getConnection()
    {
      // Loops until a connection is obtained. A StaleConnectionException simply retries, a wait
      // timeout gets one immediate second attempt, and any other failure in that attempt returns
      // null. Other errors on the first attempt end in null after logging, and connections are
      // returned with auto-commit on.
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:getConnection");
      }

      try
      {

        Connection toret = null;

        if (null == dataSource)
        {
          // No data source, no connection.
          return toret;
        } else
        {
          boolean getsuccess = false;

          while (!getsuccess)
          {
            try
            {
              // dbid and dbpwd are filled by getConnectionFromDB during setup.
              toret = dataSource.getConnection(dbid, dbpwd);

              toret.setAutoCommit(true);

              if (SessionContext.debugEnabled)
              {
                Tr.entry(SessionContext.tc, "BackedHashtable:getConnection - connection isolation level is " +
                        toret.getTransactionIsolation());
              }

              getsuccess = true;
            }

            catch (ConnectionWaitTimeoutException timeout)
            {
              try
              {
                toret = dataSource.getConnection(dbid, dbpwd);

                toret.setAutoCommit(true);
                getsuccess = true;
              }


              catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
              {
                Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
              }
              catch (Throwable t)
              {
                Tr.entry(SessionContext.tc, "BackedHashtable:getConnection - could not recover from connection timeout", t);
                // If the recovery attempt failed, give up.
                return null;
              }
            }


            catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
            }
          }
        }

        return toret;
      }

      catch (Exception e)
      {
        e.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.getConnectionError",
                "BackedHashtable:getConnection - database error"), e);
      }

      return null;
    }

    /**
     * Fills the credentials while dburl is null. A sessionDBID such as 'user::COLL$V5.2' is split
     * into dbid 'user', collectionName 'COLL' and dbConnectVersion 5; without '::' the whole value
     * is the user id. If '$V' is missing, the substring throws, the exception is printed, and dbid
     * keeps the user part.
     */
    static Connection getConnectionFromDB(SessionContextParameters scParams)
    {
      if (dburl == null)
      {
        if ((scParams.sessionDBID != null) &&
                (scParams.sessionDBID.indexOf("::") != -1))
        {
          try
          {
            dbid = scParams.sessionDBID.substring(0,
                    scParams.sessionDBID.indexOf("::"));

            collectionName = scParams.sessionDBID.substring(scParams.sessionDBID.indexOf("::") + 2,
                    scParams.sessionDBID.indexOf("$V"));

            String vrmf = scParams.sessionDBID.substring(scParams.sessionDBID.indexOf("$V") + 2);

            // Truncates toward zero: '5.2' gives 5 and '6' gives 6.
            dbConnectVersion = (int) (new Double(vrmf)).doubleValue();
          }

          catch (Exception e)
          {
            e.printStackTrace();
          }
        } else
        {
          dbid = scParams.sessionDBID;
        }

        dbpwd = scParams.sessionDBPWD;
      }

      return getConnection();
    }

    /**
     * Caches the lookup in the static dataSource so later instances reuse it. The name looked up
     * is 'jdbc/' followed by the configured data source name, through an explicitly named initial
     * context factory. On failure dataSource stays null, which makes getConnection return null.
     */
    DataSource getDataSource()
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:getDataSource");
      }

      if (dataSource != null)
        return dataSource;

      try
      {
        InitialContext ctx;
        Hashtable env = new Properties();
        env.put("java.naming.factory.initial", "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        ctx = new InitialContext(env);
        dataSource = (DataSource) ctx.lookup("jdbc/" + bhSessionContextParams.getJNDIDataSourceName());
        return dataSource;
      }

      catch (Exception e)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.dataSrcErr",
                "BackedHashtable: problem obtaining the configured datasource"), e);
        e.printStackTrace();
      }

      dataSource = null;
      return dataSource;
    }


    /**
     * Splits a 27-character id into a four-character cache id and a 23-character session key. A
     * cached session is used only if its cacheId matches and it has not expired, and an expired
     * match is also deleted from the database. Otherwise the session is loaded through ejbLoad and
     * given a new cacheId by updateCacheId.
     */
    DatabaseSessionData getSession(String id)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:getSession");
      }

      DatabaseSessionData sess = null;

      // Retrieve the cache id
      String sessionId = id;
      String cacheId = "";

      // Ids of any other length are rejected before any cache or database lookup.
      if (id.length() != 27)
      {
        return null;
      }

      cacheId = id.substring(0, 4);
      sessionId = id.substring(4);

      // Get the session from the cache
      sess = (DatabaseSessionData) superGet(sessionId);

      if (SessionContext.debugEnabled)
      {
        if (sess == null)
        {
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:getSession - There is NO found session");
          }
        } else
        {
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:getSession - cacheId is:       " + cacheId);
          }

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:getSession - sess.cacheId is:  " + sess.cacheId);
          }
        }
      }

      if (sess != null)
      {
        long cTime = System.currentTimeMillis();
        // With cTime 5,000,000 and an interval of 1800 s, a last access before 3,200,000 marks the
        // session expired. An interval of -1 never expires it, because the removal test below also
        // requires tmpInter != -1.
        int tmpInter = sess.getMaxInactiveInterval();
        boolean ttFlag = true;
        boolean cacheHit = false;

        // Validate on the cache ID
        if (sess.cacheId.equals(cacheId))
        {
          cacheHit = true;
        }

        // check for invalidation
        if (((SessionData) sess).getLastAccTime() < (cTime - (1000 * tmpInter)))
        {
          ttFlag = false;
        }

        // If the session has expired in the cache
        // Remove it from the cache
        // If we also had a cache hit, the remove the session from the DB
        if (((tmpInter != -1) && (ttFlag == false)) ||
                (!cacheHit))
        {
          if (SessionContext.debugEnabled)
          {
            Tr.entry(SessionContext.tc, "BackedHashtable:getSession - The session has expired in the Cache on ");
          }

          // A cache-id mismatch only drops the cached copy; the row stays and is reloaded below.
          superRemove(sessionId);

          // if the session was found in the cache, but has timed out, invalidate it in the db.

          if (cacheHit && (!ttFlag))
          {
            removeSessions(sess);
          }

        }

        else
          // cache hit: record the access in the database
        {
          if (SessionContext.debugEnabled)
          {
            Tr.entry(SessionContext.tc, "BackedHashtable:getSession - Using Cache Entry");
          }
          // If we are storing the session to the database synchronously do the update.
          if (!DatabaseSessionContext.asyncUpd)
          {
            // With asyncUpd off, a cache hit also writes the new last access time at once, and the
            // update count tells whether the row still exists.
            Connection db = null;
            PreparedStatement st = null;
            int retStmtdone = 0;
            db = getConnection();
            if (db != null)
            {
              try
              {
                if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
                {
                  st = db.prepareStatement(asyncUpdate);
                  // Placeholder 4 exists only in asyncUpdate, the scoped form.
                  st.setString(4, ((SessionData) sess).appName);
                } else
                {
                  st = db.prepareStatement(asyncUpdateOld);
                }

                if (usingAS400DB2 || usingDB2Connect)
                {
                  st.setBigDecimal(1, BigDecimal.valueOf(cTime));
                } else
                {
                  st.setLong(1, cTime);
                }

                st.setString(2, sessionId);
                st.setString(3, sessionId);

                if (SessionContext.debugEnabled)
                {
                  Tr.debug(SessionContext.tc, "BackedHashtable:getSession(id) - before lastacc upd for " + sessionId);
                }

                int numupdated = st.executeUpdate();

                st.close();
                retStmtdone = 1;

                if (SessionContext.debugEnabled)
                {
                  Tr.debug(SessionContext.tc, "BackedHashtable:getSession(id) - after lastacc upd for " + sessionId);
                }


                if (SessionContext.debugEnabled)
                {
                  Tr.debug(SessionContext.tc, "BackedHashtable:getSession(id) - after commit of lastacc upd for " + sessionId);
                }

                // Zero rows updated means the row no longer exists. The cached copy is dropped and
                // the code falls through to ejbLoad, which returns null for the same reason.
                if (numupdated == 0)
                {
                  if (SessionContext.debugEnabled)
                  {
                    Tr.debug(SessionContext.tc, "BackedHashtable:getSession(id) - already inval'ed " + sessionId);
                  }

                  superRemove(sessionId);
                  sess = null;
                }
              }

              catch (Throwable x)
              {
                Tr.error(SessionContext.tc, "BackedHashtable:selectAndLock(id) - updating last acc time", x);
              }

              finally
              {
                if (retStmtdone == 0 && st != null)
                {
                  closeStatement(st);
                }
              }

              closeConnection(db);
            }
          }
          if (sess != null)
          {
            // A cache hit keeps its cacheId, so cacheIdUpdated is cleared; updateCacheId sets it
            // when a load assigns a new one.
            sess.cacheIdUpdated = false;
            return sess;
          }
        }
      }


      // Cache miss
      sess = ejbLoad(sessionId);
      if (sess != null)
      {
        // The request's cache id is stored first so that updateCacheId increments from it; nothing
        // changes if the session is marked cached.
        sess.cacheId = cacheId;
        updateCacheId(sess);
        sess.getMaxInactiveInterval();
      }

      return sess;
    }

    /**
     * Creates a fresh session object through the context and marks it valid; callers cache it or
     * collect it.
     */
    DatabaseSessionData getSessionWrapper(String id)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:getSessionWrapper");
      }

      DatabaseSessionData sess = null;
      sess = (DatabaseSessionData) bhSessionContext.createSessionData(id);
      ((SessionData) sess).setValidity(true);
      return sess;
    }


    // Method is used to access properties.
    static Object getValue(String prop, DatabaseSessionData sess, boolean sessionUsingGlobalScope)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:getValueBH");
      }

      // Reads the row for session id and property prop, then deserializes it with the
      // application's class loader. The first of small, medium and large whose stream has more
      // than one available byte is used; Oracle rows go to oracleGetValue and Sybase never reads
      // large. Errors set exceptionOccurred, which later stops ejbStore from writing the session.
      String tname = Thread.currentThread().getName();
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      InputStream res = null;
      Object toret = null;
      String id = ((SessionData) sess).getId();
      // Set once the statement has been closed.
      int retStmtdone = 0;

      try
      {
        conn = getConnection();

        if (conn == null)
        {
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc,
                    "BackedHashtable:getValue - unable to get con when processing session " + id + " for prop " + prop);
          }

          return null;
        }

        /*
         * It is ok to have the Oracle version of the statement, because the Oracle "large" column is never used.
         */
        if (DatabaseSessionContext.usingOracle || usingSybase)
        {
          // Oracle and Sybase use the statements without the read-only clause. Within each pair
          // the scoped one also binds appname at 3.
          if (!sessionUsingGlobalScope)
          {
            stmt = conn.prepareStatement(getPropNotDB2);
            stmt.setString(3, ((SessionData) sess).appName);
          } else
          {
            stmt = conn.prepareStatement(getPropNotDB2old);
          }
        } else
        {
          if (!sessionUsingGlobalScope)
          {
            stmt = conn.prepareStatement(getProp);
            stmt.setString(3, ((SessionData) sess).appName);
          } else
          {
            stmt = conn.prepareStatement(getPropOld);
          }
        }

        stmt.setString(1, id);
        stmt.setString(2, prop);

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc,
                  "BackedHashtable:getValue - before query for " + prop + " session " + id);
        }

        rs = stmt.executeQuery();

        // If nothing is found, return null.
        if (rs.next())
        {
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc,
                    "BackedHashtable:getValue - read results after query (FOUND) for " + prop + " session " + id);
          }

          // Try to get valid small-column field.

          if (DatabaseSessionContext.usingOracle)
          {
            toret = oracleGetValue(rs, sess);
          } else
          {
            boolean smallSelected = false;

            res = rs.getBinaryStream("small");

            if (res != null)
            {
              // A NULL column yields a null stream and is skipped above, so more than one
              // available byte counts as data.
              if (res.available() > 1)
              {
                BufferedInputStream bufIn =
                        new BufferedInputStream(res);

                ObjectInputStream objIn =
                        ((SessionData) sess).mAppParms.getAppClassLoader().getObjectInputStream(bufIn);
                try
                {
                  toret = objIn.readObject();
                }

                catch (ClassNotFoundException cnf)
                {
                  // A missing class is logged and leaves toret null; the streams are still closed
                  // below.
                  Tr.error(SessionContext.tc, "BackedHashtable:getValue - class not found " + id + " " + prop, cnf);
                }

                objIn.close();
                bufIn.close();
                res.close();

                smallSelected = true;
              } else
              {
                res.close();
              }
            }

            // Small column not selected, try to get valid medium-column field.

            boolean mediumSelected = false;

            if (!smallSelected)
            {
              res = rs.getBinaryStream("medium");

              if (res != null)
              {
                if (res.available() > 1)
                {
                  BufferedInputStream bufIn = new
                          BufferedInputStream(res);

                  ObjectInputStream objIn = ((SessionData) sess).mAppParms.getAppClassLoader().getObjectInputStream(bufIn);
                  try
                  {
                    toret = objIn.readObject();
                  }

                  catch (ClassNotFoundException cnf)
                  {
                    Tr.error(SessionContext.tc, "BackedHashtable:getValue - class not found " + id + " " + prop, cnf);
                  }

                  objIn.close();
                  bufIn.close();
                  res.close();

                  mediumSelected = true;
                } else
                {
                  res.close();
                }
              }
            }

            if ((!DatabaseSessionContext.usingOracle && !usingSybase) &&
                    !smallSelected &&
                    !mediumSelected)
            {
              // large column is never used with Oracle
              res =
                      rs.getBinaryStream("large");

              if (res != null)
              {
                if (res.available() > 1)
                {
                  BufferedInputStream bufIn =
                          new BufferedInputStream(res);

                  ObjectInputStream objIn =
                          ((SessionData) sess).mAppParms.getAppClassLoader().getObjectInputStream(bufIn);
                  try
                  {
                    toret = objIn.readObject();
                  }

                  catch (ClassNotFoundException cnf)
                  {
                    Tr.error(SessionContext.tc, "BackedHashtable:getValue - class not found " + id + " " + prop, cnf);
                  }

                  objIn.close();
                  bufIn.close();
                  res.close();
                } else
                {
                  res.close();
                }
              }
            }
          }

          // Closed here so that the finally block, seeing retStmtdone set, does not close them
          // again.
          rs.close();
          stmt.close();
          retStmtdone = 1;

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc,
                    "BackedHashtable:getValue - before commit after query (FOUND) for " + prop + " session " + id);
          }

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc,
                    "BackedHashtable:getValue - after commit after query (FOUND) for " + prop + " session " + id);
          }
        } else
        {
          rs.close();
          stmt.close();
          retStmtdone = 1;

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc,
                    "BackedHashtable:getValue - before commit after query (NOT FOUND) for " + prop + " session " + id);
          }

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc,
                    "BackedHashtable:getValue - after commit after query (NOT FOUND) for " + prop + " session " + id);
          }

          // The not-found path closes the connection itself and returns null.
          closeConnection(conn);
          return null;
        }
      }

      catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
      {
        // Unlike ejbCreate and ejbStore, this path does not retry a stale connection. The session
        // is flagged and toret is returned as read so far.
        sess.exceptionOccurred = true;
        Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
      }

      catch (SQLException e)
      {
        System.err.println("SQLException occurred " + sess.toString());
        sess.exceptionOccurred = true;
        e.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.BackedHashtable.getValueErrBH",
                "BackedHashtable: problem occurred reading in a single object of the application data for a session from the database")
                + " for session "
                + id + " and prop " + prop, e);

        try
        {
          conn.rollback();
        } catch (Exception x)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.getValueErrBH",
                  "BackedHashtable: problem occurred reading in a single object of the application data for a session from the database"), x);
          x.printStackTrace();
        }
      }

      catch (Exception x2)
      {
        System.err.println("Exception occurred " + sess.toString());
        sess.exceptionOccurred = true;
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.BackedHashtable.getValueErrBH",
                "BackedHashtable: problem occurred reading in a single object of the application data for a session from the database")
                + sess.toString(), x2);
        x2.printStackTrace();

        try
        {
          conn.rollback();
        } catch (Exception x3)
        {
        }
      }

      finally
      {
        if (retStmtdone == 0)
        {
          if (stmt != null)
          {
            closeResultSet(rs);
            closeStatement(stmt);
          }
        }
      }

      closeConnection(conn);
      return toret;
    }

    /**
     * Flushes the last-access times queued by cacheAndReturn with one UPDATE per session on the
     * caller's connection. The clone and clear happen while holding the monitor of asyncUps, which
     * Hashtable's own put also takes, so a time queued during the flush lands in the next round.
     */
    void handleAsyncUpdates(Connection db)
            throws StaleConnectionException
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:handleAsyncUpdates");
      }

      Hashtable update;
      synchronized (asyncUps)
      {
        update = (Hashtable) asyncUps.clone();
        asyncUps.clear();
      }
      Enumeration keys = update.keys();
      String nextid = null;
      PreparedStatement stmt = null;
      int retStmtdone = 0;

      long timet = -1;

      try
      {
        while (keys.hasMoreElements())
        {
          // Update the last access time for this session.
          nextid = (String) keys.nextElement();
          retStmtdone = 0;

          Object tempObj = update.get(nextid);

          // The queued value is the Long that cacheAndReturn stored.
          timet = ((Long) tempObj).longValue();


          if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
          {
            stmt = db.prepareStatement(asyncUpdate);
          } else
          {
            stmt = db.prepareStatement(asyncUpdateOld);
          }


          try
          {
            if (usingAS400DB2 || usingDB2Connect)
            {
              stmt.setBigDecimal(1, BigDecimal.valueOf(timet));
            } else
            {
              stmt.setLong(1, timet);
            }

            stmt.setString(2, nextid);
            stmt.setString(3, nextid);

            if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
            {
              stmt.setString(4, ((SessionContext) bhSessionContext).scAppParms.getAppName());
            }


            stmt.executeUpdate();
            stmt.close();
            retStmtdone = 1;
          }

          catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
            // Rethrown so the caller can discard the connection; the remaining entries of this
            // snapshot are not written.
            throw sce;
          }

          catch (Exception lex)
          {
            // Any other failure affects only this session: roll back, close the statement in
            // finally, and continue with the next id.
            System.err.println("Exception in handleAsyncUpdates " + nextid);

            try
            {
              db.rollback();
            }

            catch (SQLException rex)
            {
            }
          }

          finally
          {
            if (retStmtdone == 0 && stmt != null)
            {
              closeStatement(stmt);
            }
          }
        }
      }

      catch (SQLException e)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.asynUpErr",
                "BackedHashtable: problem sending asynchronous last access updates to the database"), e);
        e.printStackTrace();
      }
    }

    /**
     * Appends the data column assignments to sess.update by buflen and nulls the other two
     * columns. With the DB2 limits 3314/32700, buflen 3000 gives 'small = ? , medium = NULL ,
     * large = NULL' and buflen 20000 gives 'small = NULL , medium = ? , large = NULL'. Beyond
     * mediumColSize the current thread's entry in appDataChanges is removed; beyond largeColSize
     * an error is logged and nothing is appended.
     */
    void handlePropertyHits(DatabaseSessionData sess, String tname)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:handlePropertyHits");
      }

      if (sess.buflen <= DatabaseSessionContext.smallColSize)
      {
        // Small fits.
        sess.update.append(smallCol).append(equals).append(comma).
                append(setMediumNull).append(comma).append(setLargeNull);
      } else if (sess.buflen <= DatabaseSessionContext.mediumColSize)
      {
        // Small doesn't fit, medium does.  Clear small and large.
        sess.update.append(setSmallNull).append(comma).
                append(medCol).append(equals).append(comma).
                append(setLargeNull);

      } else
      {
        sess.appDataChanges.remove(Thread.currentThread().getName());

        if (sess.buflen <= DatabaseSessionContext.largeColSize)
        {
          // Small and medium do not fit.  Clear both of them.
          sess.update.append(setSmallNull).append(comma).
                  append(setMediumNull).append(comma).append(lgCol).append(equals);
        } else
        {
          sess.appDataChanges.remove(Thread.currentThread().getName());
          Tr.error(SessionContext.tc, "BackedHashtable: An attempt was made to write more than 2M to large column");
        }
      }
    }


    /**
     * Under conPoolLock, opens one connection, reads the database kind from metadata, sets the
     * column size limits and database flags, and closes the connection. It then prefixes tableName
     * with the collection where needed, builds the SQL strings and creates the table.
     */
    void initConnPool(SessionContextParameters scParams)
    {
      synchronized (conPoolLock)
      {
        Connection initDBcon = null;
        String metadataurl = null;

        // Use the most basic JDBC methods to initialize the session table.
        // First, get a connection.

        try
        {
          initDBcon = getConnectionFromDB(scParams);

          // Without a connection nothing is set: the flags stay false, the SQL strings stay null
          // and no table is made.
          if (initDBcon == null)
            return;

          // Next, get a statement.
          Statement createStmt = initDBcon.createStatement();

          DatabaseMetaData met = initDBcon.getMetaData();

          int dbCode = DBPortability.getDBCode(met);

          // Full Oracle case, large column never used.
          if (dbCode == DBPortability.ORACLE)
          {
            // Up to 2000 bytes go to small and up to 2097152 to medium. The large limit of 1 is
            // below small's, so the large branch is never reached.
            DatabaseSessionContext.smallColSize = 2000;
            DatabaseSessionContext.mediumColSize = 2097152;
            DatabaseSessionContext.largeColSize = 1;

            DatabaseSessionContext.usingOracle = true;
          } else if (dbCode == DBPortability.SYBASE)
          {
            // Sybase keeps everything up to 0x00A00000 (10,485,760) bytes in small. The medium and
            // large limits of 1 are below that, so neither is ever chosen.
            DatabaseSessionContext.smallColSize = 0x00A00000;
            DatabaseSessionContext.mediumColSize = 1;
            DatabaseSessionContext.largeColSize = 1;
            usingSybase = true;

          } else // DB2 specific code
          {
            // The limits match the created column lengths: 3314 for small, 32700 for medium and
            // 2097152 (2 MB) for large.
            DatabaseSessionContext.smallColSize = 3314;
            DatabaseSessionContext.mediumColSize = 32700;
            DatabaseSessionContext.largeColSize = 2097152;
            usingDB2 = true;

            if (dbCode == DBPortability.DB2_CONNECT)
            {
              usingDB2Connect = true;

              String connectVersionInfo = met.getDatabaseProductVersion();
              // The test uses dbConnectVersion parsed from sessionDBID; below 6 large is disabled
              // with a limit of 1.
              if (dbConnectVersion < 6)
              {
                DatabaseSessionContext.smallColSize = 3314;
                DatabaseSessionContext.mediumColSize = 32700;
                DatabaseSessionContext.largeColSize = 1;
              }
            } else if (dbCode == DBPortability.DB2_AS400)
            {
              usingAS400DB2 = true;
              metadataurl = met.getURL();
            }
          }
          initDBcon.close();
        }

        catch (SQLException ece)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionContext.createTableError",
                  "DatabaseSessionContext:createSessionTable - problem creating a table for sessions"), ece);

          try
          {
            initDBcon.close();
          } catch (SQLException eces)
          {
          }
        }

        // The prefix must be applied before initializeSQL_Strings, which copies tableName into
        // every statement.
        if (usingAS400DB2)
        {
          collectionName = getCollectionName(metadataurl);
          // For a collection COLL, tableName becomes 'COLL.sessions'.
          tableName = collectionName + "." + tableName;
        } else if (usingDB2Connect)
        {
          // collectionName here is the value parsed from sessionDBID by getConnectionFromDB.
          tableName = collectionName + "." + tableName;
        }
        initializeSQL_Strings();
        createTable(scParams);
      }
    }

    /**
     * Builds every SQL string from the current tableName. Strings that end in an open condition,
     * such as the expiry prefixes or the 'current of' forms, are completed where they are used.
     */
    protected void initializeSQL_Strings()
    {
      // TableName will be set prior to this point
      getAll = "select " + varList + " from " + tableName;
      getAllBase = getAll + " where id = propid ";

      // Read in One Row.
      getOne = getAll +
              " where id = ? and propid = ? and appname = ? for update";

      getOneOld = getAll +
              " where id = ? and propid = ? for update";

      getOneOracle = "select rowid, " + varList + " from " + tableName + " where id = ? " +
              "and propid = ? and " +
              appCol + " = ? for update";

      getOneOracleOld = "select rowid, " + varList + " from " + tableName + " where id = ? " +
              "and propid = ? for update";

      // Update of Last Accessed Time.
      upBaseAcc = "update " + tableName + " set " + lastAccCol + " = ? ";

      getOneNoUpdate = "select " + idCol + " from " + tableName +
              " where id = ? and propid = ?" +
              " for read only";

      getOneNoUpdateNonDB2 = "select " + idCol + " from " + tableName +
              " where id = ? and propid = ? ";

      // Second Stage of Properties Update Statement.
      upBase = "update " + tableName + " set ";

      // Asynchronous Update of Last Accessed Time Statement.
      asyncUpdate = upBaseAcc + " where id = ? and propid = ?  and appname = ?";

      asyncUpdateOld = upBaseAcc + " where id = ? and propid = ?";


      // Insert without application data
      insNoProp = "insert into " +
              tableName +
              " (" + varList + ") values (?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, NULL)";


      // Setup the SMALL column
      insSm = "insert into " +
              tableName +
              " (" + varList + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL)";


      // Setup the MEDIUM column
      insMed = "insert into " +
              tableName +
              " (" + varList + ") values (?, ?, ?, ?, ?, ?, ?, ?, NULL, ?, NULL)";


      // Setup the LARGE column
      insLg = "insert into " +
              tableName +
              " (" + varList + ") values (?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, ?)";


      // Reset the SMALL column (by setting to null)
      delOldSm = "update " +
              tableName +
              " set " + smallCol + " = NULL" + upCurs;


      // Reset the MEDIUM column (by setting to null)
      delOldMed = "update " +
              tableName +
              " set " + medCol + " = NULL" + upCurs;


      // Use to reset the LARGE column (by setting to null)
      delOldLg = "update " +
              tableName +
              " set " + lgCol + " = NULL" + upCurs;


      delOldSmOracle = "update " +
              tableName +
              " set " + smallCol + " = NULL" + " where rowid = ?";


      // Use to reset the MEDIUM column (by setting to null)
      delOldMedOracle = "update " +
              tableName +
              " set " + medCol + " = NULL" + " where rowid = ?";


      // User to reset the LARGE column (by setting to null)
      delOldLgOracle = "update " +
              tableName +
              " set " + lgCol + " = NULL" + " where rowid = ?";


      // Delete a session by specfying the session ID.
      delOne = "delete from " + tableName +
              " where id = ? and appname = ?";

      delOneOld = "delete from " + tableName +
              " where id = ?";


      // Delete the locked session.
      delOneLocked = "delete from " + tableName + upCurs;
      delOneLockedOracle = "delete from " + tableName + " where rowid = ?";


      // Delete all sessions tied to a particular application.
      delApp = "delete from  " + tableName + "  where appname = ? ";

      delAppOld = "delete from  " + tableName + "  where id in (select id from  " +
              tableName + "  where appname = ?) ";


      // First query of the main nuker table (sessions) used by the destroyer thread.
      selNukerPre = "select id from  " + tableName + "  " +
              "where appname = ? and listenercnt > 0 and maxinactivetime >= 0 and (";


      // First query of the main nuker table (sessions) used by the destroyer thread.
      selDelNoListenerPre = "select id from  " + tableName + "  " +
              "where (listenercnt = 0 and appname = ? and maxinactivetime >= 0 and ( ";

      selDelNoListenerPreOld = "select id from  " + tableName + "  " +
              "where (listenercnt = 0 and maxinactivetime >= 0 and ( ";

      // The doInvalidations delete repeats the listener, max-inactive and expiry tests, so a
      // primary row that changed since the scan is left in place.
      delPrimaryRowPre = "delete from  " + tableName + "  where (" +
              "id = ? and propid = ? and appname = ? and listenercnt = 0 and maxinactivetime >= 0 and ( ";

      delPrimaryListRowPre = "delete from  " + tableName + "  where (" +
              "id = ? and propid = ? and appname = ? and listenercnt > 0 and maxinactivetime >=0 and ( ";

      delPrimaryRowPreOld = "delete from  " + tableName + "  where (" +
              "id = ? and propid = ? and listenercnt = 0 and maxinactivetime >= 0 and ( ";

      delPrimaryListRowPreOld = "delete from  " + tableName + "  where (" +
              "id = ? and propid = ? and listenercnt > 0 and maxinactivetime >= 0 and ( ";


      // An existence check.
      findOne = "select id from " + tableName + " where id = ?";

      // Read in One Property Only.
      getProp = "select small, medium, large from  " + tableName + "  where " +
              "id = ? and propid = ? and appname = ? for read only";

      getPropOld = "select small, medium, large from  " + tableName + "  where " +
              "id = ? and propid = ? for read only";


      getPropNotDB2 = "select small, medium, large from  " + tableName + "  where " +
              "id = ? and propid = ? and appname = ?";

      getPropNotDB2old = "select small, medium, large from  " + tableName + "  where " +
              "id = ? and propid = ? ";


      // Delete all the prop with given session id and prop id.
      delProp = "delete from " + tableName + " where id = ? and propid = ? and appname = ?";
      delPropOld = "delete from " + tableName + " where id = ? and propid = ?";


      // Insert small property and session id.
      insSmProp = "insert into " + tableName +
              " (id, propid, small, appname) values (?, ?, ?, ?)";


      // Insert medium property and session id.
      insMedProp = "insert into " + tableName +
              " (id, propid, medium, appname) values (?, ?, ?, ?)";


      // Insert large property and session id.
      insLgProp = "insert into " + tableName +
              " (id, propid, large, appname) values (?, ?, ?, ?)";


      insSmPropOld = "insert into " + tableName +
              " (id, propid, small)  values (?, ?, ?)";


      insMedPropOld = "insert into " + tableName +
              " (id, propid, medium) values (?, ?, ?)";


      insLgPropOld = "insert into " + tableName +
              " (id, propid, large)  values (?, ?, ?)";


      // Used to determine if medium exists (for Table Setup).
      selMed = "select medium from " + tableName;

      // Used to determine if large exists (for Table Setup).
      selLg = "select large from " + tableName;

      // Drops the sessions table (for Table Setup).
      dropIt = "drop table " + tableName;


      // SessionRead Stuff

      readCreate =
              "select " + createCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?" + " for read only ";

      readCreateOld =
              "select " + createCol + " from " +
              tableName + " where id = ? and propid = ? " + " for read only ";


      readCreateOra =
              "select " + createCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?";

      readCreateOraOld =
              "select " + createCol + " from " +
              tableName + " where id = ? and propid = ? ";


      readListen = "select " + listenCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?" + " for read only ";

      readListenOld = "select " + listenCol + " from " +
              tableName + " where id = ? and propid = ? " + " for read only ";


      readListenOra = "select " + listenCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?";

      readListenOraOld = "select " + listenCol + " from " +
              tableName + " where id = ? and propid = ? ";


      readMaxInact = "select " + maxInactCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?" + " for read only ";

      readMaxInactOld = "select " + maxInactCol + " from " +
              tableName + " where id = ? and propid = ? " + " for read only ";


      readMaxInactOra = "select " + maxInactCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?";

      readMaxInactOraOld = "select " + maxInactCol + " from " +
              tableName + " where id = ? and propid = ? ";


      readAppname = "select " + appCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?" + " for read only ";

      readAppnameOld = "select " + appCol + " from " +
              tableName + " where id = ? and propid = ? " + " for read only ";


      readAppnameOra = "select " + appCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?";

      readAppnameOraOld = "select " + appCol + " from " +
              tableName + " where id = ? and propid = ? ";


      readUsername = "select " + userCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?" + " for read only ";

      readUsernameOld = "select " + userCol + " from " +
              tableName + " where id = ? and propid = ? " + " for read only ";


      readUsernameOra = "select " + userCol + " from " +
              tableName + " where id = ? and propid = ? and " +
              appCol + " = ?";

      readUsernameOraOld = "select " + userCol + " from " +
              tableName + " where id = ? and propid = ? ";
    }


    // Inserts a new session into the database.

    void insertSession(DatabaseSessionData sess)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:insertSession");
      }

      // Determine if the current session has any properties
      // updated.  If so, generate the objects.

      int dirtySink = 0;

      // Any non-null change or removal set counts as dirty, even an empty one, which keeps
      // commonSetup in step with ejbCreate's usingAppData test.
      if (sess.appDataChanges != null)
      {
        dirtySink = 1;
      }

      // Check if serializable data has been changed or updated.
      if ((dirtySink == 0) && (sess.appDataRemovals != null))
      {
        dirtySink = 1;
      }

      if (dirtySink != 0)
      {
        // Dirty fields, get serialized data objects.
        commonSetup(sess);
      }


      // Now do the insert.
      ejbCreate(sess);
    }


    /**
     * Reads small as bytes and falls back to medium when small is NULL; large is not read, in line
     * with its Oracle limit of 1. Non-empty bytes are deserialized with the application's class
     * loader, and any failure sets exceptionOccurred and returns null.
     */
    private static Object oracleGetValue(ResultSet rs, DatabaseSessionData sess)
    {
      byte[] toret = null;
      Object oret = null;

      try
      {
        // Try to get valid small field.
        toret = rs.getBytes("small");

        if (toret == null)
        {
          // Selection failed, try medium.
          toret = rs.getBytes("medium");
        }

        if ((toret != null) && (toret.length > 0))
        {
          ByteArrayInputStream baIn = null;
          BufferedInputStream bufIn = null;
          ObjectInputStream objIn = null;

          baIn =
                  new ByteArrayInputStream(toret);

          bufIn =
                  new BufferedInputStream(baIn);

          objIn =
                  ((SessionData) sess).mAppParms.getAppClassLoader().getObjectInputStream(bufIn);
          try
          {
            oret = objIn.readObject();
          }

          catch (ClassNotFoundException cnf)
          {
            Tr.error(SessionContext.tc, "BackedHashtable:getValue - class not found " +
                    ((SessionData) sess).getId(), cnf);
          }

          objIn.close();
          bufIn.close();
          baIn.close();
        }
      }

      catch (Throwable t)
      {
        System.err.println("Exception occurred " + sess.toString());
        sess.exceptionOccurred = true;

        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashTable.BackedHashtable.getValueErrBH",
                "BackedHashtable: problem occurred reading in a single object of the application data for a session from the database"), t);

        t.printStackTrace();
      }

      return oret;
    }



    // Method used by the destroyer thread to find expired sessions with listeners.
    Enumeration pollForInvalids(String appName, Connection conn
    )
            throws StaleConnectionException
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:pollForInvalids");
      }

      // Finds expired sessions of appName that still have listeners and returns fresh valid
      // wrappers for them, keyed by id so duplicates collapse; nothing is deleted here. It uses
      // read-uncommitted isolation like doInvalidations and restores the old level after the
      // commit. A StaleConnectionException is rethrown; other errors are logged and whatever was
      // collected is returned.
      Hashtable toret = new Hashtable();
      String id = null;
      PreparedStatement stmt = null;
      ResultSet queryRS = null;
      DatabaseSessionData sessd = null;

      int retStmtdone = 0;
      try
      {

        long curTime = System.currentTimeMillis(); // System time.
        StringBuffer qbuf = new StringBuffer();
        // Builds the expiry test around the current time. For example, now 5,000,000 with
        // maxinactivetime 600 keeps rows last accessed before 4,400,000.
        qbuf.append(selNukerPre).append(curTime).append(selNukerPost);

        int oldisolation = 0;

        // Not all SQL providers support explicitly raise the
        // transaction isolation.
        if (!DatabaseSessionContext.usingOracle)
        {
          try
          {
            oldisolation = conn.getTransactionIsolation();
            conn.setTransactionIsolation(1);
          }

          catch (SQLException sess)
          {
            sess.printStackTrace();
          }
        }

        stmt = conn.prepareStatement(qbuf.toString());

        // Always bound, because selNukerPre has only the scoped form with an appname placeholder.
        stmt.setString(1, appName);

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - exec query for " + appName);
        }

        queryRS = stmt.executeQuery();

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - after query for " + appName + " processing results");
        }

        while (queryRS.next())
        {
          id = queryRS.getString("id");

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - processing " + id);
          }

          sessd = getSessionWrapper(id);
          ((SessionData) sessd).setValidity(true);
          toret.put(id, sessd);
        }


        queryRS.close();
        stmt.close();
        retStmtdone = 1;

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - before commit for " + appName);
        }

        try
        {
          conn.commit();

          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - after commit for " + appName);
          }

          if (!DatabaseSessionContext.usingOracle)
          {
            conn.setTransactionIsolation(oldisolation);
          }
        }

        catch (SQLException s)
        {
          s.printStackTrace();
        }

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:pollForInvalids - close/commit ");
        }

      }


      catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
      {
        Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
        throw sce;
      }

      catch (SQLException s)
      {
        s.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.pollForInvalidsError",
                "BackedHashtable:pollForInvalids - database error")
                + " for id " + id, s);

        try
        {
          conn.rollback();
        } catch (Exception rex)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.pollForInvalidsError",
                  "BackedHashtable:pollForInvalids - database error"), rex);
          rex.printStackTrace();
        }
      }

      catch (Exception e)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.pollForInvalidsError",
                "BackedHashtable:pollForInvalids - database error"), e);
        e.printStackTrace();
      }


      finally
      {
        if (retStmtdone == 0 && stmt != null)
        {
          closeResultSet(queryRS);
          closeStatement(stmt);
        }
      }

      // The elements are the wrappers; the ids served only as keys.
      return toret.elements();
    }

    /**
     * Writes the session and caches it. New sessions go through insertSession and others through
     * storeSession. The first put then adds the session to the cache and clears isNew, while later
     * puts move its list node to the MRU end. Invalid sessions are ignored, and the result is
     * always null.
     */
    public Object put(Object id, Object sessionO)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:put");
      }

      String sessionId = (String) id;
      DatabaseSessionData sess = (DatabaseSessionData) sessionO;

      if (!((SessionData) sess).isValid())
      {
        // Get out now, we can't do anything with an invalid session
        return null;
      }

      // Store or insert the session in the database
      if (!((SessionData) sess).isNew())
      {
        storeSession(sess);
      } else
      {
        insertSession(sess);
      }

      // Cache the session if it is not cached yet
      if (!sess.cached)
      {
        superPut(sessionId, sess);
        sess.cached = true;
        ((SessionData) sess).setNew(false);
      } else
        // already cached: move it to the most recently used position
      {
        // Locking mValidLRU serializes list edits with superPut, superRemove and eviction.
        synchronized (((SessionContext) bhSessionContext).mValidLRU)
        {
          ((SessionData) sess).getValidList().insertAfter(
                  ((SessionContext) bhSessionContext).mValidMRU);
        }
      }

      return null;
    }

    /**
     * Deletes every row of the named application, with delApp when scoped and delAppOld in global
     * scope; the in-memory cache is not touched.
     */
    void reload(String appname)
    {
      Connection conn = getConnection();
      PreparedStatement stmt = null;

      int retStmtdone = 0;

      if (conn == null)
      {
        return;
      }

      try
      {
        if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
        {
          stmt = conn.prepareStatement(delApp);
        } else
        {
          stmt = conn.prepareStatement(delAppOld);
        }
        stmt.setString(1, appname);

        stmt.executeUpdate();
        stmt.close();
        retStmtdone = 1;
      }

      catch (SQLException se)
      {
        se.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.reloadErr",
                "BackedHashtable: an database error occurred trying to clean up sessions after a web application reload"), se);

        try
        {
          conn.rollback();
        } catch (Exception rex)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.reloadErr",
                  "BackedHashtable: an database error occurred trying to clean up sessions after a web application reload"), rex);
          rex.printStackTrace();
        }
      }


      catch (Exception e)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.reloadErr",
                "BackedHashtable: an database error occurred trying to clean up sessions after a web application reload"), e);
        e.printStackTrace();
      }

      finally
      {
        if (retStmtdone == 0 && stmt != null)
        {
          closeStatement(stmt);
        }
      }

      closeConnection(conn);
    }

    /**
     * Drops the session from the cache, the overflow table and the LRU list only, leaving the
     * database row. Returns the cached object or null.
     */
    public synchronized Object remove(Object id)
    {
      Object ret = superGet(id);
      superRemove(id);
      return ret;
    }

    /**
     * Deletes all rows with the session's id, plus the appname test when scoped. It then marks the
     * session uncached even if the delete failed, unless no connection was available.
     */
    void removeCachedSession(DatabaseSessionData sess)
    {
      Connection conn = getConnection();
      PreparedStatement stmt = null;
      int retStmtdone = 0;
      String id = ((SessionData) sess).getId();

      if (conn == null)
      {
        return;
      }

      try
      {
        if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
        {
          stmt = conn.prepareStatement(delOne);
          stmt.setString(2, ((SessionData) sess).appName);
        } else
        {
          stmt = conn.prepareStatement(delOneOld);
        }
        stmt.setString(1, ((SessionData) sess).getId());

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:removeCachedSession - before upd" + id);
        }

        stmt.executeUpdate();
        stmt.close();
        retStmtdone = 1;

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:removeCachedSession - after upd, before commit " + id);
        }


        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:removeCachedSession - after commit " + id);
        }
      }

      catch (SQLException s)
      {
        System.err.println("SQLException in  removeCachedSession " + id);
        s.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
                "BackedHashtable:removeSessions - database error ")
                + sess.toString(), s);

        try
        {
          conn.rollback();
        } catch (Exception rex)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
                  "BackedHashtable:removeSessions - database error "), rex);
          rex.printStackTrace();
        }
      }

      catch (Exception e)
      {
        System.err.println("Exception in  removeCachedSession " + sess.toString());
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
                "BackedHashtable:removeSessions - database error "), e);
        e.printStackTrace();
      }

      finally
      {
        if (retStmtdone == 0 && stmt != null)
        {
          closeStatement(stmt);
        }

        closeConnection(conn);
      }
      sess.cached = false;
    }

    /**
     * Deletes the session's rows unless it is invalid or new, since a new session was never
     * inserted. It then clears the lock id, pending changes and write flags. Cached sessions go
     * through removeCachedSession, which also clears the cached mark; others are deleted here with
     * the same statements.
     */
    void removeSessions(DatabaseSessionData sess)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:removeSessions");
      }

      PreparedStatement stmt = null;

      int retStmtdone = 0;

      String id = ((SessionData) sess).getId();

      // Invalid sessions need no removal.
      if (!((SessionData) sess).isValid())
      {
        return;
      }

      // a new session has not been inserted in the database,
      // so no need to try to remove it
      if (((SessionData) sess).isNew())
      {
        return;
      }

      if (sess.cached)
      {
        removeCachedSession(sess);

        sess.lockId = null;

        // Reset the properties changes for the current thread, else the session
        // may reuse the property set.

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

      Connection conn = getConnection();

      // Without a connection the method returns before the reset, leaving the pending changes in
      // place.
      if (conn == null)
      {
        return;
      }

      try
      {
        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:removeSession - before upd " + id);
        }

        if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
        {
          stmt = conn.prepareStatement(delOne);
          stmt.setString(2, ((SessionData) sess).appName);
        } else
        {
          stmt = conn.prepareStatement(delOneOld);
        }

        stmt.setString(1, ((SessionData) sess).getId());

        stmt.executeUpdate();
        stmt.close();
        retStmtdone = 1;

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:removeSession - after upd " + id);
        }


        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:removeSession - before commit " + id);
        }

        if (SessionContext.debugEnabled)
        {
          Tr.debug(SessionContext.tc, "BackedHashtable:removeSession - after commit " + id);
        }
      }

      catch (SQLException s)
      {
        System.err.println("SQLException removing the session " + sess.toString());
        s.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
                "BackedHashtable:removeSessions - database error ")
                + sess.toString(), s);

        try
        {
          conn.rollback();
        } catch (Exception rex)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
                  "BackedHashtable:removeSessions - database error "), rex);
          rex.printStackTrace();
        }
      }

      catch (Exception e)
      {
        System.err.println("Exception removing the session " + sess.toString());
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
                "BackedHashtable:removeSessions - database error "), e);
        e.printStackTrace();
      }

      finally
      {
        if (retStmtdone == 0 && stmt != null)
        {
          closeStatement(stmt);
        }

        closeConnection(conn);
      }

      sess.lockId = null;

      // Reset the properties changes for the current thread, else the session
      // may reuse the property set.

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
     * Confirms a session row by updating its lastaccess to now instead of selecting it, so a
     * positive update count means the row exists. The session is then taken from the cache, or
     * created as a new wrapper, and put into the cache; zero rows returns null.
     */
    DatabaseSessionData selectAndLock(String sessionKey)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:selectAndLock");
      }

      PreparedStatement stmt = null;
      DatabaseSessionData toret = null;
      int retStmtdone = 0;
      Connection con = null;

      long cTime = System.currentTimeMillis();


      try
      {
        con = getConnection();

        if (con != null)
        {
          // Update the last access time; a changed row means the session exists
          if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope)
          {
            stmt = con.prepareStatement(asyncUpdate);
            // Placeholder 4 exists only in the scoped asyncUpdate.
            stmt.setString(4, ((SessionContext) bhSessionContext).scAppParms.getAppName());
          } else
          {
            stmt = con.prepareStatement(asyncUpdateOld);
          }

          if (usingAS400DB2 || usingDB2Connect)

          {
            stmt.setBigDecimal(1, BigDecimal.valueOf(cTime));
          } else
          {
            stmt.setLong(1, cTime);
          }

          stmt.setString(2, sessionKey);
          stmt.setString(3, sessionKey);

          if (SessionContext.debugEnabled)
          {
            Tr.entry(SessionContext.tc, "BackedHashtable:selectAndLock(id) - before lastacc upd for " + sessionKey);
          }

          int numupdated = stmt.executeUpdate();

          if (SessionContext.debugEnabled)
          {
            Tr.entry(SessionContext.tc, "BackedHashtable:selectAndLock(id) - after lastacc upd for " + sessionKey);
          }


          if (numupdated > 0)
          {
            if (SessionContext.debugEnabled)
            {
              Tr.entry(SessionContext.tc, "BackedHashtable:selectAnLock(id) - after upd (row changed " + sessionKey);
            }

            // Uses the same monitor as the synchronized remove, so this get-then-put is not
            // interleaved with a remove.
            synchronized (this)
            {
              toret = (DatabaseSessionData) superGet(sessionKey);

              if (toret == null)
              {
                toret = getSessionWrapper(sessionKey);
              }

              // Put the session in the cache.
              superPut(sessionKey, toret);
            }


            // Closed only after the cache update; a failure in between leaves the statement to the
            // finally block.
            stmt.close();
            retStmtdone = 1;

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:selectAndLock - prior to comm (row changed) " + sessionKey);
            }

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:selectAndLock - after comm (row changed) " + sessionKey);
            }
          } else
          {

            if (SessionContext.debugEnabled)
            {
              Tr.entry(SessionContext.tc, "BackedHashtable:selectAnLock(id) - row does not exist for " + sessionKey);
            }

            stmt.close();
            retStmtdone = 1;

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:selectAndLock - before comm (no row changed) " + sessionKey);
            }

            if (SessionContext.debugEnabled)
            {
              Tr.debug(SessionContext.tc, "BackedHashtable:selectAndLock - after comm (no row changed) " + sessionKey);
            }

            closeConnection(con);
            return null;
          }
        }
      }

      catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
      {
        Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
        closeConnection(con);
        // The stale connection is closed first, and the recursive call obtains a new one from
        // getConnection.
        return selectAndLock(sessionKey);
      }

      catch (SQLException s)
      {
        s.printStackTrace();
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.selectAndLockError",
                "BackedHashtable:selectAndLock - database error")
                + "for id " + sessionKey, s);
        try
        {
          con.rollback();
        } catch (Exception ex)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.selectAndLockError",
                  "BackedHashtable:selectAndLock - database error"), ex);
          ex.printStackTrace();
        }
      }

      catch (Exception e)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.selectAndLockError",
                "BackedHashtable:selectAndLock - database error"), e);
        e.printStackTrace();
        try
        {
          con.rollback();
        } catch (Exception ex)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.selectAndLockError",
                  "BackedHashtable:selectAndLock - database error"), ex);
          ex.printStackTrace();
        }
      }

      finally
      {
        if (retStmtdone == 0 && stmt != null)
        {
          closeStatement(stmt);
        }
      }
      closeConnection(con);
      return toret;
    }


    // Checks for the existence of a session row without updating it
    boolean selectNoUpdate(String id)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable.selectNoUpdate");
      }

      // Reports whether the primary row (propid = id) exists, without writing to it. Any SQL or
      // other error yields false after a rollback, and a stale connection retries by calling the
      // method again.
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Connection con = null;
      boolean rowExists = false;

      try
      {
        con = getConnection();

        if (usingDB2)
        {
          stmt = con.prepareStatement(getOneNoUpdate);
        } else
        {
          stmt = con.prepareStatement(getOneNoUpdateNonDB2);
        }

        stmt.setString(1, id);
        stmt.setString(2, id);

        rs = stmt.executeQuery();

        // This should only be one row
        if (rs.next())
        {
          rowExists = true;
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:SelectNoUpdate: Found entry in DB");
          }
        } else
        {
          if (SessionContext.debugEnabled)
          {
            Tr.debug(SessionContext.tc, "BackedHashtable:SelectNoUpdate: Did Not find entry in DB");
          }
        }
        con.commit();
      }

      catch (com.ibm.ejs.cm.portability.StaleConnectionException sce)
      {
        Tr.debug(SessionContext.tc, "BackedHashtable:StaleConnectionException");
        rowExists = selectNoUpdate(id);
      }

      catch (SQLException s)
      {
        s.printStackTrace();
        try
        {
          con.rollback();
        } catch (Exception ex)
        {
          ex.printStackTrace();
        }
        rowExists = false;
      }

      catch (Exception ex)
      {
        ex.printStackTrace();
        try
        {
          con.rollback();
        } catch (Exception rex)
        {
          rex.printStackTrace();
        }
        rowExists = false;
      }
      finally
      {
        if (stmt != null)
        {
          if (rs != null)
            closeResultSet(rs);
          closeStatement(stmt);
        }
        closeConnection(con);
      }

      return rowExists;
    }


    /**
     * Serializes the application data only when a change or removal set is non-empty, then hands
     * off to ejbStore, which writes the data column only in that same case.
     */
    void storeSession(DatabaseSessionData sess)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:storeSession");
      }

      boolean dirtySink = false;

      // Check if serializable data has been changed or updated.
      if (sess.appDataChanges != null)
        dirtySink = !sess.appDataChanges.isEmpty();

      if (!dirtySink && (sess.appDataRemovals != null))
        dirtySink = !sess.appDataRemovals.isEmpty();

      if (dirtySink)
      {
        // Serialize the changed application data.
        commonSetup(sess);
      }

      ejbStore(sess);
    }

    /**
     * Empties both the inherited table and the context's overflow table.
     */
    void superClear()
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:superClear");
      }

      super.clear();
      ((SessionContext) bhSessionContext).oflowSessionTbl.clear();
    }

    /**
     * Checks the main table, then the overflow table only when overflow is enabled and that table
     * holds entries.
     */
    boolean superContainsKey(Object key)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:superContainsKeyBH");
      }



      boolean result = super.containsKey(key);

      if (result)
      {
        return result;
      }

      if (SessionContext.sessionOverflow && ((SessionContext) bhSessionContext).oflowSessionTbl.size() > 0)
      {
        return ((SessionContext) bhSessionContext).oflowSessionTbl.containsKey(key);
      }

      return false;
    }

    /**
     * Looks in the main table first and falls back to the overflow table only when overflow is
     * enabled and that table is non-empty.
     */
    Object superGet(Object key)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:superGet");
      }

      Object ret = super.get(key);

      if (ret == null && SessionContext.sessionOverflow
              && ((SessionContext) bhSessionContext).oflowSessionTbl.size() > 0)
      {
        ret = ((SessionContext) bhSessionContext).oflowSessionTbl.get(key);
      }

      return ret;
    }

    /**
     * With overflow entries present, returns an enumeration that yields this table's keys and then
     * the overflow keys. When tableSize is 0, only the overflow keys are returned.
     */
    Enumeration superKeys()
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:superKeys");
      }

      if (SessionContext.sessionOverflow && ((SessionContext) bhSessionContext).oflowSessionTbl.size() != 0)
      {
        return new Enumeration()
        {

          private final Enumeration e = SessionContext.tableSize == 0 ? null : BackedHashtable.this.keys();

          private final Enumeration oe = ((SessionContext) bhSessionContext).oflowSessionTbl.keys();

          public boolean hasMoreElements()
          {
            return ((this.e != null) && this.e.hasMoreElements())
                    || this.oe.hasMoreElements();
          }

          // Drains the main enumeration first; once it is empty, each call reads from the overflow
          // enumeration.
          public Object nextElement()
          {
            Object rv;

            if ((this.e == null) || !this.e.hasMoreElements())
            {
              rv = this.oe.nextElement();
            } else
            {
              rv = this.e.nextElement();
            }

            return rv;
          }

        };

      } else
      {
        return super.keys();
      }
    }

    /**
     * Adds to the main table. When the parent throws TooManySessionsException, the least recently
     * used session is unlinked, removed from whichever table holds it, and the put is tried once
     * more. If that also fails and overflow is enabled, the entry goes to the overflow table. In
     * every case the value's list node then moves to the MRU end.
     */
    void superPut(Object key, Object value)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:superPut");
      }

      String staleid = null;
      boolean retry = false;

      try
      {
        super.put(key, value);
      }

      catch (TooManySessionsException m)
      {
        // Evict the least recently used session.
        synchronized (((SessionContext) bhSessionContext).mValidLRU)
        {

          // The node before mValidLRU is the oldest session. When that node is mValidMRU the list
          // holds no sessions and nothing is evicted.
          SessionDataList sdl = ((SessionContext) bhSessionContext).mValidLRU.getPrev();
          // There is a chance that there is nothing loaded.
          if (sdl != ((SessionContext) bhSessionContext).mValidMRU)
          {
            DatabaseSessionData s = (DatabaseSessionData) sdl.getSessionData();
            staleid = s.getId();
            ((SessionContext) bhSessionContext).mValidLRU.getPrev().remove();
          }
        }


        if (staleid != null)
        {
          // If the evicted session is not in the main table,
          // remove it from the overflow table
          Object session = super.remove(staleid);
          if (session == null)
          {
            session = ((SessionContext) bhSessionContext).oflowSessionTbl.remove(staleid);
          }
        }

        try
        {
          super.put(key, value);
          retry = false;
        } catch (TooManySessionsException m1)
        {
          // attempt to put in the overflow table
          retry = true;
        }

        // retry is set when the second put failed.
        if (SessionContext.sessionOverflow && retry)
        {
          ((SessionContext) bhSessionContext).oflowSessionTbl.put(key, value);
        }
      }

      // Keep track of the LRU session data and the MRU session data,
      // this is used for the removal of the stale sessions
      synchronized (((SessionContext) bhSessionContext).mValidLRU)
      {
        // **** WARNING - the evict policy depends on the following line
        // always occuring after the overflow hash table has been set ****
        ((SessionData) value).getValidList().insertAfter(((SessionContext) bhSessionContext).mValidMRU);
      }
    }

    /**
     * Removes from the main table, or else from the overflow table, and unlinks the removed
     * session's list node under the mValidLRU lock. A key found in neither table leaves the list
     * unchanged.
     */
    void superRemove(Object key)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:superRemove");
      }

      Object session = super.remove(key);

      // If the session is not in the main table, try the overflow table.
      if (session == null && SessionContext.sessionOverflow
              && ((SessionContext) bhSessionContext).oflowSessionTbl.size() > 0)
      {
        session = ((SessionContext) bhSessionContext).oflowSessionTbl.remove(key);
      }

      // Remove the session from the LRU list.
      synchronized (((SessionContext) bhSessionContext).mValidLRU)
      {
        if (session != null)
        {
          ((SessionData) session).getValidList().remove();
        }

      }
    }

    /**
     * Advances the four-digit cache id of a session not yet cached and sets cacheIdUpdated. null
     * becomes '0001', '0042' parses to 42 and becomes '0043', and '9999' wraps to '0001'. The id
     * must be numeric, since Integer.parseInt throws NumberFormatException otherwise.
     */
    void updateCacheId(DatabaseSessionData sess)
    {
      if (SessionContext.entryEnabled)
      {
        Tr.entry(SessionContext.tc, "BackedHashtable:updateCacheId");
      }

      if (!sess.cached)
      {
        String sessId = ((SessionData) sess).getId();
        sess.cacheIdUpdated = true;

        if (sess.cacheId == null)
        {
          sess.cacheId = TWO_ZEROS + ONE_ZERO + "1";
        } else
        {
          int iCacheId = Integer.parseInt(sess.cacheId);

          if (iCacheId == 9999)
          {
            sess.cacheId = TWO_ZEROS + ONE_ZERO + "1";
            iCacheId = 0;
          } else
          {
            ++iCacheId;
            sess.cacheId = Integer.toString(iCacheId);
            // strLen is taken once, so exactly one padding branch applies; a four-digit value
            // needs none.
            int strLen = sess.cacheId.length();

            if (strLen == 1)
            {
              sess.cacheId = THREE_ZEROS + sess.cacheId;
            }

            if (strLen == 2)
            {
              sess.cacheId = TWO_ZEROS + sess.cacheId;
            }

            if (strLen == 3)
            {
              sess.cacheId = ONE_ZERO + sess.cacheId;
            }
          }
        }
      }
    }
}
