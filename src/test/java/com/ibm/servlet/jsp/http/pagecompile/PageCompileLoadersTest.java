/*
 * Compiles a small Supplier class, pcpages.Page, into a temporary pagecompile directory with the
 * system Java compiler. JSPLoader and ReusableClassLoader load and run it, and after a recompile
 * with other text the tests check that a loader already holding the class keeps it while a new
 * loader gets the change. Each test gets a fresh directory before it runs and has it deleted
 * afterwards.
 */
package com.ibm.servlet.jsp.http.pagecompile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The page-compile loaders load a compiled page class from a directory, and anew once it changed. */
public class PageCompileLoadersTest
{
    private File root;
    private File classDir;

    @Before
    public void dirs() throws Exception {
        root = Files.createTempDirectory("pc").toFile();
        classDir = new File(root, "pagecompile");
        // The pcpages subdirectory matches the package, so the class file lands at
        // pagecompile/pcpages/Page.class.
        new File(classDir, "pcpages").mkdirs();
    }

    @After
    public void clean() {
        delete(root);
    }

    /** Compiles pcpages.Page, a Supplier answering text, into classDir. */
    private File compilePage(String text) throws Exception {
        File src = new File(root, "Page.java");
        // The text goes into a Java string literal unescaped, so it must not contain a quote or a
        // backslash.
        Files.write(src.toPath(), ("package pcpages; public class Page implements java.util.function.Supplier<String> {"
                + " public String get() { return \"" + text + "\"; } }").getBytes("ISO-8859-1"));
        // Exit code 0 means compilation succeeded, and -proc:none skips annotation processing.
        // getSystemJavaCompiler returns null when the test runs without a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", classDir.getPath(), src.getPath()));
        File cls = new File(classDir, "pcpages/Page.class");
        cls.setLastModified(cls.lastModified() + 2000);
        return cls;
    }

    private static String run(Class c) throws Exception {
        // Creates an instance through the no-argument constructor and returns the Supplier's text.
        return (String) ((Supplier<?>) c.getDeclaredConstructor().newInstance()).get();
    }

    @Test
    public void jspLoaderLoadsThePageAndANewLoaderTheChangedPage() throws Exception {
        File cls = compilePage("v1");
        JSPLoader loader = new JSPLoader(cls, "pcpages.Page", getClass().getClassLoader());
        // The name is given here with a .class suffix and later without it; both forms are
        // expected to load the page.
        Class page = loader.loadClass("pcpages.Page.class", true);
        assertEquals("v1", run(page));
        // The page is defined by this loader, while java.lang.String comes from the parent, and
        // the recorded time stamp equals the file's time at load.
        assertSame(loader, page.getClassLoader());
        assertSame(String.class, loader.loadClass("java.lang.String", false));
        assertEquals(loader.m_timeStamp, loader.m_file.lastModified());

        compilePage("v2");
        assertNotEquals("the changed file shows against the loader's time stamp", loader.m_timeStamp, loader.m_file.lastModified());
        // A new JSPLoader over the same file loads v2.
        assertEquals("v2", run(new JSPLoader(cls, "pcpages.Page", getClass().getClassLoader()).loadClass("pcpages.Page", true)));
    }

    @Test
    public void reusableClassLoaderDefinesFromItsDirectoryOnce() throws Exception {
        compilePage("v1");
        ReusableClassLoader loader = new ReusableClassLoader(classDir.getPath());
        Class page = loader.loadClass("pcpages.Page");
        assertEquals("v1", run(page));
        // isDefinedClass is true for a class defined from the directory and false for one
        // delegated to the parent.
        assertTrue(loader.isDefinedClass("pcpages.Page"));
        loader.loadClass("java.lang.String");
        assertFalse(loader.isDefinedClass("java.lang.String"));

        compilePage("v2");
        // The same loader keeps returning its first definition even though the file changed, while
        // a new loader reads v2.
        assertSame(page, loader.loadClass("pcpages.Page"));
        assertEquals("v2", run(new ReusableClassLoader(classDir.getPath()).loadClass("pcpages.Page")));
        try {
            loader.loadClass("pcpages.Missing");
            assertTrue("a class not in the directory loads", false);
        } catch (ClassNotFoundException e) {
            // The message names the class file that was looked for, Missing.class.
            assertTrue(e.getMessage(), e.getMessage().contains("Missing.class"));
        }
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles returns null for a plain file, which ends the recursion.
        if (files != null)
            for (File c : files)
                delete(c);
        f.delete();
    }
}
