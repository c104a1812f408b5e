/*
 * Parses request heads with HttpRequest from in-memory byte streams; one parser object reads
 * several requests off the same stream in turn, each parse replacing the previous request's
 * fields. Malformed heads must throw HttpException with code 400.
 */
package com.ibm.ws.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** Request head parsing: request line, version code, headers, Content-Length, and 400 for malformed heads. */
public class HttpRequestTest
{
    private static InputStream in(String s) throws IOException {
        return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
    }

    @Test
    public void parsesRequestLineAndHeaders() throws Exception {
        HttpRequest r = new HttpRequest();
        // A leading empty line is skipped, the absolute URI loses its scheme and host, the
        // continuation line starting with a space is joined with one space, and a lower-case
        // content-length is still read.
        InputStream in = in("\r\nPOST http://host:81/a/b%20c?x=1&y=2 HTTP/1.1\r\nHost: host\r\nX-Long: one\r\n two\r\n"
                + "content-length: 3\r\n\r\nabcGET /next HTTP/1.0\r\n\r\n");
        assertTrue(r.parse(in));
        assertEquals("POST", r.getMethod());
        assertEquals("/a/b%20c", r.getRequestURI());
        assertEquals("x=1&y=2", r.getQueryString());
        assertEquals("HTTP/1.1", r.getProtocol());
        // Versions are coded as major times 1000 plus minor: HTTP/1.1 gives 1001, HTTP/1.0 gives
        // 1000.
        assertEquals(1001, r.getVersion());
        assertEquals("one two", r.getHeader("x-long"));
        assertEquals(3, r.getContentLength());
        // Host, X-Long and content-length make three names; the continuation line adds none.
        assertEquals(3, r.getHeaderNames().length);

        // parse stops at the end of the head, so the 3 body bytes are skipped by hand before the
        // next request.
        in.skip(3);
        assertTrue(r.parse(in));
        assertEquals("/next", r.getRequestURI());
        assertNull(r.getQueryString());
        assertEquals(1000, r.getVersion());
        // -1 means no Content-Length header, and zero names shows the first request's headers were
        // cleared.
        assertEquals(-1, r.getContentLength());
        assertEquals(0, r.getHeaderNames().length);
        // A clean end of stream before any request line yields false instead of an exception.
        assertFalse("end of stream before a request", r.parse(in));

        assertTrue(r.parse(in("GET /old\r\n")));
        // A request line without a version is HTTP/0.9, coded as 0 times 1000 plus 9.
        assertEquals(9, r.getVersion());
    }

    @Test
    public void malformedHeadsGive400() throws Exception {
        String[] bad = { "GET\r\n\r\n", "GET / HTTP/1.1 extra\r\n\r\n", "GET / FTP/1.0\r\n\r\n", "GET / HTTP/x.y\r\n\r\n",
                         "GET / HTTP/1.1\r\nno colon\r\n\r\n", "GET / HTTP/1.1\r\nContent-Length: -4\r\n\r\n",
                         "GET / HTTP/1.1\r\nContent-Length: ten\r\n\r\n" };
        for (String head : bad) {
            try {
                new HttpRequest().parse(in(head));
                fail("accepted: " + head);
            } catch (HttpException e) {
                assertEquals(head, 400, e.getCode());
            }
        }
    }
}
