/*
 * A bean-managed entity bean for one session, keyed by session ID, that keeps no storage of its
 * own and hands every create, find, store and remove to the static mSessions object. The session's
 * fields and serialized bytes live in the rel2Object wrapper, which ejbCreate or lockTheRow fills
 * and ejbPassivate or ejbRemove returns to mSessions' pool. The update method only copies new
 * values into the wrapper and marks it dirty. The write itself happens in the next ejbStore, which
 * then clears the mark.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

public class SessionBMPBean implements EntityBean {
	private EntityContext entityContext = null;

	public String sessionID;
    /**
     * Wrapper for the session's data. Every getter and update dereference it, so they throw
     * NullPointerException while it is null: before ejbCreate or lockTheRow, and after
     * ejbPassivate or ejbRemove.
     */
    DatabaseSessionDataEJS rel2Object;

	/**
	 * Shared by all bean instances and never set in this class, so it must be assigned before any
	 * bean method that uses it runs.
	 */
	static BackedHashtableEJS mSessions;
	
	public SessionBMPBean() 
	{
	}

	public void ejbActivate() 
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:ejbActivate");	

		 // Only the key comes back on activation; rel2Object stays null until lockTheRow loads it.
		 sessionID =  (String)entityContext.getPrimaryKey();	
	}

	public java.lang.String ejbCreate(EJBSessionData ses, byte[] dataBuf) throws CreateException 
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:ejbCreate");		  	    

		sessionID = ses.getId();
       // The wrapper comes from mSessions and is then filled field by field from ses.
       rel2Object = (DatabaseSessionDataEJS)mSessions.getSessionWrapper(sessionID);
		 rel2Object.setCreationTime(ses.getCreationTime());
		 rel2Object.setUser(ses.getUserName());
		 rel2Object.setLastAccessedTime(ses.getLastAccessedTime());
       rel2Object.setMaxInactiveInterval(ses.getMaxInactiveInterval());
		 rel2Object.listenerCnt = ses.listenerCnt;
       rel2Object.listenCntHit = ses.listenCntHit;
		 rel2Object.appName = ses.appName;

       // Put data
       rel2Object.objbuf = dataBuf;
       // A null dataBuf throws NullPointerException here, before anything is written to the
       // database.
       rel2Object.buflen = dataBuf.length;

       // Store session in database
       mSessions.ejbCreate(rel2Object);
		 // The row has just been inserted, so the dirty mark is cleared to keep the next ejbStore
		 // from writing it again.
		 rel2Object.update = false;
		 		 
		 return sessionID;
	}

	public void ejbPostCreate(EJBSessionData ses, byte[] dataBuf) 
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:ejbPostCreate");		  	    
	}

	public java.lang.String ejbFindByPrimaryKey(java.lang.String key)
		throws FinderException 
	{
	    if (SessionContext.entryEnabled)
	        Tr.entry(SessionContext.tc, "SessionBMPBean:ejbFindByPrimaryKey");		  	    
		  
      // A non-null finder result means the row exists, and the key itself is returned as the
      // primary key.
      if (mSessions.finder(key) != null)
         return key;
      else
         throw new FinderException("Not found " + key);
	}

	public void ejbLoad() throws RemoteException 
	{
	    if (SessionContext.entryEnabled)
	        Tr.entry(SessionContext.tc, "SessionBMPBean:ejbLoad");		  	    
	}

	public void ejbPassivate() throws RemoteException 
	{
	    if (SessionContext.entryEnabled)
	        Tr.entry(SessionContext.tc, "SessionBMPBean:ejbPassivate");		  	    

       // The wrapper goes back to the pool, and both fields are nulled so this instance keeps no
       // reference to an object the pool may hand out again.
       mSessions.pool.returnObjectToPool(rel2Object);
       rel2Object = null;
       sessionID = null;
	}

	public void ejbRemove() throws RemoteException 
	{
	    if (SessionContext.entryEnabled)
	        Tr.entry(SessionContext.tc, "SessionBMPBean:ejbRemove");		  	    

       // Removal reads the wrapper, so it must run before the wrapper is returned to the pool and
       // nulled.
       mSessions.removeSessions(rel2Object);
	    mSessions.pool.returnObjectToPool(rel2Object);
       sessionID = null;
       rel2Object = null;
	}

	public void ejbStore() throws RemoteException 
	{
	    if (SessionContext.entryEnabled)
	        Tr.entry(SessionContext.tc, "SessionBMPBean:ejbStore");		  	    

		  // Writes only after update() has marked the wrapper dirty; the null check skips
		  // instances holding no wrapper.
		  if (rel2Object != null && rel2Object.update) {
           mSessions.ejbStore(rel2Object);
		     rel2Object.update = false;
        }

	}

	public long getCreationTime() 
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:getCreationTime");		  	    

		return rel2Object.getCreationTime();
	}

	public byte[] getfillAppData() 
	{
		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "SessionBMPBean:getfillAppData");		  	    

		return (byte []) rel2Object.getByteData();
	}


	public int getMaxInactiveInterval() 
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:getMaxInactiveInterval");		  	    

		return rel2Object.getMaxInactiveInterval();
	}

	public void setEntityContext(EntityContext ctx) throws RemoteException 
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:setEntityContext");		  	    

		entityContext = ctx;
	}

	public void unsetEntityContext() throws RemoteException 
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:unsetEntityContext");		  	    

		entityContext = null;
	}

   public void update(EJBSessionData ses, byte[] dataBuf)
   {
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:update");		  	    

       rel2Object.userWriteHit = ses.userWriteHit;
       rel2Object.maxInactWriteHit = ses.maxInactWriteHit;
	    rel2Object.listenerCnt = ses.listenerCnt;
       rel2Object.listenCntHit = ses.listenCntHit;

       // The user and the inactive interval are copied only when ses flags them as written, but
       // the last-accessed time and data bytes are always copied.
       if (ses.maxInactWriteHit)
          rel2Object.setMaxInactiveInterval(ses.getMaxInactiveInterval());

       rel2Object.setLastAccessedTime(ses.getLastAccessedTime());
       if (ses.userWriteHit)
          rel2Object.setUser(ses.getUserName());

       // Put data
       rel2Object.objbuf = dataBuf;
       rel2Object.buflen = dataBuf.length;

       rel2Object.setNew(false);
       // Marks the wrapper dirty, so the change reaches the database only at the next ejbStore.
       rel2Object.update = true;

	}

	public String getUserName()
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:getUserName");		  	    

       return rel2Object.getUserName();
	}

	public short getListenerCount(){
		if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:getListenerCount");		  	    

		return rel2Object.getListenerCount();
	}

	public String getAppName()
	{
	    if (SessionContext.entryEnabled)
	    	Tr.entry(SessionContext.tc, "SessionBMPBean:getAppName");		  	    

       return rel2Object.getAppName();
	}

   public void lockTheRow()
   {		
	  if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "SessionBMPBean:lockTheRow");		  	    
       // Replaces any held wrapper with the one mSessions returns for sessionID; after ejbActivate
       // this is what makes the getters and update usable.
       rel2Object = (DatabaseSessionDataEJS)mSessions.getSession(sessionID);
   }

}
