/*
 * Forwards each HttpServletRequest method to the request returned by getProxiedHttpServletRequest,
 * asking for it again on every call. A subclass changes behavior by overriding single methods, and
 * every other call reaches the wrapped request unchanged. It keeps no state of its own:
 * attributes, the body stream and the session all live in the wrapped request.
 */
package com.ibm.servlet.engine.webapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A request that passes every call on to the request it wraps. Subclasses
 * override what they change.
 */
public abstract class HttpServletRequestProxy implements HttpServletRequest {

	/**
	 * Looked up on every call and never cached, so a subclass can switch the target between calls.
	 * It must not return null, because each forwarding method would then throw
	 * NullPointerException.
	 */
	public abstract HttpServletRequest getProxiedHttpServletRequest();

	/**
	 * Attributes are read from the wrapped request, so a value set through either the proxy or the
	 * wrapped request is seen by both.
	 */
	public Object getAttribute(String name) {
		return getProxiedHttpServletRequest().getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return getProxiedHttpServletRequest().getAttributeNames();
	}

	public String getCharacterEncoding() {
		return getProxiedHttpServletRequest().getCharacterEncoding();
	}

	public int getContentLength() {
		return getProxiedHttpServletRequest().getContentLength();
	}

	public String getContentType() {
		return getProxiedHttpServletRequest().getContentType();
	}

	/**
	 * Returns the wrapped request's own stream, so bytes read here are also gone for the wrapped
	 * request.
	 */
	public ServletInputStream getInputStream() throws IOException {
		return getProxiedHttpServletRequest().getInputStream();
	}

	public Locale getLocale() {
		return getProxiedHttpServletRequest().getLocale();
	}

	public Enumeration getLocales() {
		return getProxiedHttpServletRequest().getLocales();
	}

	/**
	 * The three parameter methods all read the wrapped request; a subclass that changes parameters
	 * has to override them together, or they disagree.
	 */
	public String getParameter(String name) {
		return getProxiedHttpServletRequest().getParameter(name);
	}

	public Enumeration getParameterNames() {
		return getProxiedHttpServletRequest().getParameterNames();
	}

	public String[] getParameterValues(String name) {
		return getProxiedHttpServletRequest().getParameterValues(name);
	}

	public String getProtocol() {
		return getProxiedHttpServletRequest().getProtocol();
	}

	/**
	 * Reads the same body as getInputStream; whether one may be used after the other is decided by
	 * the wrapped request.
	 */
	public BufferedReader getReader() throws IOException {
		return getProxiedHttpServletRequest().getReader();
	}

	public String getRealPath(String path) {
		return getProxiedHttpServletRequest().getRealPath(path);
	}

	public String getRemoteAddr() {
		return getProxiedHttpServletRequest().getRemoteAddr();
	}

	public String getRemoteHost() {
		return getProxiedHttpServletRequest().getRemoteHost();
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return getProxiedHttpServletRequest().getRequestDispatcher(path);
	}

	public String getScheme() {
		return getProxiedHttpServletRequest().getScheme();
	}

	public String getServerName() {
		return getProxiedHttpServletRequest().getServerName();
	}

	public int getServerPort() {
		return getProxiedHttpServletRequest().getServerPort();
	}

	public boolean isSecure() {
		return getProxiedHttpServletRequest().isSecure();
	}

	public void removeAttribute(String name) {
		getProxiedHttpServletRequest().removeAttribute(name);
	}

	/**
	 * Writes into the wrapped request, so the attribute is still there after the proxy is dropped.
	 */
	public void setAttribute(String name, Object value) {
		getProxiedHttpServletRequest().setAttribute(name, value);
	}

	public String getAuthType() {
		return getProxiedHttpServletRequest().getAuthType();
	}

	public String getContextPath() {
		return getProxiedHttpServletRequest().getContextPath();
	}

	public Cookie[] getCookies() {
		return getProxiedHttpServletRequest().getCookies();
	}

	/**
	 * Date parsing is done by the wrapped request, not here.
	 */
	public long getDateHeader(String name) {
		return getProxiedHttpServletRequest().getDateHeader(name);
	}

	public String getHeader(String name) {
		return getProxiedHttpServletRequest().getHeader(name);
	}

	public Enumeration getHeaderNames() {
		return getProxiedHttpServletRequest().getHeaderNames();
	}

	public Enumeration getHeaders(String name) {
		return getProxiedHttpServletRequest().getHeaders(name);
	}

	public int getIntHeader(String name) {
		return getProxiedHttpServletRequest().getIntHeader(name);
	}

	public String getMethod() {
		return getProxiedHttpServletRequest().getMethod();
	}

	public String getPathInfo() {
		return getProxiedHttpServletRequest().getPathInfo();
	}

	public String getPathTranslated() {
		return getProxiedHttpServletRequest().getPathTranslated();
	}

	public String getQueryString() {
		return getProxiedHttpServletRequest().getQueryString();
	}

	public String getRemoteUser() {
		return getProxiedHttpServletRequest().getRemoteUser();
	}

	/**
	 * The request URI and the path methods around it all come from the wrapped request unless
	 * overridden, so overriding only some of them can leave them inconsistent with each other.
	 */
	public String getRequestURI() {
		return getProxiedHttpServletRequest().getRequestURI();
	}

	public String getRequestedSessionId() {
		return getProxiedHttpServletRequest().getRequestedSessionId();
	}

	public String getServletPath() {
		return getProxiedHttpServletRequest().getServletPath();
	}

	public HttpSession getSession() {
		return getProxiedHttpServletRequest().getSession();
	}

	/**
	 * getSession(true) may create a session on the wrapped request, and that session then belongs
	 * to the wrapped request as well.
	 */
	public HttpSession getSession(boolean create) {
		return getProxiedHttpServletRequest().getSession(create);
	}

	public Principal getUserPrincipal() {
		return getProxiedHttpServletRequest().getUserPrincipal();
	}

	public boolean isRequestedSessionIdFromCookie() {
		return getProxiedHttpServletRequest().isRequestedSessionIdFromCookie();
	}

	public boolean isRequestedSessionIdFromURL() {
		return getProxiedHttpServletRequest().isRequestedSessionIdFromURL();
	}

	/**
	 * Forwarded to the wrapped request's method of this spelling, not to
	 * isRequestedSessionIdFromURL.
	 */
	public boolean isRequestedSessionIdFromUrl() {
		return getProxiedHttpServletRequest().isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdValid() {
		return getProxiedHttpServletRequest().isRequestedSessionIdValid();
	}

	/**
	 * Role checks use the wrapped request's user.
	 */
	public boolean isUserInRole(String role) {
		return getProxiedHttpServletRequest().isUserInRole(role);
	}
}
