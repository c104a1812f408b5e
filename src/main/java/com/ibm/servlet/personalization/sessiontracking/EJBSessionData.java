/*
 * Session data whose persistent state lives behind a SessionBMP bean reference rather than in this
 * object. Getters return the superclass value, but when it is unset (null or zero) they fetch it
 * from the bean and cache it. Writes serialize the swappable attribute table into a byte array and
 * hand it to the bean's create or update. Transactions use one UserTransaction found through JNDI
 * and shared by all instances: lockTheRow begins one, and update or remove then commits it or
 * rolls it back. readExternal and writeExternal carry the scalar fields in a fixed order.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

public class EJBSessionData extends DatabaseSessionData
{
	/**
	 * Shared by every instance and set lazily by getClientTransaction. A failed lookup leaves tx
	 * null, so the next call tries the lookup again.
	 */
	private static UserTransaction tx = null;
	private static Context ic = null;

	/**
	 * Stays null until setBeanReference is called. Only fillAppData falls back to the superclass
	 * when it is null; remove, getListenerCount and getUserName skip the bean only for new
	 * sessions, and the other bean calls use it unguarded.
	 */
	SessionBMP beanRef = null;
	
	void fillAppData ()
	{
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc,"EJBSessionData:fillAppData");
		
		if (beanRef == null)
			super.fillAppData ();
			
		else {
			try {
			  // A null result leaves mSwappableData unchanged. The application's class loader
			  // supplies the stream, so classes stored by the application can be resolved while
			  // reading.
			  byte[] appData = beanRef.getfillAppData ();
			  if (appData != null)
			  	mSwappableData =
			  	(Hashtable) mAppParms.getAppClassLoader().getObjectInputStream(new ByteArrayInputStream (appData)).readObject();
			    }
			catch (Exception e) {
				Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.appDataEJBErr","EJBSessionData: a problem occurred obtaining the session application data from the EJS"),e);
			}
		}
	}	
	
	SessionBMP getBeanRef ()
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:getBeanRef");
		return beanRef;
	}
	
	void remove ()	
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:remove");
		// A new session returns here without touching the bean or the transaction.
		if (isNew ()) return;
		try {
			beanRef.remove ();
			// The commit runs only after the bean removal succeeds. endTransaction logs its own
			// failures, so the rollback below covers only a failed removal.
			endTransaction ();
		}
		catch (Exception e) {
			Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.remEJBErr","EJBSessionData: a problem occurred removing a session via the EJS"),e);
			rollbackTransaction ();
		}

	}
	
	void setBeanReference (SessionBMP b)
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:setBeanReference");

		beanRef = b;
	}
	
	void beginTransaction ()
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:beginTransaction");
		// If the lookup failed, tx is still null; tx.begin then throws a NullPointerException,
		// which is caught and logged.
		getClientTransaction ();
		try {
			tx.begin ();
		}
		catch (Exception e) {
			Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.strtTransErr","EJBSessionData: a problem occurred starting a session transaction"),e);
		}
	}

	void endTransaction ()
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:endTransaction");

		try {
			tx.commit ();
		}
		catch (Exception e) {
			Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.endTransErr","EJBSessionData: a problem occurred ending a session transaction"),e);
		}
	}

	private void rollbackTransaction ()
	{
		try {
			if (tx != null)
				tx.rollback ();
		}
		catch (Exception e) {
			Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.endTransErr","EJBSessionData: a problem occurred ending a session transaction"),e);
		}
	}
	
	static void getClientTransaction()
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:getClientTransaction");

		// The context and transaction are built only on the first successful path; later calls
		// return at once.
		if (tx != null)  return;  /* tx has already been set up - don't init */
		try
		{
			Properties props = new Properties();
			props.put( "java.naming.factory.initial",
			"com.ibm.ejs.ns.jndi.CNInitialContextFactory") ;
			ic = new InitialContext(props);

      if (ic == null)
				new Exception("SH:GetClient InitiaContext is null").printStackTrace();

			tx=(UserTransaction)ic.lookup("jta/usertransaction");
            

			if (tx == null) 
				Tr.error (SessionContext.tc,SessionContext.getString("getTransErr","EJBSessionData: a problem occurred obtaining a session transaction"));

		}
		catch (Exception e)
		{
			Tr.error(SessionContext.tc,SessionContext.getString("getTransErr","EJBSessionData: a problem occurred obtaining a session transaction"),e);
		}   
	}

	static Context getInitialContext()
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:getInitialContext");

		// Returns null if creating the InitialContext threw. It returns the context even when the
		// transaction lookup that followed failed.
		if (ic != null)
			return ic;
		getClientTransaction ();
		return ic;
	}

	void create (SessionBMPHome home)
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:create");


	  byte [] blob = null;

		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			BufferedOutputStream bus = new BufferedOutputStream (bas);
			ObjectOutputStream oos = new ObjectOutputStream (bus);
			oos.writeObject (mSwappableData);
			// Flushing pushes the bytes held in the buffered and object streams into bas. Without
			// it, toByteArray could return a truncated blob.
			oos.flush();
			blob = bas.toByteArray ();
			oos.close();
      bas.close();
			bus.close();

		}
		catch (Exception e) { e.printStackTrace(); return; }

		try {
      // Setting this flag makes writeExternal emit the real max inactive interval instead of 0 for
      // the created session.
      maxInactWriteHit = true;
			home.create (this,blob);
		}
		catch (Exception e) {
			Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.createEJSErr","EJBSessionData: a problem occurred creating a new session in the EJS"),e);
		}
	}

	void update () throws Exception
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:update");

		// An invalid session returns without writing and without ending the transaction begun by
		// lockTheRow.
		if (!isValid()) return;
		ByteArrayOutputStream bas = new ByteArrayOutputStream ();
		BufferedOutputStream bus = new BufferedOutputStream (bas);
		ObjectOutputStream oos = new ObjectOutputStream (bus);
		oos.writeObject (mSwappableData);
		oos.flush();
		byte [] blob = bas.toByteArray ();
		oos.close();
		bas.close();
		bus.close();

		// On failure the transaction is rolled back and the exception is rethrown. On success the
		// commit follows.
		try {
			beanRef.update (this,blob);
		}
		catch (Exception e) {
			rollbackTransaction ();
			throw e;
		}
		endTransaction ();
	}

	short getListenerCount ()
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:getListenerCount");

		short r = super.getListenerCount ();
		
		// Zero from the superclass means "not loaded". If the bean call fails, listenerCnt keeps
		// whatever it held before.
		if (r == 0) {
	
		  if (isNew ())
		  	return 0;
		    
    	try {        	
		  	listenerCnt = beanRef.getListenerCount ();
      }
    	catch (Exception e) {
    		Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.cntEJSErr","EJBSessionData: a problem occurred getting the listener count for a session from the EJS"),e);
    	}
    }
    else
    	listenerCnt = r;
    return listenerCnt;
  }
  
	String getAppName ()
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:getAppName");

		String s = super.getAppName ();
		
		// If the bean call fails, appName keeps its previous value, which may be null.
		if (s == null) {

			/* either this is a newly created session or we
				have yet to obtain the contents from the database */
				
			
				try {
				 appName = beanRef.getAppName ();
				}
				catch (Exception e) {
					Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.appEJSErr","EJBSessionData: a problem occurred getting the application name for a session from the EJS"),e);
					e.printStackTrace();
				}
		}

		else 
			appName = s;

		return appName;
	}

  void lockTheRow()
  {
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:lockTheRow");

		try {
			beginTransaction ();
			// Without an active transaction, for example when the lookup or begin failed, the row
			// is not locked and the method returns quietly.
			if (tx == null || tx.getStatus () != Status.STATUS_ACTIVE)
				return;
			beanRef.lockTheRow ();
		}
		catch (Exception e) {
			Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.lckEJSErr","EJBSessionData: a problem occurred locking a session in the EJS"),e);
		}
	}
  
  public long getCreationTime ()
  {  
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:getCreationTime");
    	
		long l = super.getCreationTime ();
		
		// Zero means "not loaded yet". The bean's value is cached through setCreationTime. If the
		// call fails, 0 is returned.
		if (l == 0) {
		  
    	try {
			  l = beanRef.getCreationTime ();
			  setCreationTime (l);
      }
    	catch (Exception e) {
    		Tr.error(SessionContext.tc,SessionContext.getString("EJBSessionData.crTmEJSErr","EJBSessionData: a problem occurred getting the create time for a session from the EJS"),e);
    	}
    }
    return l;
  }
  
  public int getMaxInactiveInterval ()
  { 
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:getMaxInactiveInterval");
    
    int mi = super.getMaxInactiveInterval ();
    
    // Zero is treated as "not loaded", so a stored interval of 0 causes a bean call on every read.
    if (mi == 0)
    {
    	try {
        mi = beanRef.getMaxInactiveInterval ();
				setMaxInactiveInterval (mi);
    	}
    	catch (Exception e) {
    	  Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.setMaxEJSErr","EJBSessionData: a problem occurred setting the maximum inactive interval for a session in the EJS"),e);
    	}
    }
    return mi;
  }
  
  public String getUserName ()
  {
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:getUserName");
  	    String u = null;
		u = super.getUserName ();
		
		// A new session with no user returns null without asking the bean.
		if (u == null  && !isNew ()) {
		                        

			try {
		             u = beanRef.getUserName ();
					 setUser (u);
			}
			catch (Exception e) {
				Tr.error (SessionContext.tc,SessionContext.getString("EJBSessionData.getUsrEJSErr","EJBSessionData: a problem occurred getting the user name for a session from the EJS"),e);
			}
		}
	
		return u;
  	
  }

	public synchronized void readExternal(ObjectInput input)
	throws IOException,ClassNotFoundException
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:readExternal");
			// The read order must match writeExternal exactly: id, creation time, last access
			// time, interval, user, listener count, application name, then the three write flags.
			super.setId((String)input.readObject ());
            setCreationTime(input.readLong());
            setLastAccessedTime(input.readLong());
            setMaxInactiveInterval(input.readInt());
            setUser((String)input.readObject ());
            listenerCnt = input.readShort();
			appName = (String)input.readObject ();
			userWriteHit = input.readBoolean();
			maxInactWriteHit = input.readBoolean();
			listenCntHit = input.readBoolean();
	}

	public synchronized void writeExternal(ObjectOutput output)
	throws IOException
	{
		if (SessionContext.entryEnabled)
			Tr.entry (SessionContext.tc,"EJBSessionData:writeExternal");

		  output.writeObject (getId());
		  
		  // Only a new session sends its creation time; others send 0. On the receiving side,
		  // getCreationTime then reloads the time from the bean.
		  if (isNew ())
		  	output.writeLong (getCreationTime());
			else
			output.writeLong (0);
			
		  output.writeLong (getLastAccessedTime());
		  
		  // When the interval was not written this round, 0 is sent. The receiver's
		  // getMaxInactiveInterval treats 0 as "fetch from the bean".
		  if (maxInactWriteHit)
		  	output.writeInt (getMaxInactiveInterval());
		  else
		  	output.writeInt(0);	 	
		  
		  // For a stored session whose user is not yet known, this may call the bean and cache the
		  // result before writing.
		  output.writeObject(getUserName ());
		  output.writeShort(listenerCnt);
		  output.writeObject(appName);
		  output.writeBoolean(userWriteHit);
		  output.writeBoolean(maxInactWriteHit);
		  output.writeBoolean(listenCntHit);
		  
	}

	public EJBSessionData ()
	{ }

 	public EJBSessionData (EJBSessionContext manager,String sessionID)
	{
	  super (manager,sessionID);
	}
}
