/*
 * Each accepted connection is wrapped so that its traffic is logged as it passes through. accept
 * builds a DebugSocket, and the socket wraps its input and output streams lazily, once for each
 * socket. Reads are traced after the bytes arrive and writes before they are sent. Single-byte
 * calls go through the array methods, so every byte passes through trace exactly once.
 */
package com.ibm.ws.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A server socket whose accepted sockets trace every byte they read and write
 * (transport property SocketTrace=true).
 */
public class DebugServerSocket extends ServerSocket {
    private static TraceComponent tc = Tr.register(DebugServerSocket.class.getName(), "HTTP_Transport");


    public DebugServerSocket(int port, int backlog, InetAddress bind) throws IOException {
        super(port, backlog, bind);
    }


    public Socket accept() throws IOException {
        // implAccept binds the accepted connection to the unconnected DebugSocket, so the caller
        // gets a socket that hands out the tracing streams.
        Socket socket = new DebugSocket();
        implAccept(socket);
        return socket;
    }


    /** Traces the bytes as ISO-8859-1 text, tagged with the direction and the peer. */
    static void trace(Socket socket, String dir, byte[] buf, int offset, int length) {
        // A read that returns -1 at end of stream logs nothing, and so does an empty write.
        if (length > 0)
            Tr.uncondEvent(tc, socket.getInetAddress() + ":" + socket.getPort() + " " + dir + " "
                           + new String(buf, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1));
    }


    static class DebugSocket extends Socket {
        private InputStream traceIn;
        private OutputStream traceOut;

        /**
         * Synchronized and cached, so every caller shares one wrapper for the socket and no bytes
         * are traced twice.
         */
        public synchronized InputStream getInputStream() throws IOException {
            if (traceIn == null) {
                traceIn = new FilterInputStream(super.getInputStream()) {
                    public int read() throws IOException {
                        byte[] b = new byte[1];
                        int n = read(b, 0, 1);
                        // The byte is masked to 0..255 because InputStream.read must return -1
                        // only at end of stream.
                        return n <= 0 ? -1 : (b[0] & 0xff);
                    }
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len);
                        // The trace comes after the read because only then is n known.
                        trace(DebugSocket.this, "<<", b, off, n);
                        return n;
                    }
                };
            }
            return traceIn;
        }

        public synchronized OutputStream getOutputStream() throws IOException {
            if (traceOut == null) {
                traceOut = new FilterOutputStream(super.getOutputStream()) {
                    public void write(int b) throws IOException {
                        // write(int) delegates to the array form, which writes to out directly.
                        // This avoids the byte-by-byte loop of FilterOutputStream and does not
                        // recurse.
                        write(new byte[] {(byte) b}, 0, 1);
                    }
                    public void write(byte[] b, int off, int len) throws IOException {
                        // The trace comes before the send, so a write that then fails is still
                        // logged.
                        trace(DebugSocket.this, ">>", b, off, len);
                        out.write(b, off, len);
                    }
                };
            }
            return traceOut;
        }
    }
}
