package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.drs.DRSCacheApp;

import java.util.Properties;

/**
 * Notification through DRS (notificationService="DRS"). The replication service is not part of
 * this server, so the unit runs without peers in this mode.
 */
public class DRSNotificationService implements NotificationService, DRSCacheApp {

	private static final TraceComponent tc = Tr.register(DRSNotificationService.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

	private Properties drsConfig = null;

	public void initialize(Properties drsConfig) {
		this.drsConfig = drsConfig;
		if (tc.isDebugEnabled())
			Tr.debug(tc, "DRS configuration " + drsConfig);
	}

	public void setCacheSprayer(CacheSprayer cacheSprayer) {
	}

	public void registerCacheUnit(String name, CacheUnit cacheUnit) {
	}

	public void start() {
	}
}
