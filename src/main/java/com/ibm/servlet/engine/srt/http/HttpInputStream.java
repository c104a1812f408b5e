package com.ibm.servlet.engine.srt.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * The servlet input stream of a request: reads the request body from the
 * stream given to init, which ends where the body ends. After close it reads
 * as end of stream until init is called for the next request.
 */
public class HttpInputStream extends ServletInputStream {
	private InputStream _in;

	public HttpInputStream() {
	}

	public void init(InputStream in) throws IOException {
		_in = in;
	}

	public int read() throws IOException {
		return (_in == null) ? -1 : _in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return (_in == null) ? -1 : _in.read(b, off, len);
	}

	public int available() throws IOException {
		return (_in == null) ? 0 : _in.available();
	}

	public void close() throws IOException {
		_in = null;
	}
}
