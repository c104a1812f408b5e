package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

/**
 * Talks to the other cache units: batches of invalidations and pushed entries go out through the
 * cache sprayer. Entries are not pulled from peers.
 */
public class RemoteServices {

	private static final TraceComponent tc = Tr.register(RemoteServices.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	protected String uniqueCacheName;
	protected CacheUnitImpl cacheUnit = null;
	protected CacheUnit cacheUnitStub = null;
	protected CacheSprayer cacheSprayer = null;
	protected NotificationService notificationService = null;

	public RemoteServices(String uniqueCacheName) {
		this.uniqueCacheName = uniqueCacheName;
	}

	public void setCacheUnit(CacheUnitImpl cacheUnit) {
		this.cacheUnit = cacheUnit;
	}

	public void setCacheUnitStub(CacheUnit cacheUnitStub) {
		this.cacheUnitStub = cacheUnitStub;
	}

	public void setCacheSprayer(CacheSprayer cacheSprayer) {
		this.cacheSprayer = cacheSprayer;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public void start() {
	}

	public void itsUncacheable(String id) {
		if (tc.isDebugEnabled())
			Tr.debug(tc, "uncacheable: " + id);
	}

	/**
	 * Policies 3 (pull) and 4 (push and pull) take entries from peers.
	 */
	public boolean shouldPull(int sharingPolicy, String id) {
		return sharingPolicy == EntryInfo.SHARED_PULL || sharingPolicy == EntryInfo.SHARED_PUSH_PULL;
	}

	/**
	 * The entry from a peer, or null.
	 */
	public CacheEntry getEntry(String id) {
		return null;
	}

	public void setEntry(CacheEntry ce) {
		Vector entries = new Vector();
		entries.addElement(ce);
		batchUpdate(new Vector(), new Vector(), entries);
	}

	public void batchUpdate(Vector ids, Vector templates, Vector entries) {
		if (cacheSprayer != null)
			cacheSprayer.batchUpdate(ids, templates, entries, cacheUnitStub);
	}
}
