package com.ibm.servlet.dynacache;

/**
 * Reference-counted lock for one cache id.
 */
public class MutexEntry {
	int references = 0;
}
