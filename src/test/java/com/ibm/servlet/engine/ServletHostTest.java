package com.ibm.servlet.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** URI to web group: each root URI covers itself and what lies below it; "/" takes the rest. */
public class ServletHostTest
{
    private static String group(String name, String root) {
        return "<web-group><name>" + name + "</name><root-uri>" + root + "</root-uri><document-root>"
                + EngineTestSupport.EXAMPLE + "</document-root><classpath>" + EngineTestSupport.EXAMPLE
                + "/none</classpath></web-group>\n";
    }

    @Test
    public void findsTheGroupByRootUri() throws Exception {
        // replaceFirst inserts the new groups before the first existing web-group element, so the
        // examples group stays configured.
        ServletEngine engine = EngineTestSupport.start(EngineTestSupport.exampleConfig()
                .replaceFirst("<web-group>", group("top", "/") + group("shop", "/shop/") + group("deep", "/examples/deep/*") + "<web-group>"));
        try {
            ServletHost host = engine.getServletHost("default_host");
            assertEquals("examples", host.findWebGroupByURI("/examples").getWebAppName());
            assertEquals("examples", host.findWebGroupByURI("/examples/echo").getWebAppName());
            assertEquals("deep", host.findWebGroupByURI("/examples/deep/x.jsp").getWebAppName());
            assertEquals("shop", host.findWebGroupByURI("/shop/cart").getWebAppName());
            // "/examplesX" only shares the text of "/examples", not a path segment, so it falls to
            // the "/" group.
            assertEquals("top", host.findWebGroupByURI("/examplesX/echo").getWebAppName());
            assertEquals("top", host.findWebGroupByURI("/").getWebAppName());
        } finally {
            engine.shutdown();
        }
    }
}
