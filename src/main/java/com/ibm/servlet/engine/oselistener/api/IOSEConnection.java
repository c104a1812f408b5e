package com.ibm.servlet.engine.oselistener.api;

import java.io.IOException;
import java.util.Properties;

/**
 * One request/response exchange with a front end: the web server plug-in link
 * (NativeServerConnection) or the Java HTTP transport (HttpConnection). The servlet
 * runtime reaches it through an SRPConnection.
 */
public interface IOSEConnection {

    /** Binds the connection to the native service and servlet pointers. */
    public void init(long cservicePtr, long cservletPtr, long logger, boolean isThreadSafe);

    // servlet info (only for a servlet invoke from the plug-in)
    public boolean isServletInvoke();
    public String getServletName();
    public String getServletCode();
    public String getServletCodeBase();
    public Properties getServletInitProperties();
    public Properties getServletExtraParameters();

    // request body and response body
    public int read(byte[] buf, int offset, int length) throws IOException;
    public int read() throws IOException;
    public void write(byte[] buf, int offset, int length) throws IOException;
    public void write(int b) throws IOException;

    // request info
    public int getContentLength();
    public String getContentType();
    public String getProtocol();
    public String getServerName();
    public int getServerPort();
    public String getRemoteHost();
    public String getRemoteAddr();
    public String getScheme();
    public String getMethod();
    public String getRequestURI();
    public String getQueryString();
    public String getRemoteUser();
    public String getAuthType();

    /** Fills nameValues[0] with the header names and nameValues[1] with the values, in matching order. */
    public void getHeaders(String[][] nameValues);
    public String getCookieValue(String name);

    // context and security
    public String getRealPath(String path);
    public String getMimeType(String ext);
    public Object getAttribute(String name);
    public boolean isCredBufAvail();
    public byte[] getCredBuf();
    public boolean isSSL();
    public boolean isThreadSafe();

    // response
    public void prepareForWrite(int statusCode, String statusMessage,
                                String[] respHeaderNames, String[] respHeaderValues,
                                int numRespHeaders);
    public boolean sendError(int errorCode, String reason, String message) throws IOException;
}
