/*
 * Keeps one public counter per kind of cache operation, raised by one on each call.
 */
package com.ibm.servlet.dynacache;

/**
 * Counts cache operations.
 */
public class CacheStatisticsListenerImpl implements CacheStatisticsListener {

	public int sets, entryMisses, entryHits, values, misses, remoteHits, localHits, lruRemoves, removes;

	/**
	 * Synchronized so that concurrent calls do not lose increments.
	 */
	public synchronized void setEntry(String id) { sets++; }
	public synchronized void getEntryMiss(String id) { entryMisses++; }
	public synchronized void getEntryHit(String id) { entryHits++; }
	public synchronized void setValue(String id) { values++; }
	public synchronized void getValueCacheMiss(String id) { misses++; }
	public synchronized void getValueRemoteHit(String id) { remoteHits++; }
	public synchronized void getValueLocalHit(String id) { localHits++; }
	public synchronized void lruRemove(String id) { lruRemoves++; }
	public synchronized void remove(String id) { removes++; }

	public void start() {
	}

	/**
	 * Only the value counters appear here; entry sets, entry hits and entry misses are counted but
	 * not shown.
	 */
	public String toString() {
		return "values set " + values + ", local hits " + localHits + ", remote hits " + remoteHits + ", misses " + misses + ", removed " + removes + ", evicted " + lruRemoves;
	}
}
