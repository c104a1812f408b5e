package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;

/**
 * This is the context for sessions who are tracking session data in an EJB tier.
**/
public class EJBSessionContext extends DatabaseSessionContext
{

	/**
	 * returns a new instance of the EJS session data object, so everything gets saved 
	 * to that tier
	 * 
	**/
	IHttpSession createSessionData(String ID)
	{

		if( SessionContext.entryEnabled )
			Tr.entry(SessionContext.tc, "EJBSessionContext:createSessionData");

		// BackedHashtableSE casts sessions to EJBSessionData, so this context must create that
		// type.
		return new EJBSessionData(this,ID);

	}

    /* *****************************************************************************************************************
		returns a new instance of the EJB backed hashtable
	**************************************************************************************************************** */
	BackedHashtable createBackedHashtable()
	{

		if( SessionContext.entryEnabled )
			Tr.entry(SessionContext.tc, "EJBSessionContext:createBackedHashtable");

		// Replaces the database choice, so the multirow setting has no effect for this context.
		return new BackedHashtableSE(this,mParams);

	}


	public EJBSessionContext( SessionContextParameters scPM, SessionApplicationParameters scAM, SessionTrackingEPMApplicationData scE )
	{

		super(scPM, scAM, scE);

	}

} // end class definition
