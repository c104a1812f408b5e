/*
 * Each Request passed to open is stored in a concurrent map under a key from an atomic counter
 * starting at 1, and that key is the connection pointer. Each connection method looks the Request
 * up by its pointer and throws IllegalStateException after close or for an unknown pointer. The
 * logger argument is ignored throughout.
 */
package com.ibm.servlet.engine.oselistener.plugin;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the web server plug-in that talks to the engine through NativeServerConnection's native
 * methods. The native library (stubs/src/main/c/oseplugin.c) forwards each native method here. A caller
 * hands in a Request (method, URI, headers, body); its number is the "connection pointer" the engine
 * gets, and the status, headers and body the engine writes back are collected on the same Request.
 */
public class OSEPluginStandIn
{
    public static final String LIBRARY = "oseplugin";

    /** One request as the web server received it, and the answer the engine wrote back. */
    public static class Request
    {
        public String method = "GET", uri = "/", queryString, protocol = "HTTP/1.1", scheme = "http";
        public String serverName = "localhost", remoteHost = "localhost", remoteAddr = "127.0.0.1";
        public String remoteUser, authType, contentType, cipher;
        public int serverPort = 80;
        public String[] headerNames = new String[0], headerValues = new String[0];
        public byte[] body = new byte[0], cert, credentials;
        /** The Content-Length the web server reports; -1 means the body's length. */
        public int contentLength = -1;
        /** When set, the client has gone away: every write fails with the plug-in's client-closed status. */
        public boolean clientClosed;
        int readPos;

        public int status;
        public String statusMessage;
        public String[] responseHeaderNames = new String[0], responseHeaderValues = new String[0];
        public final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();

        public String responseHeader(String name) {
            for (int i = 0; i < responseHeaderNames.length; i++)
                if (responseHeaderNames[i].equalsIgnoreCase(name)) return responseHeaderValues[i];
            return null;
        }
    }

    /** The write status the plug-in reports when the client closed the connection. */
    public static final int CLIENT_CLOSED = -1;

    private static final Map<Long, Request> requests = new ConcurrentHashMap<Long, Request>();
    private static final AtomicLong nextKey = new AtomicLong(1);

    /** Registers a request and returns its connection pointer. */
    public static long open(Request r) {
        long key = nextKey.getAndIncrement();
        requests.put(key, r);
        return key;
    }

    public static void close(long connectionPtr) {
        requests.remove(connectionPtr);
    }

    private static Request r(long ptr) {
        Request r = requests.get(ptr);
        if (r == null) throw new IllegalStateException("no request " + ptr);
        return r;
    }

    static int nativeRead(long logger, long c, byte[] buf, int off, int len) {
        Request r = r(c);
        // Once the body is fully read this returns 0, not -1. contentLength only changes what
        // nativeGetContentLength reports, not how many bytes can be read.
        int n = Math.max(0, Math.min(len, r.body.length - r.readPos));
        System.arraycopy(r.body, r.readPos, buf, off, n);
        r.readPos += n;
        return n;
    }

    static int nativeWrite(long logger, long c, byte[] buf, int off, int len) {
        Request r = r(c);
        if (r.clientClosed) return CLIENT_CLOSED;
        r.responseBody.write(buf, off, len);
        return len;
    }

    static int nativeGetContentLength(long logger, long c) {
        Request r = r(c);
        return r.contentLength < 0 ? r.body.length : r.contentLength;
    }
    static String nativeGetContentType(long logger, long c) { return r(c).contentType; }
    static String nativeGetProtocol(long logger, long c) { return r(c).protocol; }
    static String nativeGetServerName(long logger, long c) { return r(c).serverName; }
    static int nativeGetServerPort(long logger, long c) { return r(c).serverPort; }
    static String nativeGetRemoteHost(long logger, long c) { return r(c).remoteHost; }
    static String nativeGetRemoteAddr(long logger, long c) { return r(c).remoteAddr; }
    static String nativeGetScheme(long logger, long c) { return r(c).scheme; }
    static String nativeGetMethod(long logger, long c) { return r(c).method; }
    static String nativeGetRequestURI(long logger, long c) { return r(c).uri; }
    static String nativeGetQueryString(long logger, long c) { return r(c).queryString; }
    static String nativeGetRemoteUser(long logger, long c) { return r(c).remoteUser; }
    static String nativeGetAuthType(long logger, long c) { return r(c).authType; }

    static boolean nativeSendError(long logger, long c, int code, String reason, String message) {
        Request r = r(c);
        r.status = code;
        r.statusMessage = reason;
        byte[] b = message.getBytes();
        r.responseBody.write(b, 0, b.length);
        return true;
    }

    static void nativePrepareForWrite(long logger, long c, int status, String message, String[] names, String[] values, int n) {
        Request r = r(c);
        r.status = status;
        r.statusMessage = message;
        // Arrays.copyOf keeps the first n names and values, and pads with nulls when n exceeds the
        // array's length.
        r.responseHeaderNames = java.util.Arrays.copyOf(names, n);
        r.responseHeaderValues = java.util.Arrays.copyOf(values, n);
    }

    static int nativeGetNumHeaders(long logger, long c) { return r(c).headerNames.length; }

    static void nativeGetHeaders(long logger, long c, String[] names, String[] values) {
        Request r = r(c);
        int n = Math.min(names.length, r.headerNames.length);
        System.arraycopy(r.headerNames, 0, names, 0, n);
        System.arraycopy(r.headerValues, 0, values, 0, n);
    }

    static String nativeGetCookieValue(long logger, long c, String name) {
        Request r = r(c);
        for (int i = 0; i < r.headerNames.length; i++) {
            if (!r.headerNames[i].equalsIgnoreCase("Cookie")) continue;
            for (String part : r.headerValues[i].split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    static boolean nativeGetIsSSL(long logger, long c) { return "https".equals(r(c).scheme); }
    static int nativeGetSSLCertLen(long logger, long c) { return r(c).cert == null ? 0 : r(c).cert.length; }
    static String nativeGetSSLCipher(long logger, long c) { return r(c).cipher; }
    static int nativeGetCredBufLen(long logger, long c) { return r(c).credentials == null ? 0 : r(c).credentials.length; }

    static boolean nativeGetSSLCert(long logger, long c, byte[] buf) {
        byte[] cert = r(c).cert;
        if (cert == null) return false;
        System.arraycopy(cert, 0, buf, 0, Math.min(buf.length, cert.length));
        return true;
    }

    static int nativeGetCredBuf(long logger, long c, byte[] buf) {
        byte[] cred = r(c).credentials;
        if (cred == null) return 0;
        int n = Math.min(buf.length, cred.length);
        System.arraycopy(cred, 0, buf, 0, n);
        return n;
    }

    // A request through the plug-in's servlet-invoke path is not made by this stand-in: servlet info pointers are 0.
    static String nativeGetServletName(long logger, long s) { return null; }
    static String nativeGetServletCode(long logger, long s) { return null; }
    static String nativeGetServletCodeBase(long logger, long s) { return null; }
    static int nativeGetNumInitProps(long logger, long s) { return 0; }
    static boolean nativeGetInitProps(long logger, long s, String[] names, String[] values) { return false; }
    static int nativeGetNumExtraParams(long logger, long s) { return 0; }
    static boolean nativeGetExtraParams(long logger, long s, String[] names, String[] values) { return false; }
}
