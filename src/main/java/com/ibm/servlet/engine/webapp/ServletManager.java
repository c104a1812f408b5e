/*
 * Keeps the table of initialized servlets by name and drives each one through init, service events
 * and destroy, reporting each step to the listeners held in a WebAppEventSource. addServlet puts a
 * servlet in the table only after init succeeds, and createServletReference hands out handles and
 * records their listeners. removeServlet takes the servlet out, invalidates those listeners, then
 * destroys it. The table-changing methods synchronize on the manager, so loading, unloading and
 * reference creation never interleave.
 */
package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.servlet.event.ServletErrorEvent;
import com.ibm.websphere.servlet.event.ServletErrorListener;
import com.ibm.websphere.servlet.event.ServletEvent;
import com.ibm.websphere.servlet.event.ServletInvocationEvent;
import com.ibm.websphere.servlet.event.ServletInvocationListener;
import com.ibm.websphere.servlet.event.ServletListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Holds the loaded servlet instances by name. It initializes and destroys them,
 * fires the servlet life-cycle, invocation and error events to its listeners,
 * and tells the holders of ServletReferences when a servlet is unloaded.
 */
public class ServletManager {

	/**
	 * Shared by all managers; the debug tracing below is written only when it is enabled.
	 */
	private static TraceComponent tc = Tr.register(ServletManager.class.getName(), "Servlet_Engine");

	private ServletContext _context;
	/**
	 * Maps a servlet name to its initialized Servlet; addServlet adds an entry only after init
	 * returns.
	 */
	private Hashtable _servlets = new Hashtable();
	/** servlet name -> listeners of its references (weak, so dropped dispatchers are forgotten) */
	private Hashtable _referenceListeners = new Hashtable();
	private WebAppEventSource _listeners = new WebAppEventSource();

	public ServletManager(ServletContext context) {
		_context = context;
	}

	public boolean hasServlet(String name) {
		return _servlets.containsKey(name);
	}

	public void addServletListener(ServletListener listener) {
		_listeners.addServletListener(listener);
	}

	public void addServletInvocationListener(ServletInvocationListener listener) {
		_listeners.addServletInvocationListener(listener);
	}

	public void addServletErrorListener(ServletErrorListener listener) {
		_listeners.addServletErrorListener(listener);
	}

	/**
	 * Initializes the servlet and makes it available under the name. A failed
	 * init is reported to the error listeners and thrown.
	 */
	protected synchronized void addServlet(String name, Servlet servlet, ServletConfig config) throws ServletException {
		// One event object serves the start, finish and available notifications.
		ServletEvent evt = new ServletEvent(this, _context, name, servlet.getClass().getName());
		_listeners.onServletStartInit(evt);
		try {
			servlet.init(config);
		} catch (ServletException e) {
			// When init fails, the servlet is not put in the table, so hasServlet stays false and
			// no reference can be created for it.
			_listeners.onServletInitError(new ServletErrorEvent(this, _context, name, servlet.getClass().getName(), e));
			throw e;
		} catch (RuntimeException e) {
			_listeners.onServletInitError(new ServletErrorEvent(this, _context, name, servlet.getClass().getName(), e));
			// Runtime failures are wrapped, so callers only ever see ServletException.
			throw new ServletException("Servlet [" + name + "] failed to initialize", e);
		}
		_listeners.onServletFinishInit(evt);
		_servlets.put(name, servlet);
		_listeners.onServletAvailableForService(evt);
		if (tc.isDebugEnabled())
			Tr.debug(tc, "Servlet loaded: " + name);
	}

	/**
	 * Unloads the servlet: its references are invalidated and it is destroyed.
	 */
	public synchronized void removeServlet(String name) {
		// Removing first makes a second call for the same name return at once, and no new
		// reference can be made during the unload.
		Servlet servlet = (Servlet) _servlets.remove(name);
		if (servlet == null)
			return;
		// Reference listeners hear of the unload before destroy runs; their whole entry is
		// dropped, so a later release for this name finds nothing.
		WeakHashMap refs = (WeakHashMap) _referenceListeners.remove(name);
		if (refs != null) {
			for (Iterator i = refs.keySet().iterator(); i.hasNext();)
				((ServletReferenceListener) i.next()).servletReferenceInvalidated(new ServletReferenceEvent(this));
		}
		String className = servlet.getClass().getName();
		ServletEvent evt = new ServletEvent(this, _context, name, className);
		_listeners.onServletUnavailableForService(evt);
		_listeners.onServletStartDestroy(evt);
		try {
			// Any Throwable from destroy is reported to the error listeners and swallowed, so the
			// finish and unloaded events still fire.
			servlet.destroy();
		} catch (Throwable t) {
			_listeners.onServletDestroyError(new ServletErrorEvent(this, _context, name, className, t));
		}
		_listeners.onServletFinishDestroy(evt);
		_listeners.onServletUnloaded(evt);
		if (tc.isDebugEnabled())
			Tr.debug(tc, "Servlet unloaded: " + name);
	}

	public synchronized void removeAllServlets() {
		// The keys come from a copy because removeServlet deletes from _servlets while the loop
		// runs.
		for (Enumeration e = ((Hashtable) _servlets.clone()).keys(); e.hasMoreElements();)
			removeServlet((String) e.nextElement());
	}

	/**
	 * A reference to the loaded servlet; the listener is told when it is unloaded.
	 */
	protected synchronized ServletReference createServletReference(String name, ServletReferenceListener listener) throws ServletException {
		Servlet servlet = (Servlet) _servlets.get(name);
		if (servlet == null)
			throw new ServletException("Servlet [" + name + "] is not loaded");
		// A null listener gives an untracked reference, whose holder is never told of an unload.
		if (listener != null) {
			WeakHashMap refs = (WeakHashMap) _referenceListeners.get(name);
			if (refs == null)
				_referenceListeners.put(name, refs = new WeakHashMap());
			// Keyed by the listener itself, so adding the same listener twice keeps one entry.
			refs.put(listener, Boolean.TRUE);
		}
		return new ServletReference(this, name, servlet, listener);
	}

	synchronized void releaseServletReference(String name, ServletReferenceListener listener) {
		WeakHashMap refs = (WeakHashMap) _referenceListeners.get(name);
		if (refs != null && listener != null)
			refs.remove(listener);
	}

	/**
	 * Not synchronized, so service events are fired without holding the manager's lock.
	 */
	void fireStartService(ServletInvocationEvent evt) {
		_listeners.onServletStartService(evt);
	}

	void fireFinishService(ServletInvocationEvent evt) {
		_listeners.onServletFinishService(evt);
	}
}
