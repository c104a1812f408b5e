package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.sm.active.ActiveSessionMgrConfig;

import java.util.Enumeration;
import java.util.Random;

/**
 * Creates, keeps track of, and deletes session contexts.
 *
 * @ibm-private-in-use
 */
public class SessionContextRegistry extends Thread {

	/*
	 * Initialization State
	 */
	private static boolean scrInitialized = false; // Are we initialized
	private static boolean scrGotSCPData = false; // Have we gotten the SCP data
	/*
	 * The Session Context
	 */
	private static SessionContextParameters scrSCParameters; // SCContextParameters data
	private static SessionTrackingEPMServerData scrEpmServerData; // Session EPM Server data and resources
	private static SessionSimpleHashtable scrSessionContexts; // Hashtable with all SessionContext objects
	private static SessionSimpleHashtable scrAppParms; // Hashtable with SessionApplicationParameters per context
	private static SessionSimpleHashtable scrEpmData; // Hashtable with SessionTrackingEPMApplicationData per context

	/**
	 * Lock for scrInitialized and notifyObject.
	 */
	private static Object syncVar = new Object();

	// object to notify once the registry has been initialized
	private static Object notifyObject = null;

	// true while the registry is stopped temporarily (stop without destroy)
	private static boolean stopSessionOnly = false;

	/**
	 * The background thread that polls the session contexts for invalidations
	 */
	private static SessionContextRegistry reaperThread = null;
	/**
	 * Seconds between reaper passes.
	 */
	private static int reaperSleepInterval = 60;

	private volatile boolean stop;

	/**
	 * Instances are only created by startReaperThread to serve as the reaper.
	 */
	private SessionContextRegistry() {
		super();
	}
	/**
	 * Instantiate the session context parameters from the active object configuration.
	 *
	 * @ibm-private-in-use
	 */
	private static synchronized void initSessionContextParametersFromAO(ActiveSessionMgrConfig AOconfig) throws SessionContextRegistryInitializationException {
		SessionContextParameters scParms = null;
		// Only the first successful load counts. Later calls do nothing until scrGotSCPData is
		// cleared. On failure it stays false, so a retry reloads.
		if (!scrGotSCPData) {
			try {
				scParms = new SMSessionContextParameters();
				((SMSessionContextParameters)scParms).init(AOconfig); // call to initialize from the Active Object text
				scrSCParameters = scParms;
				scrGotSCPData = true;
				if (scrSCParameters.sessionPersistenceActive);
				
			} catch (Throwable ex) {
				String errString = SessionContext.getString("SessionContextRegistry.AOErr", "SessionContextRegistry: a problem occurred processing a configuration from the session active object");
				Tr.error(SessionContext.tc, errString, ex);
				ex.printStackTrace();
				throw new SessionContextRegistryInitializationException(errString);
			}
		}
	}
	/**
	 * Instantiate the session context parameters from the session xml configuration.
	 * Called when the registry is initialized without an active object configuration.
	 *
	 * @ibm-private-in-use
	 */
	private static synchronized void initSessionContextParametersFromXML() throws SessionContextRegistryInitializationException {
		SessionContextParameters scParms = null;
		if (!scrGotSCPData) {
			try {
				scParms = new XMLSessionContextParameters();
				// The object is published before init runs, so after a failed init scrSCParameters
				// holds it while scrGotSCPData is still false.
				scrSCParameters = scParms;
				scParms.init();
				scrGotSCPData = true;
				if (scrSCParameters.sessionPersistenceActive);
				
			} catch (Throwable ex) {
				String errString = SessionContext.getString("SessionContextRegistry.XMLErr", "SessionContextRegistry: a problem occurred processing a configuration from the session xml configuration file");
				Tr.error(SessionContext.tc, errString, ex);
				ex.printStackTrace();
				throw new SessionContextRegistryInitializationException(errString);
			}
		}
	}

	/**
	 * Init the registry (but not the session contexts).
	 * If no active object configuration was given, default from the xml configuration.
	 *
	 * @ibm-private-in-use
	 */
	private static synchronized void initSCRegistry() throws SessionContextRegistryInitializationException {
		if (!scrInitialized) {
			// The tables are created before the reaper starts because the reaper thread iterates
			// scrSessionContexts.
			scrSessionContexts = new SessionSimpleHashtable(); // Hashtable with all SessionContext objects
			scrAppParms = new SessionSimpleHashtable(); // Hashtable with SessionApplicationParameters per context
			scrEpmData = new SessionSimpleHashtable(); // Hashtable with SessionTrackingEPMApplicationData per context
			if (!scrGotSCPData)
				initSessionContextParametersFromXML(); // populate from the XML file
			// create resources needed for the session EPM data
			try {
				scrEpmServerData = new SessionTrackingEPMServerData(scrSCParameters);
			} catch (Throwable ex) {
				String errString = SessionContext.getString("SessionContextRegistry.EPMErr", "SessionContextRegistry: a problem occurred creating the session EPM instrumentation");
				Tr.error(SessionContext.tc, errString, ex);
				ex.printStackTrace();
				throw new SessionContextRegistryInitializationException(errString);
			}
			startReaperThread();
		}
		// Tell the waiting object that we're ready
		synchronized (syncVar) {
			scrInitialized = true;
			if (notifyObject != null)
				synchronized (notifyObject) {
					notifyObject.notifyAll();
				}
		}
	}

	/**
	 * Get a Session Context for this Web Application.
	 * If this the first time this method is called,
	 * it will create a session context corresponding
	 * to the mode of persistence (in-mem or db).
	 *
	 * @param appName java.lang.String
	 * @param appObject ISessionAppSupport
	 * @processingResult IHttpSessionContext a session context
	 * @exception com.ibm.servlet.personalization.sessiontracking.SessionContextRegistryInitializationException
	 *
	 * @ibm-private-in-use
	 */
	public static IHttpSessionContext getSessionContext(java.lang.String appName, ISessionAppSupport appObject) throws SessionContextRegistryInitializationException {
		// Delegates with a timeout of 0.
		return getSessionContext(appName, 0, appObject);
	}

	/**
	 * Get a Session Context for this Web Application.
	 * If this the first time this method is called,
	 * it will create a session context corresponding
	 * to the mode of persistence (in-mem or db).
	 *
	 * @param appName java.lang.String
	 * @param appTimeout long is the session timeout
	 * @param appObject is the ISessionAppSupport term
	 * @processingResult IHttpSessionContext a session context
	 * @exception com.ibm.servlet.personalization.sessiontracking.SessionContextRegistryInitializationException
	 *
	 * @ibm-private-in-use
	 */
	public static IHttpSessionContext getSessionContext(java.lang.String appName, long appTimeout, ISessionAppSupport appObject) throws SessionContextRegistryInitializationException {

		if (SessionContext.tc == null)
			SessionContext.setUpLogAndTrace();

		if (!scrInitialized)
			initSCRegistry();

		try {
			IHttpSessionContext sessionContext = (IHttpSessionContext) scrSessionContexts.get(appName);
			if (sessionContext == null) {
				// Second check under the class lock, so two threads racing on a new appName build
				// only one context. The first get is unlocked.
				synchronized (SessionContextRegistry.class) {
					// The application parameters are stored first because the EPM data and the
					// context constructors below read them back from scrAppParms.
					scrAppParms.put(appName, new SessionApplicationParameters(appName, appTimeout, appObject));
					scrEpmData.put(appName, new SessionTrackingEPMApplicationData(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(appName), scrEpmServerData));
					if ((scrSCParameters.usingMemory()) && (scrSessionContexts.get(appName) == null))
						scrSessionContexts.put(appName, new MemorySessionContext(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(appName), (SessionTrackingEPMApplicationData) scrEpmData.get(appName)));
					if ((scrSCParameters.usingDatabase() || scrSCParameters.usingEJB()) && (scrSessionContexts.get(appName) == null)) {
						Object sc = null;
						// use the DRS session context when available, otherwise fall back to the database one
						try {
							Class[] parmArray =
								{
									Class.forName("com.ibm.servlet.personalization.sessiontracking.SessionContextParameters"),
									Class.forName("com.ibm.servlet.personalization.sessiontracking.SessionApplicationParameters"),
									Class.forName("com.ibm.servlet.personalization.sessiontracking.SessionTrackingEPMApplicationData")};
							sc =
								Class
									.forName("com.ibm.servlet.personalization.sessiontracking.DRSSessionContext")
									.getConstructor(parmArray)
									.newInstance(
									scrSCParameters,
									(SessionApplicationParameters) scrAppParms.get(appName),
									(SessionTrackingEPMApplicationData) scrEpmData.get(appName));
						} catch (Throwable e) {
						}
						if (sc == null)
							sc =
								new DatabaseSessionContext(
									scrSCParameters,
									(SessionApplicationParameters) scrAppParms.get(appName),
									(SessionTrackingEPMApplicationData) scrEpmData.get(appName));
						scrSessionContexts.put(appName, sc);
					}
				} // end synchronized
				sessionContext = (IHttpSessionContext) scrSessionContexts.get(appName);
			} else {
				// Context is not null but the application may be a new application successfully
				// loaded too late
				if (((SessionContext) sessionContext).finishReload) {
					SessionApplicationParameters appParms = new SessionApplicationParameters(appName, appTimeout, appObject);
					scrAppParms.put(appName, appParms);
					((SessionContext) sessionContext).setAppParmsAfterReload(appParms);
				}
			}

			return sessionContext;
		} catch (Throwable ex) {
			String errString = SessionContext.getString("SessionContextRegistry.CTXErr", "SessionContextRegistry: a problem occurred creating a session context");
			Tr.error(SessionContext.tc, errString, ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * package level method for the sc parameters
	 *
	 * @ibm-private-in-use
	 */
	static SessionContextParameters getSessionContextParameters() throws SessionContextRegistryException {
		// Parameters are only handed out after initialization.
		if (!scrInitialized)
			throw new SessionContextRegistryException("isHashtable invoked before SessionContextRegistry initialized");
		return scrSCParameters;
	}

	/**
	 * A Session Active Object has made a notification to the session manager 
	 * that this servlet engine should do an initialization step.
	 * This indicates either a start or, after a temporary stop, a restart.
	 *
	 * @param config ActiveSessionMgrConfig
	 *
	 * @ibm-private-in-use
	 */

	public static void initSessionContextRegistry(ActiveSessionMgrConfig config) {

		if (SessionContext.tc == null)
			SessionContext.setUpLogAndTrace();

		if (!scrInitialized) {
			// There has been a start
			try {
				initSessionContextParametersFromAO(config);
				initSCRegistry(); // and create the reaper thread
			} catch (Throwable ex) {
				ex.printStackTrace();
				synchronized (syncVar) {
					scrInitialized = false;
				}
				scrGotSCPData = false;
			}

		} else if (stopSessionOnly) {
			// Reopen server
			try {
				reStartSessionRegistry(config);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	private static synchronized void reStartSessionRegistry(ActiveSessionMgrConfig AOConfig) throws Exception {

		// In-memory session state is reset before the configuration is reread.
		SessionContext.resetWebAppToSessions();

		Enumeration mss = scrSessionContexts.elements();
		while (mss.hasMoreElements()) {
			SessionContext sc = (SessionContext) mss.nextElement();
			sc.resetmSessions();
		}

		SessionContextParameters sc = new SMSessionContextParameters();
		((SMSessionContextParameters) sc).init(AOConfig);
		if (sc.sessionPersistenceActive);
		// the persistence mode changed: recreate all session contexts
		if (sc.usingMemory() != scrSCParameters.usingMemory() || sc.usingDatabase() != scrSCParameters.usingDatabase() || sc.usingEJB() != scrSCParameters.usingEJB()) {
			scrSCParameters = sc;
			Enumeration eKeys = scrSessionContexts.keys();
			String key = null;
			SessionContext newsc = null;
			while (eKeys.hasMoreElements()) {
				key = (java.lang.String) eKeys.nextElement();
				newsc = null;
				scrEpmServerData = new SessionTrackingEPMServerData(scrSCParameters);
				scrEpmData.put(key, new SessionTrackingEPMApplicationData(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(key), scrEpmServerData));
				if (scrSCParameters.usingMemory()) {
					newsc = new MemorySessionContext(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(key), (SessionTrackingEPMApplicationData) scrEpmData.get(key));
					scrSessionContexts.put(key, newsc);
				}
				if (scrSCParameters.usingDatabase() || scrSCParameters.usingEJB()) {
					newsc = new DatabaseSessionContext(scrSCParameters, (SessionApplicationParameters) scrAppParms.get(key), (SessionTrackingEPMApplicationData) scrEpmData.get(key));

					scrSessionContexts.put(key, newsc);

				}
				// Marks the replacement so it knows it was created by a mode change.
				newsc.reloadOnModeChange = true;
			}
		} else {
			// same persistence mode: restart the existing session contexts
			scrSCParameters = sc;
			Enumeration eKeys = scrSessionContexts.keys();
			String key = null;
			while (eKeys.hasMoreElements()) {
				key = (java.lang.String) eKeys.nextElement();
				SessionContext sessionCTX = (SessionContext) scrSessionContexts.get(key);
				((SessionContext) sessionCTX).restartServer(scrSCParameters);
			}
		}
		// Cleared only when the restart completed; an exception above leaves the registry marked
		// as stopped.
		stopSessionOnly = false;
	}

	/**
	 * A Session Active Object has made a notification to the session manager 
	 * that this servlet engine should be shut down
	 * This is for stop without destroy operations 
	 *
	 * @ibm-private-in-use
	 */
	public static synchronized void stopTemporarlySessionContextRegistry() {
		if (!scrInitialized) {
			return;
		}
		// Repeated temporary stops are ignored until a restart clears the flag.
		if (stopSessionOnly) { // This has already been stopped
			return;
		}

		//this is for stop without destroy
		Enumeration eKeys = scrSessionContexts.keys();
		while (eKeys.hasMoreElements()) {
			String key = (String) eKeys.nextElement();
			SessionContext sessionCTX = (SessionContext) scrSessionContexts.get(key);
			// A failing context is logged so the remaining contexts still get stopped.
			try {
				sessionCTX.stopServer();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		stopSessionOnly = true;
	}

	/**
	 * A Session Active Object has made a notification to the session manager 
	 * that this servlet engine should be shut down
	 * This is for destroy operations and should not be used for
	 * start operations
	 *
	 * @ibm-private-in-use
	 */
	public static synchronized void stopSessionRegistry() {
		if (scrInitialized)
			stopReaperThread();
		// After a temporary stop the contexts are already stopped, so only the initialized flag is
		// cleared.
		if (stopSessionOnly) {
			synchronized (syncVar) {
				scrInitialized = false;
			}
			return;
		}

		if (!scrInitialized) {
			return;
		}

		//this is for destroy 
		// shut down all the infrastructure
		Enumeration eKeys = scrSessionContexts.keys();
		SessionContext sessionCTX = null;
		while (eKeys.hasMoreElements()) {
			String key = (String) eKeys.nextElement();
			sessionCTX = (SessionContext) scrSessionContexts.get(key);
			sessionCTX.stopServer();
		}
	}

	/**
	 * The Admin console has changed a bunch of parameters 
	 * so do the notification step.
	 *
	 * @ibm-private-in-use
	 */
	public static void setDynamicConfig(boolean usingURL, boolean usingCookies, boolean urlProtocolSwitch, String cookieName, String cookieComment, String cookieDomain, int cookieMaxAge, String cookiePath, boolean cookieSecure, int sessionTimeoutInfo) {

		// Only contexts already registered receive these values.
		Enumeration enumSCs = scrSessionContexts.keys();
		SessionContext sessionContext = null;
		while (enumSCs.hasMoreElements()) {
			String key = (String) enumSCs.nextElement();
			sessionContext = (SessionContext) scrSessionContexts.get(key);

			sessionContext.setUsingURL(usingURL);
			sessionContext.setUsingCookies(usingCookies);
			sessionContext.setURLProtocolSwitchRewritingActive(urlProtocolSwitch);
			sessionContext.setSessionCookieName(cookieName);
			sessionContext.setSessionCookieComment(cookieComment);
			sessionContext.setSessionCookieDomain(cookieDomain);
			sessionContext.setSessionCookieMaxAge(cookieMaxAge);
			sessionContext.setSessionCookiePath(cookiePath);
			sessionContext.setSessionCookieSecure(cookieSecure);
			sessionContext.setSessionTimeoutInfo(sessionTimeoutInfo);
		}
	}
	
	/**
	 * 
	 * @param notifyObject
	 * 
	 * @return boolean return false to indicate the notification scheduling
	 * had failed.
	 */
	
	public static boolean schedSessionAONotify(Object notifyObject){
		boolean result = true;
		// Only one object is kept, so a second call before initialization replaces the first.
		synchronized (syncVar) {
			if(!scrInitialized)
				SessionContextRegistry.notifyObject = notifyObject;
			else 
				result = false;
		}		
		return result;
	}

	/**
	 * Display the session tracking internals of all session contexts.
	 *
	 * @processingResult HTML representation of the SessionContext
	 *
	 * @ibm-private-in-use
	 */

	static String getTrackerData() {
		Enumeration mss = scrSessionContexts.elements();
		StringBuffer trackingStr = new StringBuffer();
		trackingStr.append("<center><h3>Session Tracking Internals</h3></center><UL>\n");
		trackingStr.append("Reaper Interval =  " + reaperSleepInterval);
		while (mss.hasMoreElements()) {
			SessionContext sc = (SessionContext) mss.nextElement();
			// Each context's HTML is followed by a closing list tag.
			trackingStr.append(sc.toHTML()).append("</UL>\n");
		}
		return trackingStr.toString();
	}

	static String getTrackerData2() {
		Enumeration mss = scrSessionContexts.elements();
		StringBuffer trackingStr = new StringBuffer();
		trackingStr.append("<center><h3>Session Tracking Internals</h3></center><UL>\n");
		trackingStr.append("Reaper Interval =  " + reaperSleepInterval);
		while (mss.hasMoreElements()) {
			SessionContext sc = (SessionContext) mss.nextElement();
			trackingStr.append(sc.toHTML2()).append("</UL>\n");
		}
		return trackingStr.toString();
	}

	/**
	 * 
	 * Start the reaper thread
	 *  
	 * @ibm-private-in-use
	 */
	private static void startReaperThread() {

		Tr.entry(SessionContext.tc, "Start Reaper Thread");
		setReaperSleepInterval();
		// Only a positive interval starts the reaper, so a non-positive property value turns off
		// polling.
		if (reaperSleepInterval > 0) {
			reaperThread = new SessionContextRegistry();
			reaperThread.start();
		}
		Tr.exit(SessionContext.tc, "Start Reaper Thread");
	}

	/**
	 * 
	 * Stop the reaper thread
	 *  
	 * @ibm-private-in-use
	 */
	private static void stopReaperThread() {
		Tr.entry(SessionContext.tc, "Stop Reaper Thread");
		if (reaperThread != null)
			reaperThread.stopIt();
		Tr.exit(SessionContext.tc, "Stop Reaper Thread");
	}

	/**
	 * 
	 * Create reaper interval
	 *  
	 * @ibm-private-in-use
	 */
	private static void setReaperSleepInterval() {
		Tr.entry(SessionContext.tc, "setReaperSleepInterval");
		// A parseable SessionReaperInterval system property wins outright and skips the computed
		// interval. A value of 0 or below means no reaper thread is started. An unparseable value
		// falls through to the computed interval.
		String intervalStr = System.getProperty("SessionReaperInterval");
		if (intervalStr != null) {
			try {
				reaperSleepInterval = Integer.parseInt(intervalStr);
				Tr.debug(SessionContext.tc, "ReaperSleepInterval=" + reaperSleepInterval);
				return;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		try {
			long invTime = scrSCParameters.getSessionInvalidationTime();
			int bound = 30;
			// The buffer is 0 to 29 after the sign flip. With invalidation time in seconds: under
			// 120 gives 31..60, 120..899 gives 60..89, and 900..3599 gives 300..358. For example,
			// buffer 12 and 1800 gives 324. A time of 3600 or more keeps the current value, which
			// is 60 on first start. The random spread keeps servers started together from polling
			// in step.
			Random rnd = new Random(System.currentTimeMillis());
			int buffer = rnd.nextInt() % bound;
			if (buffer < 0)
				buffer = buffer * -1;
			if (invTime < 120) {
				reaperSleepInterval = 60 - buffer;
			}
			if ((invTime >= 120) & (invTime < 900)) {
				reaperSleepInterval = 60 + buffer;
			}
			if ((invTime >= 900) & (invTime < 3600)) {
				reaperSleepInterval = 300 + 2 * buffer;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// If the invalidation time cannot be read, the interval falls back to 300 seconds.
			reaperSleepInterval = 300;
		}

		Tr.debug(SessionContext.tc, "ReaperSleepInterval=" + reaperSleepInterval);
		Tr.exit(SessionContext.tc, "setReaperSleepInterval");
	}
	/**
	 * 
	 * Get the reaper interval
	 * 
	 * @ibm-private-in-use
	 */
	public static int getReaperInterval() {
		return reaperSleepInterval;
	}
	/**
	 * 
	 * This thread polls all of the session context for invalidations
	 * 
	 * @ibm-private-in-use
	 */
	public void run() {
		while (!stop) {
			try {
				// The interval is in seconds. The stop flag is only checked between passes, so
				// stopIt takes effect up to one interval later.
				Thread.sleep(reaperSleepInterval * 1000); //sleep for a bit
				//get each session context and do invalidations
				Enumeration mss = scrSessionContexts.elements();
				while (mss.hasMoreElements()) {
					SessionContext sc = (SessionContext) mss.nextElement();
					sc.pollInvalidations();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	private void stopIt() {
		stop = true;
	}

}
