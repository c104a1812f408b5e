/*
 * Stores session objects in a fixed-size chained hash table whose bucket count is also the cap on
 * the number of entries, so the table never grows or rehashes. Each key's bucket comes from its
 * hashCode with the sign bit cleared, and the entries in a bucket form a singly linked list. The
 * put, remove, extendedRemove and clear methods and the enumerator factories are synchronized,
 * while size, get, containsKey and contains read the shared array and count without locking. Null
 * values are rejected explicitly, and a null key fails when its hashCode is called.
 */
package com.ibm.servlet.personalization.sessiontracking;

import java.util.Dictionary;
import java.util.Enumeration;

public class
SessionSimpleHashtable extends Dictionary implements Cloneable {

    /**
     * Bucket array whose length equals maxsize, set once by the constructor.
     */
    private transient HashtableEntry[] table;
    /**
     * Number of stored entries; only put, remove, extendedRemove and clear change it.
     */
    private transient int count;
    /**
     * Entry limit that put enforces.
     */
    private transient int maxsize;

    public
    int size() {
        return count;
    }

    public
    boolean isEmpty() {
        return count == 0;
    }

    public synchronized
    Enumeration keys() {
	return (new SimpleHashtableEnumerator(table, true));
    }

    public synchronized
    Enumeration elements() {
        Enumeration penum = new SimpleHashtableEnumerator(table, false);
        return penum;
    }

    public boolean
    contains(Object value) {

        if (value == null) {
            throw new NullPointerException();
        }

        HashtableEntry[] tab = table;
        // Values are not hashed, so every bucket is walked, from the last to the first.
        int i = tab.length;
        while (i-- > 0) {
            for (HashtableEntry e = tab[i] ; e != null ; e = e.next) {
                if (e.value.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean
    containsKey(Object key) {

        HashtableEntry tab[] = table;
        int hash = key.hashCode();
        // Masking with 0x7FFFFFFF keeps the modulo non-negative; a hash of -5 becomes 2147483643,
        // which lands in bucket 123 of a 128-slot table.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashtableEntry e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && e.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public Object
    get(Object key) {

        HashtableEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashtableEntry e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && e.key.equals(key)) {
                return e.value;
            }
        }
        return null;
    }

    public synchronized Object
    put(Object key, Object value) {

        if (value == null) {
            throw new NullPointerException();
        }

        // This runs before the key lookup, so once the table is full even replacing the value of
        // an existing key throws.
        if (count == maxsize) {
            throw new TooManySessionsException();
        }

// Make sure the key is not already in the hashtable.

        HashtableEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashtableEntry e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && e.key.equals(key)) {
                // Replacing a value leaves count unchanged and hands the previous value back.
                Object old = e.value;
                e.value = value;
                return old;
            }
        }

        // Creates the new entry.
        HashtableEntry e = new HashtableEntry();
        e.hash = hash;
        e.key = key;
        e.value = value;
        // The new entry is pushed onto the head of the chain, so the insert takes constant time.
        e.next = tab[index];
        tab[index] = e;
        count++;
        return null;
    }

    public synchronized Object
    remove(Object key) {

        HashtableEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        HashtableEntry e = tab[index];
        for (HashtableEntry prev = null; e != null; prev = e, e = e.next) {
            if ((e.hash == hash) && e.key.equals(key)) {
                // A match at the head of the chain has no predecessor, so the bucket slot itself
                // is repointed.
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                count--;
                return e.value;
            }
        }
        return null;
    }

    public synchronized Object
    extendedRemove(Object key) {

	HashtableEntry tab[] = table;
	int hash = key.hashCode();
	// Only the key's own bucket is searched.
	int index = (hash & 0x7FFFFFFF) % tab.length;
	HashtableEntry e = tab[index];
	for (HashtableEntry prev = null; e != null; prev = e, e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
		// The match is unlinked exactly as in remove, and count drops by one.
		if (prev != null) {
		    prev.next = e.next;
		} else {
		    tab[index] = e.next;
		}
		count--;
		return e.value;
	    }
	}
	return null;
    }

    public synchronized void
    clear() {
        // An empty table is left untouched.
        if (count <= 0) {
            return;
        }

        HashtableEntry tab[] = table;
        for (int i = tab.length; --i >= 0; ) {
            tab[i] = null;
        }
        count = 0;
    }

    public synchronized String
    toString() {
        // For an empty table max is -1, so the loop is skipped and the result is "{}".
        int max = size() - 1;
	StringBuffer sb = new StringBuffer();
        Enumeration k = keys();
        Enumeration e = elements();
        sb.append("{");

        for (int i = 0; i <= max; i++) {
            // The i-th key is paired with the i-th value, which relies on both enumerators walking
            // the table in the same order.
            String s1 = k.nextElement().toString();
            String s2 = e.nextElement().toString();
            sb.append(s1 + "=" + s2);
            if (i < max)
                sb.append(", ");
        }
        sb.append("}");
        return sb.toString();
    }


    public
    SessionSimpleHashtable(int size) {
        // Rejecting zero or negative sizes keeps the bucket modulo in every lookup from dividing
        // by zero.
        if (size <= 0) {
            throw new IllegalArgumentException();
        }
        table = new HashtableEntry[size];
        maxsize = size;
    }

    public
    SessionSimpleHashtable() {

        // Gives 128 buckets and a cap of 128 entries.
        this(128);

    }
}
