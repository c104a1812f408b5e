/*
 * Runs a full servlet engine per test over a temporary server root and checks JSP pages by
 * fetching them through it. startEngine writes a web app descriptor that maps *.jsp to JspServlet
 * with a reload interval of 0 and sends errors to DefaultErrorReporter. It then points a copy of
 * the example config at the temporary tree, and stopEngine shuts the engine down and deletes the
 * tree. The tests cover compile and reuse, recompiling on change, errorPage handling, compile
 * errors and include directives.
 */
package com.sun.jsp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.Response;
import com.ibm.servlet.engine.ServletEngine;

/** JSP pages served by the running engine from a web group on a temporary server root. */
public class JspPagesTest
{
    private File root;
    private File web;
    private ServletEngine engine;

    @Before
    public void startEngine() throws Exception {
        root = Files.createTempDirectory("jsproot").toFile();
        web = new File(root, "web");
        File classes = new File(root, "classes");
        web.mkdirs();
        classes.mkdirs();
        // The descriptor is named for the web group jsptest that the config below is given.
        write(new File(classes, "jsptest.webapp"), "<webapp><name>jsptest</name>"
                + "<servlet><name>jsp</name><code>com.sun.jsp.runtime.JspServlet</code><servlet-path>*.jsp</servlet-path>"
                + "<init-parameter><name>reloadinterval</name><value>0</value></init-parameter></servlet>"
                + "<servlet><name>ErrorReporter</name><code>com.ibm.servlet.engine.webapp.DefaultErrorReporter</code>"
                + "<servlet-path>/ErrorReporter</servlet-path></servlet>"
                + "<default-error-page>/ErrorReporter</default-error-page></webapp>");
        // String.replace leaves the text unchanged when its target is absent, so a change to the
        // example config makes these edits miss silently. Together they move the server root,
        // rename the group, serve it under /t and place its files directly under the root, where
        // web and classes were made.
        String config = EngineTestSupport.exampleConfig()
                .replace(EngineTestSupport.EXAMPLE.getPath() + "</server-root>", root.getPath() + "</server-root>")
                .replace("<name>examples</name>", "<name>jsptest</name>")
                .replace("<root-uri>/examples</root-uri>", "<root-uri>/t</root-uri>")
                .replace("$server_root$/webapps/examples/", "$server_root$/");
        engine = EngineTestSupport.start(config);
    }

    @After
    public void stopEngine() throws Exception {
        if (engine != null)
            engine.shutdown();
        delete(root);
    }

    @Test
    public void compilesReusesRecompilesAndHandlesErrors() throws Exception {
        File page = new File(web, "page.jsp");
        // hits is declared, so it lives in the page object and counts across requests; hit 1 then
        // hit 2 shows that the compiled page is reused.
        write(page, "<%@ page import=\"java.util.Vector\" %><%! int hits; %>"
                + "<% Vector v = new Vector(); for (int i = 1; i <= 3; i++) v.addElement(\"i\" + i); %>"
                + "v1 <%= v %> hit <%= ++hits %>");
        Response r = EngineTestSupport.get(engine, "/t/page.jsp");
        assertEquals(200, r.status);
        assertEquals("v1 [i1, i2, i3] hit 1", r.body);
        assertEquals("v1 [i1, i2, i3] hit 2", EngineTestSupport.get(engine, "/t/page.jsp").body);

        write(page, "v2 <%= 6 * 7 %>");
        // With reloadinterval 0 the next request sees the newer time and recompiles, giving "v2
        // 42".
        page.setLastModified(page.lastModified() + 2000);
        assertEquals("v2 42", EngineTestSupport.get(engine, "/t/page.jsp").body);

        // if (true) keeps the Java compiler from rejecting the generated code after the throw as
        // unreachable. "lost" is written first, yet the body holds only the error page's text.
        write(new File(web, "throws.jsp"), "<%@ page errorPage=\"error.jsp\" %>lost<% if (true) throw new IllegalStateException(\"boom\"); %>");
        write(new File(web, "error.jsp"), "<%@ page isErrorPage=\"true\" %>caught <%= exception.getMessage() %>");
        r = EngineTestSupport.get(engine, "/t/throws.jsp");
        assertEquals(200, r.status);
        assertEquals("caught boom", r.body);

        write(new File(web, "bad.jsp"), "<% int x = ; %>");
        r = EngineTestSupport.get(engine, "/t/bad.jsp");
        assertEquals(500, r.status);
        // The compile error is reported against the page and its line, bad.jsp:1.
        assertTrue(r.body, r.body.contains("bad.jsp:1"));

        assertEquals(404, EngineTestSupport.get(engine, "/t/missing.jsp").status);
    }

    @Test
    public void errorPagesByPathAndKind() throws Exception {
        new File(web, "sub").mkdirs();
        write(new File(web, "sub/html.jsp"), "<%@ page errorPage=\"oops.html\" %><% if (true) throw new Exception(\"x\"); %>");
        write(new File(web, "sub/rooted.jsp"), "<%@ page errorPage=\"/error.jsp\" %><% if (true) throw new Exception(\"rooted\"); %>");
        write(new File(web, "error.jsp"), "<%@ page isErrorPage=\"true\" %>caught <%= exception.getMessage() %>");
        write(new File(web, "none.jsp"), "<% if (true) throw new Exception(\"unhandled\"); %>");

        // An errorPage that is not a JSP is answered with a redirect resolved against the throwing
        // page's folder, hence /t/sub/oops.html.
        Response r = EngineTestSupport.get(engine, "/t/sub/html.jsp");
        assertEquals(302, r.status);
        assertTrue(r.header("Location"), r.header("Location").endsWith("/t/sub/oops.html"));
        assertEquals("caught rooted", EngineTestSupport.get(engine, "/t/sub/rooted.jsp").body);
        // With no errorPage the default error page answers with 500 and the exception's message.
        r = EngineTestSupport.get(engine, "/t/none.jsp");
        assertEquals(500, r.status);
        assertTrue(r.body, r.body.contains("unhandled"));
    }

    @Test
    public void includeDirectiveRecompilesWhenTheIncludedFileChanges() throws Exception {
        new File(web, "inc").mkdirs();
        File part = new File(web, "inc/part.jsp");
        write(part, "<% int n = 1; %>");
        write(new File(web, "inc/other.jsp"), "[<%= n %>]");
        // One include is relative to the including page and one is rooted. n, declared in
        // part.jsp, is usable in other.jsp because both texts are merged into main.jsp before
        // compiling.
        write(new File(web, "main.jsp"), "<%@ include file=\"inc/part.jsp\" %>a<%@ include file=\"/inc/other.jsp\" %>");
        assertEquals("a[1]", EngineTestSupport.get(engine, "/t/main.jsp").body);

        write(part, "<% int n = 2; %>");
        part.setLastModified(part.lastModified() + 2000);
        // Only the included file changed, yet main.jsp is recompiled.
        assertEquals("a[2]", EngineTestSupport.get(engine, "/t/main.jsp").body);
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    }

    static void delete(File f) {
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because a directory must be empty to be deleted.
        File[] files = f.listFiles();
        if (files != null)
            for (File c : files)
                delete(c);
        f.delete();
    }
}
