package com.ibm.servlet.dynacache.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.EngineProcess;
import com.ibm.servlet.engine.EngineTestSupport.Response;

/**
 * An engine with the dynamic cache on, started by its main in a JVM of its own (the cache unit is
 * one per JVM), as in the session tests' ChildEngine. Its server id names it; its server root is
 * dir/id, with the cache settings of dynacache-remote (notification "unicast" or "DRS", external
 * cache member recording in edge.log); it shares the name space in the directory names with the
 * other engines, and serves the "remotetest" web app at /remote.
 */
class RemoteEngine implements AutoCloseable
{
    final String id;
    final File root;
    private final EngineProcess process;
    private final int port;

    RemoteEngine(File dir, File names, String id, String notification) throws Exception {
        this.id = id;
        root = new File(dir, id);
        File props = new File(root, "properties");
        props.mkdirs();
        write(new File(props, "dynacache.xml"), EngineTestSupport.resource("/dynacache-remote/dynacache.xml").replace("@NOTIFICATION@", notification)
                .replace("@EDGE@", new File(root, "edge.log").getPath()));
        write(new File(props, "servletcache.xml"), EngineTestSupport.resource("/dynacache-remote/servletcache.xml"));
        port = EngineTestSupport.freePort();
        String app = new File(RemoteEngine.class.getResource("/dynacache-remote/remotetest.webapp").toURI()).getParent();
        String config = "<servlet-engine><server-root>" + root + "</server-root><dynamic-cache/>"
                + property("com.ibm.ws.runtime.serverId", id) + property("java.naming.provider.url", names.toURI().toString())
                + property("com.sun.corba.ee.ORBServerHost", "localhost")
                + "<servlet-host><name>default_host</name><alias>*</alias><web-group><name>remotetest</name>"
                + "<root-uri>/remote</root-uri><document-root>" + app + "</document-root><classpath>" + app
                + "</classpath><auto-reload>false</auto-reload></web-group></servlet-host>"
                + "<transport><host>localhost</host><port>" + port + "</port></transport></servlet-engine>";
        process = new EngineProcess(root, port, config);
    }

    private static String property(String name, String value) {
        return "<property><name>" + name + "</name><value>" + value + "</value></property>";
    }

    static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    }

    /** The body of a GET that must answer 200. */
    String get(String uri) throws IOException {
        Response r = EngineTestSupport.get(port, uri);
        if (r.status != 200)
            throw new IOException(id + " " + uri + ": " + r.status + " " + r.body);
        return r.body.trim();
    }

    public void close() throws InterruptedException {
        process.close();
    }
}
