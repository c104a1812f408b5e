/*
 * Each public on* method maps its callback to an int code, and one private fire method per
 * listener kind switches on that code. Invocation events skip the switch and call their listeners
 * directly. Every loop runs over a toArray copy of its Vector, so a listener added while an event
 * is being delivered is only called from the next event on. Each listener call has its own try, so
 * a failure goes to listenerFailed and the loop moves to the next listener.
 */
package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.servlet.event.ApplicationEvent;
import com.ibm.websphere.servlet.event.ApplicationListener;
import com.ibm.websphere.servlet.event.ServletContextEventSource;
import com.ibm.websphere.servlet.event.ServletErrorEvent;
import com.ibm.websphere.servlet.event.ServletErrorListener;
import com.ibm.websphere.servlet.event.ServletEvent;
import com.ibm.websphere.servlet.event.ServletInvocationEvent;
import com.ibm.websphere.servlet.event.ServletInvocationListener;
import com.ibm.websphere.servlet.event.ServletListener;

import java.util.Vector;

/**
 * The event source of a web application: it passes each application, servlet,
 * invocation and error event on to the listeners registered for it. A failing
 * listener is logged and does not stop the others.
 */
public class WebAppEventSource implements ServletContextEventSource, ApplicationListener, ServletListener, ServletInvocationListener, ServletErrorListener {

	/**
	 * Trace component under which listener failures are reported with Tr.error.
	 */
	private static TraceComponent tc = Tr.register(WebAppEventSource.class.getName(), "Servlet_Engine");

	/**
	 * Each group of codes is read only by its own fire method, so the same numbers can repeat
	 * across the three groups without clashing.
	 */
	private static final int APP_START = 0, APP_END = 1, APP_AVAILABLE = 2, APP_UNAVAILABLE = 3;
	private static final int START_INIT = 0, FINISH_INIT = 1, START_DESTROY = 2, FINISH_DESTROY = 3, AVAILABLE = 4, UNAVAILABLE = 5, UNLOADED = 6;
	/**
	 * In fireError the default branch handles DESTROY_ERROR, so any code above 2 would also count
	 * as a destroy error.
	 */
	private static final int INIT_ERROR = 0, SERVICE_ERROR = 1, SERVICE_DENIED = 2, DESTROY_ERROR = 3;

	/**
	 * Listeners are kept in the order they were added, and each event reaches them in that order.
	 */
	private Vector _applicationListeners = new Vector();
	private Vector _servletListeners = new Vector();
	private Vector _invocationListeners = new Vector();
	private Vector _errorListeners = new Vector();

	public WebAppEventSource() {
	}

	/**
	 * Duplicates are not checked, so a listener added twice is called twice for each event.
	 */
	public void addApplicationListener(ApplicationListener al) {
		_applicationListeners.addElement(al);
	}

	public void addServletListener(ServletListener sl) {
		_servletListeners.addElement(sl);
	}

	public void addServletInvocationListener(ServletInvocationListener sil) {
		_invocationListeners.addElement(sil);
	}

	public void addServletErrorListener(ServletErrorListener sel) {
		_errorListeners.addElement(sel);
	}

	/**
	 * Turns true once a servlet listener has been added. The class has no remove method.
	 */
	public boolean hasServletListeners() {
		return !_servletListeners.isEmpty();
	}

	public boolean hasServletInvocationListeners() {
		return !_invocationListeners.isEmpty();
	}

	// ---- application events ----

	public void onApplicationStart(ApplicationEvent evt) {
		fireApplication(APP_START, evt);
	}

	public void onApplicationEnd(ApplicationEvent evt) {
		fireApplication(APP_END, evt);
	}

	public void onApplicationAvailableForService(ApplicationEvent evt) {
		fireApplication(APP_AVAILABLE, evt);
	}

	public void onApplicationUnavailableForService(ApplicationEvent evt) {
		fireApplication(APP_UNAVAILABLE, evt);
	}

	// ---- servlet events ----

	public void onServletStartInit(ServletEvent evt) {
		fireServlet(START_INIT, evt);
	}

	public void onServletFinishInit(ServletEvent evt) {
		fireServlet(FINISH_INIT, evt);
	}

	public void onServletStartDestroy(ServletEvent evt) {
		fireServlet(START_DESTROY, evt);
	}

	public void onServletFinishDestroy(ServletEvent evt) {
		fireServlet(FINISH_DESTROY, evt);
	}

	public void onServletAvailableForService(ServletEvent evt) {
		fireServlet(AVAILABLE, evt);
	}

	public void onServletUnavailableForService(ServletEvent evt) {
		fireServlet(UNAVAILABLE, evt);
	}

	public void onServletUnloaded(ServletEvent evt) {
		fireServlet(UNLOADED, evt);
	}

	// ---- invocation events ----

	public void onServletStartService(ServletInvocationEvent evt) {
		// This method and onServletFinishService each loop over their own copy of the list, with
		// the same try around each listener.
		Object[] l = _invocationListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			try {
				((ServletInvocationListener) l[i]).onServletStartService(evt);
			} catch (Throwable t) {
				// Catching Throwable also stops Errors thrown by a listener, so delivery still
				// reaches the rest.
				listenerFailed(l[i], t);
			}
		}
	}

	public void onServletFinishService(ServletInvocationEvent evt) {
		Object[] l = _invocationListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			try {
				((ServletInvocationListener) l[i]).onServletFinishService(evt);
			} catch (Throwable t) {
				listenerFailed(l[i], t);
			}
		}
	}

	// ---- error events ----

	public void onServletInitError(ServletErrorEvent evt) {
		fireError(INIT_ERROR, evt);
	}

	public void onServletServiceError(ServletErrorEvent evt) {
		fireError(SERVICE_ERROR, evt);
	}

	public void onServletServiceDenied(ServletErrorEvent evt) {
		fireError(SERVICE_DENIED, evt);
	}

	public void onServletDestroyError(ServletErrorEvent evt) {
		fireError(DESTROY_ERROR, evt);
	}

	/**
	 * Example: onApplicationEnd passes APP_END (1), so each application listener has
	 * onApplicationEnd called, in the order the listeners were added.
	 */
	private void fireApplication(int type, ApplicationEvent evt) {
		Object[] l = _applicationListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			ApplicationListener al = (ApplicationListener) l[i];
			try {
				switch (type) {
				case APP_START: al.onApplicationStart(evt); break;
				case APP_END: al.onApplicationEnd(evt); break;
				case APP_AVAILABLE: al.onApplicationAvailableForService(evt); break;
				// The default branch handles APP_UNAVAILABLE, and any code other than the three
				// above also lands here.
				default: al.onApplicationUnavailableForService(evt);
				}
			} catch (Throwable t) {
				listenerFailed(al, t);
			}
		}
	}

	private void fireServlet(int type, ServletEvent evt) {
		Object[] l = _servletListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			ServletListener sl = (ServletListener) l[i];
			try {
				switch (type) {
				case START_INIT: sl.onServletStartInit(evt); break;
				case FINISH_INIT: sl.onServletFinishInit(evt); break;
				case START_DESTROY: sl.onServletStartDestroy(evt); break;
				case FINISH_DESTROY: sl.onServletFinishDestroy(evt); break;
				case AVAILABLE: sl.onServletAvailableForService(evt); break;
				case UNAVAILABLE: sl.onServletUnavailableForService(evt); break;
				// UNLOADED is handled by the default branch, as is any code beyond 5.
				default: sl.onServletUnloaded(evt);
				}
			} catch (Throwable t) {
				listenerFailed(sl, t);
			}
		}
	}

	private void fireError(int type, ServletErrorEvent evt) {
		Object[] l = _errorListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			ServletErrorListener el = (ServletErrorListener) l[i];
			try {
				switch (type) {
				case INIT_ERROR: el.onServletInitError(evt); break;
				case SERVICE_ERROR: el.onServletServiceError(evt); break;
				case SERVICE_DENIED: el.onServletServiceDenied(evt); break;
				default: el.onServletDestroyError(evt);
				}
			} catch (Throwable t) {
				listenerFailed(el, t);
			}
		}
	}

	/**
	 * Only the listener's class name goes into the message. The Throwable itself is passed along
	 * for the trace output.
	 */
	private void listenerFailed(Object listener, Throwable t) {
		Tr.error(tc, "Event listener " + listener.getClass().getName() + " failed", t);
	}
}
