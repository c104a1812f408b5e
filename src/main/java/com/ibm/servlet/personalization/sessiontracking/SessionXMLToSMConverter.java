/*
 * Reads the session settings from session.xml and makes sure the servlet engine holds a session
 * manager bean with the configured name: it looks up an existing one and creates it from the XML
 * settings only when none is found. All state lives in static fields, so initSessionConfig must
 * run first to supply the naming context, engine and type home before convertSession uses them.
 * Concurrent calls overwrite the same static fields.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.sm.beans.ServletEngine;
import com.ibm.ejs.sm.beans.SessionMgr;
import com.ibm.ejs.sm.beans.SessionMgrAttributes;
import com.ibm.ejs.sm.beans.SessionMgrHome;
import com.ibm.ejs.sm.beans.Type;
import com.ibm.ejs.sm.beans.TypeHome;

import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;


public class SessionXMLToSMConverter {
    private static InitialContext initialContext;
    private static SessionMgrHome sessionMgrHome;
    private static ServletEngine servletEngine;
    private static SessionMgr sessionMgr;
    private static XMLSessionContextParameters xmlSCP;
    private static TypeHome typeHome;    
    /**
     * Cached on first use by convertSession, so Class.forName runs at most once per class while
     * the cache holds a value.
     */
    private static Class sessionMgrHomeClass = null;
    private static Class sessionMgrClass = null;

    private static void convertSession() throws Exception {

        // The home is found under the JNDI name "SessionMgrHome" and narrowed to the interface
        // class, which is loaded lazily through loadClassOrFail.
        sessionMgrHome = (SessionMgrHome)PortableRemoteObject.narrow(initialContext.lookup("SessionMgrHome"), 
        	(sessionMgrHomeClass != null)?
        	sessionMgrHomeClass:
        	(sessionMgrHomeClass=loadClassOrFail("com.ibm.ejs.sm.beans.SessionMgrHome")));

        try {
			// An ObjectNotFoundException from the type lookup or from the contained-object lookup
			// sends control to the creation branch below.
			Type type = typeHome.findByImplClass("com.ibm.ejs.sm.beans.SessionMgrBean", true);  
			sessionMgr = (SessionMgr) PortableRemoteObject.narrow(servletEngine.lookupContainedObject(type, xmlSCP.getName()), 
				(sessionMgrClass != null)?
				sessionMgrClass:
				(sessionMgrClass=loadClassOrFail("com.ibm.ejs.sm.beans.SessionMgr")));
		} catch (ObjectNotFoundException e) { 
		    // create the bean since one could not be found
	    	try {
		    	SessionMgrAttributes sessAttr = new SessionMgrAttributes(); 
		   	sessAttr.setName(xmlSCP.getName());  
		        sessAttr.setPersistentSessions(xmlSCP.getSessionPersistenceActive());
		        // Database location, driver, user, password and connection count are copied only
		        // when persistence is on; otherwise the attributes keep their constructed values.
		        if (sessAttr.getPersistentSessions()) {
			    sessAttr.setDbLocation(xmlSCP.getSessionDBURL());
			    sessAttr.setDbDriver(xmlSCP.getSessionJDBCCLASS());
			    sessAttr.setDbUserid(xmlSCP.getSessionDBID());
			    sessAttr.setDbPswd(xmlSCP.getSessionDBPWD());
			    sessAttr.setDbNumberConnections(xmlSCP.getConnectionSize());
		        }
			
		        sessionMgr = sessionMgrHome.create(sessAttr,servletEngine);
	     
	    	} catch (Exception exe) {
	    	    throw exe;
	    	}
	    }
    
    }
    
    
    public static void initSessionConfig(InitialContext context, ServletEngine engine, TypeHome tHome) throws Exception {
		initialContext = context;
		servletEngine = engine;
		typeHome = tHome;
		// A new parameters object is built on every call, so each call reparses session.xml; init
		// throws if the resource is missing or invalid.
		xmlSCP = new XMLSessionContextParameters();		
		xmlSCP.init();
		convertSession();		
    }

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which lets
	 * the call sit inside the conditional expressions above.
	 */
	static Class loadClassOrFail(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
