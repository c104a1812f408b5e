package com.ibm.servlet.dynacache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Unsynchronized map; the cache guards it with its own monitor.
 */
public class NonSyncHashtable extends HashMap {

	public NonSyncHashtable(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * A snapshot of the keys, so the map may change while it is read.
	 */
	public Enumeration keys() {
		return Collections.enumeration(new ArrayList(keySet()));
	}
}
