/*
 * Stores one session manager's configuration: which store backs sessions (memory, database or
 * EJB), database connection details, cache and overflow switches, URL rewriting and invalidation
 * time, cookie attributes, and a set of fixed EPM identifiers. The life cycle is constructor, then
 * init(), then destroy(). init() calls initDefaults under the instance lock and only then marks
 * the instance initialized and valid. destroy() later sets scpInvalid, so checked accessors throw
 * until init() runs again. The scpInvalid flag is the state shared by nearly all methods, and
 * fields that initDefaults leaves alone, such as the database name, table name and JDBC class, may
 * be set before or after init().
 */
package com.ibm.servlet.personalization.sessiontracking;

/**
 * Holds one session manager's settings. Every checked getter and setter throws
 * SessionContextParameterException once scpInvalid is set, so a copy kept after destroy() fails
 * fast instead of handing out stale values. Only init, initDefaults and destroy lock the instance;
 * the getters and setters read and write the fields without locking.
 */
public class SessionContextParameters
{
	
	/**
	 * Starts false in the constructor, becomes true only when init() completes, and is set back to
	 * false when init() catches a failure.
	 */
	boolean scpInitialized;
	/**
	 * The gate read by the checked accessors. The constructor and a successful init() clear it,
	 * while destroy() and a failed init() set it.
	 */
	boolean scpInvalid;
	boolean scpXMLInit;
	boolean scpSMInit;

	/**
	 * These flags change only together, through setUsingMemory, setUsingDatabase and setUsingEJB.
	 */
	boolean usingMemory;
	boolean usingDatabase;
	boolean usingEJB;

	/**
	 * For fields that initDefaults also assigns, the value here and the value there must be
	 * changed together, or a fresh instance and an initialized one will disagree.
	 * JNDIDataSourceName is set only here, so init() never restores it.
	 */
	String  sessionManagerName = "SessionManager";
	int  inMemorySize = 1000;
	boolean enableCache = true;
	boolean enableAsyncUpd;
	boolean enableOverflow = true;
	boolean enableSessions = true;
	/**
	 * Has no initializer and is not touched by initDefaults, so it stays null until
	 * setSessionDBTableName is called, and it survives later init() calls.
	 */
	String  sessionDBTableName;
	String  sessionDBOWNER;
	/**
	 * Like the table name, this starts null and keeps any value given through setSessionDBName
	 * across init().
	 */
	String  sessionDBNAME;
	String  sessionJDBCCLASS;
	/**
	 * Null on a new instance. It becomes a usable URL only after init() or setSessionDBURL.
	 */
	String  sessionDBURL;
	String  sessionDBID;
	String  sessionDBPWD;
	/**
	 * Starts null, is changed only through setSessionPersistType, and is never reset by init().
	 */
	String  sessionPersistType;
	boolean usingMultirow;
	boolean nativeAccess;
	int 	connectionSize = 30;
	String  JNDIDataSourceName = "jdbc/sample";

	/**
	 * Null until init() or setAppName assigns it. getAppName on a fresh, uninitialized instance
	 * therefore returns null rather than throwing.
	 */
	String  appName;
	boolean enableUrlRewriting;
	boolean sessionPersistenceActive;
	long    sessionInvalidationTime;

	boolean enableCookies;
	boolean enableUrlProtocolSwitchRewriting;
	String  sessionCookieName;
	String  sessionCookieComment;
	String  sessionCookieDomain;
	/**
	 * Stays 0 on a new instance, because only initDefaults and the setter assign it.
	 */
	int 	sessionCookieMaxAge;
	String  sessionCookiePath;
	boolean sessionCookieSecure;
	
	boolean enableEPMFunction;
	String 	relativePath;
	
	/**
	 * Resets only the fields assigned below. sessionDBNAME, sessionDBTableName, sessionJDBCCLASS,
	 * sessionPersistType, JNDIDataSourceName, nativeAccess, relativePath and the usingMemory,
	 * usingDatabase and usingEJB flags keep whatever value they had, so calling init() again does
	 * not clear them.
	 */
	synchronized void initDefaults ()  throws SessionContextRegistryInitializationException
	{
		sessionManagerName = "SessionManager";
		
		// This overwrites any URL given earlier through setSessionDBURL, so calling init() after
		// configuring the database discards that URL.
		sessionDBURL    = "jdbc:db2:sample";
		// The login ID, owner and password are cleared on every init(), so callers must supply
		// them again after each re-initialization.
		sessionDBID     = null;
		sessionDBOWNER  = null;
		sessionDBPWD    = null;
		// Matches the field initializer, so connectionSize reads 30 both before and after init()
		// unless setConnectionSize changes it.
		connectionSize  = 30; 

		// Kept equal to the field initializer, so getInMemorySize returns 1000 whether or not
		// init() has run.
		inMemorySize  = 1000;
		enableCache   = true;
		enableAsyncUpd = false;
		enableOverflow = true;
		// setAppName replaces this value, and init() puts it back.
		appName = "$x1y$Default$a2b$Application$d4f$";
		// This is the only place in the class that lowers the flag raised by setUsingMultirow.
		usingMultirow = false;
	     
		enableSessions = true;

		enableUrlRewriting	= false;
		// On a new instance this flag is false. It becomes true only here, or through
		// setSessionPersistenceActive.
		sessionPersistenceActive	= true;
		// A new instance holds 0 here. After init() the getter returns 1800 until
		// setSessionInvalidationTime stores another value.
		sessionInvalidationTime             = 1800L;

		enableCookies				= true;
		enableUrlProtocolSwitchRewriting    = false;
		// Cookie name and comment are null before init(). Afterwards they hold these strings until
		// their setters replace them.
		sessionCookieName			= "jstsessionid";
		sessionCookieComment			= "Java Server Toolkit Tracking Cookie";
		sessionCookieDomain			= null;
		// A new instance holds 0 for the max age. init() replaces it with -1.
		sessionCookieMaxAge			= -1;
		sessionCookiePath			= "/";
		sessionCookieSecure			= false;
		// Another flag that is false on a new instance and true after init().
		enableEPMFunction			= true;
	}

	/**
	 * Runs initDefaults and only then marks the instance usable. This also clears an earlier
	 * destroy(), so a destroyed instance becomes valid again with its defaults restored.
	 */
	synchronized void init () throws SessionContextRegistryInitializationException
	{
		// The flags are written only after initDefaults returns, so the instance counts as
		// initialized only once every default assignment has run.
		try{
			 initDefaults ();
			 scpInitialized = true;
			 scpInvalid = false;
		}catch (java.lang.Throwable e ) {
		    scpInitialized = false;
		    scpInvalid = true;
		    // The trace goes to standard error before the failure is rethrown to the caller.
		    e.printStackTrace();
		    // The caught throwable appears only through its toString in the message text. It is
		    // not attached as a cause.
		    throw new SessionContextRegistryInitializationException ("Caught exception ( " + e + " ) during initialization");
		}
		
	}

	/**
	 * After this, every accessor that checks scpInvalid throws until init() runs again. The JNDI
	 * data source, native access and relative path accessors do not check the flag and keep
	 * working.
	 */
	synchronized void destroy ()
	{
		// Field values are left in place. Only the checked accessors stop working, and a later
		// init() restores the defaults and clears this flag.
		scpInvalid = true;
	}

	boolean isValid ()
	{
		// Returns true for a new instance and after a successful init(). Returns false after
		// destroy() or a failed init(). Unlike the accessors, it never throws.
		return !scpInvalid;
	}


	boolean usingMemory () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		// Returns false on a new instance and after init(), until setUsingMemory is called.
		return usingMemory;
	}


	boolean usingDatabase () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		return usingDatabase;
	}

	boolean usingEJB () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		return usingEJB;
	}

	/**
	 * The three storage setters keep at most one of usingMemory, usingDatabase and usingEJB true.
	 * All three stay false until one of these setters is called, and initDefaults does not reset
	 * them.
	 */
	void setUsingMemory () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		usingMemory   = true;
		usingDatabase = false;
		usingEJB = false;
	}
	


	/**
	 * Example: setUsingMemory followed by setUsingDatabase leaves usingMemory() false and
	 * usingDatabase() true, because each setter writes all three flags.
	 */
	void setUsingDatabase () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		usingMemory   = false;
		usingDatabase = true;
		usingEJB = false;
	}
        
	/**
	 * The third storage choice. Calling it after either other setter clears that setter's flag.
	 */
	void setUsingEJB () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		usingMemory   = false;
		usingDatabase = false;
		usingEJB = true;		
	}

	boolean usingMultirow () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		// False on a new instance. Also false after any init(), because initDefaults clears it.
		return usingMultirow;
	}

	/**
	 * This only ever sets the flag. Within this class, initDefaults is the only place that sets it
	 * back to false.
	 */
	void setUsingMultirow ()  throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		usingMultirow = true;
	}

	/**
	 * There is no setter for the name in this class, so it reads "SessionManager" from the
	 * initializer or from initDefaults.
	 */
	String getName () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		return sessionManagerName;
	}

	/**
	 * The new value holds only until the next init(), which sets the cache flag back to true.
	 */
	void setEnableCache (boolean enableCache)  throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		this.enableCache = enableCache;
	}

	boolean getEnableCache () throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		return this.enableCache;
	}

	/**
	 * Async updates are off on a new instance and after init(), so this setter is the only way to
	 * turn them on.
	 */
	void setEnableAsyncUpd (boolean enableAsyncUpd)  throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		this.enableAsyncUpd = enableAsyncUpd;
	}

	boolean getEnableAsyncUpd () throws SessionContextParameterException {
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		return this.enableAsyncUpd;
	}

	/**
	 * Overflow is on by default through both the initializer and initDefaults. A false stored here
	 * lasts until the next init().
	 */
	void setEnableOverflow (boolean enableOverflow)  throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		this.enableOverflow = enableOverflow;
	}

	boolean getEnableOverflow () throws SessionContextParameterException {
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		return this.enableOverflow;
	}

	/**
	 * Any int is stored as given, including zero or a negative number. No range check happens
	 * here.
	 */
	void setInMemorySize (int inMemorySize)  throws SessionContextParameterException
	{
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		this.inMemorySize = inMemorySize;
	}

	/**
	 * Returns the stored value with no bounds check, so a zero or negative size set earlier comes
	 * back unchanged.
	 */
	int getInMemorySize () throws SessionContextParameterException {
		if (scpInvalid)
			throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
		return this.inMemorySize;
	}

        String getSessionDBURL () throws SessionContextParameterException{
          if (scpInvalid)
            throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
          // Null on a new instance. After init() this is the initDefaults URL, unless
          // setSessionDBURL has replaced it.
          return this.sessionDBURL;
        }
    
        String getSessionDBID () throws SessionContextParameterException{
          if (scpInvalid)
            throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
          // Null after every init() until setSessionDBID is called.
          return this.sessionDBID;
        }
    
        String getSessionDBPWD () throws SessionContextParameterException{
          if (scpInvalid)
            throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
          // Returns exactly what setSessionDBPWD stored, or null after init().
          return this.sessionDBPWD;
        }

        String getSessionDBOwner () throws SessionContextParameterException{
          if (scpInvalid)
            throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
          // Reads sessionDBOWNER, which setSessionDBOwner writes and init() clears to null.
          return this.sessionDBOWNER;
        }

        String getSessionDBTableName () throws SessionContextParameterException{
          if (scpInvalid)
            throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
          return this.sessionDBTableName;
        }

        /**
         * Any string, including null, is stored. The value lasts only until the next init().
         */
        void setSessionDBOwner ( String sessionOwner ) throws SessionContextParameterException
        {
            if (scpInvalid)
                throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
            this.sessionDBOWNER = sessionOwner;
        }

        int getConnectionSize () throws SessionContextParameterException
        {
            if (scpInvalid)
                throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
            // Returns 30 on a new instance and after init(), since both the initializer and
            // initDefaults use that value.
            return this.connectionSize;
        }

        /**
         * Any int is stored as given, with no range check. The default of 30 comes back only
         * through init().
         */
        void setConnectionSize (int connectionSize) throws SessionContextParameterException
        {
            if (scpInvalid)
                throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
            this.connectionSize = connectionSize;
        }

        String getSessionDBName () throws SessionContextParameterException
        {
            if (scpInvalid)
              throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
            // Null until setSessionDBName is called. Because initDefaults skips this field, a
            // value set here survives re-initialization.
            return this.sessionDBNAME;
        }

        void setSessionDBName ( String sessionDBName ) throws SessionContextParameterException
        {
            if (scpInvalid)
                throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
            this.sessionDBNAME = sessionDBName;
        }

        /**
         * Unlike the URL, ID, owner and password setters, a table name set here is kept when
         * init() runs again.
         */
        void setSessionDBTableName ( String sessionTable ) throws SessionContextParameterException
        {
            if (scpInvalid)
                throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
            this.sessionDBTableName = sessionTable;
        }

        /**
         * The next init() replaces this URL with the default one, so set it after init(), not
         * before.
         */
        void setSessionDBURL ( String sessionDBURL ) throws SessionContextParameterException
        {
            if (scpInvalid)
                throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
            this.sessionDBURL = sessionDBURL;
        }

        /**
         * Cleared to null by the next init(), as is the password.
         */
        void setSessionDBID ( String sessionDBID ) throws SessionContextParameterException
        {
           if (scpInvalid)
                throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
           this.sessionDBID = sessionDBID;
        }

        void setSessionDBPWD ( String sessionDBPWD ) throws SessionContextParameterException
        {
            if (scpInvalid)
                throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
            this.sessionDBPWD = sessionDBPWD;
        }

        /**
         * Stores any string, null included. A later init() puts the default application name back.
         */
        void setAppName (String appName_) throws SessionContextParameterException
	{
	     if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	     this.appName = appName_;
	}

	String getAppName () throws SessionContextParameterException
        {
            if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	    return this.appName;
	}
    
        /**
         * False on a new instance, true after init(), and otherwise whatever setEnableSessions
         * last stored.
         */
        boolean getEnableSessions () throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	    return this.enableSessions;
	}

        void setEnableSessions (boolean enableSessions_) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.enableSessions = enableSessions_;
	}

    //--- Get/Set for URL Rewriting and Session Invalidation time
        //--------------------------------------------------------------
	boolean getEnableUrlRewriting() throws SessionContextParameterException
	{
	   // URL rewriting is off both on a new instance and after init().
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	    return this.enableUrlRewriting;
	}

        /**
         * Survives until the next init(), which turns rewriting off again.
         */
        void setEnableUrlRewriting(boolean finalEnableUrlRewriting) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.enableUrlRewriting = finalEnableUrlRewriting;
	}

	boolean getSessionPersistenceActive() throws SessionContextParameterException
	{
	   // Reads false before init() and true after it, unless setSessionPersistenceActive has
	   // changed it.
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	    return this.sessionPersistenceActive;
	}

        void setSessionPersistenceActive(boolean finalSessionPersistenceActive) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionPersistenceActive = finalSessionPersistenceActive;
	}

	long getSessionInvalidationTime() throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   // Returns the stored long without conversion. It is 0 before init() and 1800 after it.
	   return this.sessionInvalidationTime;
	}

        /**
         * Any long is accepted, including zero and negative values. No range check happens here.
         */
        void setSessionInvalidationTime(long finalSessionInvalidationTime) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionInvalidationTime = finalSessionInvalidationTime;
	}



    //--- Get/Set for session Cookie services
        //--------------------------------------------------------------
	boolean getEnableCookies()  throws SessionContextParameterException
	{
	   // Cookies are disabled on a new instance and enabled once init() has run.
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   return this.enableCookies;
	}

        void setEnableCookies(boolean finalEnableCookies) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.enableCookies = finalEnableCookies;
	}

	/**
	 * False both before and after init(). Only setEnableUrlProtocolSwitchRewriting can raise it.
	 */
	boolean getEnableUrlProtocolSwitchRewriting()  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   return this.enableUrlProtocolSwitchRewriting;
	}


        void setEnableUrlProtocolSwitchRewriting(boolean finalEnableUrlProtocolSwitchRewriting) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.enableUrlProtocolSwitchRewriting = finalEnableUrlProtocolSwitchRewriting;
	}

	String getSessionCookieName()  throws SessionContextParameterException
	{
	   // Null before init(). After init() it returns the initDefaults cookie name until
	   // setSessionCookieName replaces it.
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   return this.sessionCookieName;
	}


        void setSessionCookieName(String finalSessionCookieName) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionCookieName = finalSessionCookieName;
	}

	String getSessionCookieComment()  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   return this.sessionCookieComment;
	}


        void setSessionCookieComment(String finalSessionCookieComment)  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionCookieComment = finalSessionCookieComment;
	}

	/**
	 * Null both on a new instance and after init(), until setSessionCookieDomain stores a value.
	 */
	String getSessionCookieDomain()  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   return this.sessionCookieDomain;
	}


        void setSessionCookieDomain(String finalSessionCookieDomain)  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionCookieDomain = finalSessionCookieDomain;
	}

	int getSessionCookieMaxAge()  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   // Returns 0 on a new instance and -1 after init(), unless a setter has stored something
	   // else.
	   return this.sessionCookieMaxAge;
	}


        /**
         * Any int is stored as given. initDefaults restores -1 on the next init().
         */
        void setSessionCookieMaxAge(int finalSessionCookieMaxAge)  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionCookieMaxAge = finalSessionCookieMaxAge;
	}

	String getSessionCookiePath()  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   // Null before init(), then "/" until setSessionCookiePath changes it.
	   return this.sessionCookiePath;
	}


        void setSessionCookiePath(String finalSessionCookiePath)  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionCookiePath = finalSessionCookiePath;
	}

	/**
	 * False both before and after init(). Only the setter below changes it.
	 */
	boolean getSessionCookieSecure()  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   return this.sessionCookieSecure;
	}


        void setSessionCookieSecure(boolean finalSessionCookieSecure)  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionCookieSecure = finalSessionCookieSecure;
	}

        /**
         * Reads the enableEPMFunction field, which is false before init() and true after it.
         */
        boolean getEnableEPM()  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   return this.enableEPMFunction;
	}

	void setEnableEPM(boolean enableEPMFunction)  throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.enableEPMFunction = enableEPMFunction;
	}	

        /**
         * Null until setSessionJDBCCLASS is called. init() does not clear it.
         */
        String getSessionJDBCCLASS () throws SessionContextParameterException{
          if (scpInvalid)
            throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
          return this.sessionJDBCCLASS;
        }

        /**
         * Null until setSessionPersistType is called, and it keeps its value across init().
         */
        String getSessionPersistType () throws SessionContextParameterException{
          if (scpInvalid)
            throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
          return this.sessionPersistType;
        }
    
        
        void setSessionJDBCCLASS(String jdbc) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionJDBCCLASS = jdbc;
	}

        /**
         * Stores any string, null included, with no check against a list of allowed types.
         */
        void setSessionPersistType(String persistType) throws SessionContextParameterException
	{
	   if (scpInvalid)
		 throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
	   this.sessionPersistType = persistType;
	}
        
         // exposing EPM tree structure
         String getEpmEjsResourcesID() throws SessionContextParameterException {
           if (scpInvalid)
              throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
           // Returns a new String object on every call, so callers must compare results with
           // equals rather than ==. The same holds for the other Epm getters below. Their values
           // are fixed and depend on no field.
           return new String ("ejsResources");
         }
      
         /**
          * The value is a fixed literal, yet the scpInvalid check still runs, so this getter
          * throws after destroy() like the field-backed ones.
          */
         String getEpmContainersID() throws SessionContextParameterException {
           if (scpInvalid)
              throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
           return new String ("ejbContainers");
         }
            
         String getEpmServletEngineContainerID() throws SessionContextParameterException {
           if (scpInvalid)
              throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
           return new String ("servletEngine");
         }
            
         String getEpmSessionsID() throws SessionContextParameterException {
           if (scpInvalid)
              throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
           return new String ("sessions");
         }
            
         String getEpmMethodsID() throws SessionContextParameterException {
           if (scpInvalid)
              throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
           return new String ("methods");
         }
            
         /**
          * Also a fixed literal. Compare it with equals, for the reason given in
          * getEpmEjsResourcesID.
          */
         String getEpmEjsRootID() throws SessionContextParameterException {
           if (scpInvalid)
              throw new SessionContextParameterException ("This copy of the session context parameters is no longer valid.");
           return new String ("ejbBeans");
         }
	 
	 /**
	  * Unlike the other accessors, this one and the native access and relative path accessors
	  * below skip the scpInvalid check.
	  */
	 String getJNDIDataSourceName(){
		// Works on a destroyed instance. Before any setter call it returns the field initializer's
		// value.
		return JNDIDataSourceName;
	 }
	 
	 /**
	  * Stores any string, null included, and neither init() nor destroy() affects it.
	  */
	 void setJNDIDataSourceName(String dataSourceName){
		JNDIDataSourceName = dataSourceName;
	 }
	 
	 /**
	  * False until setUsingNativeAccess(true). initDefaults leaves it unchanged.
	  */
	 boolean usingNativeAcess(){
		return nativeAccess;
	 }
	 	 
	 /**
	  * Has no validity check, so it can be called before init() or after destroy().
	  */
	 void setUsingNativeAccess(boolean nativeAccess){
		this.nativeAccess = nativeAccess;
	 }
	 
	 String getRelativePath(){
		// Null until setRelativePath is called. init() does not reset it.
		return relativePath;
	 }
	 
	 void setRelativePath(String relativePath){
		this.relativePath = relativePath;
	 }
	 
         /**
          * A new instance passes the validity check before init() is called. Fields without an
          * initializer, such as sessionCookieName, sessionDBURL and sessionInvalidationTime, stay
          * null, false or 0 until init() fills them in.
          */
         SessionContextParameters ()
         {
		// These assignments repeat the Java defaults for the two flags. They leave the instance
		// valid but uninitialized, so checked getters already answer before init().
		scpInitialized = false;
		scpInvalid     = false;
        }

}
