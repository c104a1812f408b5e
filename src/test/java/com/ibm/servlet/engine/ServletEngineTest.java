/*
 * Starts the example engine, checks that the default host holds the examples web group and serves
 * a request, then shuts it down and checks that the engine reports it is not running and that its
 * port no longer accepts connections.
 */
package com.ibm.servlet.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport.Response;

/** The engine starts from its config, loads host, web group and web app, listens and shuts down. */
public class ServletEngineTest
{
    @Test
    public void startsServesAndShutsDown() throws Exception {
        ServletEngine engine = EngineTestSupport.start(EngineTestSupport.exampleConfig());
        // The example config asks for port 0, so the real port is known only from the running
        // transport, and it is read before shutdown.
        int port = EngineTestSupport.port(engine);
        try {
            assertEquals("examples", engine.getServletHost("default_host").getWebGroup("examples").getWebAppName());
            Response r = EngineTestSupport.get(engine, "/examples/echo?msg=hi");
            assertEquals(200, r.status);
        } finally {
            engine.shutdown();
        }
        assertFalse(engine.isRunning());
        try {
            // A ConnectException passes the test, while a successful connect reaches an assertion
            // that always fails.
            new Socket("localhost", port).close();
            assertTrue("the transport still listens after shutdown", false);
        } catch (ConnectException expected) {
        }
    }
}
