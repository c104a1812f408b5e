package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.drs.DRSCacheApp;
import com.ibm.ws.drs.DRSInstance;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * Notification through DRS (notificationService="DRS"): the cache unit joins the replication
 * domain "dynacache" when it registers, and hands what the other members send (batches, entries,
 * requests for entries; each a Vector whose first element names it) to its cache unit.
 */
public class DRSNotificationService implements NotificationService, DRSCacheApp {

	private static final TraceComponent tc = Tr.register(DRSNotificationService.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private Properties drsConfig = null;
	private CacheUnitImpl cacheUnit = null;
	private DRSInstance drs = null;

	public void initialize(Properties drsConfig) {
		this.drsConfig = drsConfig;
		if (tc.isDebugEnabled())
			Tr.debug(tc, "DRS configuration " + drsConfig);
	}

	public void setCacheSprayer(CacheSprayer cacheSprayer) {
	}

	public void registerCacheUnit(String name, CacheUnit cacheUnit) {
		this.cacheUnit = (CacheUnitImpl) cacheUnit;
		try {
			drs = new DRSInstance("dynacache", this);
		} catch (Exception e) {
			Tr.error(tc, "dynacache.configerror", e.toString());
		}
	}

	public void start() {
	}

	void send(Vector message) {
		if (drs != null)
			drs.broadcast(message);
	}

	Serializable request(Vector request) {
		return drs == null ? null : drs.ask(request);
	}

	public void receive(Serializable message) {
		Vector m = (Vector) message;
		try {
			if ("batch".equals(m.elementAt(0)))
				cacheUnit.batchUpdate((Vector) m.elementAt(1), (Vector) m.elementAt(2), (Vector) m.elementAt(3), null);
			else if ("entry".equals(m.elementAt(0)))
				cacheUnit.setEntry((CacheEntry) m.elementAt(1), null);
		} catch (java.rmi.RemoteException e) {
			Tr.error(tc, "dynacache.error", e.toString());
		}
	}

	public Serializable answer(Serializable request) {
		Vector m = (Vector) request;
		try {
			CacheEntry ce = "getEntry".equals(m.elementAt(0)) ? cacheUnit.getEntry((String) m.elementAt(1), null) : null;
			// only entries shared for pulling are handed out
			return ce != null && (ce.sharingPolicy == EntryInfo.SHARED_PULL || ce.sharingPolicy == EntryInfo.SHARED_PUSH_PULL) ? ce : null;
		} catch (java.rmi.RemoteException e) {
			return null;
		}
	}

	static Vector message(Object[] parts) {
		Vector v = new Vector();
		for (int i = 0; i < parts.length; i++)
			v.addElement(parts[i]);
		return v;
	}
}
