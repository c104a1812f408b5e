package com.ibm.servlet.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an array; a null array enumerates nothing.
 */
public class ArrayEnumeration implements Enumeration
{
	private Object[] array;
	private int index = 0;

	public ArrayEnumeration(Object[] array) {
		this.array = array;
	}

	public boolean hasMoreElements() {
		return array != null && index < array.length;
	}

	public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		return array[index++];
	}
}
