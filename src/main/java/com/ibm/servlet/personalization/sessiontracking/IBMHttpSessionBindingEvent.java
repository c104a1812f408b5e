package com.ibm.servlet.personalization.sessiontracking;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

/**
 * The overrides only call the HttpSessionBindingEvent methods, so behaviour is that of the base
 * class.
 */
public class IBMHttpSessionBindingEvent extends HttpSessionBindingEvent {

/**
*
* Constructors.
*/
public IBMHttpSessionBindingEvent (HttpSession session, String name) 
{	
	super (session,name);
}

/**
*
* Returns the session bound or unbound from the web application.
*/
public HttpSession getSession() 
{
	return super.getSession();
}

/**
* Returns the name of the attribute.
* <BR>  Methods overidden from base class.	
*/
public String getName()
{
	return super.getName();
}
}
