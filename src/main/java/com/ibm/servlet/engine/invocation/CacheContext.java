package com.ibm.servlet.engine.invocation;

/**
 * The cache an invocation is added to or removed from; handed to the
 * invocation's cache hooks.
 */
public interface CacheContext {
}
