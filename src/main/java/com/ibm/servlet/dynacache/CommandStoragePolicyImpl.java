package com.ibm.servlet.dynacache;

/**
 * Default command storage policy: commands are kept as they are.
 */
public class CommandStoragePolicyImpl implements CommandStoragePolicy {
}
