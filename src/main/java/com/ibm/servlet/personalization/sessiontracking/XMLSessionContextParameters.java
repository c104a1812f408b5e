/*
 * Loads the session settings from the "/session.xml" resource into the fields inherited from
 * SessionContextParameters, on top of the values that initDefaults sets first. init runs at most
 * once per object: it refuses an object that is already initialized or was marked invalid, and any
 * failure marks the object invalid so it cannot be retried. When the persistent store is on, it
 * also picks direct database or EJB persistence and reads the vendor block named by
 * persistence-database.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.servlet.util.WASSystem;
import com.ibm.servlet.util.XMLProperties;

import java.io.InputStream;
import java.io.InputStreamReader;

public class XMLSessionContextParameters extends SessionContextParameters {

    private boolean initComplete = false;

    /**
     * Package-private and empty; the fields stay unset until init is called.
     */
    XMLSessionContextParameters(){
        
    }

    /**
     * Synchronized so two threads cannot both pass the checks below and load the file twice.
     */
    synchronized void init() throws SessionContextRegistryInitializationException 
    {
	// Set by a failed earlier init, so one failure makes this object unusable for good.
	if(scpInvalid) {
	    SessionContextRegistryInitializationException scriex  = 
		new SessionContextRegistryInitializationException("Cannot reinitialize an invalid Session Context Parameter object");
	    scriex.printStackTrace();
	    throw scriex;
	}
	if(scpInitialized) {
	    SessionContextRegistryInitializationException scriex  = 
		new SessionContextRegistryInitializationException("Session Context Parameters already initialized");
	    scriex.printStackTrace();
	    throw scriex;
	}

	// Every exception inside this block, including the checked one thrown for a missing resource,
	// ends in the catch below, which marks the object invalid.
	try {

	    InputStream in;
	    // Load the defaults
	    initDefaults();

	    in = WASSystem.getResourceAsStream("/session.xml");
	    // A missing resource throws here; the catch below then wraps it in a second exception
	    // whose message includes this one.
	    if(in == null)
		throw new SessionContextRegistryInitializationException("missing required resource:" + "/session.xml");
	    XMLProperties xmlp = new XMLProperties();
	    // InputStreamReader without a charset decodes the file with the platform default encoding.
	    xmlp.load(new InputStreamReader(in));			


	    //<sessions-enabled>$(boolean)</sessions-enabled>
	    enableSessions = xmlp.getBooleanValue("/sessions-enabled");			
	    
	    //<session-data>
	    //<url-rewriting-enabled>$(boolean)</url-rewriting-enabled>
	    enableUrlRewriting = xmlp.getBooleanValue("/session-data/url-rewriting-enabled");
	    //<cookie-data>
	    //<enabled>$(boolean)</enabled>
	    enableCookies = xmlp.getBooleanValue("/session-data/cookie-data/enabled");
	    //<protocol-switch-rewrite-enabled>$(boolean)</protocol-switch-rewrite-enabled>
	    enableUrlProtocolSwitchRewriting = xmlp.getBooleanValue("/session-data/protocol-switch-rewrite-enabled");
	    //<enable-measurements>$(boolean)</enable-measurements>
	    enableEPMFunction = xmlp.getBooleanValue("/session-data/enable-measurements");
	    //<name>$(text)</name>
	    sessionCookieName = xmlp.getTextValue("/session-data/cookie-data/name");
	    //<comment>$(text)</comment>
	    sessionCookieComment = xmlp.getTextValue("/session-data/cookie-data/comment");
	    //<domain>$(text)</domain>
	    sessionCookieDomain = xmlp.getTextValue("/session-data/cookie-data/domain");
	    //<path>$(text)</path>
	    sessionCookiePath = xmlp.getTextValue("/session-data/cookie-data/path");
	    //<secure>$(boolean)</secure>
	    sessionCookieSecure = xmlp.getBooleanValue("/session-data/cookie-data/secure");
	    //</cookie-data>
	    //<timeout>N</timeout>
	    sessionInvalidationTime = xmlp.getIntValue("/session-data/timeout");

	    //<size>N</size>
	    inMemorySize = xmlp.getIntValue("/session-data/size");
	    //<enable-overflow>$(boolean)</enable-overflow>
	    enableOverflow = xmlp.getBooleanValue("/session-data/enable-overflow");
	    //</session-data>

	    //<session-store>
	    //<persistent-store>$(boolean)</persistent-store>
	    sessionPersistenceActive = xmlp.getBooleanValue("/session-store/persistent-store");
	    // Persistence keys are read only when persistent-store is true; otherwise usingMemory is
	    // set and the database fields keep the values from initDefaults.
	    if (sessionPersistenceActive) {
	    	sessionPersistType = xmlp.getTextValue("/session-store/persistence-type");
	    	JNDIDataSourceName = xmlp.getTextValue("/session-store/persistence-datasource-name");
			// The type is compared without regard to case, so "DirectToDB" also selects the
			// database; an unknown value throws, and a missing one fails with a
			// NullPointerException, both of which mark the object invalid. The database name that
			// follows is compared with case: "db2", "oracle" and "mssql" each pick their block,
			// only the db2 block reads native-access, and any other name leaves the URL, driver
			// and credentials at their defaults.
			if (sessionPersistType.equalsIgnoreCase("directodb"))
		    	usingDatabase = true;
			else if (sessionPersistType.equalsIgnoreCase("EJB"))
				 usingEJB = true;
			else
				 throw new SessionContextRegistryInitializationException("Unknown persistence type : "+sessionPersistType);

			//<persistence-database>(db2/oracle/mssql)</persistence-database>		
		    sessionDBNAME = xmlp.getTextValue("/session-store/persistence-database");
			//<persistence-multirowschema>$(boolean)</persistence-multirowschema>
			usingMultirow = xmlp.getBooleanValue("/session-store/persistence-multirowschema");
			//<persistence-cache>$(boolean)</persistence-cache>
			enableCache = xmlp.getBooleanValue("/session-store/persistence-cache");
			//<persistence-asyncupdate>$(boolean)</persistence-asyncupdate>
			enableAsyncUpd = xmlp.getBooleanValue("/session-store/persistence-asyncupdate");
			//<persistence-connectionsize>N</persistence-connectionsize>
			connectionSize = xmlp.getIntValue("/session-store/persistence-connectionsize");

		    //<db2-info>
		    if(sessionDBNAME.equals("db2")) {
			//<url>$(text)</url>
			sessionDBURL = xmlp.getTextValue("/db2-info/url");
			//<driver>$(text)</driver>
			sessionJDBCCLASS= xmlp.getTextValue("/db2-info/driver");
			//<tablename>$(text)</tablename>
			sessionDBTableName = xmlp.getTextValue("/db2-info/tablename");
			//<userid>$(text)</userid>
			sessionDBID = xmlp.getTextValue("/db2-info/userid");
			//<password>$(text)</password>
			sessionDBPWD = xmlp.getTextValue("/db2-info/password");
            //<owner>$(text)</owner>
            sessionDBOWNER = xmlp.getTextValue("/db2-info/owner");
			//<native-access>$(boolean)</native-access>
    			nativeAccess = xmlp.getBooleanValue("/db2-info/native-access");
			//</db2-info>
		    } 

		    //<oracle-info>
		    else if(sessionDBNAME.equals("oracle")) {
			//<url>$(text)</url>
			sessionDBURL = xmlp.getTextValue("/oracle-info/url");
			//<driver>$(text)</driver>
			sessionJDBCCLASS= xmlp.getTextValue("/oracle-info/driver");
			//<tablename>$(text)</tablename>
			sessionDBTableName = xmlp.getTextValue("/oracle-info/tablename");
			//<userid>$(text)</userid>
			sessionDBID = xmlp.getTextValue("/oracle-info/userid");
			//<password>$(text)</password>
			sessionDBPWD = xmlp.getTextValue("/oracle-info/password");
            //<owner>$(text)</owner>
            sessionDBOWNER = xmlp.getTextValue("/oracle-info/owner");
			//</oracle-info>
		    } 

		    //<mssql-info>
		    else if(sessionDBNAME.equals("mssql")) {
			//<url>$(text)</url>
			sessionDBURL = xmlp.getTextValue("/mssql-info/url");
			//<driver>$(text)</driver>
			sessionJDBCCLASS= xmlp.getTextValue("/mssql-info/driver");
			//<tablename>$(text)</tablename>
			sessionDBTableName = xmlp.getTextValue("/mssql-info/tablename");
			//<userid>$(text)</userid>
			sessionDBID = xmlp.getTextValue("/mssql-info/userid");
			//<password>$(text)</password>
			sessionDBPWD = xmlp.getTextValue("/mssql-info/password");
            //<owner>$(text)</owner>
            sessionDBOWNER = xmlp.getTextValue("/mssql-info/owner");
			//</mssql-info>
		    }
		    
	    } else
	    	usingMemory = true;
	    	    	    
	    //</session-store>	    
	    scpSMInit       = false;
	    // Records that these parameters came from XML, not from the session manager bean.
	    scpXMLInit      = true;
	    scpInitialized  = true;
	    scpInvalid      = false;

	} catch (Throwable th) {
	    // From here on, any later init call fails at the scpInvalid check instead of trying again.
	    scpInitialized = false;
	    scpInvalid     = true;
	    th.printStackTrace();
	    SessionContextRegistryInitializationException scriex = 
		new SessionContextRegistryInitializationException("Caught exception ( "+th+" ) during initialization");
	    throw scriex;	
	}

    }

}
