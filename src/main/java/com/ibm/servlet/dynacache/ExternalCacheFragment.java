package com.ibm.servlet.dynacache;

import java.io.Serializable;

/**
 * A rendered page for the external caches (web server or edge caches) of one group.
 */
public class ExternalCacheFragment implements Serializable {

	private String uri;
	String externalCacheGroupId;
	Serializable value;
	long timeStamp = System.currentTimeMillis();

	public ExternalCacheFragment(String uri, String externalCacheGroupId, Serializable value) {
		this.uri = uri;
		this.externalCacheGroupId = externalCacheGroupId;
		this.value = value;
	}

	public String getUri() {
		return uri;
	}
}
