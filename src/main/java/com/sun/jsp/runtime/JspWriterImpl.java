/*
 * Buffers page output in a char array and passes it to the response's writer, which target()
 * fetches from the response on first use and then reuses. Each write copies its characters into
 * the buffer in chunks; when the buffer is full, autoFlush empties it through flushBuffer, and
 * without autoFlush the write fails. The flushed flag records that output has reached the writer,
 * and from then on clear() refuses to discard anything. With a buffer size of zero or less there
 * is no buffer, and writes go straight to the response.
 */
package com.sun.jsp.runtime;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The page's "out": characters are kept in a buffer of bufferSize and passed to the response's
 * writer when the buffer is full (autoFlush; otherwise an overflow is an error), on flush(), and
 * when the page ends. The response's writer is fetched only when something is written to it.
 */
public class JspWriterImpl extends JspWriter
{
	private ServletResponse response;
	private Writer writer;
	private char[] buf;
	/**
	 * Number of pending characters at the start of buf, always between 0 and buf.length.
	 */
	private int count = 0;
	/**
	 * Set once any output reaches the response's writer and never reset, so clear() fails from
	 * then on.
	 */
	private boolean flushed = false;

	public JspWriterImpl(ServletResponse response, int bufferSize, boolean autoFlush) {
		super(bufferSize, autoFlush);
		this.response = response;
		// A size of zero or less leaves buf null, which write and getRemaining treat as
		// unbuffered.
		if (bufferSize > 0)
			buf = new char[bufferSize];
	}

	private Writer target() throws IOException {
		if (writer == null)
			writer = response.getWriter();
		return writer;
	}

	/** Passes the buffer to the response's writer without flushing that. */
	void flushBuffer() throws IOException {
		if (count > 0) {
			target().write(buf, 0, count);
			count = 0;
			flushed = true;
		}
	}

	public void write(char[] c, int off, int len) throws IOException {
		if (buf == null) {
			target().write(c, off, len);
			flushed = true;
			return;
		}
		// The full-check runs before copying, so a write that exactly fills the buffer leaves it
		// full until the next write. For example, with size 4, count 3 and 6 characters under
		// autoFlush: 1 is copied, then a flush, 4 copied, a flush, and the last 1 copied, leaving
		// count 1.
		while (len > 0) {
			if (count == buf.length) {
				if (!autoFlush)
					throw new IOException("JSP buffer overflow");
				flushBuffer();
			}
			int n = Math.min(len, buf.length - count);
			System.arraycopy(c, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	public void write(int c) throws IOException {
		write(new char[] { (char) c }, 0, 1);
	}

	/**
	 * Discards pending output only while nothing has reached the response; clearBuffer below
	 * discards it unconditionally.
	 */
	public void clear() throws IOException {
		if (flushed)
			throw new IOException("JSP buffer already flushed");
		count = 0;
	}

	public void clearBuffer() throws IOException {
		count = 0;
	}

	public void flush() throws IOException {
		flushBuffer();
		target().flush();
		flushed = true;
	}

	public void close() throws IOException {
		flush();
	}

	public int getRemaining() {
		return buf == null ? 0 : buf.length - count;
	}

	public void newLine() throws IOException {
		write(System.getProperty("line.separator"));
	}

	public void print(boolean b) throws IOException { write(String.valueOf(b)); }
	public void print(char c) throws IOException { write(String.valueOf(c)); }
	public void print(int i) throws IOException { write(String.valueOf(i)); }
	public void print(long l) throws IOException { write(String.valueOf(l)); }
	public void print(float f) throws IOException { write(String.valueOf(f)); }
	public void print(double d) throws IOException { write(String.valueOf(d)); }
	public void print(char[] s) throws IOException { write(s); }
	/**
	 * A null String is printed as the four characters "null" rather than failing.
	 */
	public void print(String s) throws IOException { write(s == null ? "null" : s); }
	public void print(Object o) throws IOException { write(String.valueOf(o)); }

	public void println() throws IOException { newLine(); }
	public void println(boolean b) throws IOException { print(b); newLine(); }
	public void println(char c) throws IOException { print(c); newLine(); }
	public void println(int i) throws IOException { print(i); newLine(); }
	public void println(long l) throws IOException { print(l); newLine(); }
	public void println(float f) throws IOException { print(f); newLine(); }
	public void println(double d) throws IOException { print(d); newLine(); }
	public void println(char[] s) throws IOException { print(s); newLine(); }
	public void println(String s) throws IOException { print(s); newLine(); }
	public void println(Object o) throws IOException { print(o); newLine(); }
}
