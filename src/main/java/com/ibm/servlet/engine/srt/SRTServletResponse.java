/*
 * Buffers a servlet's response body in a byte array and holds status, headers, cookies, content
 * type and locale until commit, which sends them once through the connection's prepareForWrite;
 * after that those setters do nothing. The output stream and the writer both feed the private
 * write, which flushes the buffer to the connection each time it fills. The engine binds the
 * response to a connection with initForNextResponse and ends the request with closeResponseOutput,
 * after which output is dropped. Misuse, such as taking both outputs, throws IllegalStateException
 * unless setIgnoreStateErrors is on.
 */
package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.engine.srp.ISRPConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of the servlet runtime. The body is buffered; status, headers
 * and cookies go to the connection (prepareForWrite) when the response
 * commits, that is when the buffer first fills or is flushed.
 */
public class SRTServletResponse implements HttpServletResponse, IExtendedResponse, IResponseOutput {
	private static TraceComponent tc = Tr.register(SRTServletResponse.class.getName(), "Servlet_Engine");
	/**
	 * Every request starts with this size; a size set by setBufferSize lasts one request, because
	 * initForNextResponse restores the default.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	/**
	 * Request attribute set at commit to the URI whose output committed the response, which is the
	 * include URI when inside an include.
	 */
	private static final String COMMITTING_URI = "com.ibm.websphere.committing_uri";

	private SRTConnectionContext _connContext;
	private ISRPConnection _conn;
	private int _status;
	private String _reason;
	/**
	 * Parallel vectors: the name at index i goes with the value at index i, and addHeader allows
	 * repeated names.
	 */
	private Vector _headerNames = new Vector();
	private Vector _headerValues = new Vector();
	private Vector _cookies = new Vector();
	private String _contentType;
	private String _encoding;
	/**
	 * True when _encoding came from setLocale rather than from a charset in the content type; a
	 * later setLocale may then replace it, and commit appends it to a text content type.
	 */
	private boolean _encodingFromLocale;
	private Locale _locale;
	private byte[] _buf = new byte[DEFAULT_BUFFER_SIZE];
	/**
	 * Number of body bytes now in _buf, from 0 to _buf.length.
	 */
	private int _count;
	private boolean _committed;
	private boolean _closed;
	private boolean _ignoreStateErrors;
	private boolean _writerObtained;
	private boolean _outputStreamObtained;
	private ResponseOutputStream _out = new ResponseOutputStream();
	private PrintWriter _writer;

	public SRTServletResponse(SRTConnectionContext context) {
		_connContext = context;
		// There is no connection yet, so any output is dropped until initForNextResponse binds
		// one.
		initForNextResponse(null);
	}

	/**
	 * Binds the response to the connection of the next request, with a fresh state.
	 */
	public void initForNextResponse(ISRPConnection conn) {
		_conn = conn;
		clearStatusAndHeaders();
		// Puts a buffer that setBufferSize enlarged or shrank back to the default size.
		if (_buf.length != DEFAULT_BUFFER_SIZE)
			_buf = new byte[DEFAULT_BUFFER_SIZE];
		_count = 0;
		_committed = false;
		_closed = false;
		_ignoreStateErrors = false;
		_writerObtained = false;
		_outputStreamObtained = false;
		// The writer is dropped so the next getWriter builds one with the new request's encoding.
		_writer = null;
	}

	/**
	 * When set, calls that are illegal in the current state (such as taking the
	 * writer after the output stream) are allowed or ignored, so that an error
	 * can still be reported.
	 */
	public void setIgnoreStateErrors(boolean ignore) {
		_ignoreStateErrors = ignore;
	}

	/**
	 * Returns true only when errors are ignored; otherwise it throws, so the return that callers
	 * place after it is reached only in the ignored case.
	 */
	private boolean stateError(String msg) {
		if (_ignoreStateErrors) {
			if (tc.isDebugEnabled()) Tr.debug(tc, "ignored: " + msg);
			return true;
		}
		throw new IllegalStateException(msg);
	}

	// ---- status, headers and cookies -------------------------------------------------------

	public void setStatus(int sc) {
		setStatus(sc, null);
	}

	public void setStatus(int sc, String sm) {
		// After commit the status is already on the connection, so changes are silently ignored.
		if (_committed)
			return;
		_status = sc;
		_reason = sm;
	}

	public void addCookie(Cookie cookie) {
		if (!_committed)
			_cookies.addElement(cookie);
	}

	public boolean containsHeader(String name) {
		// Content-Type is kept apart from the header vectors and joins them only at commit.
		if (name.equalsIgnoreCase("Content-Type"))
			return _contentType != null;
		return indexOfHeader(name) != -1;
	}

	private int indexOfHeader(String name) {
		for (int i = 0; i < _headerNames.size(); i++) {
			if (name.equalsIgnoreCase((String) _headerNames.elementAt(i)))
				return i;
		}
		return -1;
	}

	public void setHeader(String name, String value) {
		if (_committed)
			return;
		if (name.equalsIgnoreCase("Content-Type")) {
			setContentType(value);
			return;
		}
		int i;
		// Removes every header of that name, case-insensitively, so two earlier addHeader calls
		// for the same name are both replaced; a null value leaves the name removed.
		while ((i = indexOfHeader(name)) != -1) {
			_headerNames.removeElementAt(i);
			_headerValues.removeElementAt(i);
		}
		if (value != null)
			addHeader(name, value);
	}

	public void addHeader(String name, String value) {
		if (_committed || value == null)
			return;
		if (name.equalsIgnoreCase("Content-Type")) {
			setContentType(value);
			return;
		}
		_headerNames.addElement(name);
		_headerValues.addElement(value);
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public void setDateHeader(String name, long date) {
		// Uses an RFC 1123 style date in GMT, e.g. 0 formats as Thu, 01 Jan 1970 00:00:00 GMT.
		setHeader(name, formatDate(date, "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, formatDate(date, "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
	}

	private static String formatDate(long date, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(date));
	}

	public void setContentLength(int len) {
		setIntHeader("Content-Length", len);
	}

	/**
	 * Sets the content type; a charset in it becomes the response's character encoding,
	 * unless the writer is already obtained, in which case the writer's charset is kept.
	 */
	public void setContentType(String type) {
		if (_committed || type == null)
			return;
		_contentType = type;
		// Example: for text/html; charset=UTF-8, i is 11, so i + 8 points at UTF-8.
		int i = type.toLowerCase().indexOf("charset=");
		if (i != -1) {
			if (_writerObtained) {
				// The writer already encodes with its own charset, so the header is rewritten to
				// name that charset instead of the requested one.
				_contentType = type.substring(0, i + 8) + getCharacterEncoding();
			} else {
				// The charset text after charset= is reduced to a Java charset name, with
				// ISO-8859-1 when it is unknown.
				_encoding = SRTRequestUtils.getJvmConverter(type.substring(i + 8));
				_encodingFromLocale = false;
			}
		}
	}

	public String getCharacterEncoding() {
		return (_encoding == null) ? "ISO-8859-1" : _encoding;
	}

	public void setLocale(Locale locale) {
		if (_committed || locale == null)
			return;
		_locale = locale;
		String lang = locale.getLanguage();
		// The country is appended with a dash, e.g. Locale("pt", "BR") gives the header value
		// pt-BR.
		if (locale.getCountry().length() > 0)
			lang += "-" + locale.getCountry();
		setHeader("Content-Language", lang);
		// An explicit charset from setContentType wins; only an unset or locale-derived encoding
		// is replaced, e.g. a ja locale gives Shift_JIS.
		if (_encoding == null || _encodingFromLocale) {
			String enc = SRTRequestUtils.getEncodingFromLocale(locale);
			if (enc != null) {
				_encoding = SRTRequestUtils.getJvmConverter(enc);
				_encodingFromLocale = true;
			}
		}
	}

	public Locale getLocale() {
		return (_locale == null) ? Locale.getDefault() : _locale;
	}

	// ---- URL encoding -------------------------------------------------------------------

	public String encodeURL(String url) {
		return _connContext.getSessionAPISupport().encodeURL(url);
	}

	public String encodeRedirectURL(String url) {
		return _connContext.getSessionAPISupport().encodeURL(url);
	}

	/** @deprecated */
	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	/** @deprecated */
	public String encodeRedirectUrl(String url) {
		return encodeRedirectURL(url);
	}

	// ---- errors and redirects ---------------------------------------------------------

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	/**
	 * Clears the buffer and sends an error page with the status code: the web
	 * app's error page for that code if it has one, else a page of its own. The
	 * response is then closed: later output is dropped.
	 */
	public void sendError(int sc, String msg) throws IOException {
		if (_committed) {
			stateError("Response already committed");
			return;
		}
		// When the web app defines a page for this code, the app sends the error itself, and
		// output is then closed here.
		com.ibm.servlet.engine.webapp.WebApp app = _connContext.getWebGroup().getWebApp();
		if (app != null && app.isErrorPageDefined(sc)) {
			com.ibm.servlet.engine.webapp.WebAppErrorReport report = new com.ibm.servlet.engine.webapp.WebAppErrorReport(msg);
			report.setErrorCode(sc);
			app.sendError(_connContext.getRequest(), this, report);
			closeResponseOutput();
			return;
		}
		// Discards the buffered body; headers already set stay, apart from the content type and
		// length overwritten below.
		_count = 0;
		_status = sc;
		_reason = null;
		setContentType("text/html");
		String title = "Error " + sc;
		StringBuffer page = new StringBuffer("<HTML><HEAD><TITLE>").append(title).append("</TITLE></HEAD><BODY><H1>")
			.append(title).append("</H1>");
		if (msg != null)
			page.append("<P>").append(escape(msg)).append("</P>");
		page.append("</BODY></HTML>");
		// Encoding in the response encoding makes Content-Length count bytes; msg was escaped
		// before it went into the page.
		byte[] body = page.toString().getBytes(getCharacterEncoding());
		setContentLength(body.length);
		_out.write(body, 0, body.length);
		closeResponseOutput();
	}

	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Redirects to the location, made absolute against the request, with status
	 * 302. The response is then closed.
	 */
	public void sendRedirect(String location) throws IOException {
		if (_committed) {
			stateError("Response already committed");
			return;
		}
		_count = 0;
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", toAbsolute(location));
		setContentLength(0);
		closeResponseOutput();
	}

	private String toAbsolute(String location) {
		int colon = location.indexOf(':');
		int slash = location.indexOf('/');
		// A colon before any slash marks a scheme such as http: or mailto:, while a colon after a
		// slash, as in /a:b, is part of a path.
		if (colon != -1 && (slash == -1 || colon < slash))
			return location; // already has a scheme
		HttpServletRequest req = _connContext.getRequest();
		String scheme = req.getScheme();
		int port = req.getServerPort();
		StringBuffer url = new StringBuffer(scheme).append("://").append(req.getServerName());
		if (port > 0 && !((scheme.equalsIgnoreCase("http") && port == 80) || (scheme.equalsIgnoreCase("https") && port == 443)))
			url.append(':').append(port);
		if (location.startsWith("/")) {
			url.append(location);
		} else {
			String uri = req.getRequestURI();
			// A relative location resolves against the directory of the request URI: /app/dir/page
			// with x.jsp gives /app/dir/x.jsp.
			url.append(uri.substring(0, uri.lastIndexOf('/') + 1)).append(location);
		}
		return url.toString();
	}

	// ---- body output ------------------------------------------------------------------

	public ServletOutputStream getOutputStream() throws IOException {
		// With state errors ignored the stream is still handed out, so both outputs may end up in
		// use.
		if (_writerObtained)
			stateError("Writer already obtained");
		_outputStreamObtained = true;
		return _out;
	}

	public PrintWriter getWriter() throws IOException {
		if (_outputStreamObtained)
			stateError("OutputStream already obtained");
		// The writer is built once per response with the encoding of that moment; a later charset
		// change only rewrites the header (see setContentType).
		if (_writer == null) {
			Charset cs;
			try {
				cs = Charset.forName(getCharacterEncoding());
			} catch (Exception e) {
				throw new UnsupportedEncodingException(getCharacterEncoding());
			}
			_writer = new PrintWriter(new ResponseWriter(cs));
		}
		_writerObtained = true;
		return _writer;
	}

	public boolean writerObtained() {
		return _writerObtained;
	}

	public boolean outputStreamObtained() {
		return _outputStreamObtained;
	}

	public int getBufferSize() {
		return _buf.length;
	}

	public void setBufferSize(int size) {
		// Resizing is refused once any body byte is buffered, because the new array would lose
		// those bytes.
		if (_committed || _count > 0) {
			stateError("Content already written");
			return;
		}
		if (size > 0 && size != _buf.length)
			_buf = new byte[size];
	}

	public boolean isCommitted() {
		return _committed;
	}

	public void flushBuffer() throws IOException {
		flush();
	}

	public void resetBuffer() {
		if (_committed) {
			stateError("Response already committed");
			return;
		}
		_count = 0;
	}

	public void reset() {
		if (_committed) {
			stateError("Response already committed");
			return;
		}
		_count = 0;
		// Unlike resetBuffer, this also clears the status, headers, cookies and locale.
		clearStatusAndHeaders();
	}

	/** Status, headers, cookies, content type and locale back to those of a new response. */
	private void clearStatusAndHeaders() {
		_status = SC_OK;
		_reason = null;
		_headerNames.removeAllElements();
		_headerValues.removeAllElements();
		_cookies.removeAllElements();
		_contentType = null;
		_encoding = null;
		_encodingFromLocale = false;
		_locale = null;
	}

	/**
	 * Sends the rest of the response and closes it; later output is dropped.
	 * A response still uncommitted gets its Content-Length from the buffer.
	 */
	public void closeResponseOutput() throws IOException {
		if (_closed || _conn == null)
			return;
		// While uncommitted, the whole body is in the buffer, so its length is exact, e.g. 120
		// buffered bytes give Content-Length: 120.
		if (!_committed && indexOfHeader("Content-Length") == -1)
			setContentLength(_count);
		try {
			flush();
		} finally {
			// The finally marks the response closed even when the write fails, so a second call
			// never writes again.
			_closed = true;
		}
	}

	/**
	 * Sends the status line and headers to the connection, once.
	 */
	private void commit() {
		if (_committed)
			return;
		HttpServletRequest req = _connContext.getRequest();
		Object uri = req.getAttribute("javax.servlet.include.request_uri");
		req.setAttribute(COMMITTING_URI, (uri != null) ? uri : req.getRequestURI());

		// The header lists are copied so that the content type and cookies appended for this send
		// do not enter the stored lists.
		Vector names = new Vector(_headerNames);
		Vector values = new Vector(_headerValues);
		if (_contentType != null) {
			String type = _contentType;
			// A locale-derived charset is added only to text types that have none, e.g. text/html
			// after setLocale with Japanese is sent as text/html; charset=Shift_JIS.
			if (_encodingFromLocale && type.toLowerCase().indexOf("charset=") == -1 && type.toLowerCase().startsWith("text/"))
				type += "; charset=" + _encoding;
			names.addElement("Content-Type");
			values.addElement(type);
		}
		for (int i = 0; i < _cookies.size(); i++) {
			names.addElement("Set-Cookie");
			values.addElement(formatCookie((Cookie) _cookies.elementAt(i)));
		}
		String[] n = new String[names.size()];
		String[] v = new String[values.size()];
		names.copyInto(n);
		values.copyInto(v);
		if (tc.isDebugEnabled()) Tr.debug(tc, "commit: status " + _status + ", " + n.length + " headers");
		// The flag is set before prepareForWrite so that a failure there does not lead to a second
		// attempt at sending headers.
		_committed = true;
		_conn.prepareForWrite(_status, _reason, n, v, n.length);
	}

	private static String formatCookie(Cookie c) {
		StringBuffer sb = new StringBuffer(c.getName()).append('=');
		String value = (c.getValue() == null) ? "" : c.getValue();
		// Version 0 cookies get a Netscape style Expires date; other versions get a quoted value,
		// Version, an optional Comment and Max-Age.
		if (c.getVersion() == 0) {
			sb.append(value);
			// Max-Age in seconds becomes an absolute expiry, e.g. 3600 gives a date one hour from
			// now; a negative age gives no Expires, so the cookie lasts for the browser session.
			if (c.getMaxAge() >= 0)
				sb.append("; Expires=").append(formatDate(System.currentTimeMillis() + c.getMaxAge() * 1000L,
					"EEE, dd-MMM-yyyy HH:mm:ss 'GMT'"));
		} else {
			sb.append('"').append(value).append("\"; Version=").append(c.getVersion());
			if (c.getComment() != null)
				sb.append("; Comment=\"").append(c.getComment()).append('"');
			if (c.getMaxAge() >= 0)
				sb.append("; Max-Age=").append(c.getMaxAge());
		}
		if (c.getPath() != null)
			sb.append("; Path=").append(c.getPath());
		if (c.getDomain() != null)
			sb.append("; Domain=").append(c.getDomain());
		if (c.getSecure())
			sb.append("; Secure");
		return sb.toString();
	}

	/** Commits and writes the buffered body to the connection. */
	private void flush() throws IOException {
		if (_closed || _conn == null)
			return;
		commit();
		if (_count > 0) {
			int n = _count;
			// The count is cleared before writing, so if the write throws, a later flush does not
			// send the same bytes again.
			_count = 0;
			_conn.write(_buf, 0, n);
		}
	}

	private void write(byte[] b, int off, int len) throws IOException {
		if (_closed || _conn == null)
			return;
		while (len > 0) {
			// The buffer flushes only when it is full and more data remains; e.g. with an
			// 8192-byte buffer and 10000 bytes to write, 8192 fill it, it flushes, and 1808 stay
			// buffered.
			if (_count == _buf.length)
				flush();
			int n = Math.min(len, _buf.length - _count);
			System.arraycopy(b, off, _buf, _count, n);
			_count += n;
			off += n;
			len -= n;
		}
	}

	private class ResponseOutputStream extends ServletOutputStream {
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			SRTServletResponse.this.write(b, off, len);
		}

		public void flush() throws IOException {
			SRTServletResponse.this.flush();
		}

		/**
		 * Closing only flushes; the response stays open until the engine calls
		 * closeResponseOutput.
		 */
		public void close() throws IOException {
			SRTServletResponse.this.flush();
		}
	}

	/** Encodes characters straight into the response buffer, holding none back. */
	private class ResponseWriter extends Writer {
		private Charset _charset;

		ResponseWriter(Charset charset) {
			_charset = charset;
		}

		public void write(char[] c, int off, int len) throws IOException {
			// The chunk is encoded at once and its bytes go to the response buffer, so nothing
			// waits in the writer when flush is called.
			byte[] b = new String(c, off, len).getBytes(_charset);
			SRTServletResponse.this.write(b, 0, b.length);
		}

		public void write(String s, int off, int len) throws IOException {
			byte[] b = s.substring(off, off + len).getBytes(_charset);
			SRTServletResponse.this.write(b, 0, b.length);
		}

		public void flush() throws IOException {
			SRTServletResponse.this.flush();
		}

		public void close() throws IOException {
			SRTServletResponse.this.flush();
		}
	}
}
