package com.ibm.servlet.engine.srt.http;

import java.util.Enumeration;

/**
 * The header fields of a request. Field names are matched without regard to
 * case; a name may carry several values.
 */
public interface IProtocolHeader {
	/** The field as a date in milliseconds, or -1 when it is absent. */
	public long getDateField(String name);

	/** The first value of the field, or null. */
	public String getField(String name);

	public Enumeration getFieldNames();

	/** The field as an int, or -1 when it is absent. */
	public int getIntField(String name);

	/** All values of the field, or null when it is absent. */
	public String[] getFields(String name);

	/** Adds a value to the field. */
	public void setField(String name, String value);

	public void clear();
}
