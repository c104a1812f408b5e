/*
 * ServletOutputStream that forwards every write and flush to a replaceable underlying stream, but
 * records close only as a flag. setOutputStream swaps the target and clears the flag, so one
 * instance can be reused for another stream.
 */
package com.ibm.servlet.dynacache;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class CacheProxyOutputStream extends ServletOutputStream{
    
	private OutputStream outputStream = null;
	private boolean closed = false;

	
	public CacheProxyOutputStream(OutputStream outputStream) {
		super();
		this.outputStream = outputStream;
		this.closed = false;
		
	}

	/**
	 * @return Returns the outputStream.
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}
	/**
	 * @param outputStream The outputStream to set.
	 */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
		this.closed = false;
	}
	
	public void write(int b) throws IOException {
		outputStream.write(b);
	}

	public void write(byte[] b) throws IOException {
		outputStream.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		outputStream.write(b, off, len);
	}

	public void flush() throws IOException {
		outputStream.flush();
	}

	/**
	 * Neither closes nor flushes the wrapped stream, and writes after close still reach it; only
	 * isClosed reflects the call.
	 */
	public void close() throws IOException {
		closed = true;
	}
	
	/**
	 * @return Returns the closed.
	 */
	public boolean isClosed() {
			return closed;
	}
}
