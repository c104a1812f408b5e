package com.ibm.servlet.dynacache;

import java.util.Vector;

/**
 * Remote services when DRS is the notification service: batches and pushed entries go to the
 * other members of the replication domain, and a local miss asks them for the entry.
 */
public class DRSRemoteServices extends RemoteServices {

	public DRSRemoteServices(String uniqueCacheName) {
		super(uniqueCacheName);
	}

	private DRSNotificationService drs() {
		return (DRSNotificationService) notificationService;
	}

	public CacheEntry getEntry(String id) {
		return (CacheEntry) drs().request(DRSNotificationService.message(new Object[] { "getEntry", id }));
	}

	public void setEntry(CacheEntry ce) {
		drs().send(DRSNotificationService.message(new Object[] { "entry", ce }));
	}

	public void batchUpdate(Vector ids, Vector templates, Vector entries) {
		drs().send(DRSNotificationService.message(new Object[] { "batch", ids, templates, entries }));
	}
}
