package com.ibm.servlet.engine.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.Response;

/** A servlet mapped in the example web app answers over HTTP from the engine's start. */
public class ServletRequestTest
{
    @ClassRule
    public static final EngineTestSupport.ExampleEngine example = new EngineTestSupport.ExampleEngine();

    @Test
    public void mappedServletGetsParameterHeaderAndBody() throws Exception {
        Response r = EngineTestSupport.get(example.engine, "/examples/echo?msg=hi%20there", "X-Echo: one");
        assertEquals(200, r.status);
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/plain"));
        assertEquals("method: GET\nmsg: hi there\nX-Echo: one\n", r.body.replace("\r", ""));

        r = EngineTestSupport.post(example.engine, "/examples/echo", "text/plain", "the body");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.replace("\r", "").endsWith("msg: null\nX-Echo: null\nbody: the body\n"));

        // the servlet reads the body first, so the form body stays a body; the query string still counts
        r = EngineTestSupport.post(example.engine, "/examples/echo?msg=q", "application/x-www-form-urlencoded", "msg=posted");
        assertTrue(r.body, r.body.replace("\r", "").endsWith("msg: q\nX-Echo: null\nbody: msg=posted\n"));
    }

    @Test
    public void unknownUriGives404() throws Exception {
        assertEquals(404, EngineTestSupport.get(example.engine, "/nowhere/echo").status);
        assertEquals(404, EngineTestSupport.get(example.engine, "/examples/WEB-INF/web.xml").status);
    }
}
