package com.ibm.servlet.dynacache.remote;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;

import com.ibm.servlet.engine.EngineTestSupport;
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
    private final Process process;
    private final int port;

    RemoteEngine(File dir, File names, String id, String notification) throws Exception {
        this.id = id;
        root = new File(dir, id);
        File props = new File(root, "properties");
        props.mkdirs();
        write(new File(props, "dynacache.xml"), read("/dynacache-remote/dynacache.xml").replace("@NOTIFICATION@", notification)
                .replace("@EDGE@", new File(root, "edge.log").getPath()));
        write(new File(props, "servletcache.xml"), read("/dynacache-remote/servletcache.xml"));
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String app = new File(RemoteEngine.class.getResource("/dynacache-remote/remotetest.webapp").toURI()).getParent();
        String config = "<servlet-engine><server-root>" + root + "</server-root><dynamic-cache/>"
                + property("com.ibm.ws.runtime.serverId", id) + property("java.naming.provider.url", names.toURI().toString())
                + property("com.sun.corba.ee.ORBServerHost", "localhost")
                + "<servlet-host><name>default_host</name><alias>*</alias><web-group><name>remotetest</name>"
                + "<root-uri>/remote</root-uri><document-root>" + app + "</document-root><classpath>" + app
                + "</classpath><auto-reload>false</auto-reload></web-group></servlet-host>"
                + "<transport><host>localhost</host><port>" + port + "</port></transport></servlet-engine>";
        File cfg = new File(root, "engine.xml");
        write(cfg, config);
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "com.ibm.servlet.engine.ServletEngine", cfg.getPath())
                .redirectErrorStream(true).redirectOutput(new File(root, "engine.log")).start();
        for (long end = System.currentTimeMillis() + 30000;;) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    close();
                    throw new IOException("engine did not start; see " + new File(root, "engine.log"));
                }
                Thread.sleep(100);
            }
        }
    }

    private static String property(String name, String value) {
        return "<property><name>" + name + "</name><value>" + value + "</value></property>";
    }

    static String read(String resource) throws IOException {
        try (InputStream in = RemoteEngine.class.getResourceAsStream(resource); Scanner sc = new Scanner(in, "ISO-8859-1")) {
            return sc.useDelimiter("\\A").next();
        }
    }

    static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children) delete(c);
        f.delete();
    }

    /** The body of a GET that must answer 200. */
    String get(String uri) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(30000);
            OutputStream out = s.getOutputStream();
            out.write(("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            Response r = EngineTestSupport.parse(s.getInputStream());
            if (r.status != 200)
                throw new IOException(id + " " + uri + ": " + r.status + " " + r.body);
            return r.body.trim();
        }
    }

    /** Stops the engine (its shutdown hook runs) and waits for the JVM to end. */
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor();
        }
    }
}
