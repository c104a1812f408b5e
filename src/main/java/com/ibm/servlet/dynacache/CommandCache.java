/*
 * Holds collaborators set one by one before use and looks up an executed command in the cache
 * under the command's own id. Only the cache is read here; setCache must have been called before
 * getCommandLocally, otherwise the lookup throws a NullPointerException.
 */
package com.ibm.servlet.dynacache;

import com.ibm.websphere.command.CacheableCommand;
import com.ibm.websphere.command.CommandException;

/**
 * The command cache: executed commands kept by their id.
 */
public class CommandCache {

	private BatchUpdateDaemon batchUpdateDaemon = null;
	private Cache cache = null;
	private Dynacache dynacache = null;
	private RemoteServices remoteServices = null;
	private CommandStoragePolicy commandStoragePolicy = null;
	/**
	 * Starts at the entry default and can be replaced through setDefaultPriority.
	 */
	private int defaultPriority = CacheEntry.DEFAULT_PRIORITY;

	public void setBatchUpdateDaemon(BatchUpdateDaemon batchUpdateDaemon) {
		this.batchUpdateDaemon = batchUpdateDaemon;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setDynacache(Dynacache dynacache) {
		this.dynacache = dynacache;
	}

	public void setRemoteServices(RemoteServices remoteServices) {
		this.remoteServices = remoteServices;
	}

	public void setDefaultPriority(int defaultPriority) {
		this.defaultPriority = defaultPriority;
	}

	public void setCommandStoragePolicy(CommandStoragePolicy commandStoragePolicy) {
		this.commandStoragePolicy = commandStoragePolicy;
	}

	public void start() {
	}

	/**
	 * The cached command with the same id, or null.
	 */
	public CacheableCommand getCommandLocally(CacheableCommand command) throws CommandException {
		String id = command.getId();
		// A command with no id is never looked up and counts as not cached.
		if (id == null)
			return null;
		Object v = cache.getValue(id, false);
		// Whatever else is stored under that id is not returned; the caller gets null, as for a
		// miss.
		return (v instanceof CacheableCommand) ? (CacheableCommand) v : null;
	}
}
