// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.applicationserver.gen;

import com.ibm.ejs.models.base.config.server.gen.ServiceConfigGen;
import com.ibm.etools.emf.ref.EList;

public class DynamicCacheGen extends ServiceConfigGen {

	private int cacheSize = 1000;
	private int defaultPriority = 1;
	private EList cacheGroups = new EList();

	public int getValueCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public int getValueDefaultPriority() {
		return defaultPriority;
	}

	public void setDefaultPriority(int defaultPriority) {
		this.defaultPriority = defaultPriority;
	}

	/**
	 * The external cache groups (ExternalCacheGroup).
	 */
	public EList getCacheGroups() {
		return cacheGroups;
	}
}
