package com.ibm.servlet.dynacache;

/**
 * Links the cache and the command cache.
 */
public class Dynacache {

	private Cache cache = null;
	private CommandCache commandCache = null;

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setCommandCache(CommandCache commandCache) {
		this.commandCache = commandCache;
	}

	public void start() {
	}
}
