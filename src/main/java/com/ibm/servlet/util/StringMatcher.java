/*
 * Keeps servlet URI patterns in three hash tables and one default slot and answers lookups with a
 * StringMatchResult. put and remove classify a pattern by its shape, so the same text always lands
 * in the same table, and match reads the tables in precedence order. Each public method
 * synchronizes on the matcher, so updates and lookups never interleave.
 */
package com.ibm.servlet.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * URI pattern table. Patterns are exact paths ("/a/b"), prefixes ("/a/*", which also matches "/a"
 * itself; "/*" matches everything), extensions ("*.jsp") and the default "/". A lookup tries an
 * exact match first, then the longest prefix, then the extension of the last path segment, then
 * the default.
 */
public class StringMatcher
{
	private static TraceComponent tc = Tr.register(StringMatcher.class.getName(), "Servlet_Engine");

	private Hashtable exact = new Hashtable();
	private Hashtable prefix = new Hashtable();
	private Hashtable extension = new Hashtable();
	private Object defaultTarget;

	public StringMatcher() {
	}

	/**
	 * Reads one "pattern=target" line per entry; blank lines are skipped.
	 */
	public StringMatcher(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			// Only the first '=' splits the line, so a target may contain '='; eq <= 0 rejects a
			// missing '=' or an empty pattern.
			int eq = line.indexOf('=');
			if (eq <= 0)
				throw new IOException("Badly formed pattern line: " + line);
			try {
				put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			} catch (REException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	public synchronized void put(String pattern, Object target) throws REException {
		// Null is refused because match treats a null lookup as no match.
		if (pattern == null || target == null)
			throw new REException("Null pattern or target: " + pattern);
		if (pattern.equals("/"))
			defaultTarget = target;
		else if (pattern.startsWith("*.") && pattern.length() > 2 && pattern.indexOf('/') < 0)
			extension.put(pattern.substring(2), target);
		else if (pattern.startsWith("/") && pattern.endsWith("/*"))
			prefix.put(pattern.substring(0, pattern.length() - 2), target);
		else if (pattern.startsWith("/") && pattern.indexOf('*') < 0)
			exact.put(pattern, target);
		else
			throw new REException("Invalid pattern: " + pattern);
	}

	public synchronized Object remove(String pattern) {
		if (pattern == null)
			return null;
		if (pattern.equals("/")) {
			Object old = defaultTarget;
			defaultTarget = null;
			return old;
		}
		// Uses put's shapes without checking them; a pattern that put would reject just misses and
		// yields null.
		if (pattern.startsWith("*."))
			return extension.remove(pattern.substring(2));
		if (pattern.endsWith("/*"))
			return prefix.remove(pattern.substring(0, pattern.length() - 2));
		return exact.remove(pattern);
	}

	/**
	 * Returns null when no pattern matches.
	 */
	public synchronized StringMatchResult match(String uri) {
		if (uri == null)
			return null;
		Object target = exact.get(uri);
		if (target != null)
			return new StringMatchResult(target, uri, uri, "");

		// longest prefix: "/a/b/c" tries "/a/b/c", "/a/b", "/a", ""
		String path = uri;
		while (true) {
			target = prefix.get(path);
			if (target != null)
				return new StringMatchResult(target, path, path, uri.substring(path.length()));
			int slash = path.lastIndexOf('/');
			if (slash < 0)
				break;
			path = path.substring(0, slash);
		}

		// dot > slash limits the extension to the last segment: "/x/page.jsp" uses key "jsp" with
		// rest "/x/page", while "/a.b/c" gets no extension lookup.
		int slash = uri.lastIndexOf('/');
		int dot = uri.lastIndexOf('.');
		if (dot > slash) {
			target = extension.get(uri.substring(dot + 1));
			if (target != null)
				return new StringMatchResult(target, "*" + uri.substring(dot), uri, uri.substring(0, dot));
		}

		// The rest drops one leading '/', so "/a/b" gives "a/b".
		if (defaultTarget != null)
			return new StringMatchResult(defaultTarget, "/", "", uri.startsWith("/") ? uri.substring(1) : uri);
		return null;
	}

	public synchronized void debug() {
		Tr.debug(tc, "exact patterns", exact);
		Tr.debug(tc, "prefix patterns", prefix);
		Tr.debug(tc, "extension patterns", extension);
		Tr.debug(tc, "default target", defaultTarget);
	}

	/**
	 * Keys print with their markers restored, in Hashtable order rather than insertion order.
	 */
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer("StringMatcher[");
		for (Enumeration e = exact.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			sb.append(k).append('=').append(exact.get(k)).append(' ');
		}
		for (Enumeration e = prefix.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			sb.append(k).append("/*=").append(prefix.get(k)).append(' ');
		}
		for (Enumeration e = extension.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			sb.append("*.").append(k).append('=').append(extension.get(k)).append(' ');
		}
		if (defaultTarget != null)
			sb.append("/=").append(defaultTarget);
		return sb.append(']').toString();
	}
}
