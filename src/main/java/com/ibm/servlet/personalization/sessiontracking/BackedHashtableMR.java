/*
 * Stores persistent sessions in a multi-row layout. Each session has one base row whose propid
 * equals the session id, plus one row per attribute keyed by session id and attribute name. Each
 * attribute is serialized, and its byte length, compared with DatabaseSessionContext.smallColSize
 * and mediumColSize, picks the small, medium or large column it is written to. The constructor
 * calls initializeMRStrings to rebuild the SQL text for the configured table. ejbCreate, reached
 * through insertSession, writes a new session; handlePropertyHits flushes one thread's pending
 * changes and removals; getAllKeys lists stored attribute names; removeSessions deletes a stored
 * session.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.dbm.jdbcext.StaleConnectionException;
import com.ibm.ejs.ras.Tr;
import com.ibm.servlet.util.SimpleHashtable;

import java.io.ByteArrayInputStream;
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
 * The interface to the permanent store in the case of multi-row, one-prop-type
 * per table persistent sessions. Extends BackedHashtable, and takes advantage
 * of already implemented actions.
 * 
 */
public class BackedHashtableMR extends BackedHashtable {

	/**
	 * SQL strings for multi-row/session store
	 */
	static String findProps =
		"select small, medium, large, propid from "
			+ "sessions"
			+ " where id = ? and propid <> ?";
	/**
	 * Deletes every row of a session except the one whose propid is passed as the second
	 * parameter.
	 */
	static String delProps =
		"delete from " + "sessions" + " where id = ? and propid <> ?";
	static String findAllKeys =
		"select propid from "
			+ "sessions"
			+ " where id = ? and propid <> id";
	/**
	 * The trailing "for update" locks the matched row for the rest of the transaction. The
	 * usingAS400DB2 variant built below leaves this clause out.
	 */
	static String findAProp =
		"select listenercnt from "
			+ "sessions"
			+ " where id = ? and propid = ? for update";
	static String findAPropOra =
		"select rowid, listenercnt from "
			+ "sessions"
			+ " where id = ? and propid = ?";
	/**
	 * These defaults are built when the class loads. initializeMRStrings replaces them for each
	 * instance, using the tableName value in effect at that time.
	 */
	static String upSmProp =
		"update "
			+ tableName
			+ " set small = ?, medium = NULL, large = NULL where id = ? and propid = ?";
	static String upMedProp =
		"update "
			+ tableName
			+ " set small = NULL, medium = ?, large = NULL where id = ? and propid = ?";
	static String upLgProp =
		"update "
			+ tableName
			+ " set small = NULL, medium = NULL, large = ? where id = ? and propid = ?";
	// -------------------------------------------------------------------------
	// Method: BackedHashtableMR.initializeMRStrings
	// private method for initializing SQL Strings.
	// -------------------------------------------------------------------------
	void initializeMRStrings() {

		// The eight placeholders match the bindings made in ejbCreate. Position 2 is propid, which
		// receives the session id to mark the base row.
		insNoProp = "insert into " + tableName + " (id, propid, appname, listenercnt, "
						+ "lastaccess, creationtime, maxinactivetime, username) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?)";
		findProps = "select small, medium, large, propid from " + tableName + " where id = ? and propid <> ?";

		delProps = "delete from " + tableName + " where id = ? and propid <> ?";

		findAllKeys = "select propid from " + tableName + " where id = ? and propid <> id";

		findAProp = "select listenercnt from " + tableName + " where id = ? and propid = ? for update";

		findAPropOra = "select rowid, listenercnt from " + tableName + " where id = ? and propid = ?";

		upSmProp = "update " + tableName + " set small = ?, medium = NULL, large = NULL where id = ? and propid = ?";

		upMedProp = "update " + tableName + " set small = NULL, medium = ?, large = NULL where id = ? and propid = ?";

		upLgProp = "update " + tableName + " set small = NULL, medium = NULL, large = ? where id = ? and propid = ?";

		// The qualified strings replace these only when usingAS400DB2 is set and collectionName is
		// exactly QEJBSESSON.
		if (usingAS400DB2 && collectionName.equals("QEJBSESSON"))
			createMRAS400SQLStrings();
	}

	// -------------------------------------------------------------------------
	// Method: BackedHashtableMR.removeSessions
	// Remove the session from the backing database.
	// -------------------------------------------------------------------------
	void removeSessions(DatabaseSessionData sessData) {
		if (SessionContext.entryEnabled)
			 Tr.entry(SessionContext.tc, "BackedHashtableMR:removeSessions");

		if (!sessData.isValid()) // only remove it once
			return;

		// If the session is new from the backing database perspective then
		// we don't need to remove it from what doesn't exist.
		if (sessData.isNew())
			return; // no database session to remove

		// Record whether the session was cached before we invalidate
		// it.
		boolean cached = sessData.cached;
		// Attempt to update the session in memory
		super.removeSessions(sessData);

		// If the session was already cached we are done.
		if (cached)
			return;

		// Only sessions that were not cached get this far. Without a connection the method returns
		// with nothing deleted.
		Connection conn = getConnection();
		if (conn == null)
			return;
		PreparedStatement ps = null;
		try {
			// delOne is inherited and is bound with nothing but the session id.
			ps = conn.prepareStatement(delOne);

			ps.setString(1, sessData.getId());

			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtableMR:removeSessions - before upd  " + sessData.getId());
			ps.executeUpdate();

			ps.close();
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtableMR:removeSessions - after upd before comm " + sessData.getId());

			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtableMR:removeSessions - after comm " + sessData.getId());

		} catch (SQLException except) {
			System.err.println("SQLException removing the session " + sessData.toString());
			except.printStackTrace();
			Tr.error(
				SessionContext.tc,
				SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error ")
					+ sessData.toString(),
				except);
			try {
				//-------------------------------------------------------
				// Just in case we're in a bad state do a rollback
				//-------------------------------------------------------
				conn.rollback();
			} catch (Exception ex) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error "),
					ex);
				ex.printStackTrace();
			}
		} catch (Exception except) {
			System.err.println("Exception removing the session " + sessData.toString());
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtable.removeSessionsError", "BackedHashtable:removeSessions - database error "),
				except);
			except.printStackTrace();
		};
		// closeStatement also runs after a failure, so the statement is released on both paths.
		// Closing it a second time after success is a no-op for JDBC statements.
		closeStatement(ps);
		closeConnection(conn);
	}
	// -------------------------------------------------------------------------
	// Method: BackedHashtableMR.handlePropertyHits
	// write all property changes via property objects (thread-based approach vs
	// internal session object) to database.
	//     this override handles multi-row storage model.
	// -------------------------------------------------------------------------
	void handlePropertyHits(DatabaseSessionData sessData, String threadId) {
		if (SessionContext.entryEnabled)
			 Tr.entry(SessionContext.tc, "BackedHashtableMR:handlePropertyHits");

		Connection conn = null;
		// Both the change map and the removal map are keyed by threadId. Only this thread's
		// entries are written here, and other threads' pending work stays in place.
		String id = sessData.getId();

		try {
			conn = getConnection();
			if (conn == null)
				return;

			// ----------------------------------------------------------------
			// handle app data changes
			// the serialized size determines whether a data item goes into the
			// small, medium or large column
			// ----------------------------------------------------------------    
			SimpleHashtable modHash = null;
			// A null change map, or no entry for this thread, skips straight to the removals.
			if (sessData.appDataChanges != null && (modHash = (SimpleHashtable) sessData.appDataChanges.get(threadId)) != null) {

				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - doing app changes for " + id + " on thread " + threadId);

				// now save one property at a time                                         
				Enumeration enumer = null;
				if (modHash != null) {
					enumer = modHash.keys();
				} else {

					SimpleHashtable emptyHash = new SimpleHashtable();
					enumer = emptyHash.keys();
				};

				ByteArrayOutputStream bos = null;
				ObjectOutputStream oos = null;

				byte[] objbuf;
				while (enumer.hasMoreElements()) {
					// Six statements are prepared for each attribute and all six are closed at the
					// end of the iteration, including the ones the chosen size branch did not use.
					PreparedStatement updPQs = conn.prepareStatement(upSmProp);
					PreparedStatement updPQm = conn.prepareStatement(upMedProp);
					PreparedStatement updPQl = conn.prepareStatement(upLgProp);
					PreparedStatement insPQs = conn.prepareStatement(insSmProp);
					PreparedStatement insPQm = conn.prepareStatement(insMedProp);
					PreparedStatement insPQl = conn.prepareStatement(insLgProp);

					String propName = (String) enumer.nextElement();
					bos = new ByteArrayOutputStream();
					oos = new ObjectOutputStream(bos);
					// The value comes from the swappable data by name. modHash supplies only the
					// names, so the current value is what gets stored.
					oos.writeObject(sessData.getSwappableData().get(propName));
					oos.flush();
					// The size is taken after flush, so it counts the whole serialized stream.
					// buflen adds up the bytes written across all attributes.
					int bufSize = bos.size();
					objbuf = bos.toByteArray();
					sessData.buflen += bufSize;
					oos.close();
					bos.close();

					int pDone = 0;
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - before update " + propName
						+ " for session " + id);

					// Example: if smallColSize were 1000 and mediumColSize 5000, a 700-byte value
					// goes to small and a 3000-byte value goes to medium. Each update also sets
					// the other two columns to NULL, so a value that changed size class leaves no
					// old copy. Zero updated rows means the attribute row does not exist yet, so
					// it is inserted.
					if (bufSize <= DatabaseSessionContext.smallColSize) {

						updPQs.setBytes(1, objbuf);

						updPQs.setString(2, id); // use string col
						updPQs.setString(3, propName);
						int numrows = updPQs.executeUpdate();
						updPQs.close();
						if (numrows == 0) {

							insPQs.setString(1, id);

							insPQs.setString(2, propName);

							insPQs.setBytes(3, objbuf);

							insPQs.executeUpdate();
							insPQs.close();
						}
					} else if (bufSize <= DatabaseSessionContext.mediumColSize) {
						ByteArrayInputStream objectBufferInstream = null;
						// With usingOracle set, the medium bytes are bound as a binary stream of
						// the exact buffer length instead of with setBytes. The stream is closed
						// once the statement has run.
						if (!DatabaseSessionContext.usingOracle)
							updPQm.setBytes(1, objbuf);
						else {
							if (SessionContext.debugEnabled)
								Tr.entry(SessionContext.tc, "OCI Fix:Inside codefix >2000");
							objectBufferInstream = new ByteArrayInputStream(objbuf);
							updPQm.setBinaryStream(1, objectBufferInstream, objbuf.length);
						}
						updPQm.setString(2, id);
						updPQm.setString(3, propName);
						int numrows = updPQm.executeUpdate();
						if (objectBufferInstream != null) {
							objectBufferInstream.close();
							objectBufferInstream = null;
						}
						updPQm.close();
						if (numrows == 0) {

							insPQm.setString(1, id);
							insPQm.setString(2, propName);

							if (!DatabaseSessionContext.usingOracle)
								insPQm.setBytes(3, objbuf);
							else {
								if (SessionContext.debugEnabled)
									Tr.entry(SessionContext.tc, "OCI Fix:Inside codefix >2000");
								objectBufferInstream = new ByteArrayInputStream(objbuf);
								insPQm.setBinaryStream(3, objectBufferInstream, objbuf.length);
							}
							insPQm.executeUpdate();
							if (objectBufferInstream != null)
								objectBufferInstream.close();
							insPQm.close();
						}
					} else {

						// The large column always takes plain setBytes, whichever database flag is
						// set.
						updPQl.setBytes(1, objbuf);

						updPQl.setString(2, id);

						updPQl.setString(3, propName);

						int numrows = updPQl.executeUpdate();
						updPQl.close();
						if (numrows == 0) {

							insPQl.setString(1, id);
							insPQl.setString(2, propName);
							insPQl.setBytes(3, objbuf);
							insPQl.executeUpdate();
							insPQl.close();
						}
					}

					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - after update, "
						+ " before commit " + propName + " for session " + id);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - after commit " + propName
						+ " for session " + id);

					closeStatement(updPQs);
					closeStatement(updPQm);
					closeStatement(updPQl);
					closeStatement(insPQs);
					closeStatement(insPQm);
					closeStatement(insPQl);
				}
				// change is propagated to disk - remove entries from hashtable for current
				// thread
				sessData.appDataChanges.remove(threadId);
			};

			// ----------------------------------------------------------------
			// handle app data removals
			// ----------------------------------------------------------------  
			SimpleHashtable setInv = null; // removed session attributes for this thread
			// Removals are handled after changes, so an attribute that is both changed and removed
			// by this thread ends up deleted.
			if (sessData.appDataRemovals != null && (setInv = (SimpleHashtable) sessData.appDataRemovals.get(threadId)) != null) {
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - doing app removals for " + id + " on thread " + threadId);
				// now delete one property at a time                                         
				Enumeration enumer = null;
				if (setInv != null) {
					enumer = setInv.keys();
				} else {

					SimpleHashtable emptyHash = new SimpleHashtable();
					enumer = emptyHash.keys();
				};

				while (enumer.hasMoreElements()) {
					// delProp is inherited. It is bound with the session id and the attribute
					// name, so it targets one attribute row.
					PreparedStatement updPQd = conn.prepareStatement(delProp);

					updPQd.setString(1, sessData.getId()); // string col type

					String propName = (String) enumer.nextElement();

					updPQd.setString(2, propName);

					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR.handleProperties: deleting prop " + propName + " for sess " + id);

					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - before remove " + propName
						+ " for session " + id);

					// The finally block closes the statement even when the delete throws, before
					// the exception reaches the outer handlers.
					try {
						updPQd.executeUpdate();
					} finally {
						updPQd.close();
					}
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - after remove, before commit " + propName
						+ " for session " + id);

					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR:handlePropertyHits - after commit " + propName
						+ " for session " + id);

				} // end while

				// now that removals are written, clear the removal hash for 
				// this session
				sessData.appDataRemovals.remove(threadId);
			};

		}
		 catch (StaleConnectionException ce) {
			// handle stale connection
			Tr.entry(SessionContext.tc, "BackedHashtable:StaleConnectionException");
			// The whole method runs again with a new connection. The pending maps still hold this
			// thread's entries, so already written attributes are updated again, which the
			// update-then-insert pattern allows.
			handlePropertyHits(sessData, threadId); // try again with nonstale connection
		} catch (SQLException except) {
			System.err.println("SQLException occurred " + sessData.toString());
			// exceptionOccurred marks the session data so that other code can see the write did
			// not complete.
			sessData.exceptionOccurred = true;
			except.printStackTrace();
			Tr.error(
				SessionContext.tc,
				SessionContext.getString("BackedHashtableMR.propHitErr", "BackedHashtableMR: a problem storing application data changes to the database")
					+ " for sess  " + sessData.toString(),
				except);
			try {
				//-------------------------------------------------------
				// OK we're in bad shape maybe this next guy works.
				//-------------------------------------------------------

				conn.rollback();
			} catch (Exception ex) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.propHitErr",
				 "BackedHashtableMR: a problem storing application data changes to the database"),
				 ex);
				ex.printStackTrace();
			}
		} catch (Exception except) {
			System.err.println("Exception occurred " + sessData.toString());
			sessData.exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.propHitErr", "BackedHashtableMR: a problem storing application data changes to the database"), except);
			except.printStackTrace();
		};
		// The connection is closed on every path that got past getConnection. After a
		// stale-connection retry, the nested call has already closed its own connection.
		closeConnection(conn);
		
		if (SessionContext.entryEnabled)
			 Tr.exit(SessionContext.tc, "BackedHashtableMR:handlePropertyHits");
	}

	/**
	 * Null-safe. A close failure is printed and not rethrown, so cleanup of the remaining
	 * statements and the connection goes on.
	 */
	private static void closeStatement(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The common set-up hook for inserting and updating the database. Only
	 * traces entry and exit here.
	 */
	void commonSetup(DatabaseSessionData data) {

		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtableMR:commonSetup");

		if (SessionContext.entryEnabled)
			Tr.exit(SessionContext.tc, "BackedHashtableMR:commonSetup");
	}

	/**
	 * Inserting a session is handled entirely by ejbCreate.
	 */
	void insertSession(DatabaseSessionData sessData) {
		if (SessionContext.entryEnabled)
			 Tr.entry(SessionContext.tc, "BackedHashtableMR:insertSession");
		ejbCreate(sessData);
	}

	public void ejbCreate(DatabaseSessionData data) {
		if (SessionContext.entryEnabled)
			 Tr.entry(SessionContext.tc, "BackedHashtableMR:ejbCreateMR");

		PreparedStatement ps = null;
		PreparedStatement insPQs = null;
		PreparedStatement insPQm = null;
		PreparedStatement insPQl = null;

		// data.update holds the SQL text for this insert and is reset to null in the cleanup at
		// the end.
		data.update = new StringBuffer();

		data.update.append(insNoProp); // base insert from super class - doesn't
		// have properties column
		Connection conn = null;
		int index = 0;

		try {
			conn = getConnection();
			if (conn == null)
				return;

			// The base row is written first. Its propid equals the session id, which is why
			// findAllKeys filters with propid <> id.
			ps = conn.prepareStatement(data.update.toString());
			String key = data.getId();

			ps.setString(1, key);

			ps.setString(2, key);
			ps.setString(3, data.appName);
			ps.setShort(4, data.listenerCnt);
			// The creation time goes into both lastaccess and creationtime, so a new session
			// starts with equal values.
			long lastTime = data.getCreationTime();
			// With usingAS400DB2 set, the timestamps are bound as BigDecimal rather than long.
			if (!usingAS400DB2) {
				ps.setLong(5, lastTime);
			} else {

				BigDecimal decimalValue = BigDecimal.valueOf(lastTime);
				ps.setBigDecimal(5, decimalValue);
			}
			if (!usingAS400DB2) {
				ps.setLong(6, lastTime);
			} else {

				BigDecimal decimalValue = BigDecimal.valueOf(lastTime);
				ps.setBigDecimal(6, decimalValue);
			}
			ps.setInt(7, data.getMaxInactiveInterval());
			ps.setString(8, data.getUserName());// USERNAME

			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - before upd base row " + key);
			ps.executeUpdate();
			ps.close();

			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - after upd base row " + key);

			// now save one property at a time
			if (data.appDataChanges != null) {
				// All attributes in the swappable data are written, not only the changed ones,
				// because a new session has no attribute rows yet. Each one is inserted directly,
				// with no update attempt.
				Enumeration enumer = data.getSwappableData().keys();
				ByteArrayOutputStream bos = null;
				ObjectOutputStream oos = null;

				byte[] objbuf;
				insPQs = conn.prepareStatement(insSmProp);
				insPQm = conn.prepareStatement(insMedProp);
				insPQl = conn.prepareStatement(insLgProp);
				// The id on the small insert is bound once before the loop, because JDBC parameter
				// values persist across executions. The medium and large inserts bind it again on
				// each use.
				insPQs.setString(1, key);

				while (enumer.hasMoreElements()) {
					String propName = (String) enumer.nextElement();
					bos = new ByteArrayOutputStream();
					oos = new ObjectOutputStream(bos);
					oos.writeObject(data.getSwappableData().get(propName));
					oos.flush();
					objbuf = bos.toByteArray();
					int bufSize = bos.size();
					oos.close();
					bos.close();

					// property table has id as primary key and names for properties
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - before upd prop row " + propName + " for session " + key);
					ByteArrayInputStream objectBufferInstream = null;
					// The same size thresholds as in handlePropertyHits choose the column, so both
					// paths store a given value in the same column.
					if (bufSize <= DatabaseSessionContext.smallColSize) {

						insPQs.setString(2, propName);

						insPQs.setBytes(3, objbuf);

						insPQs.executeUpdate();
					} else if (bufSize <= DatabaseSessionContext.mediumColSize) {
						insPQm.setString(1, key);
						insPQm.setString(2, propName);

						if (!DatabaseSessionContext.usingOracle)
							insPQm.setBytes(3, objbuf);
						else {
							objectBufferInstream = new ByteArrayInputStream(objbuf);
							insPQm.setBinaryStream(3, objectBufferInstream, objbuf.length);
						} // end else
						insPQm.executeUpdate();
						if (objectBufferInstream != null)
							objectBufferInstream.close();
					} else {

						insPQl.setString(1, key);

						insPQl.setString(2, propName);

						insPQl.setBytes(3, objbuf);

						insPQl.executeUpdate();
					}
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - after upd prop row " + propName + " for session " + key);

				} // end while
				insPQs.close();
				insPQm.close(); 	
				insPQl.close(); 				
				// The change map is cleared here once the inserts succeed. The cleanup below
				// clears it again in every case.
				data.appDataChanges.clear(); // and clean out change hash since
				// changes are written
			}; // end handle app changes

			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - before comm  " + key);
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "BackedHashtableMR:ejbCreate - after comm  " + key);

		} catch (StaleConnectionException ce) {
			// handle stale connection
			Tr.entry(SessionContext.tc, "BackedHashtable:StaleConnectionException");
			// The insert starts over with a new connection. A base row written before the failure
			// is not removed first.
			ejbCreate(data); // try again with nonstale connection
		} catch (SQLException e) {

			Tr.error(
				SessionContext.tc,
				SessionContext.getString("BackedHashtableMR.createErrMR", "BackedHashtableMR: a problem occurred inserting a new session into the database")
					+ data.toString(),
				e);
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception ex) {
				Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.createErrMR", "BackedHashtableMR: a problem occurred inserting a new session into the database"),
					ex);
				ex.printStackTrace();
			}
		} catch (Exception e) {
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableMR.createErrMR", "BackedHashtableMR: a problem occurred inserting a new session into the database"), e);
			e.printStackTrace();
		}
		// clean up app data changes
		if (data.appDataChanges != null)
			data.appDataChanges.clear();
		if (data.appDataRemovals != null)
			data.appDataRemovals.clear();

		data.buflen = 0;
		data.update = null;
		data.objbuf = null;
		data.userWriteHit = false;
		data.maxInactWriteHit = false;
		data.listenCntHit = false;
		// Statements already closed on the success path are closed again here without harm. After
		// a failure, this is where they are released.
		closeStatement(insPQs);
		closeStatement(insPQm);
		closeStatement(insPQl);
		closeStatement(ps);
		closeConnection(conn);
	}

	/**
	 * Returns null for a new session, null when no attribute rows exist, and null after a database
	 * error. It returns an empty Vector when no connection is available, and otherwise the stored
	 * attribute names.
	 */
	Vector getAllKeys(DatabaseSessionData sessData) {
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtableMR:getAllKeys");

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String propToGet = null;
		Thread propThread = Thread.currentThread();

		Vector result = (Vector) null;
		if (sessData.isNew()) { // in memory only implies all keys are in
			// memory, no db check needed
			return (Vector) null;
		}
		try {
			conn = getConnection();
			if (conn == null)
				return new Vector();

			ps = conn.prepareStatement(findAllKeys);

			ps.setString(1, sessData.getId()); // string col type
			rs = ps.executeQuery();
			// The Vector is created only when the first row exists, which keeps "no attribute
			// rows" as null rather than an empty Vector.
			if (rs.next()) {
				result = new Vector();
				do {
					result.addElement(rs.getString(1));
				} while (rs.next());
			}
			rs.close();
			ps.close();
		} catch (SQLException except) {
			System.err.println("SQLException while getting properties " + sessData.toString());
			except.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception except) {
			System.err.println("Exception getting properties of the session " + sessData.toString());
			except.printStackTrace();
		};
		// The result set is closed again here so that it is released when an exception skipped the
		// close above.
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeStatement(ps);
		closeConnection(conn);
		return result;

	}
	// -------------------------------------------------------------------------
	// Method: BackedHashtableMR.createMRAS400SQLStrings
	// method for initializing SQL Strings.
	//    replaces standard multi-row strings for AS/400 DB2 systems.
	// -------------------------------------------------------------------------    
	void createMRAS400SQLStrings() {
		// The table name here is fixed to the QEJBSESSON collection, whatever tableName is set to.
		String newTableName = "QEJBSESSON.sessions";

		insNoProp =
			"insert into "
				+ newTableName
				+ " (id, propid, appname, listenercnt, "
				+ "lastaccess, creationtime, maxinactivetime, username) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?)";

		findProps =
			"select small, medium, large, propid from "
				+ newTableName
				+ " where id = ? and propid <> ?";

		delProps = "delete from " + newTableName + " where id = ? and propid <> ?";

		findAllKeys =
			"select propid from " + newTableName + " where id = ? and propid <> id";

		// Unlike the default string, this one has no "for update" clause.
		findAProp =
			"select listenercnt from " + newTableName + " where id = ? and propid = ? ";

		upSmProp =
			"update "
				+ newTableName
				+ " set small = ?, medium = NULL, large = NULL where id = ? and propid = ? ";

		upMedProp =
			"update "
				+ newTableName
				+ " set small = NULL, medium = ?, large = NULL where id = ? and propid = ? ";

		upLgProp =
			"update "
				+ newTableName
				+ " set small = NULL, medium = NULL, large = ? where id = ? and propid = ? ";
	}
	// -------------------------------------------------------------------------
	// Method: BackedHashtableMR constructor
	// initialize SQL strings. Super upcall performs rest of init   
	// -------------------------------------------------------------------------  
	public BackedHashtableMR(DatabaseSessionContext sDC, SessionContextParameters sCP) {
		// initializeMRStrings runs after the superclass constructor, so the SQL uses the
		// tableName, usingAS400DB2 and collectionName values in effect at that point.
		super(sDC, sCP);
		initializeMRStrings();
	}

}
