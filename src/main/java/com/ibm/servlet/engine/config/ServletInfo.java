/*
 * Holds one servlet's settings as a mutable bean filled through its setters, as the XML reader
 * does for each servlet element. URL patterns sit in a Vector that refuses duplicates and is
 * handed out as a copy; init parameters sit in a Properties object.
 */
package com.ibm.servlet.engine.config;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * One servlet: its name, class name (the resource), description, URL patterns, init parameters
 * and whether it is loaded when the web application starts.
 */
public class ServletInfo
{
	private String name;
	private String resource;
	private String description;
	private Vector servletPaths = new Vector();
	private Properties initParameters = new Properties();
	/**
	 * False until setLoadAtStartup is called, so a servlet is not loaded at start unless asked.
	 */
	private boolean loadAtStartup;

	public ServletInfo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The servlet's class name. */
	public String getResource() {
		return resource;
	}

	public void setResource(String className) {
		resource = className;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Adding a pattern that is already present does nothing, so each pattern appears once.
	 */
	public synchronized void addServletPath(String path) {
		if (!servletPaths.contains(path))
			servletPaths.addElement(path);
	}

	public synchronized void removeServletPath(String path) {
		servletPaths.removeElement(path);
	}

	/**
	 * Enumerates a clone, so adding or removing a path while a caller iterates does not change
	 * what that caller sees.
	 */
	public synchronized Enumeration getServletPaths() {
		return ((Vector) servletPaths.clone()).elements();
	}

	public void setInitParameter(String name, String value) {
		initParameters.put(name, value);
	}

	public String getInitParameter(String name) {
		return initParameters.getProperty(name);
	}

	public Enumeration getInitParameterNames() {
		return initParameters.propertyNames();
	}

	/**
	 * Returns the live Properties, not a copy; changes made through it show up in
	 * getInitParameter.
	 */
	public Properties getInitParameters() {
		return initParameters;
	}

	public boolean isLoadAtStartup() {
		return loadAtStartup;
	}

	public void setLoadAtStartup(boolean loadAtStartup) {
		this.loadAtStartup = loadAtStartup;
	}

	public String toString() {
		return "ServletInfo[name=" + name + ", class=" + resource + ", paths=" + servletPaths + "]";
	}
}
