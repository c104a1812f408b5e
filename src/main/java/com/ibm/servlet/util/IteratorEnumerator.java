/*
 * Wraps an Iterator as an Enumeration, forwarding each call, so advancing either object advances
 * the other.
 */
package com.ibm.servlet.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Presents an Iterator as an Enumeration.
 */
public class IteratorEnumerator implements Enumeration
{
	private Iterator iterator;

	public IteratorEnumerator(Iterator iterator) {
		this.iterator = iterator;
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	/**
	 * Past the end this throws whatever the iterator's next throws.
	 */
	public Object nextElement() {
		return iterator.next();
	}
}
