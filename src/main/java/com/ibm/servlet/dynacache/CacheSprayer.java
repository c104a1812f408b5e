package com.ibm.servlet.dynacache;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends batches to the registered cache units.
 */
public interface CacheSprayer {

	public void addCacheUnit(String name, CacheUnit cacheUnit);

	/**
	 * The registered units by name.
	 */
	public Hashtable getCacheUnits();

	/**
	 * Sends the batch to every registered unit except the originator.
	 */
	public void batchUpdate(Vector ids, Vector templates, Vector entries, CacheUnit originator);

	public void start();
}
