/*
 * Tests the trace registry. A trace specification turns levels on or off per registered component
 * by group name, by class prefix ending in '*', or by exact class name. A component registered
 * after the specification is set still gets it. Tr.format fills message parameters into the text.
 */
package com.ibm.ejs.ras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TrTest
{
    @After
    public void off() {
        // Resetting the specification after each test keeps enabled levels from carrying into the
        // next one.
        Tr.setTraceSpecification(null);
    }

    @Test
    public void specificationTurnsLevelsOnByGroupClassOrPrefix() {
        TraceComponent http = Tr.register("com.ibm.ws.http.HttpConnection", "HTTP_Transport");
        TraceComponent host = Tr.register("com.ibm.servlet.engine.ServletHost", "Servlet_Engine");
        assertFalse(http.isEntryEnabled() || http.isDebugEnabled() || http.isEventEnabled());

        // Clauses are separated by ':'. The exact-class clause turns event off for ServletHost,
        // even though the prefix clause enables all levels for it.
        Tr.setTraceSpecification("HTTP_Transport=debug=enabled:com.ibm.servlet.*=all=enabled:com.ibm.servlet.engine.ServletHost=event=disabled");
        assertTrue(http.isDebugEnabled());
        assertFalse(http.isEntryEnabled());
        assertTrue(host.isEntryEnabled() && host.isDebugEnabled());
        assertFalse(host.isEventEnabled());

        // Registered after the specification was set, yet the prefix clause applies to it.
        TraceComponent later = Tr.register("com.ibm.servlet.util.StringMatcher", "Servlet_Engine");
        assertTrue(later.isEntryEnabled());
    }

    @Test
    public void messagesAreFormattedWithTheirParameters() {
        TraceComponent tc = Tr.register("x.Y", "G");
        assertEquals("Failed to load a from b", Tr.format(tc, "Failed to load {0} from {1}", new Object[] { "a", "b" }));
        assertEquals("Group.Not.Found:x", Tr.format(tc, "Group.Not.Found:{0}", "x"));
        // A message without placeholders gets its parameters appended, separated by spaces.
        assertEquals("no pattern a b", Tr.format(tc, "no pattern", new Object[] { "a", "b" }));
        assertEquals("null buffer", Tr.format(tc, "null buffer", null));
    }
}
