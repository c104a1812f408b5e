/*
 * Wraps the original request so that a servlet later in a filter chain reads the previous
 * servlet's stored output as its body. Body, length, type, encoding and headers come from the
 * ChainedResponse, and other calls go to the proxied request returned by
 * getProxiedHttpServletRequest. Headers set on the response take precedence over auto-transferring
 * ones of the same name.
 */
package com.ibm.websphere.servlet.filter;

import com.ibm.servlet.engine.webapp.HttpServletRequestProxy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * The request given to a MIME filter: the previous servlet's output is its
 * body, and that response's headers plus the auto-transferring headers are its
 * headers. Everything else comes from the original request.
 */
class ChainedRequest extends HttpServletRequestProxy {

	private ChainedResponse _response;
	private HttpServletRequest _request;
	private byte[] _body;

	ChainedRequest(ChainedResponse response, HttpServletRequest request) throws IOException {
		_response = response;
		_request = request;
		// The body is taken once here, after the response's writer is flushed, so output written
		// to the response later is not seen.
		_body = response.getOutputBuffer();
	}

	public HttpServletRequest getProxiedHttpServletRequest() {
		return _request;
	}

	public ServletInputStream getInputStream() throws IOException {
		// Every call opens a new stream at offset 0, so each caller reads the whole body.
		final ByteArrayInputStream in = new ByteArrayInputStream(_body);
		return new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_body), _response.getCharacterEncoding()));
	}

	public int getContentLength() {
		return _body.length;
	}

	public String getContentType() {
		return _response.getHeader("Content-Type");
	}

	public String getCharacterEncoding() {
		return _response.getCharacterEncoding();
	}

	public String getHeader(String name) {
		String value = _response.getHeader(name);
		// Auto-transferring keys are stored in lower case, hence the lowercased lookup.
		if (value == null)
			value = (String) _response.getAutoTransferringHeaders().get(name.toLowerCase());
		return value;
	}

	public Enumeration getHeaders(String name) {
		Vector v = new Vector();
		if (getHeader(name) != null)
			v.addElement(getHeader(name));
		return v.elements();
	}

	public Enumeration getHeaderNames() {
		Vector v = new Vector();
		for (Enumeration e = _response.getHeaderNames(); e.hasMoreElements();)
			v.addElement(e.nextElement());
		for (Enumeration e = _response.getAutoTransferringHeaders().keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// Names already present as response headers, in any case, are skipped so they are not
			// listed twice.
			if (_response.getHeader(name) == null)
				v.addElement(name);
		}
		return v.elements();
	}

	public int getIntHeader(String name) {
		String value = getHeader(name);
		// A value that is not a number throws NumberFormatException.
		return (value == null) ? -1 : Integer.parseInt(value);
	}
}
