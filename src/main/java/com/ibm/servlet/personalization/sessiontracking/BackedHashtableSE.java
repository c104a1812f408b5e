/*
 * Keeps sessions through a remote entity bean instead of direct SQL. getSession finds the bean by
 * session id, narrows it, locks its row and marks the data as stored. storeSession updates the
 * bean, insertSession creates it through the home, and removeSessions removes it or falls back to
 * the superclass. The home is looked up once and cached, and the bean class objects are loaded on
 * first use into static fields.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;

import javax.rmi.PortableRemoteObject;

/**
* this class handles storage and retrieval from a EJB tier, CMP like
*/
public class BackedHashtableSE extends BackedHashtable
{

	/**
	 * Null until a lookup succeeds, so a failed lookup is tried again on the next call.
	 */
	private SessionBMPHome beanHome;

	private static Class sessionBMPClass;
	private static Class sessionBMPHomeClass;

	DatabaseSessionData getSession(String id)
	{

		if( SessionContext.entryEnabled )
			Tr.entry(SessionContext.tc, "BackedHashtableSE:getSession");

		try {

			EJBSessionData sd = (EJBSessionData) getSessionWrapper(id);
			SessionBMP bean = null;

			// Any failure here, including a key that finds no bean, is caught below and makes
			// getSession return null.
			sd.beanRef = (SessionBMP)PortableRemoteObject.narrow(getHomeRef().findByPrimaryKey(id), sessionBMPClass != null ? sessionBMPClass : (sessionBMPClass = loadClass("com.ibm.servlet.personalization.sessiontracking.SessionBMP")));
			sd.lockTheRow();

			sd.setNew(false);

			return sd;


		} catch (Exception e) {

			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableSE.getSessEJSErr", "BackedHashtableSE: a problem occurred getting a session from the EJS"), e);

			return null;

		}

	}

	public SessionBMPHome getHomeRef()
	{

		if( SessionContext.entryEnabled )
			Tr.entry(SessionContext.tc, "BackedHashtableSE:getHomeRef");

		if (beanHome != null)
			return beanHome;

		try {
			// The name is the trimmed relative path plus SessionBMPHome, e.g. " app/ " gives
			// "app/SessionBMPHome".
			String lJndiName = bhSessionContextParams.getRelativePath();
			if (lJndiName != null)
				lJndiName = lJndiName.trim() + "SessionBMPHome";
			else
				lJndiName = "SessionBMPHome";

			beanHome = (SessionBMPHome)Helper.lookup(EJBSessionData.getInitialContext(), lJndiName, sessionBMPHomeClass != null ? sessionBMPHomeClass : (sessionBMPHomeClass = loadClass("com.ibm.servlet.personalization.sessiontracking.SessionBMPHome")));

			return beanHome;

		} catch (Exception E) {
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableSE.getHomeEJSErr", "BackedHashtableSE: a problem occurred getting a EJB home reference for sessions from the EJS"), E);
			return null;
		}

	}

	void storeSession(DatabaseSessionData sd)
	{

		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtableSE:storeSession");

		EJBSessionData ds = (EJBSessionData) sd;
		try {
			ds.update();
		} catch (Exception E) {
			Tr.error(SessionContext.tc, SessionContext.getString("BackedHashtableSE.storeSessEJSErr", "BackedHashtableSE: a problem occurred storing a session in the EJS"), E);
		}

	}

	void insertSession(DatabaseSessionData sd)
	{

		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtableSE:insertSession");

		EJBSessionData ds = (EJBSessionData) sd;
		ds.userWriteHit = true;
		// If the home lookup failed, create receives null.
		ds.create(getHomeRef());

	}

	void removeSessions(DatabaseSessionData sd)
	{

		if (SessionContext.entryEnabled)
			Tr.entry(SessionContext.tc, "BackedHashtableSE:removeSessions");

		EJBSessionData ds = (EJBSessionData) sd;
		// A new session has nothing stored to remove; a stored one without a bean reference is
		// removed by the superclass.
		if (!sd.isNew() && ds.beanRef != null) {
			ds.remove();
		} else if (ds.beanRef == null && !sd.isNew()) {
			super.removeSessions(sd);
		}

	}

	static Class loadClass(String lClassName) throws NoClassDefFoundError
	{

		Class lClass = null;
		try {
			lClass = Class.forName(lClassName);
		} catch (ClassNotFoundException E) {
			// A missing class surfaces as an unchecked error, so callers need no catch.
			throw new NoClassDefFoundError(E.getMessage());
		}

		return lClass;

	}

	public BackedHashtableSE(EJBSessionContext sc, SessionContextParameters scp)
	{

		super(sc, scp);

		try {

			// The static field is shared by every instance, so each construction replaces it;
			// failures are only printed.
			SessionBMPBean.mSessions = new BackedHashtableEJS(bhSessionContext, bhSessionContextParams);

		} catch (Throwable t2) {

			t2.printStackTrace();
		}

	}

}
