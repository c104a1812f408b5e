/*
 * A daemon thread that its own constructor starts: it sleeps for the web group's reload interval,
 * recomputes a fingerprint of the extended class path, and calls the group's reload when the
 * fingerprint differs from the stored one. The fingerprint folds into one long the path and
 * modification time of each class path entry and of each .class, .jar or .zip file under a
 * directory entry. stopWatching sets a volatile flag and interrupts the sleep, so the loop ends at
 * its next test.
 */
package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Polls the class path of a web group, at the interval its info gives, and reloads the group
 * when a class file or archive on it is added, removed or changed.
 */
public class ClassChangeWatcher extends Thread {
	private static TraceComponent tc = Tr.register(ClassChangeWatcher.class.getName(), "Servlet_Engine");
	private WebGroup _webgroup;
	private volatile boolean _stopped;
	private long _stamp;

	public ClassChangeWatcher(WebGroup webgroup) {
		super("ClassChangeWatcher: " + webgroup.getWebAppName());
		_webgroup = webgroup;
		_stamp = computeStamp();
		setDaemon(true);
		start();
	}

	public void run() {
		while (!_stopped) {
			try {
				Thread.sleep(_webgroup.getInfo().getReloadInterval());
			} catch (InterruptedException e) {
				// An interrupt from stopWatching lands here; continue goes back to the loop test,
				// which then sees _stopped.
				continue;
			}
			long stamp = computeStamp();
			if (stamp != _stamp && !_stopped) {
				Tr.audit(tc, "Reloading web group {0}: its classes have changed", _webgroup.getWebAppName());
				try {
					_webgroup.reload();
				} catch (Throwable th) {
					Tr.error(tc, "Error reloading web group {0}", new Object[] { _webgroup.getWebAppName(), th });
				}
				// The baseline is taken after the reload, so files that changed while it ran do
				// not cause another reload.
				_stamp = computeStamp();
			}
		}
	}

	/** Stops watching. */
	public void stopWatching() {
		_stopped = true;
		interrupt();
	}

	private long computeStamp() {
		long stamp = 17;
		try {
			String cp = _webgroup.getExtendedClasspath();
			if (cp == null)
				return stamp;
			StringTokenizer st = new StringTokenizer(cp, File.pathSeparator + ";");
			while (st.hasMoreTokens()) {
				stamp = stamp(new File(st.nextToken().trim()), stamp, true);
			}
		} catch (Throwable th) {
			if (tc.isDebugEnabled()) Tr.debug(tc, "class path scan failed", th);
		}
		return stamp;
	}

	private long stamp(File f, long stamp, boolean entry) {
		if (f.isDirectory()) {
			String[] names = f.list();
			for (int i = 0; names != null && i < names.length; i++)
				stamp = stamp(new File(f, names[i]), stamp, false);
			return stamp;
		}
		String name = f.getName();
		// entry is true only for top-level class path tokens, so such a file counts whatever its
		// name, while files found inside directories count only with a matching extension.
		if (entry || name.endsWith(".class") || name.endsWith(".jar") || name.endsWith(".zip"))
			stamp = stamp * 31 + f.getPath().hashCode() * 7 + f.lastModified();
		return stamp;
	}
}
