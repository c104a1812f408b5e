package com.ibm.servlet.engine.invocation;

/**
 * An invocation target kept in a cache. An invocation serves one request at a
 * time, since a subclass keeps per-request state in its fields. It joins its
 * cache when first used and leaves it when invalidated.
 */
public abstract class CachedInvocation implements InvocationTarget {
	private CachedObjectSupport _cache;
	private volatile boolean _valid = true;
	private boolean _added;
	private final Object _cacheLock = new Object();

	protected CachedInvocation(CachedObjectSupport cos) {
		_cache = cos;
	}

	public synchronized void handleInvocation(Object data) {
		synchronized (_cacheLock) {
			if (_valid && !_added && _cache != null) {
				_added = true;
				_cache.addCachedObject(this);
			}
		}
		handleInvocationHook(data);
	}

	protected abstract void handleInvocationHook(Object data);

	public boolean isValid() {
		return _valid;
	}

	/**
	 * Marks this invocation as no longer valid and takes it out of its cache.
	 */
	public void invalidate() {
		synchronized (_cacheLock) {
			_valid = false;
			if (_cache != null)
				_cache.removeCachedObject(this);
		}
	}

	public void postAddedToCacheHook(CacheContext c) {
	}

	public void postRemovedFromCacheHook(CacheContext c) {
	}
}
