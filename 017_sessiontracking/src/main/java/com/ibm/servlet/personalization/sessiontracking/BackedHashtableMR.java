/*
 * Stores session data as several database rows per session. One base row, whose propid equals the
 * session id, holds the session's metadata. Each attribute gets its own row, keyed by session id,
 * attribute name and application name unless global scope is in use, and the serialized value goes
 * into the small, medium or large column by byte length. ejbCreate writes a new session's base row
 * and its attributes, handlePropertyHits later applies the changes and removals recorded per
 * thread, getAllKeys lists stored attribute names, and removeSessions deletes an uncached
 * session's rows. The statement strings are static, so every instance shares them, and building a
 * new instance overwrites them.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.cm.portability.StaleConnectionException;
import com.ibm.ejs.ras.Tr;
import com.ibm.servlet.util.SimpleHashtable;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Relies on BackedHashtable for getConnection, closeConnection, tableName and the insert and
 * delete statement strings used below, and adds the one-row-per-attribute storage on top of them.
 */
public class BackedHashtableMR extends BackedHashtable {

    /**
     * The superclass constructor runs first, then the shared statement strings are rebuilt;
     * because they are static, each new instance replaces the strings built by the one before.
     */
    public BackedHashtableMR(DatabaseSessionContext sessionContext, SessionContextParameters sessionParameters) {
        super(sessionContext, sessionParameters);
        initializeMRStrings();
    }

    /**
     * Parameters are session id, a propid to exclude and application name; initializeMRStrings
     * replaces this default with a version built from tableName.
     */
    static String findProps = "select small, medium, large, propid from sessions "
            + "where id = ? and propid <> ? and appname = ?";

    static String findPropsOld = "select small, medium, large, propid from sessions "
            + "where id = ? and propid <> ? ";

    /**
     * The condition propid <> id skips the base row, whose propid is the session id (see
     * ejbCreate), so only attribute names are returned.
     */
    static String findAllKeys = "select propid from sessions "
            + "where id = ? and propid <> id and appname = ?";

    static String findAllKeysOld = "select propid from sessions "
            + "where id = ? and propid <> id";

    /**
     * The for update clause locks the matched row until the transaction ends; the two variants
     * below select rowid as well and carry no for update clause.
     */
    static String findAProp = "select listenercnt from sessions "
            + "where id = ? and propid = ? and appname = ? for update";

    static String findAPropOld = "select listenercnt from sessions "
            + "where id = ? and propid = ? for update";

    static String findAPropOra = "select rowid, listenercnt from sessions "
            + "where id = ? and propid = ? and appname = ?";

    static String findAPropOraOld = "select rowid, listenercnt from sessions "
            + "where id = ? and propid = ?";

    /**
     * Each update writes the value into one size column and sets the other two to NULL, so a value
     * that moves to another size class leaves no old copy behind. These update strings are built
     * from tableName when the class is initialized, and only the AS/400 path rebuilds them.
     */
    static String upSmProp = 
            new StringBuffer("update ").append(tableName).append(
                    " set small = ?, medium = NULL, large = NULL " +
                    "where id = ? and propid = ? and appname = ?").toString();
    
    static String upMedProp = 
            new StringBuffer("update ").append(tableName).append(
                    " set small = NULL, medium = ?, large = NULL " +
                    "where id = ? and propid = ? and appname = ?").toString();
    
    
    static String upLgProp = 
            new StringBuffer("update ").append(tableName).append(
                    " set small = NULL, medium = NULL, large = ? " +
                    "where id = ? and propid = ? and appname = ?").toString();

    /**
     * The Old variants match on id and propid only; they are chosen for sessions using global
     * scope, where rows are not separated by application.
     */
    static String upSmPropOld = 
            new StringBuffer("update ").append(tableName).append(
                    " set small = ?, medium = NULL, large = NULL " +
                    "where id = ? and propid = ?").toString();
    
    static String upMedPropOld = 
            new StringBuffer("update ").append(tableName).append(
                    " set small = NULL, medium = ?, large = NULL " +
                    "where id = ? and propid = ?").toString();
    
    static String upLgPropOld = 
            new StringBuffer("update ").append(tableName).append(
                    " set small = NULL, medium = NULL, large = ? " +
                    "where id = ? and propid = ?").toString();

    /**
     * Does nothing beyond entry and exit tracing.
     */
    void commonSetup(DatabaseSessionData entryData) {
    	if (SessionContext.entryEnabled) Tr.entry(SessionContext.tc, "BackedHashtableMR:commonSetup");
	if (SessionContext.entryEnabled) Tr.exit(SessionContext.tc, "BackedHashtableMR:commonSetup");
    }
    
    /**
     * Rebuilds the shared statements against the sessions table qualified by the QEJBSESSON
     * collection; initializeMRStrings calls it only when DB2 on AS/400 is used with that
     * collection name.
     */
    void createMRAS400SQLStrings() {
        String defCollectionName = "QEJBSESSON" + ".";
        
        // statics for MR under AS400
        String sessionTableName = defCollectionName + "sessions";
	// Parameter order is id, propid, appname, listenercnt, lastaccess, creationtime,
	// maxinactivetime, username, matching the binds in ejbCreate.
	insNoProp = new StringBuffer("insert into ").append(sessionTableName).append(" "
		+ "(id, propid,     appname, listenercnt, lastaccess, creationtime, maxinactivetime, username)" + " " + "values (?, ?, ?, ?, ?, ?, ?, ?)").toString();
        
	findProps = new StringBuffer("select small, medium, large, propid from ").append(sessionTableName).append(" where id = ? and propid <> ? and appname = ?").toString();
	
	findAllKeys = new StringBuffer("select propid from ").append(sessionTableName).append(" where id = ? and propid <> id and appname = ?").toString();
	
	findAProp = new StringBuffer("select listenercnt from ").append(sessionTableName).append(" where id = ? and propid = ? ").toString();
	
	upSmProp = 
            new StringBuffer("update ").append(sessionTableName).append(
                    " set small = ?, medium = NULL, large = NULL " +
                    "where id = ? and propid = ? and appname = ?").toString();
    
	upMedProp = 
            new StringBuffer("update ").append(sessionTableName).append(
                    " set small = NULL, medium = ?, large = NULL " +
                    "where id = ? and propid = ? and appname = ?").toString();
    
    
	upLgProp = 
            new StringBuffer("update ").append(sessionTableName).append(
                    " set small = NULL, medium = NULL, large = ? " +
                    "where id = ? and propid = ? and appname = ?").toString();

	// findPropsOld and findAllKeysOld are not rebuilt here, so they keep the tableName versions
	// built in initializeMRStrings.
	upSmPropOld = 
            new StringBuffer("update ").append(sessionTableName).append(
                    " set small = ?, medium = NULL, large = NULL " +
                    "where id = ? and propid = ?").toString();
    
	upMedPropOld = 
            new StringBuffer("update ").append(sessionTableName).append(
                    " set small = NULL, medium = ?, large = NULL " +
                    "where id = ? and propid = ?").toString();
    
	upLgPropOld = 
            new StringBuffer("update ").append(sessionTableName).append(
                    " set small = NULL, medium = NULL, large = ? " +
                    "where id = ? and propid = ?").toString();
    
   }
   
    /**
     * Returns the stored attribute names of a session. It gives null for a new session or when no
     * attribute rows exist, an empty Vector when no connection is available, and otherwise one
     * element per row in result order. With mapOk true the query has no appname filter. A SQL
     * failure is printed and rolled back, and whatever was gathered before it is returned.
     */
    static Vector getAllKeys(DatabaseSessionData entryData, boolean mapOk) {
    	if (SessionContext.entryEnabled) Tr.entry(SessionContext.tc, "BackedHashtableMR:getAllKeys");

        Connection a = null;
        PreparedStatement pstmtA = null;
        String name = Thread.currentThread().getName();
        Vector allPropKeys = null;
        // Checked before any connection is taken, so this early return needs no cleanup.
        if (entryData.isNew()) {
            // a new session cannot have keys in the database
            return null;
        }
        try {
            a = getConnection();
            // Without a connection there is nothing to close, and the caller gets an empty list
            // instead of null.
            if (a == null) {
            	return new Vector();
            }
	    if (mapOk==false) {
		pstmtA = a.prepareStatement(findAllKeys);
		// Parameter 2 exists only in the appname query; the Old query has the single id
		// placeholder bound below.
		pstmtA.setString(2, ((SessionData)entryData).appName); 
	    } else {
		pstmtA = a.prepareStatement(findAllKeysOld);
	    }
            pstmtA.setString(1, ((SessionData)entryData).getId());

            ResultSet rs = pstmtA.executeQuery();

            // The first next() separates no rows, where the result stays null, from at least one
            // row, so a Vector is created only when there is something to add.
            boolean propsExist = rs.next();
            if (!propsExist) {
                // there are no props for this session
            } else {
                // there are props
                allPropKeys = new Vector();
                do {
                    String key =  rs.getString(1);
                    allPropKeys.addElement(key);
                } while (rs.next());
            }

            rs.close();
            pstmtA.close();

        } catch (java.sql.SQLException ex) {

            System.err.println("SQLException while getting properties " + entryData.toString());
            ex.printStackTrace();
            try {
                // Undoes whatever the failed query left open on this connection before it is
                // closed below.
                a.rollback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            System.err.println("Exception getting properties of the session " + entryData.toString());
            ex.printStackTrace();
        }

        // always close connections
        closeConnection(a);

	return allPropKeys;
    }

    // Writes the changed and removed properties recorded for the given thread
    // to the database.
    void handlePropertyHits(DatabaseSessionData entryData, String threadName) {		
		// appDataChanges and appDataRemovals map a thread name to a table whose keys are the
		// attribute names that thread changed or removed. Only that thread's entries are handled,
		// changes first and then removals, and each entry is dropped once all its keys have been
		// written.
		if (SessionContext.entryEnabled) Tr.entry(SessionContext.tc, "BackedHashtableMR:handlePropertyHits");
		Connection a = null;

		String id = ((SessionData)entryData).getId();

		PreparedStatement pstmtA = null;
		try 
		{
			a = getConnection();
			if (a == null) return;
	    
			SimpleHashtable myAllProps = null;
			// A missing map or a missing entry for this thread means there is nothing to write,
			// and control goes straight on to the removals.
			if ((entryData.appDataChanges == null) ||
					((myAllProps = (SimpleHashtable)entryData.appDataChanges.get(threadName))
							== null)) {

			} else {
				PreparedStatement pstmtUpdSmall  = null;
				PreparedStatement pstmtUpdMedium = null;
				PreparedStatement pstmtUpdLarge  = null;
				PreparedStatement pstmtInsSmall  = null;
				PreparedStatement pstmtInsMedium = null;
				PreparedStatement pstmtInsLarge  = null;
			
				if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - doing app changes for " + id + " on thread " + threadName);
			
				Enumeration myAllPropsKeys = null;
				if (myAllProps != null)  {
					myAllPropsKeys = myAllProps.keys();
				} else {
					myAllPropsKeys = (new SimpleHashtable()).keys();
				}
				// One pass per changed attribute name. All six statements are prepared again on
				// each pass, picking the appname or Old variants by sessionUsingGlobalScope, and
				// are closed at the end of the pass.
				while (myAllPropsKeys.hasMoreElements()) {
				 
					// create all the updates and inserts
					if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
						pstmtUpdSmall = a.prepareStatement(upSmProp);
						pstmtUpdMedium = a.prepareStatement(upMedProp);
						pstmtUpdLarge = a.prepareStatement(upLgProp);
						pstmtInsSmall = a.prepareStatement(insSmProp);
						pstmtInsMedium = a.prepareStatement(insMedProp);
						pstmtInsLarge = a.prepareStatement(insLgProp);
					} else {		    
						pstmtInsSmall = a.prepareStatement(insSmPropOld);
						pstmtInsMedium = a.prepareStatement(insMedPropOld);
						pstmtInsLarge = a.prepareStatement(insLgPropOld);
						pstmtUpdSmall = a.prepareStatement(upSmPropOld);
						pstmtUpdMedium = a.prepareStatement(upMedPropOld);
						pstmtUpdLarge = a.prepareStatement(upLgPropOld);
					}


					String nextElement = (String)myAllPropsKeys.nextElement();            
					// serialize the property value to get its bytes and length
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					ObjectOutputStream objOutStream = new ObjectOutputStream(outStream);
					// Only the keys of the change table are used; the value written is the current
					// one read from getSwappableData.
					objOutStream.writeObject(entryData.getSwappableData().get(nextElement));
					objOutStream.flush();
					// The stream size is the serialized length, and it is added to
					// entryData.buflen, so buflen grows by the total size of every attribute
					// written in this call.
					int bufLen = outStream.size();
					byte[] buf = outStream.toByteArray();
		    
					// adjust current size
					entryData.buflen += bufLen;
                
					objOutStream.close();
					outStream.close();

					int stillCached = 0;

					// Below, a value of n bytes goes to the small column when n <= smallColSize,
					// to medium when smallColSize < n <= mediumColSize, and to large otherwise.
					// The update is tried first, and an insert follows only if the update matched
					// no row.
					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - before update " 
							+ nextElement + " for session " + id); 

					// update the row; insert it if no row was updated
					if (bufLen <= DatabaseSessionContext.smallColSize) {
						// Update parameters are value, id, propid, then appname when not using
						// global scope.
						pstmtUpdSmall.setBytes(1, buf);
						pstmtUpdSmall.setString(2, id);
						pstmtUpdSmall.setString(3, nextElement);
						if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
							pstmtUpdSmall.setString(4, ((SessionData)entryData).appName); 
						}
						int numRowsUpdated = pstmtUpdSmall.executeUpdate();
						// Zero rows updated means no row exists yet for this id and attribute, for
						// example an attribute first set after the session was created. Insert
						// parameters are ordered id, propid, value, appname, which differs from
						// the update.
						if (numRowsUpdated == 0) {
							pstmtInsSmall.setString(1, id);
							pstmtInsSmall.setString(2, nextElement);
							pstmtInsSmall.setBytes(3, buf);
							if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
								pstmtInsSmall.setString(4, ((SessionData)entryData).appName); 
							}
							pstmtInsSmall.executeUpdate(); 
						}
					} else if (bufLen <= DatabaseSessionContext.mediumColSize) {
						pstmtUpdMedium.setBytes(1, buf);
						pstmtUpdMedium.setString(2, id);
						pstmtUpdMedium.setString(3, nextElement);
						if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
							pstmtUpdMedium.setString(4, ((SessionData)entryData).appName); 
						}
						int numRowsUpdated = pstmtUpdMedium.executeUpdate();
						if (numRowsUpdated == 0) {
							pstmtInsMedium.setString(1, id);
							pstmtInsMedium.setString(2, nextElement);
							pstmtInsMedium.setBytes(3, buf);
							if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
								pstmtInsMedium.setString(4, ((SessionData)entryData).appName); 
							}
							pstmtInsMedium.executeUpdate(); 
						}
					} else {
						pstmtUpdLarge.setBytes(1, buf);
						pstmtUpdLarge.setString(2, id);
						pstmtUpdLarge.setString(3, nextElement);
						if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
							pstmtUpdLarge.setString(4, ((SessionData)entryData).appName); 
						}
						int numRowsUpdated = pstmtUpdLarge.executeUpdate();
						if (numRowsUpdated == 0) {
							pstmtInsLarge.setString(1, id);
							pstmtInsLarge.setString(2, nextElement);
							pstmtInsLarge.setBytes(3, buf);
							if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
								pstmtInsLarge.setString(4, ((SessionData)entryData).appName); 
							}
							pstmtInsLarge.executeUpdate(); 
						}
					}

					// All six are closed even though only one update and at most one insert ran,
					// because all six were prepared at the top of this pass.
					pstmtUpdSmall.close();
					pstmtUpdMedium.close();
					pstmtUpdLarge.close();
					pstmtInsSmall.close();
					pstmtInsMedium.close();
					pstmtInsLarge.close();

		    
					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - after update, " 
							+ " before commit " + nextElement + " for session " + id); 
		    
		    
					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - after commit " 
							+ nextElement + " for session " + id); 
		    
				} // while 

				// Reached only after every key was written. An exception before this point leaves
				// the thread's entry in place, so a stale-connection retry writes every key again
				// and adds their sizes to buflen again.
				entryData.appDataChanges.remove(threadName);

			
			}

			// The change branch above may have reassigned myAllProps; it is fetched again here
			// from the removal map.
			if ((entryData.appDataRemovals == null) ||
					((myAllProps = (SimpleHashtable)entryData.appDataRemovals.get(threadName))
							== null)) {
			} else {
				if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - doing app removals for " + id + " on thread " + threadName);
			
				Enumeration myAllPropsKeys = null;
				if (myAllProps != null)  {
					myAllPropsKeys = myAllProps.keys();
				} else {
					myAllPropsKeys = (new SimpleHashtable()).keys();
				}
				PreparedStatement delPropStatement = null;
				// Deletes the row of each removed attribute. Delete parameters are id, propid and,
				// outside global scope, appname as parameter 3; the order in which they are bound
				// does not matter.
				while (myAllPropsKeys.hasMoreElements()) {
				 
					if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
						delPropStatement = a.prepareStatement(delProp);
						delPropStatement.setString(3, ((SessionData)entryData).appName);
					} else {		    
						delPropStatement = a.prepareStatement(delPropOld);
					}

					delPropStatement.setString(1, ((SessionData)entryData).getId());

					String nextElement = (String)myAllPropsKeys.nextElement();

					delPropStatement.setString(2, nextElement);
		    
					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, 
							"BackedHashtableMR.handleProperties: deleting prop " +
							nextElement + " for sess " + id); 
					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - before remove " 
							+ nextElement + " for session " + id); 
					// The returned row count is ignored, so removing an attribute that was never
					// stored is not treated as an error.
					delPropStatement.executeUpdate();
					delPropStatement.close();
		    
					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - after remove, before commit " 
							+ nextElement + " for session " + id); 
		    
					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - after commit " 
							+ nextElement + " for session " + id); 
				} // while 

				// Like the change entry, this is dropped only after every removal ran without an
				// exception.
				entryData.appDataRemovals.remove(threadName);
			}


		} catch (StaleConnectionException ce) {
			// Retries by calling the whole method again with the same arguments; the retry takes
			// its own connection, and the pending tables still hold anything not yet cleared.
			Tr.entry(SessionContext.tc, "BackedHashtable:StaleConnectionException");
			// recursively retry
			handlePropertyHits(entryData, threadName);
		} catch (SQLException ex) {
			System.err.println("SQLException occurred " + entryData.toString() );
			// Flags on the session data that the write failed; the pending entries for this thread
			// are kept whenever the failure came before they were removed.
			entryData.exceptionOccurred = true;
			ex.printStackTrace();

			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.propHitErr",
					"BackedHashtableMR: a problem storing application data changes to the database")
					+ " for sess  " + entryData.toString(), ex);
	 
			try {
				// Rolls back the statements already run on this connection before it is closed.
				a.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.propHitErr",
						"BackedHashtableMR: a problem storing application data changes to the database"), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			System.err.println("Exception occurred " + entryData.toString() );
			entryData.exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.propHitErr",
					"BackedHashtableMR: a problem storing application data changes to the database"), ex);
			ex.printStackTrace();
		}

		// always close connections
		closeConnection(a);
		if (SessionContext.entryEnabled) Tr.exit(SessionContext.tc, "BackedHashtableMR:handlePropertyHits");
    }
	


    // MR-specific statement strings
    void initializeMRStrings() {
	// The base row gets propid equal to the session id, which the propid <> id filters depend on
	// to skip it.
	insNoProp = new StringBuffer("insert into ").append(tableName).append(" "
		+ "(id, propid, appname, listenercnt, lastaccess, " 
		+ "creationtime, maxinactivetime, username)" + " " + 
		"values (?, ?, ?, ?, ?, ?, ?, ?)").toString();

	findProps = new StringBuffer("select small, medium, large, propid from ").append(tableName).append(" "
		+ "where id = ? and propid <> ? and appname = ? ").toString();

	findPropsOld = new StringBuffer("select small, medium, large, propid from ").append(tableName).append(" "
		+ "where id = ? and propid <> ? ").toString();

	findAllKeys = new StringBuffer("select propid from ").append(tableName).append(" "
		+ "where id = ? and propid <> id and appname = ?").toString();

	findAllKeysOld = new StringBuffer("select propid from ").append(tableName).append(" "
		+ "where id = ? and propid <> id").toString();

	// With DB2 on AS/400 and the default collection name, the statements are rebuilt against the
	// collection-qualified table, overriding those just built.
	if (usingAS400DB2 && collectionName.equals("QEJBSESSON")) {
            createMRAS400SQLStrings();
        }

    }

    
    /**
     * Delegates all the work to ejbCreate.
     */
    void insertSession(DatabaseSessionData entryData) {
    	if (SessionContext.entryEnabled) Tr.entry(SessionContext.tc, "BackedHashtableMR:insertSession");

	ejbCreate(entryData);
    }

    // removes the session, and deletes its rows from the database
    // if it was not cached
    void removeSessions(DatabaseSessionData entryData) {
    	if (SessionContext.entryEnabled) Tr.entry(SessionContext.tc, "BackedHashtableMR:removeSessions");
	// An invalid session is skipped entirely, including the superclass removal.
	if (!((SessionData)entryData).isValid()) {
	    return;
	}
	if (entryData.isNew()) {
	    // a new session is not in the database
	    return;
	}

	// Read before super.removeSessions, so the choice below uses the flag as it was when this call
	// began.
	boolean cached = entryData.cached;

	super.removeSessions(entryData);

	// sessions that were not cached still need removal from the database
	if (cached) {
	    return;
	}

	// Without a connection the rows stay in the database and no error is reported.
	Connection a = getConnection();
	if (a != null) {
	    PreparedStatement pstmtA = null;
	    try {
			if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
				// delOne takes the id and then appname as parameter 2; delOneOld, for global
				// scope, takes only the id.
				pstmtA = a.prepareStatement(delOne);
				pstmtA.setString(2, ((SessionData)entryData).appName);
			} else {		    
				pstmtA = a.prepareStatement(delOneOld);
			}
			pstmtA.setString(1, ((SessionData)entryData).getId());

			String id = ((SessionData)entryData).getId();

			if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:removeSessions - before upd  " + 
					id); 
			pstmtA.executeUpdate();
		    
			pstmtA.close();
			if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:removeSessions - after upd before comm " + 
					id); 
		    
			if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:removeSessions - after comm " + 
					id); 

	    } catch (SQLException ex) {
			System.err.println("SQLException removing the session " + entryData.toString());
			ex.printStackTrace();
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
					"BackedHashtable:removeSessions - database error ")+ entryData.toString(), ex);
				
			try {
				// Undoes the partial delete on this connection before it is closed below.
				a.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
						"BackedHashtable:removeSessions - database error "), e);
				e.printStackTrace();
			}
	    } catch (Exception ex) {
			System.err.println("Exception removing the session " + entryData.toString());
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError",
					"BackedHashtable:removeSessions - database error "), ex);
			ex.printStackTrace();
	    }
	    // always close connections
		closeConnection(a);
		}
    }

    // this should only get called for creation
    public void ejbCreate(DatabaseSessionData entryData) {
		// Runs in this order: insert the base row, insert one row per attribute, then reset the
		// pending write state. All statements share one connection obtained here.
		if (SessionContext.entryEnabled) Tr.entry(SessionContext.tc, "BackedHashtableMR:ejbCreateMR");
		// create base session entry with null values
		entryData.update = new StringBuffer();
		// update holds the statement text only for the prepare below, and it is set back to null
		// at the end of the method.
		entryData.update.append (insNoProp);
		Connection a = null;

		int bufLen = 0;
		boolean createFailed = false;
		PreparedStatement pstmtA = null;
		try {
			a = getConnection();
			if (a == null) return;
	    
			pstmtA = a.prepareStatement(entryData.update.toString());
			String id = ((SessionData)entryData).getId();
	    
			pstmtA.setString(1, id);
			// propid is the session id as well, which marks this as the base row.
			pstmtA.setString(2, id);
			pstmtA.setString(3, ((SessionData)entryData).appName);
			pstmtA.setShort(4, entryData.listenerCnt);
			long creationTime =  entryData.getCreationTime();
			// On AS/400 DB2 the time is bound as a BigDecimal. Parameters 5 and 6 both receive the
			// creation time, so lastaccess starts equal to creationtime.
			if (usingAS400DB2) {
				BigDecimal bdCreationTime = BigDecimal.valueOf(creationTime);
				pstmtA.setBigDecimal(5, bdCreationTime);
				pstmtA.setBigDecimal(6, bdCreationTime);
				
			} else {
				pstmtA.setLong(5, creationTime);
				pstmtA.setLong(6, creationTime);
			}
			pstmtA.setInt(7, entryData.getMaxInactiveInterval());
			pstmtA.setString(8, entryData.getUserName());
	    
			if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - before upd base row " +
				id); 
			pstmtA.executeUpdate();
			pstmtA.close();
			if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - after upd base row " +
				id); 
	    
			// Now, do the same thing, but for each entry
			if (entryData.appDataChanges != null) {
				Enumeration keySet = entryData.getSwappableData().keys();
				PreparedStatement pstmtSetSmall = null;
				PreparedStatement pstmtSetMedium = null;
				PreparedStatement pstmtSetLarge = null;
				if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
					pstmtSetSmall = a.prepareStatement(insSmProp);
					pstmtSetMedium = a.prepareStatement(insMedProp);
					pstmtSetLarge = a.prepareStatement(insLgProp);
				} else {		    
					pstmtSetSmall = a.prepareStatement(insSmPropOld);
					pstmtSetMedium = a.prepareStatement(insMedPropOld);
					pstmtSetLarge = a.prepareStatement(insLgPropOld);
				}

				// The small statement's id is bound once, outside the loop, because JDBC keeps
				// parameter values across executions until they are cleared; the medium and large
				// statements bind the id on each use instead.
				pstmtSetSmall.setString(1, id);
				while (keySet.hasMoreElements()) {
					String nextElement = (String)keySet.nextElement();
					// serialize the property value to get its bytes and length
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					ObjectOutputStream objOutStream = new ObjectOutputStream(outStream);
					objOutStream.writeObject(entryData.getSwappableData().get(nextElement));
					objOutStream.flush();
					byte[] buf = outStream.toByteArray();

					bufLen = outStream.size();

					objOutStream.close();
					outStream.close();
			
					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - before upd prop row " +
						nextElement + " for session " + id); 

					// The same size rule as in handlePropertyHits applies, but there is no update
					// attempt; each attribute is a plain insert.
					if (bufLen <= DatabaseSessionContext.smallColSize) {
						pstmtSetSmall.setString(2, nextElement);
						pstmtSetSmall.setBytes(3, buf);
						if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
							pstmtSetSmall.setString(4, ((SessionData)entryData).appName); 
						}
						pstmtSetSmall.executeUpdate();
					} else if (bufLen <= DatabaseSessionContext.mediumColSize) {
						pstmtSetMedium.setString(1, id);
						pstmtSetMedium.setString(2, nextElement);
						pstmtSetMedium.setBytes(3, buf);
						if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
							pstmtSetMedium.setString(4, ((SessionData)entryData).appName); 
						}
						pstmtSetMedium.executeUpdate();
					} else {
						pstmtSetLarge.setString(1, id);
						pstmtSetLarge.setString(2, nextElement);
						pstmtSetLarge.setBytes(3, buf);
						if (!((SessionContext) bhSessionContext).sessionUsingGlobalScope) {
							pstmtSetLarge.setString(4, ((SessionData)entryData).appName); 
						}
						pstmtSetLarge.executeUpdate();
					}

					if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - after upd prop row " +
						nextElement + " for session " + id); 	
				}

				pstmtSetSmall.close();
				pstmtSetMedium.close();
				pstmtSetLarge.close();
				// Clears the changes of every thread, not only the current one.
				entryData.appDataChanges.clear();
			}
	    
			if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - before comm  " +
				id); 
	    
			if (SessionContext.debugEnabled) Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - after comm  " +
				id); 

		} catch (StaleConnectionException ce) {
			// Retries the whole creation on a fresh connection by calling the method again.
			Tr.entry(SessionContext.tc, "BackedHashtable:StaleConnectionException");
			// recursively try again
			ejbCreate(entryData);
		} catch (SQLException ex) {
			// createFailed keeps the pending changes and removals below, so they are not lost with
			// the failed insert.
			createFailed = true;
			entryData.exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.createErrMR",
					"BackedHashtableMR: a problem occurred inserting a new session into the database") +
						entryData.toString(), ex);
			ex.printStackTrace();
			try {
				// Rolls back whatever rows were inserted on this connection before the failure.
				a.rollback();
			} catch (Exception e) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.createErrMR",
						"BackedHashtableMR: a problem occurred inserting a new session into the database"), e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			createFailed = true;
			entryData.exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.createErrMR",
					"BackedHashtableMR: a problem occurred inserting a new session into the database"), ex);
			ex.printStackTrace();
		}
	    
		// reset the pending write state
		if (!createFailed && entryData.appDataChanges != null) {
			// Only a successful create clears the pending maps; ejbCreate has already written
			// every attribute, so the recorded changes no longer need writing.
			entryData.appDataChanges.clear();
		}
		if (!createFailed && entryData.appDataRemovals != null) {
			entryData.appDataRemovals.clear();
		}
		// A failed insert keeps the pending changes and removals; the fields below are reset
		// whether or not the insert succeeded.
		entryData.buflen = 0;
		entryData.update = null;
		entryData.objbuf = null;
		entryData.userWriteHit = false;
		entryData.maxInactWriteHit = false;
		entryData.listenCntHit = false;

		// always close connections
		closeConnection(a);

    }

} // class BackedHashtableMR
