package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.sm.active.ActiveSessionMgrConfig;

import java.util.Enumeration;

/**
 * A class to create, configure, and manage SessionContext objects.
 */
public class SessionContextRegistry {

	// static parameters of the registry
	static private boolean scrInitialized = false;
	static private boolean scrGotSCPData = false;
	static private SessionContextParameters scrSCParameters = null;
	static private SessionTrackingEPMServerData scrEpmServerData = null;
	static private SessionSimpleHashtable scrSessionContexts = null;
	static private SessionSimpleHashtable scrAppParms = null;
	static private SessionSimpleHashtable scrEpmData = null;
	static private Object syncVar = new Object();
	static private Object notifyObject = null;
	static private boolean stopSessionOnly = false;

	/**
	 * Initialize the SessionContextParameters from the running Active Object.
	 */
	static private synchronized void initSessionContextParametersFromAO(ActiveSessionMgrConfig config)
	throws SessionContextRegistryInitializationException {

		SMSessionContextParameters lsMsp = null;

		// Parameters are loaded only once. Active-object data loaded first takes precedence over
		// the XML file.
		if (!scrGotSCPData) {

			try {
				lsMsp = new SMSessionContextParameters();
				lsMsp.init(config);
				scrSCParameters = lsMsp;
				scrGotSCPData = true;

				if (scrSCParameters.sessionPersistenceActive) {
					BackedHashtable.initConnPool(scrSCParameters);
				}
			}
			catch (Throwable t) {
				String message = SessionContext.getString("SessionContextRegistry.AOErr", "SessionContextRegistry: a problem occurred processing a configuration from the session active object");
				Tr.error(SessionContext.tc, message, t);
				t.printStackTrace();
				throw new SessionContextRegistryInitializationException(message);
			}
		}
	}

	/**
	 * Initialize the SessionContextParameters from the session XML configuration.
	 */
	static private synchronized void initSessionContextParametersFromXML()
	throws SessionContextRegistryInitializationException {

		// obtain session configuration parameters

		if (!scrGotSCPData) {

			try {
				scrSCParameters = new XMLSessionContextParameters();
				scrSCParameters.init();
				scrGotSCPData = true;

				if (scrSCParameters.sessionPersistenceActive) {
					BackedHashtable.initConnPool(scrSCParameters);
				}
			}

			catch (Throwable t) {
				String message = SessionContext.getString("SessionContextRegistry.XMLErr", "SessionContextRegistry: a problem occurred processing a configuration from the session xml configuration file");
				Tr.error(SessionContext.tc, message, t);
				t.printStackTrace();
				throw new SessionContextRegistryInitializationException(message);
			}
		}
	}

	/**
	 * Initialize the SessionContextRegistry from the current parameter set.
	 * @throws SessionContextRegistryInitializationException 
	 */
	static private synchronized void initSCRegistry()
	throws SessionContextRegistryInitializationException {

		// initialize the necessary structures

		if (!scrInitialized) {
			// A full stop followed by a new initialization starts from empty tables, dropping
			// earlier contexts.
			scrSessionContexts = new SessionSimpleHashtable();
			scrAppParms = new SessionSimpleHashtable();
			scrEpmData = new SessionSimpleHashtable();

			// obtain session configuration parameters from XML 
			// if we have not yet obtained them from the running active object

			if (!scrGotSCPData) {
				// The XML file is read only when no active-object configuration has been loaded.
				initSessionContextParametersFromXML();
			}

			try {

				// create server-level EPM data

				scrEpmServerData = new SessionTrackingEPMServerData(scrSCParameters);

			}

			catch (Throwable t) {
				String message = SessionContext.getString("SessionContextRegistry.EPMErr", "SessionContextRegistry: a problem occurred creating the session EPM instrumentation");
				Tr.error(SessionContext.tc, message, t);
				t.printStackTrace();
				throw new SessionContextRegistryInitializationException(message);
			}

		}

		// scrInitialized is set under syncVar, the same lock schedSessionAONotify uses. A caller
		// that registered before this point is notified here; one that arrives later sees true and
		// gets false back, so no wake-up is lost. This also runs when the registry was already
		// initialized.
		synchronized (syncVar) {
			scrInitialized = true;
			if (notifyObject != null) {
				synchronized (notifyObject) {
					notifyObject.notifyAll();
				}
			}
		}
	}

	/**
	 * Gets a IHttpSessionContext for the named application
	 * @return IHttpSessionContext A IHttpSessionContext for the application
	 */
	static public IHttpSessionContext getSessionContext(String applicationName, ISessionAppSupport appSupport)
	throws SessionContextRegistryInitializationException {
		return getSessionContext(applicationName, 0, appSupport);
	}

	/**
	 * As above, with the application's session timeout in minutes (0: the server's).
	 */
	static public IHttpSessionContext getSessionContext(String applicationName, long appTimeout, ISessionAppSupport appSupport)
	throws SessionContextRegistryInitializationException {

		// deal with timing issues

		if (SessionContext.tc == null) {
			SessionContext.setUpLogAndTrace();
		}

		// This check is outside the lock; initSCRegistry checks scrInitialized again after
		// acquiring it.
		if (!scrInitialized) {
			initSCRegistry();
		}

		try {
			synchronized (SessionContextRegistry.class) {

			IHttpSessionContext sc = (IHttpSessionContext) scrSessionContexts.get(applicationName);
			if (sc == null) {
				// Order matters. The EPM data reads the application parameters from scrAppParms,
				// and the context reads both maps. If usingMemory and a database or EJB mode both
				// report true, the database context is put second and replaces the memory one.
				scrAppParms.put(applicationName, new SessionApplicationParameters(applicationName, appTimeout, appSupport));

				scrEpmData.put(applicationName, new SessionTrackingEPMApplicationData(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(applicationName), scrEpmServerData));

				if (scrSCParameters.usingMemory()) {
					scrSessionContexts.put(applicationName, new MemorySessionContext(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(applicationName), (SessionTrackingEPMApplicationData) scrEpmData.get(applicationName)));
				}

				if (scrSCParameters.usingDatabase() || scrSCParameters.usingEJB()) {
					scrSessionContexts.put(applicationName, new DatabaseSessionContext(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(applicationName), (SessionTrackingEPMApplicationData) scrEpmData.get(applicationName)));
				}

				sc = (IHttpSessionContext) scrSessionContexts.get(applicationName);
			} else {
				// An existing context that has finished a reload gets fresh application parameters
				// from the current appSupport.
				if (((SessionContext) sc).finishReload) {
					SessionApplicationParameters sap = new SessionApplicationParameters(applicationName, appTimeout, appSupport);
					scrAppParms.put(applicationName, sap);
					((SessionContext) sc).setAppParmsAfterReload(sap);
				}
			}
			return sc;
			}
		}
		catch (Throwable t) {
			String message = SessionContext.getString("SessionContextRegistry.CTXErr", "SessionContextRegistry: a problem occurred creating a session context");
			Tr.error(SessionContext.tc, message, t);
			t.printStackTrace();
			// Failures are logged and reported as null rather than thrown, so callers must check
			// for null.
			return null;
		}
	}

	/**
	 * Get the current SessionContextParameters stored in the session context registry. 
	 * @return SessionContextParameters, the session context parameters stored by
	 *         the session context registry
	 * @throws SessionContextRegistryException
	 */
	static SessionContextParameters getSessionContextParameters() throws SessionContextRegistryException {

		if (!scrInitialized) {
			throw new SessionContextRegistryException("isHashtable invoked before SessionContextRegistry initialized");
		}

		return scrSCParameters;
	}

	static public void initSessionContextRegistry(ActiveSessionMgrConfig config) {

		if (SessionContext.tc == null) {
			SessionContext.setUpLogAndTrace();
		}

		if (!scrInitialized) {
			try {
				initSessionContextParametersFromAO(config);
				initSCRegistry();
			}
			catch (Throwable t) {
				t.printStackTrace();
				synchronized (syncVar) {
					scrInitialized = false;
				}
				scrGotSCPData = false;
			}
		} else if (stopSessionOnly) {
			try {
				reStartSessionRegistry(config);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Restart the session context registry
	 * This method restarts the session context objects including a new session persistence
	 * configuration 
	 */
	static private synchronized void reStartSessionRegistry(ActiveSessionMgrConfig config) throws Exception {
		// The new parameters are built before being compared with the current persistence type.
		SessionContext.resetmSessions();
		SMSessionContextParameters lsMsp = null;
		lsMsp = new SMSessionContextParameters();
		lsMsp.init(config);

		if (lsMsp.sessionPersistenceActive) {
			BackedHashtable.initConnPool(lsMsp);
		}

		// same persistence type: restart the existing session contexts with the new parameters
		if (lsMsp.usingMemory() == scrSCParameters.usingMemory()
		&& lsMsp.usingDatabase() == scrSCParameters.usingDatabase()
		&& lsMsp.usingEJB() == scrSCParameters.usingEJB()) {
			// Persistence type is unchanged, so the existing contexts are kept and restarted in
			// place.
			scrSCParameters = lsMsp;
			for (Enumeration e = scrSessionContexts.keys(); e.hasMoreElements();) {
				String applicationName = (String) e.nextElement();
				IHttpSessionContext sc = (IHttpSessionContext) scrSessionContexts.get(applicationName);
				((SessionContext) sc).restartServer(scrSCParameters);
			}
			stopSessionOnly = false;
			return;
		}
		// The type changed, so every application gets a new context of the new kind, marked to
		// reload on mode change.
		scrSCParameters = lsMsp;
		// re-create server-level EPM data
		scrEpmServerData = new SessionTrackingEPMServerData(scrSCParameters);
		// First create the new persistence object and add that to the session context     
		for (Enumeration e = scrSessionContexts.keys(); e.hasMoreElements();) {
			String applicationName = (String) e.nextElement();
			IHttpSessionContext sc = null;

			scrEpmData.put(applicationName, new SessionTrackingEPMApplicationData(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(applicationName), scrEpmServerData));
			if (scrSCParameters.usingMemory()) {

				// Create the new session context with the new persistence object and add it to the session context list    
				sc = new MemorySessionContext(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(applicationName), (SessionTrackingEPMApplicationData) scrEpmData.get(applicationName));
				scrSessionContexts.put(applicationName, sc);
			}

			if (scrSCParameters.usingDatabase() || scrSCParameters.usingEJB()) {
				sc = new DatabaseSessionContext(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(applicationName), (SessionTrackingEPMApplicationData) scrEpmData.get(applicationName));
				scrSessionContexts.put(applicationName, sc);
			}
			((SessionContext) sc).reloadOnModeChange = true;
		}
		// Cleared so a later initSessionContextRegistry call does not restart again.
		stopSessionOnly = false;
	}

	/**  
	 * Temporarily stop the session context registry
	 */
	static public synchronized void stopTemporarlySessionContextRegistry() {

		if (!scrInitialized) {
			return;
		}

		// Repeated temporary stops do nothing. A failure stopping one context does not stop the
		// loop.
		if (stopSessionOnly) {
			return;
		}

		for (Enumeration e = scrSessionContexts.keys(); e.hasMoreElements();) {

			IHttpSessionContext sc = (IHttpSessionContext) scrSessionContexts.get(e.nextElement());
			try {
				((SessionContext) sc).stopServer();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// Makes the next initSessionContextRegistry call restart the contexts instead of skipping
		// them.
		stopSessionOnly = true;
	}

	/**  
	 * Stop the session context registry
	 */
	static public synchronized void stopSessionRegistry() {

		// After a temporary stop the contexts are already stopped, so only the flags are cleared.
		// scrGotSCPData stays true, so a later initialization keeps the current parameters.
		if (stopSessionOnly) {
			synchronized (syncVar) {
				scrInitialized = false;
			}
			stopSessionOnly = false;
			return;
		}

		if (!scrInitialized) {
			return;
		}

		// Unlike the temporary stop, an exception from stopServer ends the loop and propagates,
		// and scrInitialized stays true.
		for (Enumeration e = scrSessionContexts.keys(); e.hasMoreElements();) {
			((SessionContext) scrSessionContexts.get(e.nextElement())).stopServer();
		}
		synchronized (syncVar) {
			scrInitialized = false;
		}
	}

	/**
	 * Allow dynamic switches of session configuration values.
	 * 
	 * @param b_usingUrl
	 * @param b_usingCookies
	 * @param b_URLProtocolSwitchRewritingActive
	 * @param s_sessionCookieName
	 * @param s_sessionCookieComment
	 * @param s_sessionCookieDomain
	 * @param i_sessionCookieMaxAge
	 * @param s_sessionCookiePath
	 * @param b_sessionCookieSecure
	 * @param i_sessionInvalidationTime
	 */
	static public void setDynamicConfig(boolean b_usingUrl, boolean b_usingCookies, boolean b_URLProtocolSwitchRewritingActive, String s_sessionCookieName, String s_sessionCookieComment, String s_sessionCookieDomain, int i_sessionCookieMaxAge, String s_sessionCookiePath, boolean b_sessionCookieSecure, int i_sessionInvalidationTime) {

		// Only contexts registered now are changed; scrSCParameters is left as it was.
		for (Enumeration e = scrSessionContexts.keys(); e.hasMoreElements();) {
			SessionContext sc = (SessionContext) scrSessionContexts.get(e.nextElement());
			sc.setUsingURL(b_usingUrl);
			sc.setUsingCookies(b_usingCookies);
			sc.setURLProtocolSwitchRewritingActive(b_URLProtocolSwitchRewritingActive);
			sc.setSessionCookieName(s_sessionCookieName);
			sc.setSessionCookieComment(s_sessionCookieComment);
			sc.setSessionCookieDomain(s_sessionCookieDomain);
			sc.setSessionCookieMaxAge(i_sessionCookieMaxAge);
			sc.setSessionCookiePath(s_sessionCookiePath);
			sc.setSessionCookieSecure(b_sessionCookieSecure);
			sc.setSessionInvalidationTime(i_sessionInvalidationTime);
		}
	}

	/**
	 * Schedule a notify operation for the passed object when the registry
	 * initialization finishes.
	 * 
	 * @param o Object to be notified when the registry initialization completes.
	 * @return boolean, true if the registry is not yet initialized (the object will be notified),
	 *              false if the initialization has already completed.
	 */
	static public boolean schedSessionAONotify(Object o) {
		// The check and the registration share one lock so initSCRegistry cannot set the flag and
		// notify between them. Only one object is held, so a second call before initialization
		// replaces the first.
		synchronized (syncVar) {
			if (!scrInitialized) {
				notifyObject = o;
			}
			return !scrInitialized;
		}
	}
}
