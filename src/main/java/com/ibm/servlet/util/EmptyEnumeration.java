/*
 * A stateless enumeration that is always exhausted, shared through instance() instead of being
 * created per call.
 */
package com.ibm.servlet.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration with no elements; one shared instance.
 */
public class EmptyEnumeration implements Enumeration
{
	/**
	 * Created eagerly; it has no state, so one object serves every caller.
	 */
	private static final EmptyEnumeration instance = new EmptyEnumeration();

	public static Enumeration instance() {
		return instance;
	}

	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		throw new NoSuchElementException();
	}
}
