package com.ibm.servlet.dynacache.remote;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;

/**
 * Two engines whose cache units talk through DRS (notificationService="DRS"): entries of a push
 * policy reach the other engine when rendered, entries of a pull policy are fetched by the other
 * engine on a miss, unshared ones stay where they were rendered; invalidations reach the other.
 */
public class DrsCacheSharingTest
{
    private static File dir;
    private static RemoteEngine a, b;

    @BeforeClass
    public static void startTwoEngines() throws Exception {
        dir = Files.createTempDirectory("dynacache-drs").toFile();
        File names = new File(dir, "names");
        a = new RemoteEngine(dir, names, "A", "DRS");
        b = new RemoteEngine(dir, names, "B", "DRS");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (b != null) b.close();
        if (a != null) a.close();
        EngineTestSupport.delete(dir);
    }

    @Test
    public void pushedAndPulledEntriesAreServedByTheOtherEngineUnsharedOnesAreNot() throws Exception {
        assertEquals("server A item p run 1", a.get("/remote/push?item=p"));
        assertEquals("server A item p run 1", b.get("/remote/push?item=p"));
        assertEquals("server A item q run 1", a.get("/remote/pull?item=q"));
        assertEquals("server A item q run 1", b.get("/remote/pull?item=q"));
        assertEquals("server A item n run 1", a.get("/remote/page?item=n"));
        assertEquals("server B item n run 1", b.get("/remote/page?item=n"));
    }

    @Test
    public void invalidationReachesTheOtherEngine() throws Exception {
        assertEquals("server A item i run 1", a.get("/remote/page?item=i"));
        b.get("/remote/invalidate?template=/remote/page");
        assertEquals("server A item i run 2", a.get("/remote/page?item=i"));
    }
}
