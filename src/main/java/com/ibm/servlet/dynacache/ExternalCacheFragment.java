package com.ibm.servlet.dynacache;

import java.io.Serializable;
import java.util.Vector;

/**
 * A rendered page for the external caches (web server or edge caches) of one group: its URI (with
 * the query), and the cache entry id, data ids and templates by which it is invalidated.
 */
public class ExternalCacheFragment implements Serializable {

	private String uri;
	String externalCacheGroupId;
	String id;
	Vector dataIds;
	Vector templates;
	Serializable value;
	long timeStamp = System.currentTimeMillis();

	public ExternalCacheFragment(String uri, String externalCacheGroupId, String id, Vector dataIds, Vector templates, Serializable value) {
		this.uri = uri;
		this.externalCacheGroupId = externalCacheGroupId;
		this.id = id;
		this.dataIds = dataIds;
		this.templates = templates;
		this.value = value;
	}

	public String getUri() {
		return uri;
	}

	public Serializable getValue() {
		return value;
	}

	/**
	 * Whether one of these ids (its own or a data id) or templates invalidates the page.
	 */
	boolean isInvalidatedBy(java.util.Set ids, java.util.Set templates) {
		if (ids.contains(id))
			return true;
		for (int i = 0; dataIds != null && i < dataIds.size(); i++)
			if (ids.contains(dataIds.elementAt(i)))
				return true;
		for (int i = 0; this.templates != null && i < this.templates.size(); i++)
			if (templates.contains(this.templates.elementAt(i)))
				return true;
		return false;
	}
}
