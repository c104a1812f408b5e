package com.ibm.servlet.engine.srt;

import com.ibm.servlet.engine.invocation.CachedObjectSupport;
import com.ibm.servlet.util.IReloadable;

/**
 * The invocation targets of one web group; a reload invalidates them all.
 */
public class CachedTargets extends CachedObjectSupport implements IReloadable {
	public CachedTargets() {
	}

	public void reload() {
		invalidateCachedObjects();
	}
}
