// Stand-in for the host ORB class (com.ibm.CORBA.iiop.ORB): the GlassFish ORB
// (org.glassfish.corba:glassfish-corba-orb) under the host's class name.
package com.ibm.CORBA.iiop;

public class ORB extends com.sun.corba.ee.impl.orb.ORBImpl {
}
