package com.ibm.servlet.engine.srt;

import com.ibm.servlet.engine.srt.http.IProtocolHeader;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;

/**
 * Parses the Cookie headers of a request.
 */
public class CookieHandler {
	/**
	 * Returns the cookies of all Cookie headers, or null when there are none.
	 * Attributes such as $Version and $Path, and malformed cookies, are skipped.
	 */
	public static Cookie[] getCookies(IProtocolHeader header) {
		String[] values = header.getFields("Cookie");
		if (values == null)
			return null;
		Vector cookies = new Vector();
		for (int i = 0; i < values.length; i++) {
			StringTokenizer st = new StringTokenizer(values[i], ";,");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int eq = pair.indexOf('=');
				String name = (eq == -1 ? pair : pair.substring(0, eq)).trim();
				String value = (eq == -1) ? "" : pair.substring(eq + 1).trim();
				if (name.length() == 0 || name.charAt(0) == '$')
					continue;
				if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
					value = value.substring(1, value.length() - 1);
				try {
					cookies.addElement(new Cookie(name, value));
				} catch (IllegalArgumentException e) {
					// not a valid cookie name
				}
			}
		}
		if (cookies.isEmpty())
			return null;
		Cookie[] result = new Cookie[cookies.size()];
		cookies.copyInto(result);
		return result;
	}
}
