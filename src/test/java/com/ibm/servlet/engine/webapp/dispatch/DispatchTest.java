/*
 * Starts one engine at class setup from a config string. Its server root is the directory holding
 * the dispatch.webapp resource, and RecordingListener's class name goes into four listeners.*
 * properties. Two web groups, dispatch and filtered, share the root's web directory and classpath.
 * Tests send requests to TestServlet mappings and compare status and body; the listener test
 * searches the events that RecordingListener collects in its static list over the whole run.
 * Teardown clears system properties of the listener names and shuts the engine down.
 */
package com.ibm.servlet.engine.webapp.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.Response;
import com.ibm.servlet.engine.ServletEngine;

/**
 * Request dispatching, error pages, listeners and events, MIME filters, on an engine started
 * from its config with the test web apps of src/test/resources/dispatch.
 */
public class DispatchTest
{
    /**
     * Each name is both a config property whose value is RecordingListener's class name and a
     * system property cleared at teardown.
     */
    private static final String[] LISTENER_SETTINGS = { "listeners.application", "listeners.servlet",
            "listeners.servlet.invocation", "listeners.servlet.error" };

    private static ServletEngine engine;

    @BeforeClass
    public static void startEngine() throws Exception {
        // The resource URL is turned into a file so that its parent directory can be the server
        // root that $server_root$ in the web groups refers to.
        File root = new File(DispatchTest.class.getResource("/dispatch/dispatch.webapp").toURI()).getParentFile();
        StringBuilder config = new StringBuilder("<servlet-engine>\n<server-root>" + root + "</server-root>\n");
        for (String name : LISTENER_SETTINGS)
            config.append("<property><name>" + name + "</name><value>" + RecordingListener.class.getName() + "</value></property>\n");
        config.append("<transport><host>*</host><port>0</port></transport>\n<servlet-host><name>default_host</name><alias>*</alias>\n"
                + "<mime><type>text/html</type><extension>html</extension></mime>\n");
        // The two groups differ only in name and root URI.
        for (String app : new String[] { "dispatch", "filtered" })
            config.append("<web-group><name>" + app + "</name><root-uri>/" + app + "</root-uri><document-root>$server_root$/web"
                    + "</document-root><classpath>$server_root$</classpath><auto-reload>false</auto-reload></web-group>\n");
        engine = EngineTestSupport.start(config.append("</servlet-host>\n</servlet-engine>\n").toString());
    }

    @AfterClass
    public static void stopEngine() {
        for (String name : LISTENER_SETTINGS)
            System.clearProperty(name);
        // The null check covers a startEngine that threw before assigning engine.
        if (engine != null)
            engine.shutdown();
    }

    @Test
    public void forwardIncludeAndNamedDispatch() throws Exception {
        Response r = EngineTestSupport.get(engine, "/dispatch/forward");
        assertEquals(200, r.status);
        // The target sees its own servlet path /target and the attribute the forwarding servlet
        // set before it forwarded.
        assertEquals("target /target from forward", r.body);

        r = EngineTestSupport.get(engine, "/dispatch/include");
        assertEquals(200, r.status);
        // The include servlet's bracket and bar surround the JSP output and the static file, in
        // that order.
        assertTrue(r.body, r.body.startsWith("[jsp 2|static]"));

        r = EngineTestSupport.get(engine, "/dispatch/named");
        // A named include keeps the caller's servlet path /named, has no from attribute, and an
        // unknown name prints as null.
        assertEquals("named target /named from null unknown null", r.body);
    }

    @Test
    public void includeAttributesRestoredAfterInclude() throws Exception {
        String body = EngineTestSupport.get(engine, "/dispatch/include").body;
        // After both includes, the include request_uri attribute reads null again and the servlet
        // path is back to /include.
        assertTrue(body, body.endsWith("] after: null /include"));
    }

    @Test
    public void errorPageChosenByCodeThenByExceptionClassElseDefaultReport() throws Exception {
        Response r = EngineTestSupport.get(engine, "/dispatch/missing");
        assertEquals(404, r.status);
        // sendError(404) gets the status-code error page, which prints the code and a null
        // message.
        assertEquals("error page 404 null", r.body);

        r = EngineTestSupport.get(engine, "/dispatch/throw?t=page");
        assertEquals(500, r.status);
        // A PageException goes to its exception-type error page, whose message ends with the
        // exception text.
        assertTrue(r.body, r.body.startsWith("error page 500 ") && r.body.endsWith("to the page"));

        r = EngineTestSupport.get(engine, "/dispatch/throw");
        assertEquals(500, r.status);
        // An exception with no error page gets the engine's default report, carrying the status
        // and the message.
        assertTrue(r.body, r.body.contains("<H1>Error 500</H1>") && r.body.contains("boom"));
    }

    @Test
    public void listenersFromDescriptorAndSettingsSeeEvents() throws Exception {
        EngineTestSupport.get(engine, "/dispatch/target");
        EngineTestSupport.get(engine, "/dispatch/throw");
        // Every one of the four events must be present from both registrations. The start event
        // records the web app name, and the others record the servlet name.
        for (String who : new String[] { "descriptor", "settings" }) {
            for (String event : new String[] { "start:dispatch", "init:target", "service:target", "error:throw" })
                assertTrue(who + ":" + event + " in " + RecordingListener.EVENTS, RecordingListener.EVENTS.contains(who + ":" + event));
        }
    }

    @Test
    public void formBodyTakenByReaderLeavesQueryParameters() throws Exception {
        Response r = EngineTestSupport.post(engine, "/dispatch/reader?q=1", "application/x-www-form-urlencoded", "q=2");
        assertEquals(200, r.status);
        // The reader servlet prints the first body line and then the q parameter. q=2 stays body
        // text, so only the query's q=1 counts.
        assertEquals("q=2 1", r.body);
    }

    @Test
    public void mimeFilterRewritesOutputOfItsContentType() throws Exception {
        Response r = EngineTestSupport.get(engine, "/filtered/lower");
        assertEquals(200, r.status);
        // The body arrives uppercased and as text/plain, which is the output of TestServlet's
        // upper branch and not the lower servlet's text/x-lower.
        assertEquals("FILTERED TEXT", r.body);
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/plain"));
    }
}
