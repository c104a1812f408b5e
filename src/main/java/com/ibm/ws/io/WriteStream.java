package com.ibm.ws.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * An output stream with print methods over a sink stream. Characters are written as
 * ISO-8859-1 bytes. The stream keeps no buffer of its own: every byte goes straight to the
 * sink, so buffering is the sink's business.
 */
public class WriteStream extends OutputStream {
    private OutputStream sink;
    private PrintWriter writer;


    public WriteStream() {
    }


    /** Binds this stream to its sink. */
    public void init(OutputStream sink) {
        this.sink = sink;
    }


    public void write(int b) throws IOException {
        sink.write(b);
    }


    public void write(byte[] buf, int offset, int length) throws IOException {
        sink.write(buf, offset, length);
    }


    public void print(String s) throws IOException {
        if (s == null)
            s = "null";
        byte[] b = s.getBytes("ISO-8859-1");
        sink.write(b, 0, b.length);
    }


    public void print(int i) throws IOException {
        print(String.valueOf(i));
    }


    public void print(char c) throws IOException {
        sink.write((byte) c);
    }


    public void flush() throws IOException {
        sink.flush();
    }


    /** A writer whose characters reach this stream at once (no buffering in between). */
    public PrintWriter getPrintWriter() {
        if (writer == null) {
            writer = new PrintWriter(new Writer() {
                public void write(char[] cbuf, int off, int len) throws IOException {
                    print(new String(cbuf, off, len));
                }
                public void flush() throws IOException {
                    WriteStream.this.flush();
                }
                public void close() {
                }
            });
        }
        return writer;
    }
}
