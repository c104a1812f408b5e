/*
 * Callbacks, one per kind of cache operation, each given the id of the entry it concerns.
 */
package com.ibm.servlet.dynacache;

/**
 * Told of every cache operation, for statistics.
 */
public interface CacheStatisticsListener {

	public void setEntry(String id);

	public void getEntryMiss(String id);

	public void getEntryHit(String id);

	public void setValue(String id);

	public void getValueCacheMiss(String id);

	public void getValueRemoteHit(String id);

	public void getValueLocalHit(String id);

	public void lruRemove(String id);

	public void remove(String id);

	public void start();
}
