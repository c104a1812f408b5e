package com.ibm.servlet.personalization.sessiontracking;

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
 * The engine started by its main in a JVM of its own, for tests whose session.xml differs from the
 * shipped one: the session registry reads its configuration once per JVM. The server root is
 * "root", whose properties/session.xml is the template sessions/session.xml with the given
 * settings; the engine serves the "sessiontest" web app and binds jdbc/sessions to the Derby
 * database root/db.
 */
class ChildEngine implements AutoCloseable
{
    private final Process process;
    private final int port;

    /** settings: size, overflow, persistent, multirow (the values for the template's @NAME@s). */
    ChildEngine(File root, int size, boolean overflow, boolean persistent, boolean multirow) throws Exception {
        File props = new File(root, "properties");
        props.mkdirs();
        String xml = read("/sessions/session.xml").replace("@SIZE@", "" + size).replace("@OVERFLOW@", "" + overflow)
                .replace("@PERSISTENT@", "" + persistent).replace("@MULTIROW@", "" + multirow);
        Files.write(new File(props, "session.xml").toPath(), xml.getBytes("ISO-8859-1"));
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String dir = new File(ChildEngine.class.getResource("/sessions/sessiontest.webapp").toURI()).getParent();
        String config = "<servlet-engine><server-root>" + root + "</server-root>"
                + "<resource><name>jdbc/sessions</name><class>com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource</class>"
                + "<property><name>databaseName</name><value>" + new File(root, "db") + "</value></property></resource>"
                + "<servlet-host><name>default_host</name><alias>*</alias><web-group><name>sessiontest</name>"
                + "<root-uri>/sessiontest</root-uri><document-root>" + dir + "</document-root><classpath>" + dir
                + "</classpath><auto-reload>false</auto-reload></web-group></servlet-host>"
                + "<transport><host>localhost</host><port>" + port + "</port></transport></servlet-engine>";
        File cfg = new File(root, "engine.xml");
        Files.write(cfg.toPath(), config.getBytes("ISO-8859-1"));
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
                "com.ibm.servlet.engine.ServletEngine", cfg.getPath())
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

    static String read(String resource) throws IOException {
        try (InputStream in = ChildEngine.class.getResourceAsStream(resource); Scanner sc = new Scanner(in, "ISO-8859-1")) {
            return sc.useDelimiter("\\A").next();
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children) delete(c);
        f.delete();
    }

    Response get(String uri, String... headers) throws IOException {
        StringBuilder req = new StringBuilder("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\n");
        for (String h : headers) req.append(h).append("\r\n");
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(30000);
            OutputStream out = s.getOutputStream();
            out.write(req.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));
            return EngineTestSupport.parse(s.getInputStream());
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
