package com.ibm.servlet.dynacache;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * One slot of the cache: the rendered value and its metadata. Slots are pooled by Cache and
 * travel by value between cache units.
 */
public class CacheEntry implements com.ibm.websphere.servlet.cache.CacheEntry, Serializable {

	public static final int DEFAULT_PRIORITY = 1;
	public static final int MAX_PRIORITY = 16;

	int index = 0;
	String id = null;
	long timeStamp = 0;
	int timeLimit = 0;
	long expirationTime = 0;
	Serializable value = null;
	Vector dataIds = null;
	Vector templates = null;
	int priority = DEFAULT_PRIORITY;
	int sharingPolicy = EntryInfo.NOT_SHARED;
	int clock = 0;
	transient LRUHead lruHead = null;
	boolean invalid = false;
	boolean removeWhenUnpinned = false;
	boolean isOverflowEntry = false;
	boolean lruEvicted = false;
	int pinCount = 0;

	public String getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}

	public int getSharingPolicy() {
		return sharingPolicy;
	}

	/**
	 * Takes the contents of another entry; the pool place (index, LRU bucket, pins) stays.
	 */
	void copy(CacheEntry ce) {
		id = ce.id;
		timeStamp = ce.timeStamp;
		timeLimit = ce.timeLimit;
		expirationTime = ce.expirationTime;
		value = ce.value;
		dataIds = ce.dataIds;
		templates = ce.templates;
		priority = ce.priority;
		clock = ce.clock;
		sharingPolicy = ce.sharingPolicy;
	}

	void copyMetaData(EntryInfo ei) {
		id = ei.id;
		priority = ei.priority;
		timeLimit = ei.timeLimit;
		expirationTime = ei.expirationTime;
		dataIds = new Vector(ei.dataIds);
		templates = new Vector(ei.templates);
		sharingPolicy = ei.sharingPolicy;
		clock = priority;
	}

	void reset() {
		id = null;
		timeStamp = 0;
		timeLimit = 0;
		expirationTime = 0;
		value = null;
		dataIds = null;
		templates = null;
		priority = DEFAULT_PRIORITY;
		sharingPolicy = EntryInfo.NOT_SHARED;
		clock = 0;
		lruHead = null;
		invalid = false;
		removeWhenUnpinned = false;
		lruEvicted = false;
		pinCount = 0;
	}

	public String toString() {
		return "CacheEntry(" + id + ")";
	}

	/**
	 * One LRU bucket: the entries of one relative priority.
	 */
	static class LRUHead extends LinkedList {
		int priority = 0;
	}
}
