package com.ibm.ws.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One parsed HTTP request head: the request line and the headers. The version is encoded
 * as major * 1000 + minor, so HTTP/1.0 is 1000, HTTP/1.1 is 1001, and a request line
 * without a version (HTTP/0.9) gives 9.
 */
public class HttpRequest {
    private String method;
    private String requestURI;
    private String queryString;
    private String protocol;
    private int version;
    private int contentLength;
    private ArrayList headerKeys = new ArrayList();
    private ArrayList headerValues = new ArrayList();
    private StringBuffer line = new StringBuffer();


    private void reset() {
        method = null;
        requestURI = null;
        queryString = null;
        protocol = null;
        // An error found before the version is known is answered as HTTP/1.0.
        version = 1000;
        contentLength = -1;
        headerKeys.clear();
        headerValues.clear();
    }


    /**
     * Reads the next request head from the stream.
     *
     * @return false if the stream ended before a request line started.
     * @exception HttpException (400) for a malformed request.
     */
    boolean parse(InputStream in) throws IOException {
        reset();

        // Empty lines before the request line are skipped.
        String requestLine;
        do {
            requestLine = readLine(in, true);
            if (requestLine == null)
                return false;
        } while (requestLine.length() == 0);

        String[] parts = requestLine.trim().split("[ \t]+");
        if (parts.length < 2 || parts.length > 3)
            throw new HttpException(400, "Bad request line");
        method = parts[0];
        String uri = parts[1];
        if (parts.length == 2) {
            protocol = "HTTP/0.9";
            version = 9;
        } else {
            protocol = parts[2];
            version = parseVersion(protocol);
        }

        // An absolute URI (http://host:port/path) is cut down to its path.
        int scheme = uri.indexOf("://");
        if (scheme > 0 && ! uri.startsWith("/")) {
            int slash = uri.indexOf('/', scheme + 3);
            uri = slash < 0 ? "/" : uri.substring(slash);
        }
        int q = uri.indexOf('?');
        if (q >= 0) {
            queryString = uri.substring(q + 1);
            uri = uri.substring(0, q);
        }
        requestURI = uri;

        if (version < 1000)
            return true;

        // Header lines up to the empty line; a line starting with white space continues the
        // previous header's value.
        for (String h = readLine(in, false); h.length() != 0; h = readLine(in, false)) {
            char c = h.charAt(0);
            if ((c == ' ' || c == '\t') && ! headerValues.isEmpty()) {
                int last = headerValues.size() - 1;
                headerValues.set(last, headerValues.get(last) + " " + h.trim());
                continue;
            }
            int colon = h.indexOf(':');
            if (colon <= 0)
                throw new HttpException(400, "Bad header line");
            headerKeys.add(h.substring(0, colon).trim());
            headerValues.add(h.substring(colon + 1).trim());
        }

        String length = getHeader("Content-Length");
        if (length != null) {
            try {
                contentLength = Integer.parseInt(length);
            } catch (NumberFormatException e) {
                contentLength = -1;
            }
            if (contentLength < 0)
                throw new HttpException(400, "Bad Content-Length");
        }
        return true;
    }


    private static int parseVersion(String protocol) throws HttpException {
        int dot = protocol.indexOf('.');
        if (! protocol.startsWith("HTTP/") || dot < 0)
            throw new HttpException(400, "Bad HTTP version");
        try {
            return Integer.parseInt(protocol.substring(5, dot)) * 1000
                + Integer.parseInt(protocol.substring(dot + 1));
        } catch (NumberFormatException e) {
            throw new HttpException(400, "Bad HTTP version");
        }
    }


    /**
     * Reads one line (ISO-8859-1) without its CR LF. At end of stream, returns null if
     * nothing was read and eofAllowed is set; otherwise throws an IOException.
     */
    private String readLine(InputStream in, boolean eofAllowed) throws IOException {
        line.setLength(0);
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                if (eofAllowed && line.length() == 0)
                    return null;
                throw new java.io.EOFException("connection closed in request head");
            }
            line.append((char) c);
        }
        int len = line.length();
        if (len > 0 && line.charAt(len - 1) == '\r')
            line.setLength(len - 1);
        return line.toString();
    }


    public String getMethod() {
        return method;
    }

    /** The request path, still URL-encoded, without the query string. */
    public String getRequestURI() {
        return requestURI;
    }

    public String getQueryString() {
        return queryString;
    }

    /** The protocol as given on the request line, e.g. "HTTP/1.1". */
    public String getProtocol() {
        return protocol;
    }

    public int getVersion() {
        return version;
    }

    /** The Content-Length header, or -1 if there is none. */
    public int getContentLength() {
        return contentLength;
    }

    /** The first value of the named header (any case), or null. */
    public String getHeader(String name) {
        for (int i = 0; i < headerKeys.size(); i++) {
            if (((String) headerKeys.get(i)).equalsIgnoreCase(name))
                return (String) headerValues.get(i);
        }
        return null;
    }

    public String[] getHeaderNames() {
        return (String[]) headerKeys.toArray(new String[headerKeys.size()]);
    }

    public String[] getHeaderValues() {
        return (String[]) headerValues.toArray(new String[headerValues.size()]);
    }
}
