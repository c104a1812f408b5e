/*
 * Wraps one IOSEConnection so the servlet runtime can use it as an ISRPConnection. Almost every
 * method forwards straight to the connection on each call. Only the headers are cached:
 * loadHeaders fetches them once into two parallel arrays that getHeaderNames, getHeaderValues and
 * getHeaderDirect share. The SSL session id is read from a connection attribute, and only when the
 * connection reports SSL.
 */
package com.ibm.servlet.engine.srp;

import com.ibm.servlet.engine.oselistener.api.IOSEConnection;
import com.ibm.servlet.engine.srt.SRTServletRequest;

import java.io.IOException;

/**
 * Adapts one IOSEConnection (plug-in link or Java HTTP transport) to the servlet runtime.
 * The headers are fetched from the connection once, on first use.
 */
public class SRPConnection implements ISRPConnection {

    /** Connection attribute holding the SSL session id as a byte[]. */
    public static final String SSL_SESSION_ID = "javax.net.ssl.session_id";

    private IOSEConnection conn;
    /**
     * Null until loadHeaders runs and never null after that, so null marks headers not yet
     * fetched.
     */
    private String[] headerNames;
    private String[] headerValues;


    public SRPConnection(IOSEConnection conn) {
        this.conn = conn;
    }


    /**
     * Asks the connection once for both arrays and replaces a missing row with an empty array, so
     * callers can loop without null checks and an empty header set still counts as loaded. Values
     * are stored before names because a non-null headerNames is what tells later calls that both
     * are ready.
     */
    private void loadHeaders() {
        if (headerNames == null) {
            String[][] nameValues = new String[2][];
            conn.getHeaders(nameValues);
            headerValues = nameValues[1] != null ? nameValues[1] : new String[0];
            headerNames = nameValues[0] != null ? nameValues[0] : new String[0];
        }
    }


    public String[] getHeaderNames() {
        loadHeaders();
        return headerNames;
    }


    public String[] getHeaderValues() {
        loadHeaders();
        return headerValues;
    }


    /** Returns the first value of the named header (any case), or null. */
    public String getHeaderDirect(String name, SRTServletRequest req) {
        loadHeaders();
        // Linear scan with a case-insensitive match where the first hit wins: with names Host,
        // Accept, accept and a request for ACCEPT, the value at index 1 is returned.
        for (int i = 0; i < headerNames.length; i++) {
            if (headerNames[i] != null && headerNames[i].equalsIgnoreCase(name))
                return headerValues[i];
        }
        return null;
    }


    public byte[] _getSSLSessionID() {
        if (!conn.isSSL())
            return null;
        Object id = conn.getAttribute(SSL_SESSION_ID);
        // An attribute that is missing or is not a byte[] gives null rather than a cast failure.
        return (id instanceof byte[]) ? (byte[]) id : null;
    }


    /**
     * These forward on every call, so each answer comes fresh from the connection.
     */
    public String getMethod()        { return conn.getMethod(); }
    public String getRequestURI()    { return conn.getRequestURI(); }
    public String getQueryString()   { return conn.getQueryString(); }
    public String getProtocol()      { return conn.getProtocol(); }
    public int getContentLength()    { return conn.getContentLength(); }
    public String getContentType()   { return conn.getContentType(); }
    public String getServerName()    { return conn.getServerName(); }
    public int getServerPort()       { return conn.getServerPort(); }
    public String getRemoteHost()    { return conn.getRemoteHost(); }
    public String getRemoteAddr()    { return conn.getRemoteAddr(); }
    public String getScheme()        { return conn.getScheme(); }
    public String getRemoteUser()    { return conn.getRemoteUser(); }
    public String getAuthType()      { return conn.getAuthType(); }
    public boolean isSSL()           { return conn.isSSL(); }

    public String getCookieValue(String name) {
        return conn.getCookieValue(name);
    }

    public Object getAttribute(String name) {
        return conn.getAttribute(name);
    }

    public int read(byte[] buf, int offset, int length) throws IOException {
        return conn.read(buf, offset, length);
    }

    public void write(byte[] buf, int offset, int length) throws IOException {
        conn.write(buf, offset, length);
    }

    public void prepareForWrite(int statusCode, String statusMessage,
                                String[] respHeaderNames, String[] respHeaderValues,
                                int numRespHeaders) {
        conn.prepareForWrite(statusCode, statusMessage, respHeaderNames, respHeaderValues, numRespHeaders);
    }

    public boolean sendError(int code, String reason, String message) throws IOException {
        return conn.sendError(code, reason, message);
    }
}
