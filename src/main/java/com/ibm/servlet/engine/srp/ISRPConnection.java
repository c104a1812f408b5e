package com.ibm.servlet.engine.srp;

import java.io.IOException;

/**
 * The connection as the servlet request runtime sees it: request fields, headers as parallel
 * name/value arrays, the request body, and the response side.
 */
public interface ISRPConnection {

    public String getMethod();
    public String getRequestURI();
    public String getQueryString();
    public String getProtocol();
    public int getContentLength();
    public String getContentType();
    public String getServerName();
    public int getServerPort();
    public String getRemoteHost();
    public String getRemoteAddr();
    public String getScheme();
    public String getRemoteUser();
    public String getAuthType();
    public String getCookieValue(String name);

    /** Header names; index i pairs with index i of getHeaderValues(). */
    public String[] getHeaderNames();
    public String[] getHeaderValues();

    public Object getAttribute(String name);
    public boolean isSSL();

    /** The SSL session id, or null when the connection has none. */
    public byte[] _getSSLSessionID();

    public int read(byte[] buf, int offset, int length) throws IOException;
    public void write(byte[] buf, int offset, int length) throws IOException;
    public void prepareForWrite(int statusCode, String statusMessage,
                                String[] respHeaderNames, String[] respHeaderValues,
                                int numRespHeaders);
    public boolean sendError(int code, String reason, String message) throws IOException;
}
