package com.ibm.servlet.engine.srt;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Character set and locale helpers for requests.
 */
public class SRTRequestUtils {
	// language (or language_country) -> charset; languages not listed use the configured default
	private static final String[][] LOCALE_ENCODINGS = {
		{ "ja", "Shift_JIS" }, { "ko", "EUC-KR" }, { "zh", "GB2312" }, { "zh_TW", "Big5" },
		{ "ru", "ISO-8859-5" }, { "uk", "ISO-8859-5" }, { "bg", "ISO-8859-5" },
		{ "ar", "ISO-8859-6" }, { "el", "ISO-8859-7" }, { "iw", "ISO-8859-8" }, { "he", "ISO-8859-8" },
		{ "tr", "ISO-8859-9" }, { "pl", "ISO-8859-2" }, { "cs", "ISO-8859-2" }, { "hu", "ISO-8859-2" },
		{ "ro", "ISO-8859-2" }, { "hr", "ISO-8859-2" }, { "sk", "ISO-8859-2" }, { "sl", "ISO-8859-2" },
		{ "th", "TIS-620" } };

	/**
	 * Returns the Java name of a charset (surrounding quotes and trailing
	 * parameters removed), or ISO-8859-1 when the charset is unknown.
	 */
	public static String getJvmConverter(String charset) {
		if (charset == null)
			return "ISO-8859-1";
		int semi = charset.indexOf(';');
		if (semi != -1)
			charset = charset.substring(0, semi);
		charset = charset.trim();
		if (charset.length() > 1 && charset.charAt(0) == '"' && charset.charAt(charset.length() - 1) == '"')
			charset = charset.substring(1, charset.length() - 1);
		try {
			return Charset.forName(charset).name();
		} catch (Exception e) {
			return "ISO-8859-1";
		}
	}

	/**
	 * Returns the usual charset for a locale, or null when there is none special.
	 */
	public static String getEncodingFromLocale(Locale locale) {
		if (locale == null)
			return null;
		String full = locale.getLanguage() + "_" + locale.getCountry();
		String found = null;
		for (int i = 0; i < LOCALE_ENCODINGS.length; i++) {
			if (LOCALE_ENCODINGS[i][0].equals(full))
				return LOCALE_ENCODINGS[i][1];
			if (LOCALE_ENCODINGS[i][0].equals(locale.getLanguage()))
				found = LOCALE_ENCODINGS[i][1];
		}
		return found;
	}

	/**
	 * Returns the locales of the Accept-Language header, most preferred first;
	 * never empty: the server's locale when the header names none.
	 */
	public static Vector getLocales(HttpServletRequest req) {
		Vector locales = new Vector();
		Vector qualities = new Vector();
		String header = req.getHeader("Accept-Language");
		if (header != null) {
			StringTokenizer st = new StringTokenizer(header, ",");
			while (st.hasMoreTokens()) {
				String item = st.nextToken().trim();
				double q = 1.0;
				int semi = item.indexOf(';');
				if (semi != -1) {
					String param = item.substring(semi + 1).trim();
					item = item.substring(0, semi).trim();
					if (param.startsWith("q=")) {
						try {
							q = Double.parseDouble(param.substring(2).trim());
						} catch (NumberFormatException e) {
							q = 0;
						}
					}
				}
				if (item.length() == 0 || item.equals("*") || q <= 0)
					continue;
				int dash = item.indexOf('-');
				Locale loc = (dash == -1) ? new Locale(item) : new Locale(item.substring(0, dash), item.substring(dash + 1));
				// stable insert by descending quality
				int pos = 0;
				while (pos < qualities.size() && ((Double) qualities.elementAt(pos)).doubleValue() >= q)
					pos++;
				locales.insertElementAt(loc, pos);
				qualities.insertElementAt(new Double(q), pos);
			}
		}
		if (locales.isEmpty())
			locales.addElement(Locale.getDefault());
		return locales;
	}
}
