// Stand-in for the host's object adapter (com.ibm.ejs.oa.EJSORB): one process-wide ORB, the
// GlassFish ORB initialised on first use (again after shutdown). ORB properties may be given as
// system properties.
package com.ibm.ejs.oa;

import com.ibm.CORBA.iiop.ORB;

import java.util.Properties;

public class EJSORB {

	private static ORB orb = null;

	public static synchronized ORB getORBInstance() {
		if (orb == null) {
			// needed by the GlassFish ORB's management library on current JDKs
			if (System.getProperty("org.glassfish.gmbal.no.multipleUpperBoundsException") == null)
				System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
			Properties props = new Properties();
			props.putAll(System.getProperties());
			props.put("org.omg.CORBA.ORBClass", ORB.class.getName());
			orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
		}
		return orb;
	}

	/**
	 * Stops the ORB and its threads, if one runs.
	 */
	public static synchronized void shutdown() {
		if (orb != null) {
			orb.shutdown(true);
			orb.destroy();
			orb = null;
		}
	}
}
