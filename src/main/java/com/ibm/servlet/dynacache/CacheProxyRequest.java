/*
 * Wraps the incoming request for a cacheable servlet and carries the FragmentInfo that records the
 * fragment's id, sharing policy and dependencies. handleServlet builds one proxy per miss, asks
 * the servlet for its id through it, and later passes it to service. Afterwards it reads the
 * expiration time, data ids and templates back from the same FragmentInfo. Every
 * HttpServletRequest method forwards unchanged to the wrapped request.
 */
package com.ibm.servlet.dynacache;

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
 * The request a cached servlet and its id and metadata generators see: the original request plus
 * the FragmentInfo of the fragment it renders.
 */
public class CacheProxyRequest implements HttpServletRequest {

	/**
	 * The request every call forwards to. It is set once in the constructor.
	 */
	private HttpServletRequest request;
	/**
	 * A new, empty FragmentInfo is made for each proxy, so fragments recorded in the same request
	 * do not share dependencies.
	 */
	private FragmentInfo fragmentInfo = new FragmentInfo();

	public CacheProxyRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Returns the same object on each call, so settings made by the id generator, the servlet and
	 * handleServlet all land in one place.
	 */
	public FragmentInfo getFragmentInfo() {
		return fragmentInfo;
	}

	/**
	 * Attributes pass straight through. The consumed-data-ids marker that handleServlet sets on
	 * the original request is therefore visible to the servlet and to nested includes reading
	 * through this proxy.
	 */
	public Object getAttribute(String name) { return request.getAttribute(name); }
	public Enumeration getAttributeNames() { return request.getAttributeNames(); }
	/**
	 * Writes reach the original request, so an attribute set here outlives the proxy.
	 */
	public void setAttribute(String name, Object value) { request.setAttribute(name, value); }
	public void removeAttribute(String name) { request.removeAttribute(name); }
	public String getCharacterEncoding() { return request.getCharacterEncoding(); }
	public int getContentLength() { return request.getContentLength(); }
	public String getContentType() { return request.getContentType(); }
	public ServletInputStream getInputStream() throws IOException { return request.getInputStream(); }
	public BufferedReader getReader() throws IOException { return request.getReader(); }
	public Locale getLocale() { return request.getLocale(); }
	public Enumeration getLocales() { return request.getLocales(); }
	public String getParameter(String name) { return request.getParameter(name); }
	public Enumeration getParameterNames() { return request.getParameterNames(); }
	public String[] getParameterValues(String name) { return request.getParameterValues(name); }
	public String getProtocol() { return request.getProtocol(); }
	public String getRealPath(String path) { return request.getRealPath(path); }
	public String getRemoteAddr() { return request.getRemoteAddr(); }
	public String getRemoteHost() { return request.getRemoteHost(); }
	public RequestDispatcher getRequestDispatcher(String path) { return request.getRequestDispatcher(path); }
	public String getScheme() { return request.getScheme(); }
	public String getServerName() { return request.getServerName(); }
	public int getServerPort() { return request.getServerPort(); }
	public boolean isSecure() { return request.isSecure(); }
	public String getAuthType() { return request.getAuthType(); }
	public String getContextPath() { return request.getContextPath(); }
	public Cookie[] getCookies() { return request.getCookies(); }
	public long getDateHeader(String name) { return request.getDateHeader(name); }
	public String getHeader(String name) { return request.getHeader(name); }
	public Enumeration getHeaderNames() { return request.getHeaderNames(); }
	public Enumeration getHeaders(String name) { return request.getHeaders(name); }
	public int getIntHeader(String name) { return request.getIntHeader(name); }
	public String getMethod() { return request.getMethod(); }
	public String getPathInfo() { return request.getPathInfo(); }
	public String getPathTranslated() { return request.getPathTranslated(); }
	public String getQueryString() { return request.getQueryString(); }
	public String getRemoteUser() { return request.getRemoteUser(); }
	public String getRequestURI() { return request.getRequestURI(); }
	public String getRequestedSessionId() { return request.getRequestedSessionId(); }
	public String getServletPath() { return request.getServletPath(); }
	public HttpSession getSession() { return request.getSession(); }
	public HttpSession getSession(boolean create) { return request.getSession(create); }
	public Principal getUserPrincipal() { return request.getUserPrincipal(); }
	public boolean isRequestedSessionIdFromCookie() { return request.isRequestedSessionIdFromCookie(); }
	public boolean isRequestedSessionIdFromURL() { return request.isRequestedSessionIdFromURL(); }
	/**
	 * The deprecated spelling forwards to isRequestedSessionIdFromURL on the wrapped request.
	 */
	public boolean isRequestedSessionIdFromUrl() { return request.isRequestedSessionIdFromURL(); }
	public boolean isRequestedSessionIdValid() { return request.isRequestedSessionIdValid(); }
	public boolean isUserInRole(String role) { return request.isUserInRole(role); }
}
