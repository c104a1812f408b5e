package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.engine.oselistener.api.IOSEConnection;
import com.ibm.servlet.engine.srp.SRPConnection;
import com.ibm.ws.io.WriteStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * One client connection of the Java HTTP transport. It reads the requests that arrive on its
 * socket one after the other (keep-alive), and offers each to the servlet engine as an
 * IOSEConnection: request fields, body and headers from the parsed HttpRequest, output
 * through its HttpResponse.
 */
public class HttpConnection implements IOSEConnection {
    private static TraceComponent tc = Tr.register(HttpConnection.class.getName(), "HTTP_Transport");
    /** Milliseconds a read may wait, including the wait for the next request on a kept-alive connection. */
    private static final int READ_TIMEOUT = 60 * 1000;

    private HttpTransport transport;
    private Socket socket;
    private InputStream in;
    private WriteStream socketStream = new WriteStream();
    private HttpRequest request = new HttpRequest();
    private HttpResponse response;
    private boolean allowKeepAlive;
    /** Request body bytes not read yet. */
    private int leftToRead;
    private String remoteHost;


    public HttpConnection() {
        response = new HttpResponse(this);
    }


    /** Binds this connection to a newly accepted socket. */
    public void init(HttpTransport transport, Socket socket) throws IOException {
        this.transport = transport;
        this.socket = socket;
        remoteHost = null;
        socket.setTcpNoDelay(transport.getTcpNoDelay());
        socket.setSoTimeout(READ_TIMEOUT);
        in = new BufferedInputStream(socket.getInputStream());
        socketStream.init(new BufferedOutputStream(socket.getOutputStream()));
        response.init(socketStream);
    }


    /** Closes the socket; the connection can then be pooled. */
    synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        transport = null;
        in = null;
    }


    /** Makes the wait for the next request end, so the connection closes after its current answer. */
    synchronized void shutdownInput() {
        try {
            if (socket != null)
                socket.shutdownInput();
        } catch (IOException ignored) {
        }
    }


    public HttpRequest getHttpRequest() {
        return request;
    }


    public HttpResponse getHttpResponse() {
        return response;
    }


    public boolean getAllowKeepAlive() {
        return allowKeepAlive;
    }


    public void setAllowKeepAlive(boolean allow) {
        allowKeepAlive = allow;
    }


    /** True if the response must say "Connection: close". */
    public boolean shouldSignalClose() {
        return ! allowKeepAlive;
    }


    /**
     * Reads the next request. A malformed request is answered with 400.
     *
     * @return false if there is no request to serve and the connection should close.
     */
    boolean readRequest() throws IOException {
        allowKeepAlive = false;
        leftToRead = 0;
        try {
            if (! request.parse(in))
                return false;
        } catch (HttpException e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "bad request: " + e.getMessage());
            response.start();
            response.sendError(e);
            return false;
        }
        if (tc.isDebugEnabled())
            Tr.debug(tc, "request: " + request.getMethod() + " " + request.getRequestURI());

        int length = request.getContentLength();
        leftToRead = length > 0 ? length : 0;

        // HTTP/1.1 keeps the connection unless the client says close. A body without a
        // Content-Length (e.g. chunked) can't be skipped, so the connection closes after it.
        String connection = request.getHeader("Connection");
        allowKeepAlive = request.getVersion() >= 1001
            && (connection == null || connection.toLowerCase().indexOf("close") < 0)
            && request.getHeader("Transfer-Encoding") == null;

        if (request.getVersion() >= 1001 && "100-continue".equalsIgnoreCase(request.getHeader("Expect")))
            response.sendContinue();
        return true;
    }


    /**
     * Skips what the application left of the request body.
     *
     * @return true if the connection can take another request.
     */
    boolean endRequest() {
        try {
            while (leftToRead > 0) {
                long n = in.skip(leftToRead);
                if (n <= 0) {
                    if (in.read() < 0)
                        return false;
                    n = 1;
                }
                leftToRead -= n;
            }
        } catch (IOException e) {
            return false;
        }
        return allowKeepAlive;
    }

    // -----------------------------------------------------------------------
    // IOSEConnection
    // -----------------------------------------------------------------------

    /** Native connections only; an HTTP connection is bound by init(HttpTransport, Socket). */
    public void init(long cservicePtr, long cservletPtr, long logger, boolean isThreadSafe) {
        throw new UnsupportedOperationException("not a native connection");
    }

    public boolean isServletInvoke()               { return false; }
    public String getServletName()                 { return null; }
    public String getServletCode()                 { return null; }
    public String getServletCodeBase()             { return null; }
    public Properties getServletInitProperties()   { return new Properties(); }
    public Properties getServletExtraParameters()  { return new Properties(); }


    /** Reads the request body, never past its Content-Length; -1 at its end. */
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (leftToRead <= 0)
            return -1;
        if (length > leftToRead)
            length = leftToRead;
        int n = in.read(buf, offset, length);
        if (n < 0)
            throw new java.io.EOFException("connection closed in request body");
        leftToRead -= n;
        return n;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
    }

    public void write(byte[] buf, int offset, int length) throws IOException {
        response.getOutputStream().write(buf, offset, length);
    }

    public void write(int b) throws IOException {
        response.getOutputStream().write(b);
    }


    public int getContentLength() {
        return request.getContentLength();
    }

    public String getContentType() {
        return request.getHeader("Content-Type");
    }

    public String getProtocol() {
        return request.getProtocol();
    }

    /** The host named by the Host header, else the local address the request came in on. */
    public String getServerName() {
        String host = request.getHeader("Host");
        if (host != null && host.length() > 0) {
            int colon = host.lastIndexOf(':');
            return (colon > host.lastIndexOf(']')) ? host.substring(0, colon) : host;
        }
        return socket.getLocalAddress().getHostName();
    }

    /** The port named by the Host header (default for the scheme), else the local port. */
    public int getServerPort() {
        String host = request.getHeader("Host");
        if (host != null && host.length() > 0) {
            int colon = host.lastIndexOf(':');
            if (colon > host.lastIndexOf(']')) {
                try {
                    return Integer.parseInt(host.substring(colon + 1));
                } catch (NumberFormatException e) {
                }
            }
            return transport.isSecure() ? 443 : 80;
        }
        return socket.getLocalPort();
    }

    public String getRemoteHost() {
        if (remoteHost == null)
            remoteHost = socket.getInetAddress().getHostName();
        return remoteHost;
    }

    public String getRemoteAddr() {
        return socket.getInetAddress().getHostAddress();
    }

    public String getScheme() {
        return transport.getScheme();
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getRequestURI() {
        return request.getRequestURI();
    }

    public String getQueryString() {
        return request.getQueryString();
    }

    /** No front end authenticates for this transport. */
    public String getRemoteUser() {
        return null;
    }

    public String getAuthType() {
        return null;
    }

    public void getHeaders(String[][] nameValues) {
        nameValues[0] = request.getHeaderNames();
        nameValues[1] = request.getHeaderValues();
    }

    /** The value of the first cookie with this name in the Cookie headers, or null. */
    public String getCookieValue(String name) {
        if (name == null)
            throw new NullPointerException("Error: null cookie name.");
        String[] names = request.getHeaderNames();
        String[] values = request.getHeaderValues();
        for (int i = 0; i < names.length; i++) {
            if (! names[i].equalsIgnoreCase("Cookie"))
                continue;
            String[] cookies = values[i].split("[;,]");
            for (int j = 0; j < cookies.length; j++) {
                int eq = cookies[j].indexOf('=');
                if (eq > 0 && cookies[j].substring(0, eq).trim().equals(name)) {
                    String value = cookies[j].substring(eq + 1).trim();
                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    return value;
                }
            }
        }
        return null;
    }

    public String getRealPath(String path) {
        return path;
    }

    /** No web server supplies MIME types here; the engine uses its own. */
    public String getMimeType(String ext) {
        return null;
    }

    /**
     * The SSL attributes: javax.net.ssl.cipher_suite (String), javax.net.ssl.peer_certificates
     * (X509Certificate[], null without client authentication) and the session id
     * (SRPConnection.SSL_SESSION_ID, byte[]). Null for anything else or a plain connection.
     */
    public Object getAttribute(String name) {
        if (! isSSL())
            return null;
        SSLSession session = ((SSLSocket) socket).getSession();
        if (name.equals("javax.net.ssl.cipher_suite"))
            return session.getCipherSuite();
        if (name.equals(SRPConnection.SSL_SESSION_ID))
            return session.getId();
        if (name.equals("javax.net.ssl.peer_certificates")) {
            try {
                Certificate[] chain = session.getPeerCertificates();
                X509Certificate[] certs = new X509Certificate[chain.length];
                for (int i = 0; i < chain.length; i++)
                    certs[i] = (X509Certificate) chain[i];
                return certs;
            } catch (SSLPeerUnverifiedException e) {
                return null;
            }
        }
        return null;
    }

    public boolean isCredBufAvail() {
        return false;
    }

    public byte[] getCredBuf() {
        return null;
    }

    public boolean isSSL() {
        return socket instanceof SSLSocket;
    }

    public boolean isThreadSafe() {
        return true;
    }


    /** Sets the status and adds the headers of the response about to be written. */
    public void prepareForWrite(int statusCode, String statusMessage,
                                String[] respHeaderNames, String[] respHeaderValues,
                                int numRespHeaders) {
        response.setStatus(statusCode);
        response.setReason(statusMessage);
        for (int i = 0; i < numRespHeaders; i++)
            response.addHeader(respHeaderNames[i], respHeaderValues[i]);
    }


    /**
     * Sends an error page and ends the response; the connection closes after it.
     *
     * @return false if the response was already committed.
     */
    public boolean sendError(int errorCode, String reason, String message) throws IOException {
        try {
            response.sendError(new HttpException(errorCode, reason));
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
