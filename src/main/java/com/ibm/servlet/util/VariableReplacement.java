package com.ibm.servlet.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Replaces every occurrence of a variable (e.g. "$server_root$") in a text.
 */
public class VariableReplacement
{
	public static String replace(String text, String variable, String value) {
		StringBuffer sb = new StringBuffer();
		int start = 0, i;
		while ((i = text.indexOf(variable, start)) != -1) {
			sb.append(text, start, i).append(value);
			start = i + variable.length();
		}
		return sb.append(text.substring(start)).toString();
	}

	/**
	 * Reads the whole stream and returns a reader over the replaced text.
	 */
	public static Reader replaceStream(Reader in, String variable, String value) throws IOException {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[4096];
		int n;
		try {
			while ((n = in.read(buf)) != -1)
				sb.append(buf, 0, n);
		} finally {
			in.close();
		}
		return new StringReader(replace(sb.toString(), variable, value));
	}
}
