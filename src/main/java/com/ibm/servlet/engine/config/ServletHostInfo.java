package com.ibm.servlet.engine.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A virtual host: its name, the host names (and "host:port" forms) it answers to, its MIME types
 * by file extension and its web groups, kept in the order added.
 */
public class ServletHostInfo
{
	private String name;
	private Vector aliases = new Vector();
	private Hashtable mimeTypes = new Hashtable();
	private Vector webGroupNames = new Vector();
	private Hashtable webGroups = new Hashtable();

	public ServletHostInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addAlias(String alias) {
		aliases.addElement(alias);
	}

	public Vector getAliases() {
		return aliases;
	}

	/**
	 * Extensions are matched without regard to case.
	 */
	public void addMimeType(String extension, String type) {
		mimeTypes.put(extension.toLowerCase(), type);
	}

	public String getMimeType(String extension) {
		return (String) mimeTypes.get(extension.toLowerCase());
	}

	public synchronized Enumeration getWebGroupNames() {
		return ((Vector) webGroupNames.clone()).elements();
	}

	public synchronized WebGroupInfo getWebGroupInfo(String name) {
		return (WebGroupInfo) webGroups.get(name);
	}

	public synchronized void addWebGroupInfo(WebGroupInfo info) {
		if (webGroups.put(info.getName(), info) == null)
			webGroupNames.addElement(info.getName());
	}

	public synchronized void removeWebGroupInfo(String name) {
		webGroups.remove(name);
		webGroupNames.removeElement(name);
	}

	public String toString() {
		return "ServletHostInfo[name=" + name + ", aliases=" + aliases + ", webGroups=" + webGroupNames + "]";
	}
}
