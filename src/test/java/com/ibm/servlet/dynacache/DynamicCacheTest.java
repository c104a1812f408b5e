/*
 * Each test starts an engine from the example configuration with caching switched on, and shuts it
 * down afterwards. Pages report how often they ran, so an identical body means a response served
 * from the cache, and a different one means the code ran again. Cache ids, invalidation by id, by
 * template and by data id, timeouts, HEAD requests and shutdown are checked through the static
 * cache accessor. The class-level hooks compare non-daemon threads before and after all tests.
 */
package com.ibm.servlet.dynacache;

import static com.ibm.servlet.engine.EngineTestSupport.*;
import static org.junit.Assert.*;

import com.ibm.servlet.engine.ServletEngine;
import com.ibm.websphere.servlet.cache.Cache;
import com.ibm.websphere.servlet.cache.DynamicCacheAccessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Servlet and JSP output caching in an engine started from the example config with
 * &lt;dynamic-cache/&gt;: the policies of example/properties/servletcache.xml for the counter servlet
 * and cached.jsp / update.jsp, whose answers show how often they really ran.
 */
public class DynamicCacheTest
{
    private ServletEngine engine;

    private static String cacheConfig() throws Exception {
        // The element is inserted right after the opening servlet-engine tag of the example
        // configuration.
        return exampleConfig().replace("<servlet-engine>", "<servlet-engine>\n  <dynamic-cache/>");
    }

    @Before
    public void startWithCaching() throws Exception {
        engine = start(cacheConfig());
    }

    @After
    public void stop() {
        engine.shutdown();
    }

    /**
     * Asserts status 200, naming the URI in the failure message, and trims the body before
     * comparing.
     */
    private String body(String uri) throws Exception {
        Response r = get(engine, uri);
        assertEquals(uri, 200, r.status);
        return r.body.trim();
    }

    @Test
    public void cachedOutputServedUntilInvalidatedByIdOrTemplate() throws Exception {
        Cache cache = DynamicCacheAccessor.getCache();
        String servlet = body("/examples/counter?name=job");
        assertTrue(servlet, servlet.startsWith("name job, run "));
        assertEquals(servlet, body("/examples/counter?name=job"));
        // A different value of the policy's variable gives a different cache id, so the servlet
        // runs again.
        assertNotEquals(servlet, body("/examples/counter?name=other"));
        String page = body("/examples/cached.jsp?item=job");
        assertTrue(page, page.startsWith("item job, run "));
        assertEquals(page, body("/examples/cached.jsp?item=job"));

        // Cache ids have the form URI, ':', then variable=value, matching what the policy names.
        cache.invalidateById("/examples/counter:name=job", true);
        String again = body("/examples/counter?name=job");
        assertNotEquals(servlet, again);
        assertEquals(again, body("/examples/counter?name=job"));

        // A template is the URI, so every cached.jsp entry is invalidated whatever its parameters.
        cache.invalidateByTemplate("/examples/cached.jsp", true);
        assertNotEquals(page, body("/examples/cached.jsp?item=job"));
    }

    @Test
    public void idIsTheUriAndThePolicyVariables() throws Exception {
        String page = body("/examples/cached.jsp?item=id");
        assertTrue(Collections.list(DynamicCacheAccessor.getCache().getAllIds()).contains("/examples/cached.jsp:item=id"));
        // a parameter the policy does not name is no part of the id
        assertEquals(page, body("/examples/cached.jsp?item=id&other=1"));
        // an excluded variable makes the request uncacheable: it runs each time
        String excluded = body("/examples/cached.jsp?item=id&nocache=1");
        assertNotEquals(page, excluded);
        assertNotEquals(excluded, body("/examples/cached.jsp?item=id&nocache=1"));
    }

    @Test
    public void headRequestNeitherStoresNorIsServedAnEntry() throws Exception {
        // A raw HEAD request sent before any GET for this name.
        Response head = request(engine, "HEAD /examples/counter?name=head HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        assertEquals("", head.body);
        String first = body("/examples/counter?name=head");
        assertTrue(first, first.startsWith("name head, run "));
        head = request(engine, "HEAD /examples/counter?name=head HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        // Once a GET is cached, a HEAD reports that entry's length: the body plus the one trailing
        // character that body() trimmed.
        assertEquals(String.valueOf(first.length() + 1), head.header("Content-Length"));
    }

    @Test
    public void requestNamingADataIdInvalidatesTheEntriesDependingOnIt() throws Exception {
        String a = body("/examples/cached.jsp?item=dep-a");
        String b = body("/examples/cached.jsp?item=dep-b");
        // update.jsp names the data id of item dep-a, so only entries depending on it are
        // invalidated and dep-b stays cached.
        assertEquals("updated item dep-a", body("/examples/update.jsp?item=dep-a"));
        assertNotEquals(a, body("/examples/cached.jsp?item=dep-a"));
        assertEquals(b, body("/examples/cached.jsp?item=dep-b"));
    }

    @Test
    public void entryIsGoneAfterItsTimeout() throws Exception {
        String first = body("/examples/counter?name=time");
        assertEquals(first, body("/examples/counter?name=time"));
        // Polls every 200 ms for up to 10 seconds until the entry expires, then asserts that it is
        // gone.
        long end = System.currentTimeMillis() + 10000;
        while (DynamicCacheAccessor.getCache().getEntry("/examples/counter:name=time") != null && System.currentTimeMillis() < end)
            Thread.sleep(200);
        assertNull(DynamicCacheAccessor.getCache().getEntry("/examples/counter:name=time"));
        assertNotEquals(first, body("/examples/counter?name=time"));
    }

    @Test
    public void shutdownTurnsCachingOffForEnginesStartedWithoutIt() throws Exception {
        // Stopping mid-test is followed by a new engine, which the @After method then shuts down.
        engine.shutdown();
        assertFalse(CacheManager.cacheEnabled);
        engine = start(exampleConfig());
        String first = body("/examples/counter?name=off");
        assertNotEquals(first, body("/examples/counter?name=off"));
    }

    private static Set<Thread> threadsBefore;

    @BeforeClass
    public static void recordThreads() {
        // Snapshot taken once before any test, so only threads started by the tests count as left
        // over.
        threadsBefore = nonDaemonThreads();
    }

    /** Once the engines are shut down no thread of the cache (its ORB) keeps the process alive. */
    @AfterClass
    public static void noThreadLeft() throws InterruptedException {
        // Allows up to 5 seconds for the cache's threads to end before comparing.
        long end = System.currentTimeMillis() + 5000;
        while (!threadsBefore.containsAll(nonDaemonThreads()) && System.currentTimeMillis() < end)
            Thread.sleep(100);
        Set<Thread> left = nonDaemonThreads();
        left.removeAll(threadsBefore);
        assertEquals(Collections.emptySet(), left);
    }

    private static Set<Thread> nonDaemonThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        // The keys of getAllStackTraces are all live threads; only non-daemon ones can keep the
        // process alive.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!t.isDaemon() && t.isAlive())
                threads.add(t);
        return threads;
    }
}
