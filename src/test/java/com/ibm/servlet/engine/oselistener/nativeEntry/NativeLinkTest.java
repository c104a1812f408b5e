/*
 * Starts the example engine with a plugin-link element (library oseplugin, thread-safe, pool of
 * two) and feeds it requests the way the web server plug-in does. OSEPluginStandIn.open turns a
 * Request object into a handle. The handle goes either to the engine's native server entry, which
 * runs the whole request, or into a NativeServerConnection, for testing reads, writes and headers
 * one by one. Answers are written back into the same Request object, which the tests then inspect.
 * One engine serves every test in the class.
 */
package com.ibm.servlet.engine.oselistener.nativeEntry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.ServletEngine;
import com.ibm.servlet.engine.srp.SRPConnection;
import com.ibm.servlet.engine.oselistener.plugin.OSEPluginStandIn;
import com.ibm.servlet.engine.oselistener.plugin.OSEPluginStandIn.Request;

/** Requests from the web server plug-in through NativeServerConnection. */
public class NativeLinkTest
{
    private static ServletEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        // The plugin-link element is inserted just before the closing tag of the example config.
        engine = EngineTestSupport.start(EngineTestSupport.exampleConfig().replace("</servlet-engine>",
                "<plugin-link><library>oseplugin</library><thread-safe>true</thread-safe><pool-size>2</pool-size></plugin-link>\n</servlet-engine>"));
    }

    @AfterClass
    public static void stop() {
        engine.shutdown();
    }

    /**
     * The handle is closed in finally even when service throws. The same Request comes back, now
     * carrying the status, headers and body.
     */
    private static Request serve(Request r) {
        long ptr = OSEPluginStandIn.open(r);
        try {
            engine.getNativeServerEntry().service(ptr, 0, 0, 1, r.method, r.uri);
        } finally {
            OSEPluginStandIn.close(ptr);
        }
        return r;
    }

    @Test
    public void aRequestFromThePluginReachesAServletAndItsAnswerComesBack() throws Exception {
        Request r = new Request();
        r.method = "POST";
        r.uri = "/examples/echo";
        r.queryString = "msg=hi";
        r.headerNames = new String[] { "X-Echo", "Content-Type" };
        r.headerValues = new String[] { "from-plugin", "text/plain" };
        r.contentType = "text/plain";
        r.body = "the body".getBytes();
        serve(r);
        assertEquals(200, r.status);
        assertTrue(r.responseHeader("Content-Type").startsWith("text/plain"));
        String body = r.responseBody.toString();
        assertTrue(body, body.contains("method: POST") && body.contains("msg: hi")
                && body.contains("X-Echo: from-plugin") && body.contains("body: the body"));

        Request missing = new Request();
        missing.uri = "/nowhere";
        // A Request with only a URI set, for a path no group serves, gets 404.
        assertEquals(404, serve(missing).status);
    }

    /**
     * Unlike serve, connect leaves the handle open.
     */
    private static NativeServerConnection connect(Request r) {
        NativeServerConnection c = new NativeServerConnection();
        c.init(engine.getNativeServerEntry(), OSEPluginStandIn.open(r), 0, 1, r.method, r.uri);
        return c;
    }

    @Test
    public void writingToAClientThatClosedRaisesClientClosedConnectionException() throws Exception {
        Request r = new Request();
        // With the client marked closed, writing even one byte must throw, and the exception
        // carries the status code -1.
        r.clientClosed = true;
        try {
            connect(r).write(new byte[] { 1 }, 0, 1);
            fail("write to a closed client succeeded");
        } catch (ClientClosedConnectionException expected) {
            assertEquals(-1, expected.getStatusCode());
        }
    }

    @Test
    public void readsStopAtTheContentLengthAndSingleByteReadsReturnTheByte() throws Exception {
        Request r = new Request();
        r.body = "abcdef".getBytes();
        // The body has 6 bytes but the content length is 3. A single-byte read gives 'a', a
        // 10-byte read gets only "bc", and the next read returns -1, so "def" is never read.
        r.contentLength = 3;
        NativeServerConnection c = connect(r);
        assertEquals('a', c.read());
        byte[] buf = new byte[10];
        assertEquals(2, c.read(buf, 0, 10));
        assertEquals(-1, c.read(buf, 0, 10));
    }

    @Test
    public void headersComeAsParallelNameAndValueArrays() {
        Request r = new Request();
        r.headerNames = new String[] { "A", "B" };
        r.headerValues = new String[] { "1", "2" };
        // SRPConnection returns the names and values in the same order. A Request with no headers
        // gives a zero-length array.
        SRPConnection srp = new SRPConnection(connect(r));
        assertArrayEquals(new String[] { "A", "B" }, srp.getHeaderNames());
        assertArrayEquals(new String[] { "1", "2" }, srp.getHeaderValues());
        assertEquals(0, new SRPConnection(connect(new Request())).getHeaderNames().length);
    }
}
