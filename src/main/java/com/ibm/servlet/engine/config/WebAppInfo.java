package com.ibm.servlet.engine.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A web application's configuration: its servlets (in declaration order), error pages (keyed by
 * Integer error code or by exception class name), default error page, MIME filters and MIME
 * types, tag libraries, welcome files, init parameters, attributes and session settings.
 */
public class WebAppInfo
{
	/** Used when no default error page is configured. */
	public static final String DEFAULT_ERROR_PAGE = "/ErrorReporter";

	protected String name;
	protected String description;
	protected boolean enabled = true;
	protected Vector servletNames = new Vector();
	protected Hashtable servlets = new Hashtable();
	protected Hashtable errorPages = new Hashtable();
	protected String defaultErrorPage = DEFAULT_ERROR_PAGE;
	protected Hashtable mimeFilters = new Hashtable();
	protected Hashtable mimeTypes = new Hashtable();
	protected Vector tagLibs = new Vector();
	protected Vector welcomeFiles = new Vector();
	protected Vector initParameterNames = new Vector();
	protected Hashtable initParameters = new Hashtable();
	protected Vector attributeNames = new Vector();
	protected Hashtable attributes = new Hashtable();
	protected SessionConfig sessionConfig = new SessionConfig(0);

	public WebAppInfo() {
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized void addServletInfo(ServletInfo info) {
		if (servlets.put(info.getName(), info) == null)
			servletNames.addElement(info.getName());
	}

	public synchronized void removeServletInfo(String name) {
		servlets.remove(name);
		servletNames.removeElement(name);
	}

	public ServletInfo getServletInfoByName(String name) {
		return (ServletInfo) servlets.get(name);
	}

	public synchronized Enumeration getServletNames() {
		return ((Vector) servletNames.clone()).elements();
	}

	public Hashtable getErrorPageList() {
		return errorPages;
	}

	public String getDefaultErrorPage() {
		return defaultErrorPage;
	}

	public MimeFilterInfo getMimeFilterInfo(String mimeType) {
		return (MimeFilterInfo) mimeFilters.get(mimeType);
	}

	public Enumeration getMimeFilterTypes() {
		return mimeFilters.keys();
	}

	/**
	 * The web application's own MIME type for an extension, or null.
	 */
	public String getMimeType(String extension) {
		return (String) mimeTypes.get(extension.toLowerCase());
	}

	/** String[] { uri, location } per tag library. */
	public Vector getTagLibList() {
		return tagLibs;
	}

	public Vector getWelcomeFileList() {
		return welcomeFiles;
	}

	public Enumeration getInitParameterNames() {
		return initParameterNames.elements();
	}

	public AttributeInfo getInitParameterInfo(String name) {
		return (AttributeInfo) initParameters.get(name);
	}

	public Enumeration getAttributeNames() {
		return attributeNames.elements();
	}

	public AttributeInfo getAttributeInfo(String name) {
		return (AttributeInfo) attributes.get(name);
	}

	public SessionConfig getSessionConfig() {
		return sessionConfig;
	}

	public String toString() {
		return "WebAppInfo[name=" + name + ", servlets=" + servletNames + ", welcomeFiles=" + welcomeFiles + "]";
	}
}
