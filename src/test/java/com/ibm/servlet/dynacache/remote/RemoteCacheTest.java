/*
 * Two engines, A and B, each run in a JVM of its own through RemoteEngine and share the name-space
 * folder "names" inside one temporary directory. The tests reach them only over HTTP and read the
 * run counter that RemoteTestServlet prints. An unchanged answer means the page came from the
 * cache, and a higher run number means its entry was invalidated, possibly from the other engine.
 * Both engines live for the whole class, so state carries over between tests. Each test therefore
 * uses its own item value.
 */
package com.ibm.servlet.dynacache.remote;

import static org.junit.Assert.*;

import com.ibm.ejs.ns.jndi.CNInitialContextFactory;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.servlet.dynacache.CacheUnit;
import com.ibm.servlet.dynacache._CacheUnit_Stub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;

/**
 * Engines, each in its own JVM, sharing their cache units' name space in a directory:
 * invalidations made on one reach the other's cache over RMI-IIOP, the external cache group
 * member of an engine hears of its policy's pages being invalidated wherever the invalidation was
 * made, and a unit that no longer answers leaves the name space.
 */
public class RemoteCacheTest
{
    /**
     * dir holds every engine's server root. names is the shared name-space folder, which every
     * engine gets as its naming provider URL.
     */
    private static File dir, names;
    private static RemoteEngine a, b;

    @BeforeClass
    public static void startTwoEngines() throws Exception {
        dir = Files.createTempDirectory("dynacache-remote").toFile();
        names = new File(dir, "names");
        // The RemoteEngine constructor returns only once the engine's port accepts connections, so
        // both engines are serving when setup ends.
        a = new RemoteEngine(dir, names, "A", "unicast");
        b = new RemoteEngine(dir, names, "B", "unicast");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null checks cover a setup that failed before both engines started. Deleting dir also
        // removes the name space.
        if (b != null) b.close();
        if (a != null) a.close();
        EngineTestSupport.delete(dir);
    }

    /**
     * The TreeSet sorts and de-duplicates the entry names under names/dynacache, so callers can
     * compare the result with an alphabetical list.
     */
    private static List<String> units() {
        return Arrays.asList(new TreeSet<String>(Arrays.asList(new File(names, "dynacache").list())).toArray(new String[0]));
    }

    @Test
    public void entryOfOneEngineIsInvalidatedFromTheOtherByIdAndByTemplate() throws Exception {
        String first = a.get("/remote/page?item=job");
        assertEquals("server A item job run 1", first);
        // The same text again shows the cached page was served and the servlet's counter did not
        // move.
        assertEquals(first, a.get("/remote/page?item=job"));

        // The invalidation by id is made on B, and A's next request renders run 2, so it reached
        // A's cache.
        assertEquals("invalidated", b.get("/remote/invalidate?id=/remote/page:item=job"));
        String second = a.get("/remote/page?item=job");
        assertEquals("server A item job run 2", second);
        assertEquals(second, a.get("/remote/page?item=job"));

        // A template invalidation from B drops A's entry as well, giving run 3.
        b.get("/remote/invalidate?template=/remote/page");
        assertEquals("server A item job run 3", a.get("/remote/page?item=job"));
    }

    @Test
    public void unitsAreNamedInTheSharedNameSpaceAndReachedThroughTheirCompiledStub() throws Exception {
        // containsAll rather than equals, because the other tests may also leave names here.
        assertTrue(units().containsAll(Arrays.asList("A-cacheUnit", "B-cacheUnit")));
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, CNInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, names.toURI().toString());
        try {
            Object ref = new InitialContext(env).lookup("/dynacache/B-cacheUnit");
            // narrow must give the generated _CacheUnit_Stub class, which the next line checks.
            CacheUnit unit = (CacheUnit) PortableRemoteObject.narrow(ref, CacheUnit.class);
            assertEquals(_CacheUnit_Stub.class, unit.getClass());
            assertTrue(unit.ping("test-cacheUnit"));
            // B's unit answers true for "test-cacheUnit" and false for its own name.
            assertFalse(unit.ping("B-cacheUnit"));
        } finally {
            // The finally block stops the ORB this JVM used for the lookup, even when an assertion
            // fails.
            EJSORB.shutdown();
        }
    }

    @Test
    public void unitThatNoLongerAnswersAndStrayNamesAreDroppedByTheNextUnitToStart() throws Exception {
        // C starts and closes at once, so its name stays behind with no unit answering.
        new RemoteEngine(dir, names, "C", "unicast").close();
        RemoteEngine.write(new File(names, "dynacache/stray"), "not a cache unit");
        assertTrue(units().containsAll(Arrays.asList("C-cacheUnit", "stray")));
        try (RemoteEngine d = new RemoteEngine(dir, names, "D", "unicast")) {
            // The exact list shows that starting D removed both C's name and the stray file.
            assertEquals(Arrays.asList("A-cacheUnit", "B-cacheUnit", "D-cacheUnit"), units());
            // the new unit found the live ones, and they it
            assertEquals("server A item d run 1", a.get("/remote/page?item=d"));
            d.get("/remote/invalidate?id=/remote/page:item=d");
            assertEquals("server A item d run 2", a.get("/remote/page?item=d"));
            // D's servlet keeps its own counter in its own JVM, so D's first rendering is run 1.
            assertEquals("server D item d run 1", d.get("/remote/page?item=d"));
            // B invalidates by the id "item=d", and D re-renders, so the unit that joined last
            // also hears from the others.
            b.get("/remote/invalidate?id=item=d");
            assertEquals("server D item d run 2", d.get("/remote/page?item=d"));
        }
    }

    @Test
    public void externalCacheMemberHearsOfItsPolicysPagesOnly() throws Exception {
        a.get("/remote/edge?item=e");
        a.get("/remote/page?item=e");
        b.get("/remote/invalidate?template=/remote/edge");
        b.get("/remote/invalidate?id=item=e");
        // The log must hold exactly these two lines, so the /remote/page request and B's
        // invalidation by id add nothing to it.
        assertEquals(Arrays.asList("write /remote/edge?item=e", "invalidate /remote/edge?item=e"),
                Files.readAllLines(new File(a.root, "edge.log").toPath()));
    }
}
