/*
 * Records everything a servlet does to a response in memory instead of sending it: status, error
 * or redirect, an ordered header list, cookies and body bytes. Output through either the stream or
 * the writer lands in one byte buffer, and getOutputBuffer flushes the writer before copying it.
 * transferResponse later replays the recording on a real response. reset and resetBuffer clear it,
 * while the chosen stream or writer stays bound.
 */
package com.ibm.websphere.servlet.response;

import com.ibm.servlet.engine.srt.IExtendedResponse;
import com.ibm.servlet.engine.srt.IResponseOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response that keeps status, headers, cookies and body in memory, so that
 * they can be read back or transferred to another response later.
 */
public class StoredResponse implements HttpServletResponse, IExtendedResponse, IResponseOutput {

	/**
	 * transferResponse calls setStatus only when this is non-zero.
	 */
	private int _statusCode; // 0 until set
	private String _statusMessage;
	private boolean _errorSent;
	private String _redirectURI;
	/**
	 * Entries keep insertion order and may repeat a name; addHeader appends, while setHeader first
	 * removes every entry with that name in any case.
	 */
	private Vector _headers = new Vector(); // String[] {name, value}
	private Vector _cookies = new Vector();
	private ByteArrayOutputStream _out = new ByteArrayOutputStream();
	private ServletOutputStream _outputStream;
	private PrintWriter _writer;
	private Locale _locale = Locale.getDefault();
	private int _bufferSize = 4096;

	public StoredResponse() {
	}

	// ---- values read back ----

	public String getHeader(String name) {
		for (int i = 0; i < _headers.size(); i++) {
			String[] h = (String[]) _headers.elementAt(i);
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		}
		return null;
	}

	public Enumeration getHeaderNames() {
		Vector names = new Vector();
		for (int i = 0; i < _headers.size(); i++) {
			String name = ((String[]) _headers.elementAt(i))[0];
			// The duplicate check is case-sensitive, so Accept and accept both appear.
			if (!names.contains(name))
				names.addElement(name);
		}
		return names.elements();
	}

	public boolean isRedirected() {
		return _redirectURI != null;
	}

	public String getRedirectURI() {
		return _redirectURI;
	}

	/**
	 * The body written so far.
	 */
	public byte[] getOutputBuffer() throws IOException {
		// Without the flush, text still buffered in the PrintWriter or its encoder would be
		// missing from the copy.
		flushBuffer();
		return _out.toByteArray();
	}

	/**
	 * Replays this response (status or error or redirect, headers, cookies and
	 * body) on the given response.
	 */
	public void transferResponse(HttpServletResponse res) throws IOException {
		byte[] body = getOutputBuffer();
		for (int i = 0; i < _cookies.size(); i++)
			res.addCookie((Cookie) _cookies.elementAt(i));
		for (int i = 0; i < _headers.size(); i++) {
			String[] h = (String[]) _headers.elementAt(i);
			// Content-Type goes through setContentType; Content-Length is dropped because the
			// length is set from the actual body below.
			if (h[0].equalsIgnoreCase("Content-Type"))
				res.setContentType(h[1]);
			else if (!h[0].equalsIgnoreCase("Content-Length"))
				res.addHeader(h[0], h[1]);
		}
		// A redirect or error ends the replay before any status or body is written, so a stored
		// body is discarded in those cases.
		if (isRedirected()) {
			res.sendRedirect(_redirectURI);
			return;
		}
		if (_errorSent) {
			res.sendError(_statusCode, _statusMessage);
			return;
		}
		if (_statusCode != 0)
			res.setStatus(_statusCode);
		res.setContentLength(body.length);
		try {
			res.getOutputStream().write(body);
		} catch (IllegalStateException e) {
			// If the target response already handed out its writer, getOutputStream throws; the
			// bytes are then decoded with this response's charset and written as text.
			res.getWriter().write(new String(body, getCharacterEncoding()));
		}
	}

	// ---- ServletResponse ----

	public String getCharacterEncoding() {
		String type = getHeader("Content-Type");
		// For text/html; charset="UTF-8"; q=1 the text after charset= is cut at the semicolon to
		// "UTF-8" and unquoted to UTF-8; without a charset the result is ISO-8859-1.
		int i = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
		if (i == -1)
			return "ISO-8859-1";
		String cs = type.substring(i + 8).trim();
		if (cs.indexOf(';') != -1)
			cs = cs.substring(0, cs.indexOf(';')).trim();
		if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1)
			cs = cs.substring(1, cs.length() - 1);
		return cs;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		// The stream and the writer exclude each other, as in the servlet API.
		if (_writer != null)
			throw new IllegalStateException("Writer already obtained");
		if (_outputStream == null) {
			_outputStream = new ServletOutputStream() {
				public void write(int b) {
					_out.write(b);
				}
				public void write(byte[] b, int off, int len) {
					_out.write(b, off, len);
				}
			};
		}
		return _outputStream;
	}

	public PrintWriter getWriter() throws IOException {
		if (_outputStream != null)
			throw new IllegalStateException("OutputStream already obtained");
		if (_writer == null)
			_writer = new PrintWriter(new OutputStreamWriter(_out, getCharacterEncoding()));
		return _writer;
	}

	public void setContentLength(int len) {
		setIntHeader("Content-Length", len);
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	public void setBufferSize(int size) {
		_bufferSize = size;
	}

	public int getBufferSize() {
		return _bufferSize;
	}

	public void flushBuffer() throws IOException {
		if (_writer != null)
			_writer.flush();
	}

	public boolean isCommitted() {
		return false;
	}

	public void reset() {
		// Pending writer output is flushed first so that it is cleared too, rather than reaching
		// the buffer after the reset.
		if (_writer != null)
			_writer.flush();
		_out.reset();
		_headers.removeAllElements();
		_cookies.removeAllElements();
		_statusCode = 0;
		_statusMessage = null;
		_errorSent = false;
		_redirectURI = null;
	}

	public void resetBuffer() {
		if (_writer != null)
			_writer.flush();
		_out.reset();
	}

	public boolean writerObtained() {
		return _writer != null;
	}

	public boolean outputStreamObtained() {
		return _outputStream != null;
	}

	public void setLocale(Locale locale) {
		_locale = locale;
	}

	public Locale getLocale() {
		return _locale;
	}

	// ---- HttpServletResponse ----

	public void addCookie(Cookie cookie) {
		_cookies.addElement(cookie);
	}

	public boolean containsHeader(String name) {
		return getHeader(name) != null;
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	public String encodeRedirectUrl(String url) {
		return encodeRedirectURL(url);
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	public void sendError(int sc, String msg) throws IOException {
		// Only recorded; transferResponse replays it with sendError on the target.
		_statusCode = sc;
		_statusMessage = msg;
		_errorSent = true;
	}

	public void sendRedirect(String location) throws IOException {
		_redirectURI = location;
		// Status 302 and a Location header are stored, but transferResponse calls sendRedirect on
		// the target instead of replaying that status.
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", location);
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, formatDate(date));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, formatDate(date));
	}

	public void setHeader(String name, String value) {
		// Walks backwards so that removing an element does not shift entries not yet checked.
		for (int i = _headers.size() - 1; i >= 0; i--) {
			if (((String[]) _headers.elementAt(i))[0].equalsIgnoreCase(name))
				_headers.removeElementAt(i);
		}
		addHeader(name, value);
	}

	public void addHeader(String name, String value) {
		_headers.addElement(new String[] { name, value });
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public void setStatus(int sc) {
		_statusCode = sc;
	}

	public void setStatus(int sc, String msg) {
		_statusCode = sc;
		_statusMessage = msg;
	}

	private static String formatDate(long date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; dates
		// come out in GMT, so 0 gives Thu, 01 Jan 1970 00:00:00 GMT.
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(date));
	}
}
