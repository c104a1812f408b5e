package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.io.WriteStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/** WebSphere HTTP response implementation. */
public class HttpResponse {
    /**
     * Trace component shared by all responses; the debug and entry checks below keep argument
     * arrays from being built when tracing is off.
     */
    private static TraceComponent tc = Tr.register(HttpResponse.class.getName(), "HTTP_Transport");
    protected HttpConnection connection;
    protected WriteStream outStream;
    protected ResponseStream responseStream;
    protected int status;
    protected String reason;
    /**
     * Parallel lists: index i of headerKeys pairs with index i of headerValues, and addHeader
     * always adds to both. Duplicate keys are kept and all written.
     */
    protected ArrayList headerKeys;
    protected ArrayList headerValues;
    /**
     * True if we've written headers, prevents changing anything about
     * the response.
     */
    protected boolean headersWritten;
    /**
     * True if we've closed this response, prevents closing twice.
     */
    protected boolean isClosed;


    /** Initialize by connection */
    public HttpResponse(HttpConnection connection) {
        headerKeys = new ArrayList();
        headerValues = new ArrayList();
        this.connection = connection;
        outStream = new WriteStream();
        responseStream = new ResponseStream();
    }


    /** Initialize by socket stream */
    public void init(WriteStream stream) {
        // The response stream is bound to the socket stream first, and outStream then writes into
        // it, so everything printed passes through responseStream.
        responseStream.init(this, stream);
        outStream.init(responseStream);
    }


    /** Start processing this response. */
    public void start() {
        // set the default response state
        status = 200;
        // A null reason makes getReason fall back to the status table.
        reason = null;

        // open the response stream
        responseStream.start();

        // reset the headers written and closed flags
        headersWritten = false;
        // Resetting these flags lets the same object serve another response after finish.
        isClosed = false;
    }

    // -----------------------------------------------------------------------
    // Writing a response
    // -----------------------------------------------------------------------

    /** Finishes response processing, will flush and close the response buffer. */
    public void finish(boolean discard) throws IOException {
        try {
            // The flag is set before flushing, so a second call, or a call after a failed flush,
            // does nothing.
            if (!isClosed) {
                // Flush the output stream; this will flush any headers
                // and data to the response stream.  We then
                // tell the response stream to flush and finish.

                isClosed = true;
                // Flushing is off while outStream drains its buffer into the response stream and
                // back on before finish. The first argument to finish is true when keep-alive
                // isn't allowed.
                responseStream.setFlush(false);
                outStream.flush();

                responseStream.setFlush(true);
                responseStream.finish(!connection.getAllowKeepAlive(), discard);
            }
        } finally {
            // Headers are dropped even if the flush throws or the response was already closed.
            headerKeys.clear();
            headerValues.clear();
        }
    }


    /** Sets the status code for this response. */
    public void setStatus(int status) {
        this.status = status;
    }


    /** Gets the status code for this response.  The default is OK (200). */
    public int getStatus() {
        return status;
    }


    /** Sets the reason for this response.  The reason is appended to the 
     * status code. */
    public void setReason(String reason) {
        this.reason = reason;
    }


    /** Gets the reason for this response.  If set by <code>setReason</code>, 
     * this is the reason, otherwise we return the reason based on the
     * status code. */
    public String getReason() {
        if (reason != null)
            return reason;
        // Codes missing from the table give "Unknown".
        return StatusMessage.get(status);
    }

    // -----------------------------------------------------------------------


    /** Sends the 100 Continue response to a client prior to sending a 
     * request body.  This method simply delegates to the response stream.
     */
    public void sendContinue()
        throws IOException
    {
        responseStream.sendContinue();
        if (tc.isDebugEnabled())
            Tr.debug(tc, "sendContinue");
    }


    // -----------------------------------------------------------------------


    /** Sends an error response to the client using the specified status code 
     * and descriptive message.  The response stream is reset and it is
     * marked as no longer keep-alive.
     *
     * If the message is <code>null</code>, then a standard message for
     * the status code is automatically generated.  An HTML document
     * is always generated.
     */
    public void sendError(HttpException e)
        throws IOException
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "sendError", e);

        // The buffer is cleared before the check; once output is committed the error page can't
        // replace it and the caller gets IllegalStateException.
        responseStream.clear();
        if (responseStream.isCommitted())
            throw new IllegalStateException("Response can't be sent");

        setStatus(e.getCode());
        // A null message leaves reason null, so getReason supplies the standard phrase for the
        // code.
        setReason(e.getMessage());
        try {
            addHeader("Content-Type", "text/html");
            outStream.print("<HTML><TITLE>");
            outStream.print(status);
            outStream.print(' ');
            outStream.print(getReason());
            outStream.print("</TITLE><BODY><h1>");
            outStream.print(status);
            outStream.print(' ');
            outStream.print(getReason());
            outStream.print("</h1></BODY></HTML>");
        } catch (Exception ignored) {
            // Failures while building the page are only logged, so keep-alive is still turned off
            // and finish still runs.
            Tr.error(tc, "error sending error", ignored);
        }
        // Must come before finish, which reads this flag to decide whether to close.
        connection.setAllowKeepAlive(false);
        finish(true);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "sendError");
    }

    // -----------------------------------------------------------------------


    /** Adds the specified header to the header collection. */
    public void addHeader(String key, String value) {
        headerKeys.add(key);
        headerValues.add(value);
        if (tc.isDebugEnabled())
            Tr.debug(tc, "addHeader", new Object[] {key, value});
    }

    // ---------------------------------------------------------------------


    /** Gets the output stream that can be used to send a response back
     * to the client.
     */
    public OutputStream getOutputStream()
        throws IOException
    {
        return outStream;
    }

    public WriteStream getStream() {
        return outStream;
    }

    public PrintWriter getWriter()
        throws IOException
    {
        return outStream.getPrintWriter();
    }

    // -----------------------------------------------------------------------
    // Writing headers
    // -----------------------------------------------------------------------

    /**
     * This method is called when we want to write the response headers.
     * The output is written back to the client using the specified output
     * stream.  It writes all added headers.<p>
     *
     * It also adds a Server header and a Content-Length header if they
     * are missing and the length is known.<p>
     *
     * If the HTTP version is 1.1, then we either make sure the content
     * length is set or we mark the connection as chunking.
     *
     * @return True if the connection will be chunking, otherwise false.
     */
    boolean writeHeaders(WriteStream stream, int length)
        throws IOException
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "writeHeaders", new Integer(length));

        // Get the HTTP version: 1.0=1000, 1.1=1001.
        HttpRequest request = connection.getHttpRequest();
        // Versions are encoded as 1000 for 1.0 and 1001 for 1.1; anything lower is treated as
        // HTTP/0.9.
        final int version = request.getVersion();

        // If the response is for the old HTTP/0.9, then ignore the headers
        // that are output.
        if (version < 1000)
            return false;

        // Not set for HTTP/0.9, which returns before this line.
        headersWritten = true;

        // If this is for a Head request, then make sure there isn't any
        // data written back to the client.
        String method = request.getMethod();
        // Only a successful HEAD has its body suppressed and its length forced to 0.
        if (status == 200 && method != null && method.equals("HEAD")) {
            length = 0;
            responseStream.setHead();
        }

        // Write headers for HTTP/1.0 and greater.
        stream.print(version >= 1001? "HTTP/1.1 ": "HTTP/1.0 ");
        // Writes exactly three digits, so the code must be 100 to 999; for example, 404 gives '4',
        // '0', '4'.
        stream.write(status / 100 + '0');
        stream.write(status / 10 % 10 + '0');
        stream.write(status % 10 + '0');
        stream.write(' ');
        stream.print(getReason());
        stream.write(ResponseStream.CRLF);

        // Add a Server header if we don't already have one.
        if (! hasHeader("Server"))
            stream.print("Server: WebSphere Application Server/4.0\r\n");

        // Write the added headers, noting whether a Content-Length or a
        // chunked Transfer-Encoding header is among them.
        boolean hasLength = false;
        boolean isChunked = false;
        for (int i = 0; i < headerKeys.size(); ++i) {
            String key = (String) headerKeys.get(i);

            // Determine whether we have a Content-Length header.
            if (key.equalsIgnoreCase("content-length")) {
                hasLength = true;
            } else if (key.equalsIgnoreCase("transfer-encoding") &&
                ((String) headerValues.get(i)).equalsIgnoreCase("chunked"))
            {
                isChunked = true;
            }

            // Write the header out.
            writeMessageHeader(stream, key, (String)headerValues.get(i));
        }

        // If no length header was given and the length is known,
        // then write the content length.
        if (! hasLength && ! isChunked && length >= 0) {
            writeMessageHeader(stream, "Content-Length", length);
            hasLength = true;
        }

        // Make sure we set chunking if there is not content length.
        // This only applies to HTTP/1.1.
        boolean chunking = false;
        // HTTP/1.0 with an unknown length gets neither header. The result is true only when this
        // method adds the chunked header; a caller-supplied one yields false.
        if (version >= 1001 && ! hasLength && ! isChunked) {
            stream.print("Transfer-Encoding: chunked\r\n");
            chunking = true;
        }

        // If a close needs to be signalled, then write it out 
        if( connection.shouldSignalClose() ) {
            stream.print("Connection: close\r\n");
        }

        // Now end the header section.
        stream.write(ResponseStream.CRLF);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "writeHeaders", new Boolean(chunking));
        return chunking;
    }


    /** Writes the header key and value (and ':' and space) to the client. */
    private void writeMessageHeader(WriteStream stream, String key, String value)
        throws IOException
    {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "writeMessageHeader", new Object[] {key, value});
        stream.print(key);
        stream.write(':');
        stream.write(' ');
        stream.print(value);
        stream.write(ResponseStream.CRLF);
    }


    /** Returns true if a header with the given key was added, ignoring case. */
    private boolean hasHeader(String key) {
        for (int i = 0; i < headerKeys.size(); ++i) {
            if (key.equalsIgnoreCase((String) headerKeys.get(i)))
                return true;
        }
        return false;
    }


    /** Writes an integer header value using the specified key. */
    private void writeMessageHeader(WriteStream stream, String key, int value)
        throws IOException
    {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "writeMessageHeader", new Object[] {key, new Integer(value)});
        stream.print(key);
        stream.write(':');
        stream.write(' ');
        stream.print(value);
        stream.write(ResponseStream.CRLF);
    }

    // ---------------------------------------------------------------------

    /**
     * Maps a status code to its reason phrase
     */
    protected static class StatusMessage {
        public int    status;
        public String message;

        /**
         * Linear scan of the table.
         */
        public static String get(int aStatusCode) {
            for (int j = 0; j < messages.length; ++j) {
                if (aStatusCode == messages[j].status)
                    return messages[j].message;
            }
            return "Unknown";
        }

        public StatusMessage(int s, String m) {
            status = s;
            message = m;
        }

        private static StatusMessage[] messages = {
          new StatusMessage( 100, "Continue" ),
          new StatusMessage( 101, "Switching Protocols" ),

          new StatusMessage( 200, "OK" ),
          new StatusMessage( 201, "Created" ),
          new StatusMessage( 202, "Accepted" ),
          new StatusMessage( 203, "Non-Authoritative Information" ),
          new StatusMessage( 204, "No Content" ),
          new StatusMessage( 205, "Reset Content" ),
          new StatusMessage( 206, "Partial Content" ),
            
          new StatusMessage( 300, "Multiple Choices" ),
          new StatusMessage( 301, "Moved Perminantly" ),
          new StatusMessage( 302, "Found" ),
          new StatusMessage( 303, "See Other" ),
          new StatusMessage( 304, "Not Modified" ),
          new StatusMessage( 305, "Use Proxy" ),
          new StatusMessage( 307, "Temporary Redirect" ),
            
          new StatusMessage( 400, "Bad Request" ),
          new StatusMessage( 401, "Unauthorized" ),
          new StatusMessage( 402, "Payment Required" ),
          new StatusMessage( 403, "Forbidden" ),
          new StatusMessage( 404, "Not Found" ),
          new StatusMessage( 405, "Method Not Allowed" ),
          new StatusMessage( 406, "Not Acceptable" ),
          new StatusMessage( 407, "Proxy Authentication Required" ),
          new StatusMessage( 408, "Request Timeout" ),
          new StatusMessage( 409, "Conflict" ),
          new StatusMessage( 410, "Gone" ),
          new StatusMessage( 411, "Length Required" ),
          new StatusMessage( 412, "Precondition Failed" ),
          new StatusMessage( 413, "Request Entity Too Large" ),
          new StatusMessage( 414, "Request-URI Too Long" ),
          new StatusMessage( 415, "Unsupported Media Type" ),
          new StatusMessage( 416, "Requested Range Not Satisfiable" ),
          new StatusMessage( 417, "Expectation Failed" ),
          
          new StatusMessage( 500, "Internal Server Error" ),
          new StatusMessage( 501, "Not Implemented" ),
          new StatusMessage( 502, "Bad Gateway" ),
          new StatusMessage( 503, "Service Unavailable" ),
          new StatusMessage( 504, "Gateway Timeout" ),
          new StatusMessage( 505, "Http Version Not Supported" ),
        };

    }
}
