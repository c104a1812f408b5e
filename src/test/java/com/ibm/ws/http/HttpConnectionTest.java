/*
 * Drives the example engine's HTTP transport over raw sockets, writing request bytes verbatim and
 * reading until the server closes, so that connection persistence, body framing and error replies
 * can be checked on the wire. The class rule shares one running engine across the tests; the
 * shutdown test starts its own engine, because stopping the shared one would break the other
 * tests.
 */
package com.ibm.ws.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.ClassRule;
import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.Response;
import com.ibm.servlet.engine.ServletEngine;

/** Keep-alive, body framing and errors of the HTTP transport, against the example engine. */
public class HttpConnectionTest
{
    @ClassRule
    public static final EngineTestSupport.ExampleEngine example = new EngineTestSupport.ExampleEngine();

    /** Sends the raw text and returns everything the server writes until it closes. */
    private static String exchange(String raw) throws Exception {
        try (Socket s = new Socket("localhost", EngineTestSupport.port(example.engine))) {
            // Reading stops only at end of stream, so every exchange must end with the server
            // closing; the 30 second timeout keeps a test from hanging if it does not.
            s.setSoTimeout(30000);
            // ISO-8859-1 maps each char to one byte, so the raw text reaches the socket unchanged.
            s.getOutputStream().write(raw.getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return out.toString("ISO-8859-1");
        }
    }

    @Test
    public void http11KeepsTheConnectionAndSkipsAnUnreadBody() throws Exception {
        // The first request has a 5-byte body the echo servlet does not read; the second request
        // parses only if the server skips those bytes first, and its Connection: close lets
        // exchange return.
        String text = exchange("GET /examples/echo?msg=a HTTP/1.1\r\nHost: x\r\nContent-Length: 5\r\n\r\nxxxxx"
                + "GET /examples/echo?msg=b HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        // Searching from index 1 passes over the status line at position 0 and finds the start of
        // the second response.
        int second = text.indexOf("HTTP/1.1 200 ", 1);
        assertTrue(text, text.startsWith("HTTP/1.1 200 ") && second > 0);
        String first = text.substring(0, second);
        // The first answer must carry a Content-Length and no close, which is what lets the
        // connection stay open for the second request.
        assertTrue(first, first.contains("msg: a") && first.contains("Content-Length: ") && !first.contains("Connection: close"));
        assertTrue(text, text.substring(second).contains("Connection: close") && text.substring(second).contains("msg: b"));
    }

    @Test
    public void http10ClosesAfterOneAnswer() throws Exception {
        // An HTTP/1.0 request without keep-alive gets one answer and a close, so the second
        // request is never answered.
        String text = exchange("GET /examples/echo?msg=a HTTP/1.0\r\n\r\nGET /examples/echo?msg=b HTTP/1.0\r\n\r\n");
        assertTrue(text, text.startsWith("HTTP/1.0 200 ") && text.contains("Connection: close"));
        assertFalse(text, text.contains("msg: b"));
    }

    @Test
    public void unknownLengthIsChunkedFor11AndSentAsIsFor10() throws Exception {
        StringBuilder msg = new StringBuilder();
        while (msg.length() < 10000) msg.append("0123456789");
        // Over HTTP/1.1 this 10000-character echo comes chunked with no Content-Length; the echo
        // line may end in LF or CRLF, so both are accepted.
        Response r = EngineTestSupport.get(example.engine, "/examples/echo?msg=" + msg);
        assertEquals("chunked", r.header("Transfer-Encoding"));
        assertNull(r.header("Content-Length"));
        assertTrue(r.body.contains("msg: " + msg + "\n") || r.body.contains("msg: " + msg + "\r\n"));

        // Over HTTP/1.0 there is no chunking, so the head carries neither framing header and the
        // body simply runs until the close.
        String text = exchange("GET /examples/echo?msg=" + msg + " HTTP/1.0\r\n\r\n");
        String head = text.substring(0, text.indexOf("\r\n\r\n"));
        assertFalse(head, head.contains("Transfer-Encoding") || head.contains("Content-Length"));
        assertTrue(text.contains("msg: " + msg));
    }

    @Test
    public void shutdownEndsAKeptAliveConnection() throws Exception {
        // A separate engine, so shutting it down leaves the class rule's engine running for the
        // other tests.
        ServletEngine own = EngineTestSupport.start(EngineTestSupport.exampleConfig());
        try (Socket s = new Socket("localhost", EngineTestSupport.port(own))) {
            s.setSoTimeout(10000);
            s.getOutputStream().write("GET /examples/echo HTTP/1.1\r\nHost: x\r\n\r\n".getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            StringBuilder text = new StringBuilder();
            // Reads byte by byte up to the end of the echo output, so the whole response is in
            // while the kept-alive connection is still open and idle.
            while (!text.toString().endsWith("X-Echo: null\n") && !text.toString().endsWith("X-Echo: null\r\n"))
                text.append((char) in.read());
            own.shutdown();
            // End of stream shows that shutdown closed the idle connection rather than leaving it
            // waiting for another request.
            assertEquals(-1, in.read());
        } finally {
            // Runs even when a read or an assertion fails, so the engine does not outlive the
            // test.
            own.shutdown();
        }
    }

    @Test
    public void continueBeforeTheBodyAnd400ForABadRequest() throws Exception {
        String text = exchange("POST /examples/echo HTTP/1.1\r\nHost: x\r\nExpect: 100-continue\r\nContent-Length: 2\r\n"
                + "Connection: close\r\n\r\nhi");
        // The interim 100 Continue with its empty head must come before the final response, and
        // the echoed body shows the two bytes were read after it.
        assertTrue(text, text.startsWith("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 ") && text.contains("body: hi"));

        text = exchange("NONSENSE\r\n\r\n");
        // A request line with no URI or version is answered in HTTP/1.0 form and the connection is
        // closed after the 400.
        assertTrue(text, text.startsWith("HTTP/1.0 400 ") && text.contains("Connection: close"));
    }
}
