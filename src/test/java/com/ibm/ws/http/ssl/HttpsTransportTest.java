/*
 * Starts the example engine with an extra SSL transport whose PKCS12 key store is made by running
 * keytool once for the class, and checks HTTPS and plain HTTP side by side as well as the failures
 * of a wrong key store password. The class setup also writes a one-servlet web app description
 * into the temp directory, which config adds as a web group rooted at /https, using that directory
 * as both its document root and its classpath. The files are removed once after all tests.
 */
package com.ibm.ws.http.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.ejs.models.base.config.applicationserver.HTTPTransport;
import com.ibm.ejs.models.base.config.security.SecureSocketLayer;
import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.Response;
import com.ibm.servlet.engine.ServletEngine;
import com.ibm.ws.http.HttpTransport;

/** An SSL transport beside a plain one; the key store is made with keytool for the test. */
public class HttpsTransportTest
{
    /**
     * Used as both the store and the key password, and by the client to load the same file as its
     * trust store.
     */
    private static final String PASSWORD = "test-pass";
    private static File dir;
    private static File keys;

    @BeforeClass
    public static void makeKeyStoreAndWebApp() throws Exception {
        dir = Files.createTempDirectory("https").toFile();
        keys = new File(dir, "keys.p12");
        // Runs the keytool of the running JRE to make a self-signed RSA key whose CN matches the
        // host name the client connects to.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        // Draining keytool's merged output keeps it from blocking on a full pipe before waitFor
        // returns.
        p.getInputStream().readAllBytes();
        assertEquals("keytool", 0, p.waitFor());
        try (FileWriter w = new FileWriter(new File(dir, "httpstest.webapp"))) {
            w.write("<webapp><name>httpstest</name><servlet><name>scheme</name>"
                    + "<code>" + SchemeServlet.class.getName() + "</code><servlet-path>/scheme</servlet-path>"
                    + "</servlet></webapp>");
        }
    }

    @AfterClass
    public static void removeFiles() {
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        // The web app's temp directory lies under the example tree, so it is removed separately;
        // File.delete removes it only when it is empty.
        new File(EngineTestSupport.EXAMPLE, "temp/default_host/httpstest").delete();
    }

    private static String config(String password) throws Exception {
        // Adds the web group inside servlet-host and appends a second transport before the closing
        // servlet-engine tag, so the example's plain transport stays first; port 0 lets the system
        // pick a free port, read back later with getPort.
        return EngineTestSupport.exampleConfig()
            .replace("</servlet-host>", "<web-group><name>httpstest</name><root-uri>/https</root-uri>"
                + "<document-root>" + dir + "</document-root><classpath>" + dir + "</classpath></web-group></servlet-host>")
            .replace("</servlet-engine>", "<transport><port>0</port><ssl><key-file>" + keys + "</key-file>"
                + "<key-file-password>" + password + "</key-file-password><key-file-format>PKCS12</key-file-format>"
                + "</ssl></transport></servlet-engine>");
    }

    @Test
    public void servesHttpsBesidePlainHttp() throws Exception {
        ServletEngine engine = EngineTestSupport.start(config(PASSWORD));
        try {
            // Using the server's own key store as the trust store makes the client accept the
            // self-signed certificate.
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keys)) {
                trust.load(in, PASSWORD.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            // Index 1 is the SSL transport that config appends after the example's plain one.
            int sslPort = ((HttpTransport) engine.getTransports().elementAt(1)).getPort();
            try (SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("localhost", sslPort)) {
                s.setSoTimeout(30000);
                OutputStream out = s.getOutputStream();
                out.write("GET /https/scheme HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                Response r = EngineTestSupport.parse(s.getInputStream());
                assertEquals(200, r.status);
                assertEquals("https secure=true", r.body);
            }
            // The same servlet reached through the plain transport must report the http scheme and
            // not secure.
            Response plain = EngineTestSupport.get(engine, "/https/scheme");
            assertEquals("http secure=false", plain.body);
        } finally {
            engine.shutdown();
        }
    }

    @Test
    public void wrongKeyStorePasswordFailsTheStart() throws Exception {
        try {
            // If the start wrongly succeeds, the engine is shut down before fail so it does not
            // stay running.
            EngineTestSupport.start(config("wrong")).shutdown();
            fail("started with a wrong key store password");
        } catch (java.io.IOException e) {
            // The message must name the key store path that could not be opened.
            assertTrue(e.getMessage(), e.getMessage().contains("cannot open key store " + keys));
        }
    }

    /** With SSL and no port set, the transport takes 443 (checked here before it binds: the key store fails). */
    @Test
    public void sslWithoutPortDefaultsTo443() throws Exception {
        SecureSocketLayer ssl = new SecureSocketLayer();
        ssl.setKeyFileName(keys.getPath());
        ssl.setKeyFilePassword("wrong");
        // The model is built directly with SSL on and no port, so the default port comes from the
        // transport itself.
        HTTPTransport model = new HTTPTransport();
        model.setSslEnabled(true);
        model.setSsl(ssl);
        HttpTransport transport = new HttpTransport();
        try {
            transport.initialize(null, model);
            fail("initialized with a wrong key store password");
        } catch (java.io.IOException expected) {
        }
        // Port and scheme are read after the failed initialize, so they must already be set before
        // the key store is opened.
        assertEquals(443, transport.getPort());
        assertEquals("https", transport.getScheme());
    }
}
