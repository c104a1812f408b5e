package com.ibm.servlet.util;

import java.util.Hashtable;

/**
 * The engine's plain hash table (name tables, session attribute sets).
 */
public class SimpleHashtable extends Hashtable
{
	public SimpleHashtable() {
		super();
	}
}
