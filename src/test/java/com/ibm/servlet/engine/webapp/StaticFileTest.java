/*
 * Requests static files of the example web app through the engine of the ExampleEngine class rule.
 * The tests check the content type, the body, a missing file, and how a directory URI is answered
 * with and without its trailing slash.
 */
package com.ibm.servlet.engine.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.Response;

/** Static files of the example web app over HTTP: MIME type, welcome file, 404. */
public class StaticFileTest
{
    @ClassRule
    public static final EngineTestSupport.ExampleEngine example = new EngineTestSupport.ExampleEngine();

    @Test
    public void fileComesBackWithItsMimeType() throws Exception {
        Response r = EngineTestSupport.get(example.engine, "/examples/css/style.css");
        assertEquals(200, r.status);
        assertEquals("text/css", r.header("Content-Type"));
        assertEquals("body { font-family: sans-serif; margin: 2em; }\nh1 { color: #336; }\n", r.body);
        // A file that does not exist under the same directory gives 404.
        assertEquals(404, EngineTestSupport.get(example.engine, "/examples/css/none.css").status);
    }

    @Test
    public void directoryGivesItsWelcomeFile() throws Exception {
        Response r = EngineTestSupport.get(example.engine, "/examples/docs/");
        assertEquals(200, r.status);
        assertEquals("text/html", r.header("Content-Type"));
        assertTrue(r.body, r.body.contains("The welcome file of the docs directory."));

        r = EngineTestSupport.get(example.engine, "/examples/docs?a=1");
        // Without the trailing slash the engine answers 302 to the slashed URI and keeps the query
        // string, so docs?a=1 becomes docs/?a=1.
        assertEquals(302, r.status);
        assertTrue(r.header("Location"), r.header("Location").endsWith("/examples/docs/?a=1"));

        // The bare context root /examples answers with a body holding the Examples heading.
        assertTrue(EngineTestSupport.get(example.engine, "/examples").body.contains("<h1>Examples</h1>"));
    }
}
