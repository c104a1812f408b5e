/*
 * Stores request header fields for lookup under any case of the name. setField files each value
 * under the lower-cased name and records the name's first spelling once, in arrival order, for
 * getFieldNames. The getters read the first value or all values, and clear empties both
 * collections so the object can be reused.
 */
package com.ibm.servlet.engine.srt.http;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * HTTP request header fields, kept in arrival order. Names are looked up
 * without regard to case.
 */
public class HttpHeader implements IProtocolHeader {
	// RFC 1123, RFC 1036 and ANSI C asctime()
	private static final String[] DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEEE, dd-MMM-yy HH:mm:ss zzz",
		"EEE MMM d HH:mm:ss yyyy" };

	private Vector _names = new Vector();
	private Hashtable _values = new Hashtable();

	public HttpHeader() {
	}

	public void setField(String name, String value) {
		if (name == null || value == null)
			return;
		// Lower-casing makes "Accept" and "ACCEPT" one field, and the name list keeps whichever
		// spelling came first.
		String key = name.toLowerCase();
		Vector v = (Vector) _values.get(key);
		if (v == null) {
			v = new Vector();
			_values.put(key, v);
			_names.addElement(name);
		}
		v.addElement(value);
	}

	public String getField(String name) {
		Vector v = (Vector) _values.get(name.toLowerCase());
		// When a field repeats, the first value added wins.
		return (v == null) ? null : (String) v.elementAt(0);
	}

	public String[] getFields(String name) {
		Vector v = (Vector) _values.get(name.toLowerCase());
		if (v == null)
			return null;
		String[] all = new String[v.size()];
		v.copyInto(all);
		return all;
	}

	public Enumeration getFieldNames() {
		return _names.elements();
	}

	public int getIntField(String name) {
		String value = getField(name);
		if (value == null)
			return -1;
		// Surrounding blanks are allowed, but any other text makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(value.trim());
	}

	public long getDateField(String name) {
		String value = getField(name);
		if (value == null)
			return -1;
		// browsers may add parameters, e.g. "; length=1234" to If-Modified-Since
		int semi = value.indexOf(';');
		if (semi != -1)
			value = value.substring(0, semi);
		value = value.trim();
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
			// GMT gives the asctime pattern, which has no zone, a fixed zone, and Locale.US makes
			// the day and month names English.
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(value, pos);
			// A parse that stops before the end of the value counts as a failure, and the next
			// pattern is tried.
			if (d != null && pos.getIndex() == value.length())
				return d.getTime();
		}
		// No pattern consumed the whole value, so the trimmed value becomes the exception message.
		throw new IllegalArgumentException(value);
	}

	public void clear() {
		_names.removeAllElements();
		_values.clear();
	}
}
