// Stand-in for the host's object adapter (com.ibm.ejs.oa.EJSORB): one process-wide ORB, the
// GlassFish ORB initialised on first use (again after shutdown). ORB properties may be given as
// system properties. Remote references are given the compiled RMI-IIOP stub of their interface
// (e.g. _CacheUnit_Stub) where there is one, else the ORB's dynamic stub; servants are served
// through the ORB's reflective ties (there are no compiled ties). The GlassFish ORB's own switch,
// com.sun.corba.ee.ORBUseDynamicStub=false, would also demand compiled ties.
package com.ibm.ejs.oa;

import com.ibm.CORBA.iiop.ORB;
import com.sun.corba.ee.spi.presentation.rmi.PresentationDefaults;
import com.sun.corba.ee.spi.presentation.rmi.PresentationManager;

import java.util.Properties;

import javax.rmi.CORBA.Tie;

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
			// a peer that refuses connections is given up after about a second (the ORB's own
			// default retries for a minute)
			if (!props.containsKey("com.sun.corba.ee.transport.ORBTCPConnectTimeouts"))
				props.put("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", "20:1000:100:500");
			orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
			PresentationManager pm = com.sun.corba.ee.spi.orb.ORB.getPresentationManager();
			if (!(pm.getDynamicStubFactoryFactory() instanceof CompiledStubsFirst))
				((com.sun.corba.ee.impl.presentation.rmi.PresentationManagerImpl) pm).setDynamicStubFactoryFactory(new CompiledStubsFirst(pm.getDynamicStubFactoryFactory()));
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

	static class CompiledStubsFirst implements PresentationManager.StubFactoryFactory {

		private final PresentationManager.StubFactoryFactory dynamic;

		CompiledStubsFirst(PresentationManager.StubFactoryFactory dynamic) {
			this.dynamic = dynamic;
		}

		public PresentationManager.StubFactory createStubFactory(String className, boolean isIDLStub, String codebase, Class expected, ClassLoader loader) {
			try {
				return PresentationDefaults.getStaticStubFactoryFactory().createStubFactory(className, isIDLStub, codebase, expected, loader);
			} catch (RuntimeException noCompiledStub) {
				return dynamic.createStubFactory(className, isIDLStub, codebase, expected, loader);
			}
		}

		public String getStubName(String className) {
			return dynamic.getStubName(className);
		}

		public Tie getTie(Class cls) {
			return dynamic.getTie(cls);
		}

		public boolean createsDynamicStubs() {
			return true;
		}
	}
}
