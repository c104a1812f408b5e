/*
 * Runs the example engine with a sessiontest web group added to its host and drives its counter
 * servlet over HTTP. It checks how sessions are created, found by cookie or by an id in the URL,
 * invalidated and timed out, reading counts from the group's SessionContext and the size of the
 * static mSessions table. The timeout test calls createSession and performInvalidation directly
 * with made-up last-access times, and the table-size test starts ChildEngine processes because it
 * needs settings other than the shipped session.xml. Counts are taken as differences from values
 * read at the start of a test, since all tests share the engine and the static table.
 */
package com.ibm.servlet.personalization.sessiontracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.Response;
import com.ibm.servlet.engine.ServletEngine;

/** Sessions kept in memory, with the shipped session.xml, through the running engine. */
public class MemorySessionTest
{
    private static ServletEngine engine;

    /** The example config with the "sessiontest" web group added to its host. */
    static String configWithTestApp(String config) throws Exception {
        String dir = new File(MemorySessionTest.class.getResource("/sessions/sessiontest.webapp").toURI()).getParent();
        // replace changes every </servlet-host>, so with one host in the example config the group
        // is added to that host.
        return config.replace("</servlet-host>", "  <web-group><name>sessiontest</name><root-uri>/sessiontest</root-uri>"
                + "<document-root>" + dir + "</document-root><classpath>" + dir + "</classpath>"
                + "<auto-reload>false</auto-reload></web-group>\n  </servlet-host>");
    }

    @BeforeClass
    public static void start() throws Exception {
        engine = EngineTestSupport.start(configWithTestApp(EngineTestSupport.exampleConfig()));
    }

    @AfterClass
    public static void stop() {
        if (engine != null) engine.shutdown();
    }

    static String field(Response r, String name) {
        // The body holds name=value fields separated by spaces; for "id=AB count=2", asking for
        // count gives "2". A missing field throws an AssertionError that shows the body.
        for (String f : r.body.split(" "))
            if (f.startsWith(name + "=")) return f.substring(name.length() + 1);
        throw new AssertionError("no " + name + " in " + r.body);
    }

    /** The session id of the Set-Cookie header. */
    static String cookie(Response r) {
        String c = r.header("Set-Cookie");
        assertNotNull("no Set-Cookie", c);
        // Takes the value from the first '=' up to the first ';', or to the end if there is none;
        // "sessionid=XYZ; Path=/" gives "XYZ".
        return c.substring(c.indexOf('=') + 1, c.indexOf(';') < 0 ? c.length() : c.indexOf(';'));
    }

    static SessionContext context() throws Exception {
        return (SessionContext) engine.getServletHost("default_host").getWebGroup("sessiontest").getSessionContext();
    }

    @Test
    public void sessionByCookieAndUrlInvalidateAndTimeout() throws Exception {
        EngineTestSupport.get(engine, "/sessiontest/counter?op=events"); // no session yet
        // The baselines are read after the request above, which creates no session.
        int created = context().getCreatedSessionCount(), invalidated = context().getInvalidatedSessionCount();
        int live = SessionContext.mSessions.size();
        Response r = EngineTestSupport.get(engine, "/sessiontest/counter");
        String id = cookie(r);
        assertEquals(id, field(r, "id"));
        assertEquals("1", field(r, "count"));
        assertEquals("true", field(r, "new"));

        // The id sent as a cookie finds the same session, and its count goes up.
        r = EngineTestSupport.get(engine, "/sessiontest/counter", "Cookie: sessionid=" + id);
        assertEquals(id, field(r, "id"));
        assertEquals("2", field(r, "count"));
        assertEquals("true", field(r, "cookie"));
        String link = field(r, "link");
        // The encoded link puts ;$sessionid$ and the id right after the path.
        assertEquals("/sessiontest/counter;$sessionid$" + id, link);

        r = EngineTestSupport.get(engine, link);
        assertEquals(id, field(r, "id"));
        assertEquals("3", field(r, "count"));
        assertEquals("true", field(r, "url"));
        // the id goes before a fragment too
        assertEquals("/sessiontest/counter;$sessionid$" + id + "#top",
                field(EngineTestSupport.get(engine, "/sessiontest/counter?url=/sessiontest/counter%23top", "Cookie: sessionid=" + id), "link"));
        // Four requests and one session, so both the created count and the table size grew by
        // exactly one.
        assertEquals(created + 1, context().getCreatedSessionCount());
        assertEquals(live + 1, SessionContext.mSessions.size());

        assertEquals("invalidated", EngineTestSupport.get(engine, link + "?op=invalidate").body);
        assertEquals(live, SessionContext.mSessions.size());
        // The link still carries the invalidated id, which finds nothing, so a new session starts
        // with count 1.
        r = EngineTestSupport.get(engine, link);
        String second = field(r, "id");
        assertFalse(id.equals(second));
        assertEquals("1", field(r, "count"));
        assertEquals(created + 2, context().getCreatedSessionCount());
        assertEquals(invalidated + 1, context().getInvalidatedSessionCount());

        EngineTestSupport.get(engine, "/sessiontest/counter?op=listen", "Cookie: sessionid=" + second);
        EngineTestSupport.get(engine, "/sessiontest/counter?op=timeout&s=1", "Cookie: sessionid=" + second);
        // Waits 1.1 s, past the 1 s interval that op=timeout&s=1 asks for, before one invalidation
        // pass.
        Thread.sleep(1100);
        context().performInvalidation(); // one pass of the invalidation thread
        assertEquals(live, SessionContext.mSessions.size());
        // The sessiontracking package's event list is expected to hold "unbound:" plus the id of
        // the timed-out session.
        assertTrue(RecordingListener.EVENTS.toString(), RecordingListener.EVENTS.indexOf("unbound:" + second) >= 0);
        assertEquals(invalidated + 2, context().getInvalidatedSessionCount());
        r = EngineTestSupport.get(engine, "/sessiontest/counter", "Cookie: sessionid=" + second);
        assertFalse(second.equals(field(r, "id")));
    }

    @Test
    public void cookieIdComesFirstAndAnUnknownCookieFallsBackToTheUrl() throws Exception {
        String a = cookie(EngineTestSupport.get(engine, "/sessiontest/counter"));
        String b = cookie(EngineTestSupport.get(engine, "/sessiontest/counter"));
        Response r = EngineTestSupport.get(engine, "/sessiontest/counter;$sessionid$" + b, "Cookie: sessionid=" + a);
        // When both a cookie and a URL id are present, the cookie's session wins.
        assertEquals(a, field(r, "id"));
        assertEquals("true", field(r, "cookie"));
        r = EngineTestSupport.get(engine, "/sessiontest/counter;$sessionid$" + b, "Cookie: sessionid=NOSUCHSESSION");
        assertEquals(b, field(r, "id"));
        // An unknown cookie id falls back to the id in the URL, and an unknown URL id alone starts
        // a new session.
        assertEquals("true", field(r, "url"));
        r = EngineTestSupport.get(engine, "/sessiontest/counter;$sessionid$NOSUCHSESSION");
        assertEquals("true", field(r, "new"));
    }

    /** An idle session ends after its max inactive interval, one in use after three times that, -1 never. */
    @Test
    public void timeoutOfIdleActiveAndUnlimitedSessions() throws Exception {
        SessionContext ctx = context();
        // The proxy answers null to every call, so createSession must not call a method with a
        // primitive return on it.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        SessionData idle = (SessionData) ctx.createSession(req), active = (SessionData) ctx.createSession(req),
                unlimited = (SessionData) ctx.createSession(req), month = (SessionData) ctx.createSession(req);
        // Released sessions count as idle; active is never released, so it stays in use.
        idle.releaseSession();
        unlimited.releaseSession();
        month.releaseSession();
        idle.setMaxInactiveInterval(1);
        active.setMaxInactiveInterval(1);
        unlimited.setMaxInactiveInterval(-1);
        // 2,592,000 s is 2,592,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647; the session
        // must still be valid at an age of 2 s.
        month.setMaxInactiveInterval(30 * 24 * 3600); // more milliseconds than an int holds
        long now = System.currentTimeMillis();
        for (SessionData s : new SessionData[] {idle, active, unlimited, month})
            s.setLastAccessedTime(now - 2000);
        // At an age of 2 s, idle with a 1 s limit ends, active survives because 2 s is under three
        // times 1 s, and month survives.
        ctx.performInvalidation();
        assertFalse(idle.isValid());
        assertTrue(active.isValid());
        assertTrue(month.isValid());
        month.invalidate();
        // At 3.1 s active passes 3 × 1 s and ends, while unlimited with -1 stays valid even with a
        // last-access time of 0.
        active.setLastAccessedTime(now - 3100);
        unlimited.setLastAccessedTime(0);
        ctx.performInvalidation();
        assertFalse(active.isValid());
        assertTrue(unlimited.isValid());
        unlimited.invalidate();
    }

    /** With a full table (size 2), a third session goes to the overflow table, or, without overflow, gets the placeholder. */
    @Test
    public void fullTableOverflowsOrRefuses() throws Exception {
        for (boolean overflow : new boolean[] {true, false}) {
            File root = Files.createTempDirectory("sessions").toFile();
            // Each setting runs in its own child JVM with a table size of 2 and neither
            // persistence nor multirow; the first two requests fill the table.
            try (ChildEngine e = new ChildEngine(root, 2, overflow, false, false)) {
                e.get("/sessiontest/counter");
                e.get("/sessiontest/counter");
                Response r = e.get("/sessiontest/counter");
                if (overflow) {
                    r = e.get("/sessiontest/counter", "Cookie: sessionid=" + cookie(r));
                    // With overflow, the cookie of the third session finds it again, and its count
                    // reaches 2.
                    assertEquals("2", field(r, "count"));
                } else {
                    // Without overflow, the third request gets the body "overflow" instead of a
                    // session.
                    assertEquals("overflow", r.body);
                }
            } finally {
                // try-with-resources closes the child engine before this finally runs.
                EngineTestSupport.delete(root);
            }
        }
    }
}
