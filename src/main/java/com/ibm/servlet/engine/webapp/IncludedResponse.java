package com.ibm.servlet.engine.webapp;

import com.ibm.servlet.engine.srt.IExtendedResponse;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response an included resource writes to. Output goes to the including
 * response; as Servlet 2.2 requires, changes to status and headers, resets and
 * commits made by the included resource are ignored.
 */
public class IncludedResponse extends HttpServletResponseProxy implements IExtendedResponse {

	private HttpServletResponse _response;

	public IncludedResponse() {
	}

	public void setProxiedHttpServletResponse(HttpServletResponse response) {
		_response = response;
	}

	public HttpServletResponse getProxiedHttpServletResponse() {
		return _response;
	}

	public void flushBuffer() throws IOException {
	}

	public void reset() {
	}

	public void resetBuffer() {
	}

	public void setContentLength(int len) {
	}

	public void setContentType(String type) {
	}

	public void setLocale(Locale locale) {
	}

	public void addCookie(Cookie cookie) {
	}

	public void addDateHeader(String name, long date) {
	}

	public void addHeader(String name, String value) {
	}

	public void addIntHeader(String name, int value) {
	}

	public void sendError(int sc) throws IOException {
	}

	public void sendError(int sc, String msg) throws IOException {
	}

	public void sendRedirect(String location) throws IOException {
	}

	public void setDateHeader(String name, long date) {
	}

	public void setHeader(String name, String value) {
	}

	public void setIntHeader(String name, int value) {
	}

	public void setStatus(int sc) {
	}

	public void setStatus(int sc, String msg) {
	}
}
