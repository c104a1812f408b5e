/*
 * Collects what is known about a value before it is cached; data ids and templates are kept
 * without duplicates, and the time limit is turned into an absolute expiration time when it is
 * set.
 */
package com.ibm.servlet.dynacache;

import java.util.Vector;

/**
 * Metadata handed in with a value: id, priority, time limit, data ids, templates and sharing
 * policy.
 */
public class EntryInfo {

	/**
	 * Sharing policies; higher values share more, and anything at or below NOT_SHARED counts as
	 * unshared.
	 */
	public static final int NOT_SHARED = 1;
	public static final int SHARED_PUSH = 2;
	public static final int SHARED_PULL = 3;
	public static final int SHARED_PUSH_PULL = 4;

	String id = null;
	int priority = CacheEntry.DEFAULT_PRIORITY;
	/**
	 * Tells an explicit priority apart from the default one, which has the same type.
	 */
	boolean prioritySet = false;
	int timeLimit = 0;
	long expirationTime = 0;
	int sharingPolicy = NOT_SHARED;
	Vector dataIds = new Vector();
	Vector templates = new Vector();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPriority(int priority) {
		this.priority = priority;
		prioritySet = true;
	}

	public boolean wasPrioritySet() {
		return prioritySet;
	}

	/**
	 * Time limit in seconds; 0 or less means none.
	 */
	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
		// The long literal makes the product a long, so large limits cannot overflow an int; for
		// example a limit of 60 gives the current time plus 60000 ms, and 0 or a negative limit
		// gives 0.
		expirationTime = timeLimit > 0 ? System.currentTimeMillis() + timeLimit * 1000L : 0;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public int getSharingPolicy() {
		return sharingPolicy;
	}

	public void setSharingPolicy(int sharingPolicy) {
		this.sharingPolicy = sharingPolicy;
	}

	public boolean isNotShared() {
		// Uses less-or-equal, so 0 or any negative value is also treated as not shared.
		return sharingPolicy <= NOT_SHARED;
	}

	public void addDataId(String dataId) {
		// Nulls and repeated ids are ignored, so each data id appears at most once.
		if (dataId != null && !dataIds.contains(dataId))
			dataIds.addElement(dataId);
	}

	public void addTemplate(String template) {
		if (template != null && !templates.contains(template))
			templates.addElement(template);
	}

	public Vector getDataIds() {
		// Returns the live vector, not a copy.
		return dataIds;
	}

	public Vector getTemplates() {
		return templates;
	}
}
