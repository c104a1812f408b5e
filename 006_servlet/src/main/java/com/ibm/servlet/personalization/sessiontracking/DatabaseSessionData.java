/*
 * Represents one HTTP session whose attributes and metadata are kept in a database through JDBC,
 * extending SessionData. The getters for creation time, max inactive interval and user name first
 * ask the superclass for its in-memory value. Only when that value is 0 or null do they run a
 * one-row query for this session id, picking the prepared statement by scope and database type,
 * and then cache the result back through the superclass. Changes are not written here: putValue,
 * removeValue, setUser, setMaxInactiveInterval and processListeners only set dirty flags and
 * record changed or removed keys in appDataChanges and appDataRemovals, keyed per thread name in
 * multirow mode. The database read methods log and swallow failures and set exceptionOccurred
 * instead of throwing.
 */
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
 * Instances of this class represent information about active sessions.  They are
 * used for Servlets that implement HttpSession by keeping their persistent session
 * data in a database (via direct JDBC connections).  See <code>DatabaseSessionContext</code> for
 * details.
 */
public class DatabaseSessionData
extends SessionData
{

	/**
	 * Set when listenerCnt changes in memory, by the decrement in processListeners or the
	 * increment in putValue; while it is true, putValue keeps the in-memory count instead of
	 * re-reading it from the database.
	 */
	boolean listenCntHit;
	/**
	 * Set by setUser; the database load in getUserName goes through super.setUser and leaves this
	 * flag alone.
	 */
	boolean userWriteHit;
	/**
	 * Set by setMaxInactiveInterval; the database load in getMaxInactiveInterval uses
	 * super.setMaxInactInterval and leaves this flag alone.
	 */
	boolean maxInactWriteHit;
	/**
	 * Keys stored since load, created lazily by putValue; in multirow mode it maps a thread name
	 * to a SimpleHashtable of keys, otherwise it maps each key to itself.
	 */
	SimpleHashtable appDataChanges;
	/**
	 * Keys removed since load, with the same two layouts as appDataChanges; getValue and
	 * getValueNames consult it so removed keys stay hidden even when they still exist in the
	 * database.
	 */
	SimpleHashtable appDataRemovals;
	int buflen;
	byte objbuf[];
	StringBuffer update;
	String lockId;
	/**
	 * Set at the start of fillAppData; once true, getSwappableData does not trigger another
	 * single-row load.
	 */
	boolean calledFillAppData;
	/**
	 * Set by getSwappableData when the attribute table is already present and the session is
	 * marked cached.
	 */
	boolean gotAppDataThisRequest;
	int col;
	/**
	 * Count of HttpSessionBindingListener values, read from the listenercnt column by
	 * getListenerCount and adjusted by putValue and processListeners; getSwappableListeners skips
	 * its query when it is 0.
	 */
	short listenerCnt;
	static final int NONE = 0;
	static final int SMALL = 1;
	static final int MEDIUM = 2;
	static final int LARGE = 3;
	/**
	 * When true, getSwappableData records gotAppDataThisRequest instead of loading anything.
	 */
	boolean cached;
	/**
	 * Prefix for the browser token; null means the token is the bare session id.
	 */
	String cacheId;
	boolean cacheIdUpdated;
	static final String initialCacheId = "0001";
	boolean syncFromServlet;
	/**
	 * Set by every catch block in the database read methods, because those failures are only
	 * logged and never rethrown to the caller.
	 */
	boolean exceptionOccurred;
	boolean nukedByInvalidator;

	/**
	 * The no-argument form leaves exceptionOccurred at its default false and does not pass a
	 * manager or id to the superclass.
	 */
	public DatabaseSessionData() {
		listenerCnt = 0;
		cacheIdUpdated = false;
		syncFromServlet = false;

		nukedByInvalidator = false;
	}

  /**
   * Passes the manager and id to SessionData, which supplies mManager and getId() for all the
   * database lookups below.
   */
  public DatabaseSessionData(DatabaseSessionContext manager, String id)
  {
    super(manager, id);
		listenerCnt = 0;
		cacheIdUpdated = false;
		syncFromServlet = false;
		exceptionOccurred = false;

		nukedByInvalidator = false;
  }

	/**
	 * Single-row mode loads the whole attribute table in one call. The flag is set before the
	 * load, so a load that throws is not retried by getSwappableData.
	 */
	void fillAppData()
	{
		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:fillAppData");

		calledFillAppData = true;

		// Passes the session id, not an attribute key, and the returned value replaces the
		// in-memory attribute table outright.
		mSwappableData = (Hashtable)BackedHashtable.getValue(getId(), this, mManager.sessionUsingGlobalScope);

	}

  /**
   * Prepends cacheId to the id; for example, cacheId "0001" and id "ABC" give "0001ABC", and a
   * null cacheId gives just "ABC".
   */
  public String getBrowserToken()
  {
		if (SessionContext.entryEnabled) {
			Tr.event(SessionContext.tc, "DatabaseSessionData:getBrowserToken");
		}

		if (cacheId == null)   {
			return getId();
		}
		else {
			return cacheId + getId();
		}
  }

  /**
   * A nonzero superclass value counts as already loaded and is returned without a query. Otherwise
   * the creationtime column is read and cached through setCreationTime. A missing row or a failure
   * returns 0.
   */
  public synchronized long getCreationTime()
  {

		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:getCreationTime");
		String logKey = getId();

    Connection connection = null;
		boolean sessionGlobal = mManager.sessionUsingGlobalScope;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
   	long result = super.getCreationTime();

		if (result != 0) {
			return result;
		}

    try
    {
      // A null connection skips the query, and 0 is returned without setting exceptionOccurred.
      connection = BackedHashtable.getConnection();
      if (connection != null)
			{

				// Application-scoped statements bind appName as a third parameter; the
				// global-scope variants take only the two id parameters, and Oracle or Sybase get
				// the Ora forms.
				if (!sessionGlobal) {
					if ( (!DatabaseSessionContext.usingOracle) && (!BackedHashtable.usingSybase) )
						statement = connection.prepareStatement(BackedHashtable.readCreate);
					else
						statement = connection.prepareStatement(BackedHashtable.readCreateOra);
					statement.setString(3, appName);
				}
				else {
					if ( (!DatabaseSessionContext.usingOracle) && (!BackedHashtable.usingSybase) )
						statement = connection.prepareStatement(BackedHashtable.readCreateOld);
					else
						statement = connection.prepareStatement(BackedHashtable.readCreateOraOld);
				}

				// The same session id fills both of the first two parameters.
				statement.setString(1, getId());
				statement.setString(2, getId());

				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getCreationTime - before qury " + logKey);
				resultSet = statement.executeQuery();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getCreationTime - after qury  " + logKey);
				if (resultSet.next())
				{
					// AS/400 DB2 reads the column as a BigDecimal with scale 1, and longValue then
					// drops the fraction.
					if (BackedHashtable.usingAS400DB2) {
						java.math.BigDecimal longResult = resultSet.getBigDecimal("creationtime", 1);
						result = longResult.longValue();
					}
					else
						result = resultSet.getLong("creationtime");
				}
				
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getCreationTime - after rslt read  " + logKey);
				
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getCreationTime - after commit  " + logKey);
				// When no row matched, result is still 0 and 0 is cached, so the next call queries
				// the database again.
				setCreationTime(result);
				
      }
    }
    catch (SQLException e)
    {
      System.err.println("SQL Exception occurred " + toString());
			exceptionOccurred = true;
			e.printStackTrace();
      Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getCreateErr","DatabaseSessionData:  a problem occurred reading the creation time field from the database") + toString(), e);
      // rollback the transaction
      try
      {
        // Rollback failures are only logged, so the method still falls through to return result.
        connection.rollback();
      }
      catch (Exception e2)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getCreateErr","DatabaseSessionData:  a problem occurred reading the creation time field from the database") + toString(), e2);
			  e2.printStackTrace();
      }
    }
    catch (Exception e)
    {
      System.err.println("Exception Occurred " + toString());
			exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getCreateErr","DatabaseSessionData:  a problem occurred reading the creation time field from the database") + toString(), e);
			e.printStackTrace();
    }
    finally
    {
      // Closes in the reverse order of opening; this runs for every exit from the try, including
      // the early return paths.
      BackedHashtable.closeResultSet(resultSet);
      BackedHashtable.closeStatement(statement);
			BackedHashtable.closeConnection(connection);
    }
		return result;


  }
  

	/**
	 * Re-reads the listenercnt column into listenerCnt and returns the field. A null connection
	 * returns 0 but leaves the field unchanged. After a failure the method returns whatever the
	 * field already held.
	 */
	synchronized short getListenerCount()
	{
		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:getListenerCount");
  	String logKey = getId();
		boolean sessionGlobal = mManager.sessionUsingGlobalScope;
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;

    try
    {
      connection = BackedHashtable.getConnection();
      if (connection != null)
      {
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getListenerCount - before before prep stmt  " + logKey);

				if (!sessionGlobal) {
					if ( (!DatabaseSessionContext.usingOracle) && (!BackedHashtable.usingSybase) )
						statement = connection.prepareStatement(BackedHashtable.readListen);
					else
						statement = connection.prepareStatement(BackedHashtable.readListenOra);
					statement.setString(3, appName);
				}
				else {
					if ( (!DatabaseSessionContext.usingOracle) && (!BackedHashtable.usingSybase) )
						statement = connection.prepareStatement(BackedHashtable.readListenOld);
					else
						statement = connection.prepareStatement(BackedHashtable.readListenOraOld);
				}

        statement.setString(1, logKey);
        statement.setString(2, logKey);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getListenerCount - before qry  " + logKey);
        resultSet = statement.executeQuery();
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getListenerCount - after qry  " + logKey);
        // if no row is found, the in-memory listener count is kept
        if (resultSet.next())
        {
          // get the listener count data
          listenerCnt = resultSet.getShort("listenercnt");
        }				  

				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getListenerCount - before comm  " + logKey);
				if (SessionContext.debugEnabled)
					Tr.debug(SessionContext.tc, "DatabaseSessionData:getListenerCount - after comm  " + logKey);
      }
      else
      {
        // The finally block still runs here, closing the null statement and result set.
        return 0;
      }
    }
    catch (SQLException e)
    {
      System.err.println("SQL Exception occurred " + toString());
			exceptionOccurred = true;
      Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.listCntErr","DatabaseSessionData:  a problem occurred reading the listener count field from the database") + toString(), e);
			e.printStackTrace();
      // rollback the transaction
      try
      {
        connection.rollback();
      }
      catch (Exception e2)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.listCntErr","DatabaseSessionData:  a problem occurred reading the listener count field from the database") + toString(), e2);
			  e2.printStackTrace();
      }
    }
    catch (Exception e)
    {
      System.err.println("Exception occurred " + toString());
			exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.listCntErr","DatabaseSessionData:  a problem occurred reading the listener count field from the database") + toString(), e);
			e.printStackTrace();
    }
    finally
    {
      BackedHashtable.closeResultSet(resultSet);
      BackedHashtable.closeStatement(statement);
			BackedHashtable.closeConnection(connection);
    }
		return listenerCnt;
	
	}


  /**
   * Treats 0 as not yet loaded, then reads maxinactivetime for this session and caches it. A
   * missing row caches 0, so the next call queries again.
   */
  public synchronized int getMaxInactiveInterval()
  {
      if (SessionContext.entryEnabled)
				Tr.event( SessionContext.tc, "DatabaseSessionData:getMaxInactiveInterval" );
      
      String logKey = getId();
      Connection connection = null;
			boolean sessionGlobal = mManager.sessionUsingGlobalScope;
      PreparedStatement statement = null;
      ResultSet resultSet = null;
			int result = super.getMaxInactiveInterval();

			if (result != 0) {
				return result;
			}
			
      try
      {
        connection = BackedHashtable.getConnection();
				
				if (connection != null)
        {
					if (!sessionGlobal) {
						if ( (!DatabaseSessionContext.usingOracle) && (!BackedHashtable.usingSybase) )
							statement = connection.prepareStatement(BackedHashtable.readMaxInact);
						else
							statement = connection.prepareStatement(BackedHashtable.readMaxInactOra);
						statement.setString(3, appName);
					}
					else {
						if ( (!DatabaseSessionContext.usingOracle) && (!BackedHashtable.usingSybase) )
							statement = connection.prepareStatement(BackedHashtable.readMaxInactOld);
						else
							statement = connection.prepareStatement(BackedHashtable.readMaxInactOraOld);
					}

          statement.setString(1, logKey);
          statement.setString(2, logKey);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "DatabaseSessionData:getMaxInactiveInterval - before qry  " + logKey);
					resultSet = statement.executeQuery();
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "DatabaseSessionData:getMaxInactiveInterval - after qry  " + logKey);
					if (resultSet.next())
          {
         		// get the max inactive time data
          	result = resultSet.getInt("maxinactivetime");

					}
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "DatabaseSessionData:getMaxInactiveInterval - before comm  " + logKey);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "DatabaseSessionData:getMaxInactiveInterval - after comm  " + logKey);
					// This is the superclass setter and not this class's setMaxInactiveInterval,
					// so loading the value does not mark it as changed.
					super.setMaxInactInterval(result);
        }
      }
      catch (SQLException e)
      {
        System.err.println("SQL Exception occurred " + toString());
				exceptionOccurred = true;
        Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getMaxInactErr","DatabaseSessionData:  a problem occurred reading the maximum inactive interval field from the database") + toString(), e);
				e.printStackTrace();
        // rollback the transaction
        try
        {
          connection.rollback();
        }
        catch (Exception e2)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getMaxInactErr","DatabaseSessionData:  a problem occurred reading the maximum inactive interval field from the database") + toString(), e2);
				  e2.printStackTrace();
        }
      }
      catch (Exception e)
      {
        System.err.println("Exception Occurred " + toString());
				exceptionOccurred = true;
				Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getMaxInactErr","DatabaseSessionData:  a problem occurred reading the maximum inactive interval field from the database") + toString(), e);
			  e.printStackTrace();
      }
      finally
    	{
      	BackedHashtable.closeResultSet(resultSet);
      	BackedHashtable.closeStatement(statement);
				BackedHashtable.closeConnection(connection);
      }

		return result;
  }



  /**
   * Picks one of three paths. If a non-empty table exists or the session is new and valid, nothing
   * is loaded and only the cached case is noted. Single-row mode that has not yet filled calls
   * fillAppData. Multirow mode loads nothing here, because getValue fetches each key on demand.
   */
  Hashtable getSwappableData()
  {
		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:getSwappableDataDB");

		if ( ((mSwappableData != null) && (!mSwappableData.isEmpty())) ||
				 ((isValid()) && (isNew())) ) {
			if (cached) {
				gotAppDataThisRequest = true;
			}
		}
		else if ( (!DatabaseSessionContext.usingMultirow) && (!calledFillAppData) ) {
			fillAppData();

		}

    return super.getSwappableData();

  }

	/**
	 * Single-row mode loads the whole table instead. Multirow mode reads every stored property
	 * row, deserializes it, and adds only HttpSessionBindingListener instances to the attribute
	 * table under their propid.
	 */
	void getSwappableListeners() {

		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:getSwappableListeners");

		if (!DatabaseSessionContext.usingMultirow) {
			fillAppData();
			return;
		}

		// Uses the superclass table directly, so this call cannot trigger the fillAppData path in
		// this class's getSwappableData.
		Hashtable swappables = super.getSwappableData();

    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
		try {

			// getListenerCount opens and closes its own connection before this method opens one; a
			// count of 0 returns through finally with nothing opened.
			listenerCnt = getListenerCount();
			if (listenerCnt == 0) return;

    	String logKey = getId();
    	
			connection = BackedHashtable.getConnection();
      if (connection != null)
			{

				if (!mManager.sessionUsingGlobalScope) {
					statement = connection.prepareStatement(BackedHashtableMR.findProps);
					statement.setString(3, appName);
				}
				else {
					statement = connection.prepareStatement(BackedHashtableMR.findPropsOld);
				}
				statement.setString(1, logKey);
				statement.setString(2, logKey);
				resultSet = statement.executeQuery();

				boolean more = true;
				// Each row holds its bytes in exactly one of the small, medium or large columns,
				// tried in that order.
				while (resultSet.next()) {
					Object o = null;
					byte[] b = resultSet.getBytes("small");
					if (b == null) {
						b = resultSet.getBytes("medium");
					}
					if (b == null) {
						b = resultSet.getBytes("large");
					}
					ByteArrayInputStream baos = 
						new ByteArrayInputStream(b);
					BufferedInputStream bis = new BufferedInputStream(baos);
					// force the use of our classloader chain
					ObjectInputStream ois = mAppParms.getAppClassLoader().getObjectInputStream(bis);

					try {
						o = ois.readObject();
					}
					catch (ClassNotFoundException e) {
						Tr.error(SessionContext.tc, "BackedHashtable:getValue - class not found " + logKey, e);
					}
					ois.close();
					// make sure to close all of these in the reverse order that
					// they are opened!!!
					bis.close();
					baos.close();
					// Values that are not binding listeners are discarded here and are loaded
					// later, when getValue asks for them.
					if (o != null) {
						if (o instanceof  HttpSessionBindingListener) {
							swappables.put(resultSet.getString("propid"), o);
						}
					}
				}
			}
			else {
				return;
			}
		}
    catch (SQLException e)
    {
      System.err.println("SQL Exception occurred " + toString());
			exceptionOccurred = true;
      Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.checkListErr","DatabaseSessionData:  a problem occurred processing HttpSessionBindingListeners stored in the database") + toString(), e);
			e.printStackTrace();
      // rollback the transaction
      try
      {
        connection.rollback();
      }
      catch (Exception e2)
      {
        Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.checkListErr","DatabaseSessionData:  a problem occurred processing HttpSessionBindingListeners stored in the database") + toString(), e2);
			  e2.printStackTrace();
      }
    }
    catch (Exception e)
    {
      System.err.println("Exception occurred " + toString());
			exceptionOccurred = true;
			Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.checkListErr","DatabaseSessionData:  a problem occurred processing HttpSessionBindingListeners stored in the database") + toString(), e);
			e.printStackTrace();
    }
    finally
    {
      BackedHashtable.closeResultSet(resultSet);
      BackedHashtable.closeStatement(statement);
    }
		BackedHashtable.closeConnection(connection);
		return;

	}


  /**
   * A non-null superclass value is returned without a query. Otherwise the username column is read
   * and cached. No connection returns "anonymous" without caching it, and a missing row caches
   * null, so the next call queries again.
   */
  public synchronized String getUserName()
  {
      if (SessionContext.entryEnabled)
				Tr.event( SessionContext.tc, "DatabaseSessionData:getUserName" );
      
      String logKey = getId();
      Connection connection = null;
			boolean sessionGlobal = mManager.sessionUsingGlobalScope;
      PreparedStatement statement = null;
      ResultSet resultSet = null;
      String result = super.getUserName();

			if (result != null) {
				return result;
			}
			
      try
      {
				connection = BackedHashtable.getConnection();
        if (connection != null)
        {
					if (!sessionGlobal) {
						if ( (!DatabaseSessionContext.usingOracle) && (!BackedHashtable.usingSybase) )
							statement = connection.prepareStatement(BackedHashtable.readUsername);
						else		
							statement = connection.prepareStatement(BackedHashtable.readUsernameOra);
						statement.setString(3, appName);
					}
					else {
						if ( (!DatabaseSessionContext.usingOracle) && (!BackedHashtable.usingSybase) )
							statement = connection.prepareStatement(BackedHashtable.readUsernameOld);
						else
							statement = connection.prepareStatement(BackedHashtable.readUsernameOraOld);
					}

          statement.setString(1, logKey);
          statement.setString(2, logKey);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "DatabaseSessionData:getUserName - before qry  " + logKey);
					resultSet = statement.executeQuery();
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "DatabaseSessionData:getUserName - after qry  " + logKey);
          if (resultSet.next())
          {
         		// get the user name data
          	result = resultSet.getString("username");

					}
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "DatabaseSessionData:getUserName - before comm  " + logKey);
					if (SessionContext.debugEnabled)
						Tr.debug(SessionContext.tc, "DatabaseSessionData:getUserName - after comm  " + logKey);
					// Goes through the superclass setter so that loading the name does not set
					// userWriteHit.
					super.setUser(result);
        }
        else
        {
          return "anonymous";
        }
      }
      catch (SQLException e)
      {
        System.err.println("SQL Exception occurred " + toString());
				exceptionOccurred = true;
        Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getUserErr","DatabaseSessionData:  a problem occurred reading the user name field from the database") + toString(), e);
				e.printStackTrace();
        // rollback the transaction
        try
        {
          connection.rollback();
        }
        catch (Exception e2)
        {
          Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getUserErr","DatabaseSessionData:  a problem occurred reading the user name field from the database") + toString(), e2);
				  e2.printStackTrace();
        }
      }
      catch (Exception e)
      {
        System.err.println("Exception occurred " + toString());
				exceptionOccurred = true;
				Tr.error(SessionContext.tc, SessionContext.getString("DatabaseSessionData.getAppNameErr","DatabaseSessionData:  a problem occurred reading the application name field from the database") + toString(), e);
			  e.printStackTrace();
      }
      finally
    	{
      	BackedHashtable.closeResultSet(resultSet);
      	BackedHashtable.closeStatement(statement);
				BackedHashtable.closeConnection(connection);
      }

		return result;

  }


  /**
   * Returns the in-memory value when there is one. For a session that is not new, a key removed by
   * the current thread returns null without a database read. Otherwise, in multirow mode, the
   * single attribute is read from the database and kept in the in-memory table. New sessions never
   * query the database.
   */
  public synchronized Object getValue(String id)
    throws IllegalStateException
  {
	  if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:getValue");

		Object value = super.getValue(id);

		if (SessionContext.debugEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:getValue - retrieved object from in mem copy with id and value of " + id + value);
		if (value != null)
			return value;

		if (!isNew()){
			String threadName = Thread.currentThread().getName();
			
			if (appDataRemovals != null)
			{
				if (appDataRemovals.get(threadName) != null)
				{
					if (((SimpleHashtable)appDataRemovals.get(threadName)).get(id) != null)
					{
						// value is null at this point, so a removed key reads as absent instead of
						// being reloaded.
						return value;
					}
				}
			}
			if (DatabaseSessionContext.usingMultirow) {
				// see if we need to read this appdata from the database
				value = BackedHashtable.getValue(id, this, mManager.sessionUsingGlobalScope);
			}
			// Stores the fetched value in the in-memory table, so a later call for the same key
			// returns from memory.
			if (value != null)
				getSwappableData().put(id, value);
		}
		if (SessionContext.debugEnabled) {
			Tr.event(SessionContext.tc, "DatabaseSessionData:getValue -retrieved object from db with id and value of  " + id + value);
		}
		return value;
		
  }


	/**
	 * In multirow mode, merges the stored keys with the in-memory names, then drops every key
	 * pending removal. For example, stored [a, b], in memory [b, c] and removed {a} give [a, b, c]
	 * after the merge and [b, c] as the result.
	 */
	public synchronized String[] getValueNames()
	throws IllegalStateException
	{
		String[] valueNames = super.getValueNames();
    
		if (! DatabaseSessionContext.usingMultirow)
			return valueNames;

		Vector allKeys = BackedHashtableMR.getAllKeys(this, mManager.sessionUsingGlobalScope);
    
		// A null key list from the database falls back to the in-memory names alone.
		if (allKeys == null)
			return valueNames;
    
		if (valueNames != null)
			for (int i=0; i<valueNames.length; i++)
				if (!allKeys.contains(valueNames[i]))
					allKeys.addElement(valueNames[i]);
    
		if (appDataRemovals != null)
		{
			// Removals recorded by every thread are applied here, not only those of the calling
			// thread.
			for (Enumeration e1 = appDataRemovals.elements(); e1.hasMoreElements(); )
			{
				for (Enumeration e = ((SimpleHashtable)e1.nextElement()).keys(); e.hasMoreElements(); )
				{
					String key = (String)e.nextElement();
					if (allKeys.contains(key))
						allKeys.removeElement(key);
				}
			}
		}
    
		int size = allKeys.size();
		valueNames = new String[size];
		for (int i = 0; i < size; i++)
		{
			valueNames[i] = (String)allKeys.elementAt(i);
		}
    
		return valueNames;
		
	}


	/**
	 * Reports cacheIdUpdated, which the constructors start at false.
	 */
	public boolean isBrowserTokenUpdated()
	{
		if (SessionContext.entryEnabled)
			Tr.event( SessionContext.tc, "DatabaseSessionData:isBrowserTokenUpdated" );
     
		return cacheIdUpdated;
  }

	
	/**
	 * Lowers the stored listener count before the superclass does its own listener processing; the
	 * count stops at 0.
	 */
	void processListeners(Object data, String c)
	{
		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:processListeners");

		// The count never goes below zero, and a decrement also sets listenCntHit.
		if (listenerCnt > 0)
		{
  		listenerCnt--;
  		synchronized (this)
  		{
    		listenCntHit = true;
  		}
		}
		super.processListeners(data, c);
		
	}
	
	/**
	 * Ignores a null key or value completely. A non-swappable value goes only to the superclass
	 * and is not tracked. For a session that is not new, the key is recorded as changed, and a
	 * binding listener raises listenerCnt.
	 */
	public synchronized void putValue(String key, Object value)
	{
		
		if (SessionContext.entryEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:putValue");
		
		if (SessionContext.debugEnabled)
			Tr.event(SessionContext.tc, "DatabaseSessionData:putValue - storing id object pair of with swappability of " + key + value + SessionData.isSwappableData(value));
		
		if ( (key == null) || (value == null) )
			return;
		
		// Created even when the value is not swappable or the session is new, so later code can
		// expect it to be non-null after any put of a non-null pair.
		if (appDataChanges == null)
		{
			if (SessionContext.debugEnabled)
				Tr.debug(SessionContext.tc, "DatabaseSessionData:putValue - init appDataChanges" );
			appDataChanges = new SimpleHashtable();
		}
    
		// only swappable data is tracked as changed and counted as a listener
		if (SessionData.isSwappableData(value))
 		{
  		if (!isNew())
  		{
				if (DatabaseSessionContext.usingMultirow) {
					// Multirow mode keeps one key set per thread name, so each request thread's
					// changes can be told apart.
					String threadName = Thread.currentThread().getName();
					SimpleHashtable threadChanges = (SimpleHashtable)appDataChanges.get(threadName);
					if (threadChanges == null) {
						threadChanges = new SimpleHashtable();
						appDataChanges.put(threadName, threadChanges);
					}
					if (SessionContext.debugEnabled) {
						Tr.debug(SessionContext.tc, "DatabaseSessionData:putValue - storing for " + getId() + " prop " +
										 key + " with value " + value + " via thread " + threadName);
					}
					threadChanges.put(key,key);
				}
				else {
    			appDataChanges.put(key,key);
				}
			}
    	if (value instanceof HttpSessionBindingListener)
    	{
        // The count is refreshed from the database before incrementing unless it was already
        // changed and not yet written, so the total includes listeners stored earlier. For
        // example, 2 stored plus this one gives 3.
        if (!listenCntHit)
        	listenerCnt = getListenerCount();
    		listenerCnt++;
    		listenCntHit = true;
    	}
			// if the data has gotten put back, we don't want to consider
			// it removed.
			if ( (!isNew()) && (appDataRemovals != null) ) {
				if (DatabaseSessionContext.usingMultirow) {
					String threadName = Thread.currentThread().getName();
					SimpleHashtable threadChanges = (SimpleHashtable)appDataRemovals.get(threadName);
					if (threadChanges != null) {
						threadChanges.remove(key);
						if (threadChanges.isEmpty()) {
							appDataRemovals.remove(threadName);
						}
					}
				}
				else  {
					appDataRemovals.remove(key);
				}
			}

 	
		}
		
		// The superclass stores every non-null pair, whether or not it is tracked above.
		super.putValue(key,value);
	
	}



	/**
	 * Looks the key up first, which in multirow mode can read it from the database, so a key
	 * stored only in the database can still be removed. A missing key returns without recording
	 * anything. The key is removed from memory, and for a session that is not new it is queued in
	 * appDataRemovals.
	 */
	public synchronized void removeValue(String key)
	throws IllegalStateException
	{
		if (SessionContext.entryEnabled)
			Tr.event( SessionContext.tc, "DatabaseSessionData:removeValue" );

		if (SessionContext.debugEnabled)
			Tr.debug(SessionContext.tc, "DatabaseSessionData:removeValue - session " + getId() + " prop id " + key);
		
		// look the value up through getValue, which may read it from the database
		if (getValue(key) == null) {
			if (SessionContext.debugEnabled) {
				Tr.debug(SessionContext.tc, "DatabaseSessionData:removeValue - prop id " + key + " not in " + getId());
			}
			return;
		}
    
		// The in-memory copy is removed before the removal is recorded for the database.
		super.removeValue(key);
		
		if (appDataRemovals == null)
		{
			if (SessionContext.debugEnabled) {
				Tr.debug(SessionContext.tc, "DatabaseSessionData:removeValue - init appDataRemovals " + getId());
			}
			appDataRemovals = new SimpleHashtable();
		}
    
		// A new session records no removal, only the in-memory delete above.
		if (!isNew()){
			if (DatabaseSessionContext.usingMultirow) {
				String threadName = Thread.currentThread().getName();
				SimpleHashtable threadChanges = (SimpleHashtable)appDataRemovals.get(threadName);
				if (threadChanges == null) {
					threadChanges = new SimpleHashtable();
					appDataRemovals.put(threadName,threadChanges);
				}
				if (SessionContext.debugEnabled) {
					Tr.debug(SessionContext.tc, "DatabaseSessionData:removeValue - remove value for " + getId() + " and prop " +
									 key + " via thread " + threadName );
				}
				threadChanges.put(key,key);
			}
			else {
				appDataRemovals.put(key,key);
			}
		}
    
	}



  /**
   * Besides storing the interval, marks it as changed so the new value is distinguished from one
   * loaded by getMaxInactiveInterval.
   */
  public synchronized void setMaxInactiveInterval(int interval)
  {
		if (SessionContext.entryEnabled)
			Tr.event( SessionContext.tc, "DatabaseSessionData:setMaxInactiveInterval" );
  
		super.setMaxInactiveInterval(interval);
		synchronized (this){
			maxInactWriteHit = true;
		}
  }


	/**
	 * Marks the user as changed; getUserName's load bypasses this method through super.setUser, so
	 * loading never sets the flag.
	 */
	void setUser(String u)  {

		if (SessionContext.entryEnabled)
			Tr.event( SessionContext.tc, "DatabaseSessionData:setUser" );
  
		super.setUser(u);
		synchronized (this){
			userWriteHit = true;
		}
	}
	

	/**
	 * Does nothing unless the manager has asyncUpd set; otherwise it flags syncFromServlet before
	 * calling the superclass sync, so the flag is already set while that runs.
	 */
	public synchronized void sync()
	{
		
		if (SessionContext.entryEnabled)
			Tr.event( SessionContext.tc, "DatabaseSessionData:sync" );
  
		DatabaseSessionContext manager = (DatabaseSessionContext)mManager;

		if (!manager.asyncUpd) 		 
		{
			return;
		}
		else {
			syncFromServlet = true;
			super.sync();
		}
	}

		/**
		 * Appended to every error message in the database read methods; maps and the update buffer
		 * print as "null" when they have not been created.
		 */
		public String toString() {
		
		StringBuffer result = new StringBuffer();
		
		result.append(super.toString());
		result.append("\n");
		result.append("app data changes : ");
		result.append(appDataChanges != null ? appDataChanges.toString() : null);
		result.append("\n");
		result.append("app data removals : ");
		result.append(appDataRemovals != null ? appDataRemovals.toString() : null);
		result.append("\n");
		result.append("user write hit : ");
		result.append(userWriteHit);
		result.append("\n");
		result.append("max inact write hit : ");
		result.append(maxInactWriteHit);
		result.append("\n");
		result.append("listener count hit : ");
		result.append(listenCntHit);
		result.append("\n");
		result.append("update : ");
		result.append(update != null ? update.toString() : null);
		result.append("\n");
		result.append("listener count : ");
		result.append(listenerCnt);
		result.append("\n");
		result.append("buflen : ");
		result.append(buflen);
		result.append("\n");
		result.append("cached : ");
		result.append(cached);
		result.append("\n");
		result.append("cacheId : ");
		result.append(cacheId);
		result.append("\n");
		result.append("cacheIdUpdated : ");
		result.append(cacheIdUpdated);
		result.append("\n");
		result.append("syncFromServlet : ");
		result.append(syncFromServlet);
		result.append("\n");
		result.append("lockId : ");
		result.append(lockId);
		result.append("\n");
		result.append("app name");
		result.append(appName);
		result.append("\n");

		return result.toString();
	}

}
