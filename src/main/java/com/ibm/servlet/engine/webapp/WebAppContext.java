package com.ibm.servlet.engine.webapp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

/**
 * The host side of a web application: the web group that holds it supplies
 * its class loader, files, MIME types, names and logging.
 */
public interface WebAppContext {

	public ClassLoader getClassLoader();

	public String getClasspath();

	/**
	 * The servlet context of the web application serving the given URI on the
	 * same host, or null.
	 */
	public ServletContext getServletContext(String uri);

	public String getMimeType(String file);

	public String getRealPath(String path);

	public URL getResource(String path) throws MalformedURLException;

	public InputStream getResourceAsStream(String path);

	public String getRootURI();

	public String getServerInfo();

	public String getServerName();

	public String getTempDirectory();

	public void log(String message);

	public void log(String message, Throwable t);

	public void logError(String message);

	public void logError(String message, Throwable t);

	public void logServletError(String servletName, String message);

	public void logServletError(String servletName, String message, Throwable t);

	public void logServletMessage(String servletName, String message);
}
