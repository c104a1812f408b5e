package com.ibm.servlet.engine.srt;

import com.ibm.servlet.engine.srp.ISRPConnection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the request body from the connection, no further than the declared
 * content length. With no declared length the connection ends the body.
 */
public class SRTInputStream extends InputStream {
	private ISRPConnection _conn;
	private int _left;

	public SRTInputStream() {
	}

	public void init(ISRPConnection conn) {
		_conn = conn;
		_left = conn.getContentLength();
	}

	/** Lets go of the connection after the request. */
	public void reset() {
		_conn = null;
		_left = 0;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return (n <= 0) ? -1 : (b[0] & 0xff);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (_conn == null || _left == 0)
			return -1;
		if (len == 0)
			return 0;
		if (_left > 0 && len > _left)
			len = _left;
		int n = _conn.read(b, off, len);
		if (n <= 0) {
			_left = 0;
			return -1;
		}
		if (_left > 0)
			_left -= n;
		return n;
	}

	public int available() {
		return 0;
	}
}
