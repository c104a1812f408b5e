package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

/**
 * Collects invalidations and applies them in batches: every interval it hands the queued events
 * to the local cache, the external caches and the other cache units.
 */
public class BatchUpdateDaemon extends Thread {

	private static final TraceComponent tc = Tr.register(BatchUpdateDaemon.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private int batchUpdateInterval;
	private Vector idEvents = new Vector();
	private Vector templateEvents = new Vector();
	private Cache cache = null;
	private ExternalCacheServices externalCacheServices = null;
	private InvalidationAuditDaemon invalidationAuditDaemon = null;
	private RemoteServices remoteServices = null;

	public BatchUpdateDaemon(int batchUpdateInterval) {
		super("Dynacache BatchUpdateDaemon");
		setDaemon(true);
		this.batchUpdateInterval = batchUpdateInterval;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setExternalCacheServices(ExternalCacheServices externalCacheServices) {
		this.externalCacheServices = externalCacheServices;
	}

	public void setInvalidationAuditDaemon(InvalidationAuditDaemon invalidationAuditDaemon) {
		this.invalidationAuditDaemon = invalidationAuditDaemon;
	}

	public void setRemoteServices(RemoteServices remoteServices) {
		this.remoteServices = remoteServices;
	}

	/**
	 * With wait true the batch is applied before the call returns.
	 */
	public void invalidateById(String id, boolean wait) {
		invalidateById(id, InvalidateByIdEvent.DIRECT, wait);
	}

	public void invalidateById(String id, int cause, boolean wait) {
		synchronized (this) {
			idEvents.addElement(new InvalidateByIdEvent(id, cause));
		}
		if (wait)
			flush();
	}

	public void invalidateByTemplate(String template, boolean wait) {
		synchronized (this) {
			templateEvents.addElement(new InvalidateByTemplateEvent(template));
		}
		if (wait)
			flush();
	}

	public void run() {
		while (true) {
			try {
				sleep(batchUpdateInterval);
				flush();
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				Tr.error(tc, "dynacache.error", t.toString());
			}
		}
	}

	/**
	 * Runs under the cache's monitor, the lock Cache.clear holds when it asks to wait, so the
	 * local update is never held up by a lock its own caller holds. Peers and external caches are
	 * told outside it.
	 */
	void flush() {
		Vector ids, templates, entries = new Vector();
		synchronized (cache) {
			synchronized (this) {
				ids = idEvents;
				templates = templateEvents;
				if (ids.isEmpty() && templates.isEmpty())
					return;
				idEvents = new Vector();
				templateEvents = new Vector();
			}
			if (tc.isDebugEnabled())
				Tr.debug(tc, "batch: " + ids.size() + " ids, " + templates.size() + " templates");
			invalidationAuditDaemon.registerInvalidations(ids);
			invalidationAuditDaemon.registerInvalidations(templates);
			cache.batchUpdate(ids, templates, entries);
		}
		externalCacheServices.invalidateExternalCaches(ids, templates);
		remoteServices.batchUpdate(ids, templates, entries);
	}
}
