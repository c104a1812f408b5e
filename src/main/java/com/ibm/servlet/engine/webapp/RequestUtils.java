package com.ibm.servlet.engine.webapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * URI and parameter helpers of the web application layer.
 */
public class RequestUtils {

	/**
	 * Removes "." and ".." segments from a URI ("/a/./b/../c" gives "/a/c"); a
	 * ".." above the root stays at the root. Null gives null.
	 */
	public static String resolveURI(String uri) {
		if (uri == null || (uri.indexOf("/.") == -1 && !uri.startsWith(".")))
			return uri;
		Vector segments = new Vector();
		StringTokenizer st = new StringTokenizer(uri, "/");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.equals("..")) {
				if (!segments.isEmpty())
					segments.removeElementAt(segments.size() - 1);
			} else if (!s.equals("."))
				segments.addElement(s);
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < segments.size(); i++)
			buf.append('/').append(segments.elementAt(i));
		if (uri.endsWith("/") || uri.endsWith("/.") || uri.endsWith("/..") || buf.length() == 0)
			buf.append('/');
		if (!uri.startsWith("/"))
			buf.deleteCharAt(0);
		return buf.toString();
	}

	/**
	 * The charset the client sent its request in (from the Content-Type), or
	 * null.
	 */
	public static String getClientEncoding(HttpServletRequest req) {
		String type = req.getContentType();
		int i = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
		if (i == -1)
			return null;
		String enc = type.substring(i + 8);
		if (enc.indexOf(';') != -1)
			enc = enc.substring(0, enc.indexOf(';'));
		enc = enc.trim();
		if (enc.startsWith("\"") && enc.endsWith("\"") && enc.length() > 1)
			enc = enc.substring(1, enc.length() - 1);
		return enc;
	}

	/**
	 * Parses "a=1&b=2&a=3" into name -> String[] values, in order; names and
	 * values are URL-decoded in the given encoding. Empty pairs are skipped.
	 */
	public static Hashtable parseQueryString(String qs, String enc) {
		Hashtable table = new Hashtable();
		if (qs == null)
			return table;
		StringTokenizer st = new StringTokenizer(qs, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = decode(eq == -1 ? pair : pair.substring(0, eq), enc);
			String value = (eq == -1) ? "" : decode(pair.substring(eq + 1), enc);
			String[] old = (String[]) table.get(name);
			String[] values;
			if (old == null)
				values = new String[] { value };
			else {
				values = new String[old.length + 1];
				System.arraycopy(old, 0, values, 0, old.length);
				values[old.length] = value;
			}
			table.put(name, values);
		}
		return table;
	}

	/**
	 * Reads a form-encoded body of len bytes (to the end when len is negative)
	 * and parses it like a query string.
	 */
	public static Hashtable parsePostData(int len, InputStream in, String enc) throws IOException {
		if (len == 0)
			return new Hashtable();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int left = (len < 0) ? Integer.MAX_VALUE : len;
		while (left > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, left));
			if (n < 0)
				break;
			body.write(buf, 0, n);
			left -= n;
		}
		return parseQueryString(body.toString("ISO-8859-1"), enc);
	}

	/**
	 * URL-decodes: '+' is a space, %XX a byte; the bytes are read in enc (or
	 * ISO-8859-1 if enc is null or unknown).
	 */
	private static String decode(String s, String enc) {
		if (s.indexOf('%') == -1 && s.indexOf('+') == -1)
			return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				out.write(' ');
			else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1 && Character.digit(s.charAt(i + 2), 16) != -1) {
				out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
				i += 2;
			} else
				out.write(c);
		}
		try {
			return out.toString(enc == null ? "ISO-8859-1" : enc);
		} catch (UnsupportedEncodingException e) {
			try {
				return out.toString("ISO-8859-1");
			} catch (UnsupportedEncodingException never) {
				return s;
			}
		}
	}
}
