package com.ibm.servlet.dynacache;

/**
 * Decides how commands are kept in the command cache.
 */
public interface CommandStoragePolicy {
}
