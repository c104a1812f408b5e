/*
 * Forwards each HttpServletResponse method to the response returned by
 * getProxiedHttpServletResponse, which is fetched anew on every call. IncludedResponse shows how
 * it is used: it turns the header, status, reset and error calls into empty methods and inherits
 * the writer, stream and buffer calls, so included output still reaches the including response.
 */
package com.ibm.servlet.engine.webapp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response that passes every call on to the response it wraps. Subclasses
 * override what they change.
 */
public abstract class HttpServletResponseProxy implements HttpServletResponse {

	/**
	 * Must not return null, because every forwarding method calls it and would then throw
	 * NullPointerException.
	 */
	public abstract HttpServletResponse getProxiedHttpServletResponse();

	public void flushBuffer() throws IOException {
		getProxiedHttpServletResponse().flushBuffer();
	}

	public int getBufferSize() {
		return getProxiedHttpServletResponse().getBufferSize();
	}

	public String getCharacterEncoding() {
		return getProxiedHttpServletResponse().getCharacterEncoding();
	}

	public Locale getLocale() {
		return getProxiedHttpServletResponse().getLocale();
	}

	/**
	 * The stream and the writer are the wrapped response's own, so output written here shares its
	 * buffer and commit state.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		return getProxiedHttpServletResponse().getOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		return getProxiedHttpServletResponse().getWriter();
	}

	/**
	 * IncludedResponse inherits this, so an included resource sees whether the including response
	 * is committed.
	 */
	public boolean isCommitted() {
		return getProxiedHttpServletResponse().isCommitted();
	}

	/**
	 * Forwarded as is; a subclass that must keep the wrapped response's headers overrides it, as
	 * IncludedResponse does.
	 */
	public void reset() {
		getProxiedHttpServletResponse().reset();
	}

	public void setBufferSize(int size) {
		getProxiedHttpServletResponse().setBufferSize(size);
	}

	public void setContentLength(int len) {
		getProxiedHttpServletResponse().setContentLength(len);
	}

	public void setContentType(String type) {
		getProxiedHttpServletResponse().setContentType(type);
	}

	public void setLocale(Locale locale) {
		getProxiedHttpServletResponse().setLocale(locale);
	}

	public void addCookie(Cookie cookie) {
		getProxiedHttpServletResponse().addCookie(cookie);
	}

	public void addDateHeader(String name, long date) {
		getProxiedHttpServletResponse().addDateHeader(name, date);
	}

	public void addHeader(String name, String value) {
		getProxiedHttpServletResponse().addHeader(name, value);
	}

	public void addIntHeader(String name, int value) {
		getProxiedHttpServletResponse().addIntHeader(name, value);
	}

	/**
	 * Answers for the wrapped response, so headers set on it before wrapping are counted.
	 */
	public boolean containsHeader(String name) {
		return getProxiedHttpServletResponse().containsHeader(name);
	}

	public String encodeRedirectURL(String url) {
		return getProxiedHttpServletResponse().encodeRedirectURL(url);
	}

	public String encodeRedirectUrl(String url) {
		return getProxiedHttpServletResponse().encodeRedirectUrl(url);
	}

	public String encodeURL(String url) {
		return getProxiedHttpServletResponse().encodeURL(url);
	}

	/**
	 * Forwarded to the wrapped response's method of this spelling; IncludedResponse inherits all
	 * four URL-encoding methods unchanged.
	 */
	public String encodeUrl(String url) {
		return getProxiedHttpServletResponse().encodeUrl(url);
	}

	public void sendError(int sc) throws IOException {
		getProxiedHttpServletResponse().sendError(sc);
	}

	public void sendError(int sc, String msg) throws IOException {
		getProxiedHttpServletResponse().sendError(sc, msg);
	}

	public void sendRedirect(String location) throws IOException {
		getProxiedHttpServletResponse().sendRedirect(location);
	}

	public void setDateHeader(String name, long date) {
		getProxiedHttpServletResponse().setDateHeader(name, date);
	}

	public void setHeader(String name, String value) {
		getProxiedHttpServletResponse().setHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		getProxiedHttpServletResponse().setIntHeader(name, value);
	}

	/**
	 * Status changes go straight to the wrapped response; IncludedResponse overrides both
	 * setStatus forms together.
	 */
	public void setStatus(int sc) {
		getProxiedHttpServletResponse().setStatus(sc);
	}

	public void setStatus(int sc, String msg) {
		getProxiedHttpServletResponse().setStatus(sc, msg);
	}
}
