package com.ibm.servlet.util;

/**
 * A pattern that a StringMatcher cannot take.
 */
public class REException extends Exception
{
	public REException(String msg) {
		super(msg);
	}
}
