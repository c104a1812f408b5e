/*
 * Stands between a cacheable servlet and the real response, copying the body into memory as it is
 * written and noting the content type, headers, content length and status. handleServlet calls
 * getOutput after service returns. A null result marks the id as uncacheable; otherwise the
 * returned Output is stored. On a later hit, handleServlet calls Output.replay to write the same
 * content type, headers and body to a new response.
 */
package com.ibm.servlet.dynacache;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response a cached servlet writes to: everything goes on to the real response, and the
 * content type, headers, status and body are recorded so they can be stored and replayed.
 * Cookies are passed on but not recorded; an error or a redirect makes the output uncacheable.
 */
public class CacheProxyResponse implements HttpServletResponse {

	private HttpServletResponse response;
	private Output output = new Output();
	/**
	 * Copies of the bytes and characters written. Each stays null until the servlet opens the
	 * matching channel, which is how getOutput tells whether that channel was used.
	 */
	private ByteArrayOutputStream bytes = null;
	private CharArrayWriter chars = null;
	private CacheProxyOutputStream stream = null;
	private PrintWriter writer = null;
	/**
	 * Cleared by sendError or sendRedirect, which makes getOutput return null whatever the status.
	 */
	private boolean cacheable = true;

	public CacheProxyResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * The stream is built on first use and the same one is returned afterwards. Each write goes to
	 * the real stream first and then to the buffer, so a write that throws on the real stream is
	 * not recorded. Flush reaches only the real stream.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null) {
			final OutputStream out = response.getOutputStream();
			bytes = new ByteArrayOutputStream();
			stream = new CacheProxyOutputStream(new OutputStream() {
				public void write(int b) throws IOException {
					out.write(b);
					bytes.write(b);
				}
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					bytes.write(b, off, len);
				}
				public void flush() throws IOException {
					out.flush();
				}
			});
		}
		return stream;
	}

	/**
	 * Only write(char[], int, int) is overridden; Writer routes its other write methods through
	 * it, so all text reaches both the real writer and the copy. Closing the returned writer only
	 * flushes the real one and leaves it open.
	 */
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			final PrintWriter out = response.getWriter();
			chars = new CharArrayWriter();
			writer = new PrintWriter(new Writer() {
				public void write(char[] c, int off, int len) {
					out.write(c, off, len);
					chars.write(c, off, len);
				}
				public void flush() {
					out.flush();
				}
				public void close() {
					out.flush();
				}
			});
		}
		return writer;
	}

	/**
	 * The recorded output, or null when it must not be cached.
	 */
	Output getOutput() {
		// Any recorded status except SC_OK discards the output. For example, setStatus(304) yields
		// null, and handleServlet then calls itsUncacheable.
		if (!cacheable || output.status != SC_OK)
			return null;
		if (writer != null)
			writer.flush();
		// A servlet that used both the stream and the writer leaves both arrays set, and replay
		// writes both.
		output.bytes = bytes == null ? null : bytes.toByteArray();
		output.chars = chars == null ? null : chars.toCharArray();
		return output;
	}

	/**
	 * With replace set, every earlier entry of that name is dropped, matching case-insensitively,
	 * before the new one is appended. The loop runs backward so each removal leaves the unvisited
	 * indices in place. For example, addHeader("x","b") then setHeader("X","a") leaves only {X,
	 * a}.
	 */
	private void header(String name, Object value, boolean replace) {
		if (replace)
			for (int i = output.headers.size() - 1; i >= 0; i--)
				if (((String) ((Object[]) output.headers.elementAt(i))[0]).equalsIgnoreCase(name))
					output.headers.removeElementAt(i);
		output.headers.addElement(new Object[] { name, value });
	}

	public void setContentType(String type) { output.contentType = type; response.setContentType(type); }
	public void setContentLength(int len) { output.contentLength = len; response.setContentLength(len); }
	public void setHeader(String name, String value) { header(name, value, true); response.setHeader(name, value); }
	public void addHeader(String name, String value) { header(name, value, false); response.addHeader(name, value); }
	/**
	 * Int values are kept as Integer and date values as Long, so replay can pick addIntHeader or
	 * addDateHeader by type.
	 */
	public void setIntHeader(String name, int value) { header(name, new Integer(value), true); response.setIntHeader(name, value); }
	public void addIntHeader(String name, int value) { header(name, new Integer(value), false); response.addIntHeader(name, value); }
	public void setDateHeader(String name, long value) { header(name, new Long(value), true); response.setDateHeader(name, value); }
	public void addDateHeader(String name, long value) { header(name, new Long(value), false); response.addDateHeader(name, value); }
	/**
	 * Only the status is kept; the message of the two-argument form is not recorded.
	 */
	public void setStatus(int sc) { output.status = sc; response.setStatus(sc); }
	public void setStatus(int sc, String sm) { output.status = sc; response.setStatus(sc, sm); }
	public void sendError(int sc) throws IOException { cacheable = false; response.sendError(sc); }
	public void sendError(int sc, String msg) throws IOException { cacheable = false; response.sendError(sc, msg); }
	public void sendRedirect(String location) throws IOException { cacheable = false; response.sendRedirect(location); }

	/**
	 * Starts a fresh Output, which drops the recorded headers, status and content type, and
	 * empties the buffers. The open stream or writer is kept, so later writes go on into the same
	 * copies.
	 */
	public void reset() {
		response.reset();
		output = new Output();
		if (bytes != null)
			bytes.reset();
		if (chars != null)
			chars.reset();
	}

	public void addCookie(Cookie cookie) { response.addCookie(cookie); }
	public boolean containsHeader(String name) { return response.containsHeader(name); }
	public String encodeURL(String url) { return response.encodeURL(url); }
	public String encodeRedirectURL(String url) { return response.encodeRedirectURL(url); }
	public String encodeUrl(String url) { return response.encodeURL(url); }
	public String encodeRedirectUrl(String url) { return response.encodeRedirectURL(url); }
	/**
	 * Flushes the writer wrapper first so pending text reaches the real writer before the real
	 * buffer is flushed.
	 */
	public void flushBuffer() throws IOException { if (writer != null) writer.flush(); response.flushBuffer(); }
	public int getBufferSize() { return response.getBufferSize(); }
	public void setBufferSize(int size) { response.setBufferSize(size); }
	public boolean isCommitted() { return response.isCommitted(); }
	public String getCharacterEncoding() { return response.getCharacterEncoding(); }
	public Locale getLocale() { return response.getLocale(); }
	public void setLocale(Locale locale) { response.setLocale(locale); }

	/**
	 * A recorded response as it is kept in the cache, with the dependencies of the fragment.
	 */
	static class Output implements Serializable {
		int status = SC_OK;
		String contentType = null;
		/**
		 * -1 means no length was set, and replay then skips setContentLength.
		 */
		int contentLength = -1;
		Vector headers = new Vector();	// Object[] { name, String | Integer | Long }
		byte[] bytes = null;
		char[] chars = null;
		/**
		 * 0 means no expiry, because isExpired requires a positive value.
		 */
		long expirationTime = 0;
		Vector dataIds = null;
		Vector templates = null;

		/**
		 * True once the clock reaches the stored time. For example, expirationTime 0 gives false,
		 * and a time already past gives true.
		 */
		boolean isExpired() {
			return expirationTime > 0 && System.currentTimeMillis() >= expirationTime;
		}

		void replay(HttpServletResponse res) throws IOException {
			if (contentType != null)
				res.setContentType(contentType);
			// Headers are replayed with the add methods in the order recorded, so a header added
			// twice comes back twice.
			for (int i = 0; i < headers.size(); i++) {
				Object[] h = (Object[]) headers.elementAt(i);
				if (h[1] instanceof Integer)
					res.addIntHeader((String) h[0], ((Integer) h[1]).intValue());
				else if (h[1] instanceof Long)
					res.addDateHeader((String) h[0], ((Long) h[1]).longValue());
				else
					res.addHeader((String) h[0], (String) h[1]);
			}
			if (contentLength >= 0)
				res.setContentLength(contentLength);
			// The response's own encoding is used when it has one, and ISO-8859-1 otherwise. It
			// converts between chars and bytes when the wanted channel is unavailable.
			String enc = res.getCharacterEncoding() == null ? "ISO-8859-1" : res.getCharacterEncoding();
			if (chars != null) {
				// If the response has already given out its output stream, getWriter throws
				// IllegalStateException, and the text is then encoded with enc and written as
				// bytes.
				try {
					res.getWriter().write(chars);
				} catch (IllegalStateException e) {
					res.getOutputStream().write(new String(chars).getBytes(enc));
				}
			}
			if (bytes != null) {
				// If the writer was already taken, for example by the chars step just above, the
				// bytes are decoded with enc and written as text.
				try {
					res.getOutputStream().write(bytes);
				} catch (IllegalStateException e) {
					res.getWriter().write(new String(bytes, enc));
				}
			}
		}
	}
}
