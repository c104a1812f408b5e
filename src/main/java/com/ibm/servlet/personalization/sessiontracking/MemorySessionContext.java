package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;

import javax.servlet.http.HttpServletRequest;

/* 
 * "Memory" configuration maintains session data in memory.  Expiration
 * is handled with two linked lists, each ordered from most recent to
 * least recent.  The first holds sessions in order of last access
 * (see updateLList_Cache).  The second holds sessions whose
 * maxInactiveInterval has been set (see updateLLMaxInactive_Cache).
 * processInvalidList walks both lists from the least recent end and
 * invalidates expired sessions.
 */

public class MemorySessionContext extends SessionContext
{
  static final String LOCALHOST = "localhost";/* returned when running without a HttpConnection */
  /**
   * Anchors of the second list, shared by all memory contexts and created by the first
   * constructor; the first list uses the inherited mValidMRU and mValidLRU.
   */
  static SessionDataList maxInactiveMRU = null;
  static SessionDataList maxInactiveLRU = null;

  String shortHostName = null;

  /**
   * Set last in the constructor. processInvalidList reads maxInactiveLRU, which is created only
   * after super(...) returns, so invalidation asked for before then is skipped.
   */
  private boolean finishedConstructor;

        IHttpSession createSessionData(String sessionID) {
		if(SessionContext.entryEnabled)
	                Tr.entry(SessionContext.tc, "MemorySessionContext:createSessionData");
                return new MemorySessionData(this,sessionID);
	}

	/**
	 * Nothing is locked in memory mode; the session is only looked up, and null is returned for an
	 * unknown ID.
	 */
	SessionData lockAndReturn(String sessionID)
	{
		if (entryEnabled) Tr.entry (tc,"SessionContext:lockAndReturnMem");
		SessionData sessionCache = null;
                sessionCache = (MemorySessionData) tableGet(sessionID);
                if (sessionCache == null) return null;

		return sessionCache;
	}

	void unlockInvalidated (SessionData dataEntry)
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:unlockInvalidated");

		/* clear the active flag of the invalidated session */

		dataEntry.setActive (false);
	}

	public IHttpSession createSession(HttpServletRequest req)
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:createSession");

	        IHttpSession retValue = super.createSession(req);

		// A session with a negative interval goes on neither list, so processInvalidList never
		// expires it; overflowed sessions are listed only when sessionOverflow is set.
		if((!((SessionData)retValue).overflowed) || (sessionOverflow))
		{
			if(((SessionData)retValue).getMaxInactiveInterval() >= 0)
			{
				updateLList_Cache ((MemorySessionData) retValue);
				// A session with the application's own timeout goes on the second list, which is
				// scanned in full.
				if (scAppParms.getAppTimeout() > 0) ((SessionData)retValue).setMaxInactiveInterval(((SessionData)retValue).getMaxInactiveInterval());
			}
		}
		return retValue;
	}

	void performInvalidation()
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:performInvalidation");

		if (this.finishedConstructor) {
			processInvalidList();
		}

	}

	/* An inactive session expires after its maxInactiveInterval, an active
	   one only after three times that interval.  The first list is scanned
	   from its least recent end until a session that has not yet expired is
	   found; the second list is scanned completely. */
	
	void processInvalidList()
	{

		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:processInvalidList");

		boolean nov_done = false;    /* no more valid done */
		SessionDataList thisListElt;

		nowTime = System.currentTimeMillis();

		while (!nov_done) {

			synchronized (mValidMRU) {
				// The element before the LRU anchor is the least recent session; when it is the
				// MRU anchor the list is empty.
				thisListElt = mValidLRU.getPrev();
				if (thisListElt == mValidMRU)  {  /* we've finally cycled around */
					nov_done = true;
				}
			} /* synchronized (mValidMRU) */

			if (!nov_done) {

				SessionData thisInval = thisListElt.getSessionData();
				synchronized (thisInval) {
					if (thisInval.isValid()) {
						long thisTime = thisInval.getLastAccTime() ;
						// Seconds to milliseconds: an interval of 1800 gives 1800000, so an
						// inactive session expires 30 minutes after its last access and an active
						// one after 90. The value is held as a long so that long intervals do not
						// overflow.
						long maxInactive = 1000L * thisInval.getMaxInactiveInterval();
						boolean changeInActive = thisInval.isActive();

						if ((!changeInActive && (thisTime <= (nowTime - maxInactive)))
						||  (changeInActive && (thisTime <= (nowTime - (3 * maxInactive))))) {
							// Each pass reads the least recent element again, so the loop moves on
							// only when an invalidated session leaves this list.
							thisInval.invalidate();
						}
						else {
							// The list is ordered by access, so the scan stops at the first
							// session that has not expired.
							nov_done = true;   /* the rest of the list has not expired yet */
						}
					}
				}  /* synchronized thisInval */
			}   /* if not all done with list */
		}

		/* Finally we need to check the secondary list of sessions whose
		   maxInactiveInterval was set. */

		nov_done = false;
		SessionDataList  nextListElt;

		nowTime = System.currentTimeMillis();
		nextListElt = maxInactiveLRU.getPrev();

		// Unlike the first list, this one is scanned to the end.
		while (!nov_done) {
			synchronized (maxInactiveMRU) {
				if (nextListElt== maxInactiveMRU)  {  /* we've finally cycled around */
					nov_done = true;
				}
			} /* synchronized (maxInactiveMRU) */

			if (!nov_done) {
				thisListElt = nextListElt;
				// Taken before the current session is handled, so removing that session during
				// invalidate does not break the walk.
				nextListElt = nextListElt.getPrev();

				SessionData thisInval = thisListElt.getSessionData();
				synchronized (thisInval) {
					if (thisInval.isValid()) {
						long thisTime = thisInval.getLastAccTime() ;
						long maxInactive = 1000L * thisInval.getMaxInactiveInterval();
						boolean changeInActive = thisInval.isActive();

						if ((!changeInActive && (thisTime <= (nowTime - maxInactive)))
						||  (changeInActive && (thisTime <= (nowTime - (3 * maxInactive))))) {
							thisInval.invalidate();
						}
					}
				}  /* synchronized thisInval */
			}   /* if not all done with list */
		} // end while

		return;

	}  // processInvalidList

	void removeLList_Cache (MemorySessionData sessionCache)
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:removeLList_Cache");

		synchronized (mValidMRU)  {
			// A session is on at most one list, chosen by maxInactiveUpdated, and both lists use
			// the node from getValidList; the lock taken must be the anchor of the list the node
			// is on.
			sessionCache.getValidList().remove();
		}
	}

	void removeLLMaxInactive_Cache (MemorySessionData sessionCache)
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:removeLList_Cache");

		synchronized (maxInactiveMRU)  {
			sessionCache.getValidList().remove();
		}
	}

	public void notifySessionInvalidated(SessionData sessionCache)
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:notifySessionInvalidated");

		boolean maxInactiveUpdated;

		/* remove from whichever session list it is on */

		if (((maxInactiveUpdated = ((MemorySessionData)sessionCache).isMaxInactiveUpdated()) == false)
		&&  (sessionCache.getMaxInactiveInterval() >= 0))  {
			removeLList_Cache ((MemorySessionData) sessionCache);
		}
		else if ((sessionCache.getMaxInactiveInterval() >= 0) && maxInactiveUpdated) {
			removeLLMaxInactive_Cache ((MemorySessionData) sessionCache);
		}

		super.notifySessionInvalidated (sessionCache);

		unlockInvalidated (sessionCache);
	}

	void updateLList_Cache (MemorySessionData sessionCache)
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:updateLList_Cache");

		/* insert at the most recently used end of the list */

		synchronized (mValidMRU)  {
			sessionCache.getValidList ().insertAfter(mValidMRU);
		}
	}

	void updateLLMaxInactive_Cache (MemorySessionData sessionCache)
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:updateLList_Cache");

		/* insert at the most recently used end of the list */

		synchronized (maxInactiveMRU)  {
			sessionCache.getValidList ().insertAfter(maxInactiveMRU);
		}
	}

	public void notifySessionAccessed(SessionData sessionCache)
	{
		if (entryEnabled) Tr.entry (tc,"MemorySessionContext:notifySessionAccessed");
		boolean maxInactiveUpdated;

		// Invalid sessions are ignored, including the superclass notification; a valid one goes to
		// the recent end of the list matching its maxInactiveUpdated flag.
		if (sessionCache.isValid()) {
			if (((maxInactiveUpdated = ((MemorySessionData)sessionCache).isMaxInactiveUpdated()) == false)
			&&  (sessionCache.getMaxInactiveInterval() >= 0))  {
				updateLList_Cache ((MemorySessionData) sessionCache);
			}
			else if ((sessionCache.getMaxInactiveInterval() >= 0) && maxInactiveUpdated) {
				updateLLMaxInactive_Cache ((MemorySessionData) sessionCache);
			}

			super.notifySessionAccessed(sessionCache);
     		}
	}

  public String toHTML ()
  {
    StringBuffer sb  =  new StringBuffer ();
    sb.append (super.toHTML());
    sb.append ("<b>  mValidMRU </b> : ").append (mValidMRU != null ? mValidMRU.toString() : null).append ("<BR>")
      .append ("<b>  mValidLRU </b> : ").append (mValidLRU != null ? mValidLRU.toString() : null).append ("<BR>")
      .append ("<b>  maxInactiveMRU </b> : ").append (maxInactiveMRU != null ? maxInactiveMRU.toString() : null).append ("<BR>")
      .append ("<b>  maxInactiveLRU </b> : ").append (mValidLRU != null ? maxInactiveLRU.toString() : null).append ("<BR>");
    return sb.toString();
  }

  /**
   * Walks each list from its MRU anchor to its LRU anchor; maxInactiveMRU must already exist, so
   * this needs a constructed context.
   */
  public String toString() {

    StringBuffer sb = new StringBuffer ( super.toString() );
    SessionDataList sdl = mValidMRU;

    sb.append ( "session linked list, most recent to least recent : ") ;

    /* access the most recent and build the buffer in forward order */

    sb.append (" -- most recently used anchor : ").append(sdl.toString());

    boolean done = false;
    while (! done ) {

      sdl = sdl.getNext();
      if (sdl == mValidLRU) done = true;

      else   sb.append (" sdl : ").append(sdl.toString());
    }
    sb.append (" -- least recently used anchor : ").append(sdl);

    /* same for the secondary list */
       
    sdl = maxInactiveMRU;
    sb.append ("Secondary mValid list :");
    sb.append (sdl.toString());

    done = false;
    while (! done ) {

      sdl = sdl.getNext();
      if (sdl == maxInactiveLRU) done = true;

      else   sb.append (" sdl : ").append(sdl.toString());
    }
    sb.append (" -- least recently used anchor : ").append(sdl);
    
    return sb.toString();
  } // toString
 
	public MemorySessionContext (SessionContextParameters pConfig,
		SessionApplicationParameters pApp,
		SessionTrackingEPMApplicationData pAppData)
	{
          super (pConfig,pApp,pAppData);
	  // The first constructor builds the shared anchors; linking them to each other gives an empty
	  // list, where maxInactiveLRU.getPrev() is maxInactiveMRU.
	  if (maxInactiveMRU == null)  {
	    maxInactiveMRU = new SessionDataList();
	    maxInactiveLRU = new SessionDataList();

	    maxInactiveMRU.setNext(maxInactiveLRU);
	    maxInactiveLRU.setPrev(maxInactiveMRU);

	  }
	  this.finishedConstructor = true;
	}
}
