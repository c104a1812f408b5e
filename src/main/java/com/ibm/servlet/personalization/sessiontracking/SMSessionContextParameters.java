package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.sm.active.ActiveSessionMgrConfig;

/**
 * Object facade for configuration of the SessionContext
 */
public class SMSessionContextParameters extends SessionContextParameters {

    /*----- PACKAGE METHODS -------------------------------------------------*/

    /**
     * Sets the SessionContext-managed variables for this instance from the
     * session manager configuration. This method throws exceptions if the
     * object has already been initialized, if it was invalidated by an earlier
     * failed initialization, or if an error occurs during processing
     * 
     * @param sessionMgrAttributes the session manager configuration
     */
    synchronized void init(ActiveSessionMgrConfig sessionMgrAttributes)
	 throws SessionContextRegistryInitializationException
    {
	 // check the current state 
		if (scpInvalid)
	 {
	     // An invalid object never recovers: the failure path below sets scpInvalid and nothing
	     // here clears it, so a new object must be created.
	     SessionContextRegistryInitializationException e =       
		 new SessionContextRegistryInitializationException("Cannot reinitialize an invalid Session Context Parameter object");
	     e.printStackTrace();
	     throw e;
	 }

	    // check the current state
	    if (scpInitialized)
	    {
	        // A second init is rejected rather than overwriting settings that are already in use.
	        SessionContextRegistryInitializationException e =
	        new SessionContextRegistryInitializationException("Session Context Parameters already initialized");
            e.printStackTrace();	
            throw e;        
	    }
	    
	    // save the session manager attributes
	    this.sessionMgrAttributes = sessionMgrAttributes;
	    
	    // Any Throwable raised in this block is caught below and rethrown wrapped, after the
	    // object is marked invalid. This includes the unknown-type exception and a
	    // NullPointerException from a null config or persistence type.
	    try 
	    {	        
	        // first get our default for the SessionContext
	        this.initDefaults();
	        
	        // now set all the variables with the SM atrributes
	        enableSessions = this.sessionMgrAttributes.getEnableSessions();
	        enableUrlRewriting = this.sessionMgrAttributes.getEnableUrlRewriting();
	        enableCookies = this.sessionMgrAttributes.getEnableCookies();
	        enableUrlProtocolSwitchRewriting = this.sessionMgrAttributes.getEnableProtSwitchRewriting();
	        enableEPMFunction = this.sessionMgrAttributes.getEnableStatCollection();

	        sessionCookieName = this.sessionMgrAttributes.getCookieName();
	        sessionCookieComment = this.sessionMgrAttributes.getCookieComment();
	        sessionCookieDomain = this.sessionMgrAttributes.getCookieDomain();
	        sessionCookieMaxAge = this.sessionMgrAttributes.getCookieMaximum();
	        sessionCookiePath = this.sessionMgrAttributes.getCookiePath();
	        sessionCookieSecure = this.sessionMgrAttributes.getCookieSecure();

	        sessionInvalidationTime = this.sessionMgrAttributes.getIntervalInvalidateTime();
	        inMemorySize = this.sessionMgrAttributes.getBaseMemorySize();
	        enableOverflow = this.sessionMgrAttributes.getAllowOverflow();

	        sessionPersistenceActive = this.sessionMgrAttributes.getPersistentSessions();

	        // if persistence is active, collect the needed persistence attributes
	        if (sessionPersistenceActive)
	        {
	            // The type is matched ignoring case, and any value other than the two accepted
	            // ones fails initialization.
	            sessionPersistType = this.sessionMgrAttributes.getPersistentType();

	            // is this database oriented
	            if (sessionPersistType.equalsIgnoreCase("directodb"))
	            {
	                usingDatabase = true;
	            }
	            
	            // is this ejb oriented
	            else if (sessionPersistType.equalsIgnoreCase("EJB"))
	            {
	                usingEJB = true;
	                relativePath = this.sessionMgrAttributes.getRelativePath();
	            }
	            
	            // something else
	            else
	            {
	                // The handler below catches this, so callers see it wrapped in a second
	                // exception and the object becomes invalid.
	                throw new SessionContextRegistryInitializationException(new StringBuffer("Unknown persistence type : ").append(sessionPersistType).toString());
	            }   
	            
	            // get all the other persistence attributes
	            sessionDBURL = this.sessionMgrAttributes.getDbLocation();
	            // These database attributes are read for both persistence types, EJB included.
	            sessionJDBCCLASS = this.sessionMgrAttributes.getDbDriver();
	            sessionDBID = this.sessionMgrAttributes.getDbUserid();
	            sessionDBPWD = this.sessionMgrAttributes.getDbPswd();
	            connectionSize = this.sessionMgrAttributes.getDbNumberConnections();
	            JNDIDataSourceName = this.sessionMgrAttributes.getDataSource();
	            enableCache = this.sessionMgrAttributes.getUsingCache();
                nativeAccess = this.sessionMgrAttributes.getUsingNativeAccess();
	            usingMultirow = this.sessionMgrAttributes.getUsingMultirow();
	            enableAsyncUpd = this.sessionMgrAttributes.getUsingManualUpdate();
	        }
	        
	        // otherwise, we are using memory persistence
	        else
	        {
                usingMemory = true;	            
	        }
	        
	        // set indicators
	        this.scpSMInit = true;
	        // The flags are set only after every attribute has been read, so a failure partway
	        // never leaves scpInitialized true. Fields assigned before the failure keep their new
	        // values.
	        this.scpXMLInit = false;
	        this.scpInitialized = true; 
	        this.scpInvalid = false;
	    }
	    
	    // trap everything
	    catch (Throwable t) 
	    {
	        // From here on, every later init call fails at the scpInvalid check.
	        this.scpInitialized = false;
	        this.scpInvalid = true;
	        t.printStackTrace();
	        throw new SessionContextRegistryInitializationException(new StringBuffer("Caught exception ( ").append(t).append(" ) during initialization").toString());			
	    }
	}

    SMSessionContextParameters()
    {
    }
	
    /*----- PRIVATE ATTRIBUTES ----------------------------------------------*/

    // data
       
    /**
	 * The session manager configuration, provided on the object's
     * initialization method
     */
    private ActiveSessionMgrConfig sessionMgrAttributes = null;

}
