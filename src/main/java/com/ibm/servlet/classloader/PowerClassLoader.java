package com.ibm.servlet.classloader;

import com.ibm.servlet.util.IReloadable;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A web group's class loader over a path of directories and jars (separated by
 * File.pathSeparator), parent first. The classes come from an inner loader; reload() replaces it,
 * so classes loaded after a reload are read again from the path.
 */
public class PowerClassLoader extends ClassLoader implements IReloadable
{
	private String classPath;
	private URL[] urls;
	private File[] files;
	private URLClassLoader current;
	private long loadTime;

	public PowerClassLoader(ClassLoader parent, String classPath) {
		super(parent);
		this.classPath = classPath == null ? "" : classPath;
		Vector u = new Vector(), f = new Vector();
		StringTokenizer st = new StringTokenizer(this.classPath, File.pathSeparator);
		while (st.hasMoreTokens()) {
			File file = new File(st.nextToken().trim());
			try {
				u.addElement(file.toURI().toURL());
				f.addElement(file);
			} catch (MalformedURLException e) {
				// not a usable path entry
			}
		}
		urls = (URL[]) u.toArray(new URL[u.size()]);
		files = (File[]) f.toArray(new File[f.size()]);
		reload();
	}

	/**
	 * Starts a new inner loader.
	 */
	public synchronized void reload() {
		current = new URLClassLoader(urls, getParent());
		loadTime = System.currentTimeMillis();
	}

	/**
	 * The inner loader that defines the classes; the thread context loader during dispatch.
	 */
	public synchronized ClassLoader getCurrentLoader() {
		return current;
	}

	public String getClassPath() {
		return classPath;
	}

	/**
	 * True when a file on the path has changed since the inner loader was started.
	 */
	public boolean isModified() {
		long since;
		synchronized (this) {
			since = loadTime;
		}
		for (int i = 0; i < files.length; i++)
			if (newerThan(files[i], since))
				return true;
		return false;
	}

	private static boolean newerThan(File f, long time) {
		if (f.lastModified() > time)
			return true;
		File[] list = f.listFiles();
		if (list != null)
			for (int i = 0; i < list.length; i++)
				if (newerThan(list[i], time))
					return true;
		return false;
	}

	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return getCurrentLoader().loadClass(name);
	}

	/**
	 * A leading '/' is allowed ("/examples.webapp").
	 */
	public URL getResource(String name) {
		return getCurrentLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
	}

	public Enumeration getResources(String name) throws IOException {
		return getCurrentLoader().getResources(name.startsWith("/") ? name.substring(1) : name);
	}

	public String toString() {
		return "PowerClassLoader[" + classPath + "]";
	}
}
