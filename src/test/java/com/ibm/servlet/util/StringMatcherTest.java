/*
 * Tests a StringMatcher built from "pattern=target" lines and later changed with put and remove,
 * checking which target each URI reaches and how the URI splits into a matched path and a rest.
 * The match helper flattens a result to "target|matched|rest", or to null when no pattern matches.
 */
package com.ibm.servlet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

/** URI pattern matching: exact, then longest prefix, then extension, then the default "/". */
public class StringMatcherTest
{
    private static String match(StringMatcher m, String uri) {
        StringMatchResult r = m.match(uri);
        return r == null ? null : r.getTarget() + "|" + r.getMatchedPath() + "|" + r.getRest();
    }

    @Test
    public void matchesInOrderOfPrecedence() throws Exception {
        StringMatcher m = new StringMatcher(new BufferedReader(new StringReader(
                "/a/b=exact\r\n\r\n/a/*=a\n/a/b/*=ab\n*.jsp=jsp\n")));
        assertEquals("exact|/a/b|", match(m, "/a/b"));
        assertEquals("ab|/a/b|/c/d", match(m, "/a/b/c/d"));
        assertEquals("a|/a|/bc", match(m, "/a/bc"));
        assertEquals("a|/a|", match(m, "/a"));
        assertEquals("a|/a|/x.jsp", match(m, "/a/x.jsp"));
        assertEquals("jsp|*.jsp|/x/page", match(m, "/x/page.jsp"));
        // The extension is only taken from the end of the whole URI, so a ".jsp" in the middle
        // matches nothing.
        assertNull(match(m, "/x.jsp/page"));
        assertNull(match(m, "/ab"));

        m.put("/", "default");
        // The default "/" keeps the slash as its matched path, so the rest of "/ab" is "ab"
        // without it.
        assertEquals("default|/|ab", match(m, "/ab"));
        m.remove("/a/*");
        assertEquals("default|/|a/bc", match(m, "/a/bc"));
        m.put("/*", "all");
        assertEquals("all||/a/bc", match(m, "/a/bc"));
    }

    @Test
    public void rejectsBadPatterns() throws Exception {
        // Each pattern breaks a rule: no leading slash, a star not after a slash, an empty
        // extension, or a slash inside the extension.
        for (String p : new String[] { "a/b", "/a*", "*.", "*.a/b" }) {
            try {
                new StringMatcher().put(p, "t");
                fail("accepted " + p);
            } catch (REException expected) {
            }
        }
        try {
            // A constructor line without "=target" fails with IOException, not REException.
            new StringMatcher(new BufferedReader(new StringReader("/a/*\n")));
            fail("accepted a line without target");
        } catch (IOException expected) {
        }
    }
}
