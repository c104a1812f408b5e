/*
 * Walks a HashtableEntry bucket array from the last index down to 0 and follows each bucket's
 * chain through next before moving to a lower index. hasMoreElements stores the entry it finds, so
 * the following nextElement returns it without scanning again.
 */
package com.ibm.servlet.personalization.sessiontracking;

import java.util.Enumeration;
import java.util.NoSuchElementException;

//===========================================================================
// Enumerates the keys or the values of a HashtableEntry bucket table.
// This class is not final.
// =========================================================================

class SimpleHashtableEnumerator implements Enumeration
{
    boolean keys;
    /**
     * Starts at table.length and is decremented before each read, so it scans indices length-1
     * down to 0.
     */
    int index;
    HashtableEntry table[];
    /**
     * The entry to return next: either the rest of the current chain or one found by
     * hasMoreElements.
     */
    HashtableEntry entry;

    public boolean hasMoreElements() {
	if (entry != null) {
	    return true;
	}
	// For an empty or all-null table, index runs down to 0 (then -1) and the method returns false.
	while (index-- > 0) {
	    if ((entry = table[index]) != null) {
		return true;
	    }
	}
	return false;
    }

    public Object nextElement() {
	if (entry == null) {
	    while ((index-- > 0) && ((entry = table[index]) == null));
	}
	if (entry != null) {
	    HashtableEntry e = entry;
	    // Moving along the chain first means the next call continues in the same bucket until its
	    // last entry is used.
	    entry = e.next;
	    return keys ? e.key : e.value;
	}
	throw new NoSuchElementException();
    }

    SimpleHashtableEnumerator(HashtableEntry table[], boolean keys) {
	this.table = table;
	this.keys = keys;
	// A zero-length table gives index 0, so the first call reports no elements.
	this.index = table.length;
    }
}
