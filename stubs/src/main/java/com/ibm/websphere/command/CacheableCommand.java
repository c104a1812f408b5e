// Stand-in for the command framework's cacheable command (com.ibm.websphere.command): a
// serializable command whose id keys it in the command cache.
package com.ibm.websphere.command;

import java.io.Serializable;

public abstract class CacheableCommand implements Serializable {

	/**
	 * The cache id of this command, or null when it is not cacheable.
	 */
	public abstract String getId();
}
