package com.ibm.servlet.engine.config;

/**
 * A web group: its name, root URI, document root, class path, auto-reload flag and, once read,
 * its web application's info (null means "read /<name>.webapp from the class path").
 */
public class WebGroupInfo
{
	private String name;
	private String rootURI;
	private String documentRoot;
	private String classpath;
	private boolean autoReload;
	private long reloadInterval = 3000;
	private WebAppInfo webAppInfo;

	public WebGroupInfo(String name, String rootURI, String documentRoot, String classpath, boolean autoReload) {
		this.name = name;
		this.rootURI = rootURI;
		this.documentRoot = documentRoot;
		this.classpath = classpath;
		this.autoReload = autoReload;
	}

	public String getName() {
		return name;
	}

	public String getRootURI() {
		return rootURI;
	}

	public String getDocumentRoot() {
		return documentRoot;
	}

	public String getClasspath() {
		return classpath;
	}

	public boolean isAutoReload() {
		return autoReload;
	}

	/** Milliseconds between two looks at the class path when auto-reload is on. */
	public long getReloadInterval() {
		return reloadInterval;
	}

	public void setReloadInterval(long millis) {
		reloadInterval = millis;
	}

	public WebAppInfo getWebAppInfo() {
		return webAppInfo;
	}

	public void setWebAppInfo(WebAppInfo info) {
		webAppInfo = info;
	}

	public String toString() {
		return "WebGroupInfo[name=" + name + ", rootURI=" + rootURI + ", documentRoot=" + documentRoot
			+ ", classpath=" + classpath + ", autoReload=" + autoReload + "]";
	}
}
