package com.ibm.servlet.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;

import com.ibm.ws.http.HttpTransport;

/**
 * Starts engines for the tests the way the program starts (ServletEngine.start on a config file) and
 * talks HTTP to them over a socket.
 */
public class EngineTestSupport
{
    public static final File EXAMPLE = new File("example").getAbsoluteFile();

    /** The example engine config, on a free port, with $server_root$ standing for the example folder. */
    public static String exampleConfig() throws IOException {
        String xml = new String(Files.readAllBytes(new File(EXAMPLE, "engine.xml").toPath()), "ISO-8859-1");
        return xml.replace("<port>8080</port>", "<port>0</port>")
                  .replace("<servlet-engine>", "<servlet-engine>\n  <server-root>" + EXAMPLE.getPath() + "</server-root>");
    }

    /** Writes the config text to a temporary file and starts an engine on it. */
    public static ServletEngine start(String config) throws Exception {
        File f = File.createTempFile("engine", ".xml");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(config);
        }
        return ServletEngine.start(f.getPath());
    }

    /** A class rule: the example engine, started before the test class and shut down after it. */
    public static class ExampleEngine extends ExternalResource
    {
        public ServletEngine engine;

        protected void before() throws Throwable {
            engine = start(exampleConfig());
        }

        protected void after() {
            if (engine != null) engine.shutdown();
        }
    }

    public static int port(ServletEngine engine) {
        return ((HttpTransport) engine.getTransports().elementAt(0)).getPort();
    }

    /** One HTTP answer: status, headers (lower-case names), body. */
    public static class Response
    {
        public int status;
        public final Map<String, String> headers = new HashMap<String, String>();
        public String body;

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public static Response get(ServletEngine engine, String uri, String... headers) throws IOException {
        return get(port(engine), uri, headers);
    }

    public static Response get(int port, String uri, String... headers) throws IOException {
        StringBuilder req = new StringBuilder("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\n");
        for (String h : headers) req.append(h).append("\r\n");
        return request(port, req.append("Connection: close\r\n\r\n").toString());
    }

    public static Response post(ServletEngine engine, String uri, String contentType, String body) throws IOException {
        return request(engine, "POST " + uri + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.getBytes("ISO-8859-1").length + "\r\nConnection: close\r\n\r\n" + body);
    }

    /** Sends the raw request text and reads one answer up to the end of the connection. */
    public static Response request(ServletEngine engine, String raw) throws IOException {
        return request(port(engine), raw);
    }

    public static Response request(int port, String raw) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(30000);
            OutputStream out = s.getOutputStream();
            out.write(raw.getBytes("ISO-8859-1"));
            out.flush();
            return parse(s.getInputStream());
        }
    }

    /**
     * An engine started by its main in a JVM of its own, for state the engine keeps once per JVM: the
     * config text is written to root/engine.xml, the engine's output to root/engine.log.
     */
    public static class EngineProcess implements AutoCloseable
    {
        private final Process process;

        public EngineProcess(File root, int port, String config) throws Exception {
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

        /** Stops the engine (its shutdown hook runs) and waits for the JVM to end. */
        public void close() throws InterruptedException {
            process.destroy();
            if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor();
            }
        }
    }

    public static int freePort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The text of a test resource. */
    public static String resource(String name) throws IOException {
        try (InputStream in = EngineTestSupport.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children) delete(c);
        f.delete();
    }

    public static Response parse(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
        String text = bytes.toString("ISO-8859-1");
        int end = text.indexOf("\r\n\r\n");
        Response r = new Response();
        String[] lines = text.substring(0, end).split("\r\n");
        r.status = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        r.body = text.substring(end + 4);
        if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) r.body = unchunk(r.body);
        return r;
    }

    private static String unchunk(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0;;) {
            int eol = s.indexOf("\r\n", i);
            int len = Integer.parseInt(s.substring(i, eol).split(";")[0].trim(), 16);
            if (len == 0) return b.toString();
            b.append(s, eol + 2, eol + 2 + len);
            i = eol + 4 + len;
        }
    }
}
