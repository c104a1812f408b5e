package com.ibm.servlet.personalization.sessiontracking;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * A helper class for x.500 name search on JNDI.
 *
 */
public class Helper {
    
/**
* Method to lookup for X.500 style name. 
* 
* @param name X.500 style name to be looked up.
* @param hostName Host name of the IIOP provider.
* @param iiopPort Port number at IIOP provider.
* @param homeClassName Class type to be casted to.
* 
* @return An object of a class object being casted to.
* */

public static Object lookup ( String name, String hostName, 
           String iiopPort, String homeClassName) {

   Properties props = new Properties () ;

   props.put ( "java.naming.factory.initial", "com.ibm.ejs.ns.jndi.CNInitialContextFactory" ) ;
   if ( hostName != null )
      props.put ( "java.naming.provider.url", "iiop://"+hostName+":"+ iiopPort +"/" ) ;

   Context initialContext = null;
   Object o = null;

   try {

     initialContext = new InitialContext ( props ) ;

   } catch ( NamingException e ) { e.printStackTrace (); }


   // A context that could not be built is reported as a NullPointerException, while lookup or
   // narrow failures are printed and give null.
   if ( initialContext != null ) {

      try {

	     o = initialContext.lookup ( name );
	     // narrow rather than a cast, as an RMI-IIOP remote reference may not be castable directly
	     // to the home class.
	     o = PortableRemoteObject.narrow ( o, Class.forName(homeClassName));

      } catch ( Exception e) { e.printStackTrace (); o = null; }
   
   } else throw new NullPointerException ("InitialContext intialization failed");

   return o;

} 

/**
* Method to lookup for X.500 style name. 
* 
* @param ctx Initial Context Object.
* @param name X.500 style name to be looked up.
* @param homeClassName Class type to be casted to.
* 
* @return An object of a class object being casted to.
* */

public static Object lookup ( Context ctx, String name, String homeClassName ) {

   Object o = null;
   
   // A null context is reported as a NullPointerException; lookup failures return null.
   if ( ctx != null ) {

      try {

	     o = ctx.lookup ( name );
	     o = PortableRemoteObject.narrow ( o, Class.forName(homeClassName));

      } catch ( Exception e) { e.printStackTrace (); o = null; }
   
   } else throw new NullPointerException ("InitialContext intialization failed");

   return o;

} 

/**
* Method to lookup for X.500 style name. 
* 
* @param ctx Initial Context Object.
* @param name X.500 style name to be looked up.
* @param homeClass Class type to be casted to.
* 
* @return An object of a class object being casted to.
* */

public static Object lookup ( Context ctx, String name, Class homeClass ) {

   Object o = null;
   
   if ( ctx != null ) {

      try {

	     o = ctx.lookup ( name );
	     o = PortableRemoteObject.narrow ( o, homeClass);

      } catch ( Exception e) { e.printStackTrace (); o = null; }
   
   } else throw new NullPointerException ("InitialContext intialization failed");

   return o;

} 

}
