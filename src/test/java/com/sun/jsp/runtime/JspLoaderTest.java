/*
 * Drives JspLoader directly over a temporary tree, with pages written under web and compiled
 * classes expected in scratch; the tree is rebuilt before each test and deleted after it. One test
 * follows a single page through first compile, reuse, a recheck held back by reloadInterval, a
 * recompile, and a second loader with file checks off. The other covers two index.jsp pages in
 * different folders and a page's nested class.
 */
package com.sun.jsp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules JSP pages rest on: when a page is out of date, what its class is called, where it is read from. */
public class JspLoaderTest
{
    private File root;
    private File web;
    private File scratch;

    @Before
    public void dirs() throws Exception {
        root = Files.createTempDirectory("jsploader").toFile();
        web = new File(root, "web");
        scratch = new File(root, "scratch");
        new File(web, "sub").mkdirs();
        scratch.mkdirs();
    }

    @After
    public void clean() {
        JspPagesTest.delete(root);
    }

    private JspLoader loader() {
        // Every loader here compiles into the same scratch directory, which is how a second loader
        // can find the class files the first one wrote.
        return new JspLoader(null, getClass().getClassLoader(), scratch.getPath());
    }

    @Test
    public void compilesOnFirstUseAndAgainOnlyWhenChangedAndDue() throws Exception {
        File page = new File(web, "sub/page.jsp");
        String jsp = page.getPath();
        JspPagesTest.write(page, "one");
        JspLoader loader = loader();
        // With an interval of 0 each call may check the page's time; loadJSP answers true when it
        // compiled and false when it kept the class it had.
        loader.reloadInterval = 0;

        assertTrue(loader.loadJSP(jsp, false, web.getPath()));
        Class first = loader.getJspServletClass(jsp);
        // As the expected names show, the page path below web becomes sub_spage_djsp, with '/'
        // written as _s and '.' as _d, in package jspgen. The suffix _jsp_1 turns to _jsp_2 after
        // the recompile below, while the class file on disk has no suffix.
        assertEquals("jspgen.sub_spage_djsp_jsp_1", first.getName());
        assertTrue(new File(scratch, "sub_spage_djsp.class").isFile());
        assertFalse(loader.loadJSP(jsp, false, web.getPath()));
        assertSame(first, loader.getJspServletClass(jsp));

        JspPagesTest.write(page, "two");
        // Moving the time two seconds ahead makes the rewrite count as newer even when both writes
        // fall in one tick of a coarse file clock.
        page.setLastModified(page.lastModified() + 2000);
        loader.reloadInterval = 3600000;
        assertFalse("no recheck before the reload interval", loader.loadJSP(jsp, false, web.getPath()));
        assertSame(first, loader.getJspServletClass(jsp));
        loader.reloadInterval = 0;
        assertTrue(loader.loadJSP(jsp, false, web.getPath()));
        assertEquals("jspgen.sub_spage_djsp_jsp_2", loader.getJspServletClass(jsp).getName());

        // with checks off, a new loader takes the class already compiled from the scratch dir
        JspLoader other = loader();
        other.checkJspFiles = false;
        assertFalse(other.loadJSP(jsp, false, web.getPath()));
        // The class is a separate Class object defined by the new loader, yet it keeps the name _2
        // from its last compile.
        assertNotSame(loader.getJspServletClass(jsp), other.getJspServletClass(jsp));
        assertEquals("jspgen.sub_spage_djsp_jsp_2", other.getJspServletClass(jsp).getName());
        try {
            other.loadJSP(new File(web, "never.jsp").getPath(), false, web.getPath());
            assertTrue("a page never compiled is not found when checks are off", false);
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void pagesWithOneFileNameAndNestedClassesLoad() throws Exception {
        // The declaration holds an anonymous class, so compiling the page also yields the nested
        // class index_djsp_jsp_1$1.
        JspPagesTest.write(new File(web, "index.jsp"), "<%! Runnable r = new Runnable() { public void run() {} }; %>top");
        JspPagesTest.write(new File(web, "sub/index.jsp"), "sub");
        JspLoader loader = loader();
        assertTrue(loader.loadJSP(new File(web, "index.jsp").getPath(), false, web.getPath()));
        assertTrue(loader.loadJSP(new File(web, "sub/index.jsp").getPath(), false, web.getPath()));
        Class top = loader.getJspServletClass(new File(web, "index.jsp").getPath());
        Class sub = loader.getJspServletClass(new File(web, "sub/index.jsp").getPath());
        assertNotSame(top, sub);
        assertEquals("jspgen.index_djsp_jsp_1", top.getName());
        assertEquals("jspgen.sub_sindex_djsp_jsp_1", sub.getName());
        assertTrue(top.getDeclaredConstructor().newInstance() instanceof HttpJspBase);
        // Loading without initializing only checks which loader defines the nested class; it must
        // be the page's own loader.
        assertSame(loader, Class.forName("jspgen.index_djsp_jsp_1$1", false, loader).getClassLoader());
    }
}
