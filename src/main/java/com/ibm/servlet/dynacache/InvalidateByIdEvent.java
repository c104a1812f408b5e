/*
 * Carries the id to invalidate, a cause constant, and the time the event was created.
 */
package com.ibm.servlet.dynacache;

import java.io.Serializable;

/**
 * An invalidation by id, queued for the next batch.
 */
public class InvalidateByIdEvent implements Serializable {

	/**
	 * Causes: DIRECT for an explicit invalidation, LRU for an eviction.
	 */
	public static final int DIRECT = 1;
	public static final int LRU = 2;

	private String id;
	int causeOfInvalidation;
	long timeStamp = System.currentTimeMillis();

	public InvalidateByIdEvent(String id, int causeOfInvalidation) {
		this.id = id;
		this.causeOfInvalidation = causeOfInvalidation;
	}

	public String getId() {
		return id;
	}
}
