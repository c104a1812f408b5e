package com.ibm.servlet.personalization.sessiontracking;

/**
 * This object is used to store application information: the application
 * name and the application's class loader support.
 */
public class SessionApplicationParameters {

	/*----- PACKAGE METHODS -------------------------------------------------*/
	
	/**
	 * Invalidates the Application parameters. Once invalid, the object cannot
	 * be reset, therefore a new object must be created
	 */
	synchronized void destroy() 
	{
		// This is one-way: only the constructor clears sapInvalid, so a destroyed object stays
		// unusable and must be replaced.
		this.sapInvalid = true;
	}
			
	/**
	 * Finds out if the object is valid or not
	 * 
	 * @return whether this parameter object is valid or not
	 */
	boolean isValid() 
	{
		return !this.sapInvalid;
	}
	
	/**
	 * Used to retrieve the class loader corresponding to the application referenced 
	 * by this object
	 * 
	 * @return the ISessionAppSupport reference    
	 */
	ISessionAppSupport getAppClassLoader() throws SessionApplicationParameterException
	{
		// The accessors refuse to answer once destroy has run, instead of returning stale data.
		if (this.sapInvalid)
		{
			throw new SessionApplicationParameterException("This Application Parameter Object is no longer valid.");
		}
		return this.sapAppClassLoader;
	}
	 
	/**
	 * Used to retrieve the name of the application referenced by this object
	 * 
     * @return the application name
	 */
	String getAppName() throws SessionApplicationParameterException
	{
		if (this.sapInvalid)
		{
			throw new SessionApplicationParameterException("This Application Parameter Object is no longer valid.");
		}
		return this.sapAppName;
	}		
		
	/**
	 * The application's session timeout in seconds, -1 for none, 0 when the server's applies.
	 */
	long getAppTimeout()
	{
		return this.sapAppTimeout;
	}

	/*----  PUBLIC METHODS --------------------------------------------------*/

	public SessionApplicationParameters(String appName, ISessionAppSupport applClsLoader) throws SessionApplicationParameterException
	{
		this(appName, 0, applClsLoader);
	}
			
	/**
	 * Creates the parameter object for an application.
     * 
     * @param appName name of the application requesting creation of this object
     * @param appTimeout the application's session timeout in minutes (0: the server's; below 0: none)
     * @param applClsLoader application's class loader to be used by session
     */
	public SessionApplicationParameters(String appName, long appTimeout, ISessionAppSupport applClsLoader) throws SessionApplicationParameterException
	{
		// setup defaults
		this.sapInitialized = false;
		// The object counts as invalid until both arguments pass the null checks. The flags flip
		// only after both fields are stored.
		this.sapInvalid = true;
		
		// validate arguments
		if (null == appName)
		{
			throw new SessionApplicationParameterException("Application name is null");
		}
		if (null == applClsLoader)
		{
			throw new SessionApplicationParameterException("Application class loader is null");
		}
		
		// save what we got
		this.sapAppName = appName;
		this.sapAppClassLoader = applClsLoader;
		this.sapAppTimeout = (appTimeout > 0) ? appTimeout * 60 : ((appTimeout < 0) ? -1 : 0);
		
		// set state
		this.sapInitialized = true;
		this.sapInvalid = false;
	}
	
	/*----  PRIVATE ATTRIBUTES ----------------------------------------------*/

	// state information
	private boolean 			sapInitialized = false;
	private boolean 			sapInvalid = false;
	
	// data 
	private String 				sapAppName = null;			
	private ISessionAppSupport	sapAppClassLoader = null;
	private long				sapAppTimeout = 0;
	
}
