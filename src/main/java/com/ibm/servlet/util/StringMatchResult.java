package com.ibm.servlet.util;

/**
 * The outcome of a StringMatcher lookup: the target stored under the pattern that matched, the
 * matched path ("/prefix" for "/prefix/*", the pattern itself for "*.ext", "/" for the default
 * pattern, the whole URI for an exact pattern), the part of the URI that matched (empty for the
 * default pattern) and the rest of the URI (the remainder after a prefix, the URI without its
 * extension, the URI without its leading '/' for the default pattern, empty for an exact match).
 */
public class StringMatchResult
{
	private Object target;
	private String matchedPath;
	private String exactMatchedPath;
	private String rest;

	public StringMatchResult(Object target, String matchedPath, String exactMatchedPath, String rest) {
		this.target = target;
		this.matchedPath = matchedPath;
		this.exactMatchedPath = exactMatchedPath;
		this.rest = rest;
	}

	public Object getTarget() {
		return target;
	}

	public String getMatchedPath() {
		return matchedPath;
	}

	public String getExactMatchedPath() {
		return exactMatchedPath;
	}

	public String getRest() {
		return rest;
	}

	public String toString() {
		return "StringMatchResult[target=" + target + ", matchedPath=" + matchedPath
			+ ", exactMatchedPath=" + exactMatchedPath + ", rest=" + rest + "]";
	}
}
