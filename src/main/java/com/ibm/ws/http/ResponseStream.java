package com.ibm.ws.http;

import com.ibm.ws.io.WriteStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body stream of one HttpResponse. The body is buffered; the headers are written
 * (HttpResponse.writeHeaders) just before the first body byte goes to the socket: when the
 * buffer fills or is flushed, with the length unknown, or at finish, with the length of the
 * whole buffered body. When writeHeaders chose chunked encoding, the body goes out in
 * chunks and finish writes the closing chunk.
 */
public class ResponseStream extends OutputStream {
    static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] CONTINUE;
    static {
        byte[] b = null;
        try {
            b = "HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
        }
        CONTINUE = b;
    }

    private HttpResponse response;
    private WriteStream socketStream;
    private byte[] buf = new byte[8192];
    private int len;
    private boolean flushEnabled;
    private boolean committed;
    private boolean chunked;
    private boolean head;


    public ResponseStream() {
    }


    void init(HttpResponse response, WriteStream socketStream) {
        this.response = response;
        this.socketStream = socketStream;
    }


    /** Readies the stream for a new response. */
    void start() {
        len = 0;
        flushEnabled = true;
        committed = false;
        chunked = false;
        head = false;
    }


    /** While false, flush() keeps the body buffered. */
    void setFlush(boolean flush) {
        flushEnabled = flush;
    }


    /** Drops the body from here on (a HEAD response). */
    void setHead() {
        head = true;
    }


    /** True once the headers have been written. */
    boolean isCommitted() {
        return committed;
    }


    /** Drops the buffered body. */
    void clear() {
        len = 0;
    }


    public void write(int b) throws IOException {
        if (len == buf.length)
            writeBuffer();
        buf[len++] = (byte) b;
    }


    public void write(byte[] b, int offset, int length) throws IOException {
        while (length > 0) {
            if (len == buf.length)
                writeBuffer();
            int n = Math.min(length, buf.length - len);
            System.arraycopy(b, offset, buf, len, n);
            len += n;
            offset += n;
            length -= n;
        }
    }


    public void flush() throws IOException {
        if (flushEnabled) {
            writeBuffer();
            socketStream.flush();
        }
    }


    /** Writes the headers (if not yet done) with the given body length, -1 if unknown. */
    private void commit(int length) throws IOException {
        if (! committed) {
            committed = true;
            chunked = response.writeHeaders(socketStream, length);
            // A HEAD response never carries a body, whatever its status.
            if ("HEAD".equals(response.connection.getHttpRequest().getMethod()))
                head = true;
        }
    }


    /** Sends the buffered body, committing first with the length unknown. */
    private void writeBuffer() throws IOException {
        commit(-1);
        if (len > 0 && ! head) {
            if (chunked) {
                socketStream.print(Integer.toHexString(len));
                socketStream.write(CRLF);
                socketStream.write(buf, 0, len);
                socketStream.write(CRLF);
            } else {
                socketStream.write(buf, 0, len);
            }
        }
        len = 0;
    }


    /**
     * Ends the response: commits with the buffered length if nothing has been sent yet,
     * sends the rest of the body and the closing chunk, and flushes the socket. Closing the
     * connection is left to the connection. With discard set the connection is being dropped,
     * so a write failure here is ignored.
     */
    void finish(boolean closeConnection, boolean discard) throws IOException {
        try {
            commit(len);
            writeBuffer();
            if (chunked && ! head) {
                socketStream.print('0');
                socketStream.write(CRLF);
                socketStream.write(CRLF);
            }
            socketStream.flush();
        } catch (IOException e) {
            if (! discard)
                throw e;
        }
    }


    /** Sends "100 Continue" ahead of the response. */
    void sendContinue() throws IOException {
        socketStream.write(CONTINUE);
        socketStream.flush();
    }
}
