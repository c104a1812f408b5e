package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;

public class MemorySessionData extends SessionData {

	/**
	 * True while the session is on the second list of MemorySessionContext, false while it is on
	 * the first or on none.
	 */
	protected boolean maxInactiveUpdated = false;


  public void setMaxInactiveInterval(int i)
  {
    if (SessionContext.entryEnabled) Tr.entry (SessionContext.tc,"SessionData:setMaxInactiveInterval");
    // The old value is read before super.setMaxInactiveInterval, since each step below depends on
    // which list the old value put the session on.
    int max = getMaxInactiveInterval();
	
    /* a negative new value takes the session off the list it is currently on */

    if ((i < 0) && (max >= 0) && (!maxInactiveUpdated)) {
      ((MemorySessionContext) mManager).removeLList_Cache (this);
    }  
    if ((i < 0) && (max >= 0) && maxInactiveUpdated) {
      ((MemorySessionContext) mManager).removeLLMaxInactive_Cache (this);
      maxInactiveUpdated = false;			/* it should go off list */
    }

    /* a non-negative new value moves the session from the first list to the second */

    if ((max >= 0) && (i >= 0) && (!maxInactiveUpdated)) {
      ((MemorySessionContext) mManager).removeLList_Cache (this);
    }  

    // Any non-negative value, even an unchanged one, puts the session on the second list. With old
    // 1800 on the first list and new 600, it is removed from the first, inserted in the second,
    // and the flag set.
    if (i >= 0)  {
      ((MemorySessionContext) mManager).updateLLMaxInactive_Cache (this);
      maxInactiveUpdated = true;
    }

    super.setMaxInactiveInterval (i);
  }

  boolean isMaxInactiveUpdated () {
    return maxInactiveUpdated;
  }


  public String toString()

  {
    StringBuffer sb  =  new StringBuffer ();
    sb.append (super.toString()).append("\n")
      .append ( "session data list : " ).append( mValidList).append("\n");
    return sb.toString() ;
  }

  public MemorySessionData (MemorySessionContext pConfig,String sessionID)
  {
    super (pConfig,sessionID);
  }

  public MemorySessionData ()
  {
    super();
  }
  
}
