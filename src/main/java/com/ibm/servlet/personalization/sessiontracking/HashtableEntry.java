package com.ibm.servlet.personalization.sessiontracking;

/**
 * One entry of a SessionSimpleHashtable bucket chain.
 */
class HashtableEntry {
	int hash;
	Object key;
	Object value;
	HashtableEntry next;
}
