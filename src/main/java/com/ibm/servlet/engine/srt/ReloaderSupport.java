package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.util.IReloadable;

import java.util.Vector;

/**
 * Reloads the dependencies of a web group, in the order they were added.
 */
public class ReloaderSupport {
	private static TraceComponent tc = Tr.register(ReloaderSupport.class.getName(), "Servlet_Engine");
	private Vector _dependencies = new Vector();

	public ReloaderSupport() {
	}

	public synchronized void addReloadDependency(IReloadable r) {
		if (r != null && !_dependencies.contains(r))
			_dependencies.addElement(r);
	}

	/**
	 * Reloads every dependency; one that fails is logged and the others still reload.
	 */
	public void reload() {
		Object[] deps;
		synchronized (this) {
			deps = _dependencies.toArray();
		}
		for (int i = 0; i < deps.length; i++) {
			try {
				((IReloadable) deps[i]).reload();
			} catch (Throwable th) {
				Tr.error(tc, "Error reloading {0}", new Object[] { deps[i], th });
			}
		}
	}
}
