/*
 * Each test gets a fresh temporary folder with classes and web subfolders and a freshly started
 * example engine. It then adds, restarts and removes web groups on the running default host, using
 * WebGroupInfo objects built by info(). compile() builds groupsapp.Hello at test time into folders
 * that are not on the test class path, so only the group's class path reaches it, and a replaced
 * class file can be picked up by auto-reload. setUp writes one descriptor per name in GROUPS, each
 * mapping Hello at /hello. The group "late" gets its descriptor only inside its own test. tearDown
 * shuts the engine down and deletes the temporary folder and the per-group folders under
 * example/temp/default_host.
 */
package com.ibm.servlet.engine.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.ServletEngine;
import com.ibm.servlet.engine.ServletHost;
import com.ibm.servlet.engine.WebGroupNotFoundException;
import com.ibm.servlet.engine.config.WebGroupInfo;

/** Web groups added, removed and restarted on a running engine; auto-reload on class change. */
public class WebGroupsTest
{
    /**
     * These are the names that get a descriptor in setUp and whose folders under the example temp
     * tree are removed in tearDown.
     */
    private static final String[] GROUPS = { "grp", "ra", "rd" };
    private File dir;
    private ServletEngine engine;
    private ServletHost host;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("groups").toFile();
        new File(dir, "classes").mkdirs();
        new File(dir, "web").mkdirs();
        for (String g : GROUPS)
            Files.write(new File(dir, "classes/" + g + ".webapp").toPath(), ("<webapp><name>" + g + "</name>"
                + "<servlet><name>hello</name><code>groupsapp.Hello</code><servlet-path>/hello</servlet-path></servlet>"
                + "<session-config><session-timeout>30</session-timeout></session-config></webapp>").getBytes("ISO-8859-1"));
        engine = EngineTestSupport.start(EngineTestSupport.exampleConfig());
        host = engine.getServletHost("default_host");
    }

    @After
    public void tearDown() throws Exception {
        // engine can be null when the start in setUp threw.
        if (engine != null) engine.shutdown();
        delete(dir);
        for (String g : GROUPS) delete(new File(EngineTestSupport.EXAMPLE, "temp/default_host/" + g));
        // "late" is not in GROUPS, so its folder is deleted separately.
        delete(new File(EngineTestSupport.EXAMPLE, "temp/default_host/late"));
    }

    @Test
    public void addReloadRestartRemoveOnARunningEngine() throws Exception {
        File classes = new File(dir, "classes"), v2 = new File(dir, "v2");
        // v1 goes into the group's classes folder. v2 goes into a separate folder, from which its
        // class file is copied in later.
        compile(classes, "v1");
        compile(v2, "v2");
        WebGroupInfo info = info("grp", "/grp", true);
        // A short reload interval lets the polling loop below see the change quickly.
        info.setReloadInterval(100);
        host.addWebGroup(info);
        assertEquals("v1", EngineTestSupport.get(engine, "/grp/hello").body);

        File cls = new File(classes, "groupsapp/Hello.class");
        long before = cls.lastModified();
        Files.copy(new File(v2, "groupsapp/Hello.class").toPath(), cls.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The modification time is moved 2000 ms past the old one, so the copy reads as newer even
        // when the file system's time stamps are coarse.
        cls.setLastModified(before + 2000);
        String body = null;
        // The loop polls up to 100 times, 50 ms apart, and keeps the last body so the assertion
        // can report it.
        for (int i = 0; i < 100 && !"v2".equals(body = EngineTestSupport.get(engine, "/grp/hello").body); i++)
            Thread.sleep(50);
        assertEquals("v2", body);

        // Restarting under /moved with auto-reload off keeps the loaded v2 class and takes the old
        // root out, so /grp answers 404.
        host.restartWebGroup(info("grp", "/moved", false));
        assertEquals("v2", EngineTestSupport.get(engine, "/moved/hello").body);
        assertEquals(404, EngineTestSupport.get(engine, "/grp/hello").status);

        host.removeWebGroup("grp");
        assertEquals(404, EngineTestSupport.get(engine, "/moved/hello").status);
        // The examples group still serves after the removal, so only grp was affected.
        assertEquals(200, EngineTestSupport.get(engine, "/examples/echo?msg=hi").status);
    }

    @Test
    public void rootURIsMapInTheirWildcardForms() throws Exception {
        host.addWebGroup(info("ra", "/ra", false));    // kept as /ra/*
        host.addWebGroup(info("grp", "/grp/", false)); // kept as /grp/*
        host.addWebGroup(info("rd", "/", false));      // the default
        assertEquals("ra", group("/ra"));
        assertEquals("ra", group("/ra/x/y"));
        assertEquals("grp", group("/grp/x"));
        assertEquals("rd", group("/other/x"));
        host.restartWebGroup(info("ra", "/rc/*", false));
        assertEquals("ra", group("/rc/x"));
        host.restartWebGroup(info("ra", "*.ra", false));
        assertEquals("ra", group("/x/y.ra"));
        // After the restart under "*.ra", "/rc/x" falls to the default, so the previous root no
        // longer matches.
        assertEquals("rd", group("/rc/x"));
    }

    @Test
    public void removalAndRestartTakeTheOldRootOutOfTheMatcher() throws Exception {
        host.addWebGroup(info("ra", "/ra/", false));
        host.addWebGroup(info("rd", "/", false));
        host.removeWebGroup("ra");
        // Once ra is removed, its root falls to the "/" group.
        assertEquals("rd", group("/ra/x"));
        host.addWebGroup(info("rd", "/rd", false)); // a loaded name is restarted under its new root
        assertEquals("rd", group("/rd/x"));
        // With rd moved off "/", no group covers "/ra/x".
        notFound("/ra/x");
        host.removeWebGroup("rd");
        notFound("/rd/x");
        assertEquals("examples", group("/examples/echo"));
    }

    @Test
    public void aGroupWhoseWebAppFailedToLoadIsRestartedAndRemoved() throws Exception {
        compile(new File(dir, "classes"), "v1");
        host.addWebGroup(info("late", "/late", false)); // no late.webapp yet: its web app fails to load
        // The copy gives "late" a descriptor that maps the already compiled Hello class at /hello.
        Files.copy(new File(dir, "classes/grp.webapp").toPath(), new File(dir, "classes/late.webapp").toPath());
        // The restart reads the now-present descriptor, so the group serves v1.
        host.restartWebGroup(info("late", "/late", false));
        assertEquals("v1", EngineTestSupport.get(engine, "/late/hello").body);
        host.removeWebGroup("late");
        assertEquals(404, EngineTestSupport.get(engine, "/late/hello").status);
    }

    /**
     * Every group shares the same web and classes folders.
     */
    private WebGroupInfo info(String name, String root, boolean autoReload) {
        return new WebGroupInfo(name, root, new File(dir, "web").getPath(), new File(dir, "classes").getPath(), autoReload);
    }

    private String group(String uri) throws Exception {
        return host.findWebGroupByURI(uri).getWebAppName();
    }

    private void notFound(String uri) throws Exception {
        try {
            // fail throws an AssertionError, which the catch does not take, so the test passes
            // only when group() throws WebGroupNotFoundException first.
            fail(uri + " maps to " + group(uri));
        } catch (WebGroupNotFoundException expected) {
        }
    }

    /** Compiles groupsapp.Hello, answering the given text, into out (not on the test class path). */
    private void compile(File out, String text) throws Exception {
        // A source folder per text keeps the v1 and v2 compilations from overwriting each other's
        // source.
        File src = new File(dir, "src-" + text + "/groupsapp/Hello.java");
        src.getParentFile().mkdirs();
        out.mkdirs();
        Files.write(src.toPath(), ("package groupsapp;\npublic class Hello extends javax.servlet.http.HttpServlet {\n"
            + "  protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
            + " throws java.io.IOException {\n    r.setContentType(\"text/plain\");\n    r.getWriter().print(\"" + text
            + "\");\n  }\n}\n").getBytes("ISO-8859-1"));
        // Passing null streams makes the compiler use the process's standard streams. The test
        // class path lets HttpServlet resolve, and a return code of 0 means success.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
            System.getProperty("java.class.path"), "-d", out.getPath(), src.getPath());
        assertEquals(0, rc);
    }

    private static void delete(File f) throws Exception {
        if (!f.exists()) return;
        try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
            // The reverse path order deletes children before their parent folders.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
