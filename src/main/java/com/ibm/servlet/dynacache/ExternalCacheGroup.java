package com.ibm.servlet.dynacache;

import java.util.Hashtable;

/**
 * A group of external caches, each reached at an address through an adapter bean.
 */
public class ExternalCacheGroup {

	public static final int SHARED = 0;
	public static final int NOT_SHARED = 1;

	String id;
	int type;
	Hashtable adapters = new Hashtable();	// address -> adapter bean name
	Hashtable fragments = new Hashtable();	// uri -> ExternalCacheFragment

	public ExternalCacheGroup(String id, int type) {
		this.id = id;
		this.type = type;
	}

	public void addExternalCacheAdapter(String address, String adapterBeanName) {
		adapters.put(address, adapterBeanName);
	}

	public void removeExternalCacheAdapter(String address) {
		adapters.remove(address);
	}

	public String toString() {
		return "ExternalCacheGroup(" + id + ", " + adapters + ")";
	}
}
