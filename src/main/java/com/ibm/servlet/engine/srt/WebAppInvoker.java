package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.servlet.engine.invocation.CacheContext;
import com.ibm.servlet.engine.invocation.CachedInvocation;
import com.ibm.servlet.engine.invocation.CachedObjectSupport;
import com.ibm.servlet.engine.srp.ISRPConnection;
import com.ibm.servlet.engine.webapp.ApplicationUnavailableException;
import com.ibm.servlet.engine.webapp.DefaultErrorReporter;
import com.ibm.servlet.engine.webapp.NoTargetForURIException;
import com.ibm.servlet.engine.webapp.WebAppNotAliveException;
import com.ibm.servlet.personalization.sessiontracking.IHttpSession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.LinkedList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * Cached invocation for a request URI of a web group. Each invocation
 * prepares the connection context and forwards the request to the
 * resource through a request dispatcher of the web application.
 */
public class WebAppInvoker extends CachedInvocation
{
	/**
	 * The URI to invoke, relative to the web group's context path.
	 */
	String _uri;
	String _fullURI;
	WebGroup _webgroup;
	RequestDispatcher _reqDispatcher;
	SRTConnectionContext _connContext;
	/**
	 * Constructor.
	 * @param cos the cache support of this invocation.
	 * @param webgroup the web group serving the URI.
	 */
	public WebAppInvoker(CachedObjectSupport cos, WebGroup webgroup)
	{
		super(cos);
		if (tc.isEntryEnabled())
		{
			Tr.entry(tc,"Constructor");
		}
		_webgroup = webgroup;
		_connContext = new SRTConnectionContext(_webgroup);
		if (tc.isEntryEnabled())
		{
			Tr.exit(tc,"Constructor");
		}
		/* Read the settings for synchronizing requests on the HttpSession */
        try {
			// Field initializers have already run by this point, so a missing property keeps the
			// defaults of 120000 ms and fail-on-timeout. A malformed value, such as a non-numeric
			// timeout, is swallowed by the catch below.
			syncSess = System.getProperty(syncOnHttpSession);
			String tmp = System.getProperty(syncOnHttpSessionTO);
			if (tmp != null) syncSessTO = (new Integer(tmp)).intValue();
			tmp = null;
			tmp = System.getProperty(syncOnHttpSessionFailOnTO);
			if (tmp != null) failOnTO = (new Boolean(tmp)).booleanValue();
        }
        catch (Throwable t) {}
	}
 
	/**
	 * Forwards the request to the target resource and reports any failure
	 * to the client.
	 *
	 * @param req    the servlet request.
	 * @param resp   the servlet response.
	 */

	private void doForward(HttpServletRequest req, HttpServletResponse resp) {
		boolean isEntry = tc.isEntryEnabled();
		boolean isDebug = tc.isDebugEnabled();
		String requestedURL = null;
		String applicationName = null;
		String threadName = null;

		try {
			if (isEntry) {
				Tr.entry(tc,"doForward");
			}

			/* Save the URL requested by client with no major overhead */
			try {
				// The URL is kept as a request attribute. Any failure here only affects the
				// messages.
				requestedURL = HttpUtils.getRequestURL(req).toString();
				if (requestedURL != null) {
					req.setAttribute("com.ibm.websphere.request_url", requestedURL);
				}
			}
			catch (Exception ex) {
				//ignore - this is only to make the nls and debug messages nice in additional catch blocks...
			}

			/* Add additional information to the URL if we are debugging... */
			if (isDebug) {
				// Falls back to the full URI, then to "", when the request URL could not be read.
				if (requestedURL == null) {
					requestedURL = getFullURI();
				}
				if (requestedURL == null) {
					requestedURL = "";
				}

				try {
					applicationName = getWebGroup().getWebAppName();
				}
				catch (Exception ex) {
					//ignore - this is only to make the nls and debug messages nice in additional catch blocks...
				}
				if (applicationName == null) {
					applicationName = "";
				}
				else {
					try {
						threadName = Thread.currentThread().getName();
						if (threadName != null) {
							threadName = (new StringBuffer()).append("\" via \"").append(threadName).append("\"").toString();
						}
					}
					catch (Exception ex) {
						threadName = "";
					}
					// For example, this gives ` on application "shop" via "worker-3"`.
					applicationName = (new StringBuffer()).append(" on application \"").append(applicationName).append(threadName).toString();
				}
				Tr.debug(tc, (new StringBuffer()).append("Begin servicing request \"").append(requestedURL).append("\"").append(applicationName).toString());
			}

			/* Forward the request and response to the target resource */
			_reqDispatcher.forward(req, resp);
		} catch (WebAppNotAliveException wana) {
            /* The WebApp went down after this invoker was cached; */
            /* drop the dispatcher so it is looked up again. */
            _reqDispatcher = null;
            Tr.warning(tc, "The request to {0} failed because the WebApp {1} is not alive.",
                new Object[] {getFullURI(), _webgroup.getWebAppName()});

        } catch (ApplicationUnavailableException au) {
            /* The WebApp became unavailable after this invoker was cached; */
            /* drop the dispatcher so it is looked up again. */
            _reqDispatcher = null;
            Tr.warning(tc, "The request to {0} failed because the WebApp {1} is not available.",
                new Object[] {getFullURI(), _webgroup.getWebAppName()});
        } catch (IOException ex) {
			// Only an interrupted read or write gets a 408 response. Other IOExceptions are logged
			// at debug level and send nothing to the client.
			if(ex instanceof InterruptedIOException) {
				/* Respond with a 408 status code when the I/O was interrupted */
				try {
					resp.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT);
				} catch (Throwable ignore) {
					if (tc.isDebugEnabled())
						Tr.debug(tc, (new StringBuffer()).append("SendError failed: ").append(ignore.getMessage()).toString());

					// The return still runs the finally block, so the connection is finished.
					return;
				}
			}
			else if (tc.isDebugEnabled()) {
				Tr.debug(tc, "doForward encountered an IOException. "
					+ "The exception will not be sent to sendError()");
			}
		} catch (Throwable th) {
			if (resp instanceof SRTServletResponse) {
			    ((SRTServletResponse)resp).setIgnoreStateErrors(true);		
			}
			int errorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			if((th instanceof RuntimeException) && th.getMessage() != null && (th.getMessage().startsWith("HTTP error code:"))) {
				try {
					/* Send the status code carried in the exception message */
					String msg = th.getMessage();
					// For "HTTP error code: 404" this yields 404. A non-numeric code lands in the
					// catch, and then nothing is sent to the client.
					String errorCodeString = msg.substring(msg.indexOf("HTTP error code:") + "HTTP error code:".length()).trim();
					errorCode = Integer.parseInt(errorCodeString);
					resp.sendError(errorCode);
					return;
				} catch (Throwable ignore) {
					if (tc.isDebugEnabled())
						Tr.debug(tc, (new StringBuffer()).append("SendError(").append(errorCode).append(") failed: ").append(ignore.getMessage()).toString());

					return;
				}
			}
		    /* No target was found for the URI when the invoker looked it up; */
		    /* invalidate this cached invoker so it is not reused. */
		    else if (th instanceof NoTargetForURIException) {		    	
		    	// After the cache entry is invalidated, control still falls through to sendError
		    	// below.
		    	if (isDebug) {
		    		if (requestedURL == null) {
		    			requestedURL = getFullURI();
		    		}
		    		if (requestedURL == null) {
		    			requestedURL = "";
		    		}
		    		Tr.debug(tc, (new StringBuffer()).append("While attempting to service the request \"")
		    			.append(requestedURL)
		    			.append("\" a NoTargetForURIException ")
		    			.append("occurred.  Invalidating cache entry.").toString());
		    	}
		   		try {
			    	invalidate();
		   		}
		   		catch (Exception ex) {
			    	if (isDebug) {
			    		Tr.debug(tc,(new StringBuffer()).append("An exception occurred while invalidating cache entry (").append(ex.toString()).append(")").toString());
			    	}
		   		}
	    	}
			
			try {
				_webgroup.getWebApp().sendError(req, resp, th);
			} catch (Throwable th2) {
				//critical error condition... be sure it is logged...
				Tr.error(tc,"Unexpected internal engine error while sending error to client: {0} {1} {2}", new Object[] {getFullURI(), th, th2});
			}
		} finally {
			// This runs on every path, including the early returns in the catch blocks.
			_connContext.finishConnection();

			if (isDebug) {
				Tr.debug(tc, (new StringBuffer()).append("Completed servicing request \"").append(requestedURL).append("\"").append(applicationName).toString());
			}
			if (isEntry) {
				Tr.exit(tc,"doForward");
			}
		}
	} // doForward

	/**
	 * Services a connection: prepares the connection context, rejects
	 * requests for WEB-INF and META-INF, and forwards the request,
	 * optionally serialized per HttpSession.
	 */
	protected void handleInvocationHook(Object data) {
		try {
			if (tc.isEntryEnabled())
				Tr.entry(tc,"handleInvocationHook", data);
			/*
			 * Get the pointer to the connection's stateful object and
			 * configure it for the next connection
			 */
			ISRPConnection conn = (ISRPConnection) data;
			HttpServletRequest req = _connContext.getRequest();
			HttpServletResponse resp = _connContext.getResponse();

			_connContext.prepareForNextConnection(conn);

			// Backslashes become slashes and leading slashes are dropped before the upper-case
			// compare, so "\\Web-Inf/web.xml" and "//meta-inf/x" are both rejected.
			String reqUri = removeLeadingSlashes(getURI());

			if(reqUri != null && (reqUri.toUpperCase().startsWith("WEB-INF") || reqUri.toUpperCase().startsWith("META-INF"))){
				com.ibm.servlet.engine.webapp.WebAppErrorReport ser = new com.ibm.servlet.engine.webapp.WebAppErrorReport(MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"),reqUri));
				ser.setErrorCode(HttpServletResponse.SC_NOT_FOUND);
				_webgroup.getWebApp().sendError(req, resp, ser);
				return;
			}

			// The dispatcher is looked up once and reused. doForward clears it when the WebApp is
			// not alive or unavailable, so the next invocation looks it up again.
			if (_reqDispatcher == null) {
				_reqDispatcher = _webgroup.getWebApp().getRequestDispatcher(getURI());
			}
			// Any value of the property turns serialization on, even "false"; only a missing
			// property leaves it off.
			if (syncSess != null) {
				HttpSession sess = req.getSession(false);
				if (sess != null) {
					Object lock = ((IHttpSession)sess).getLockObj();
					LinkedList ll = ((IHttpSession)sess).getLockList();
					int llSize = 0;
					boolean dropped = false;
					//Queue this request's lock and wait unless it is the first in the list
					synchronized (lock) {
						synchronized (ll) {
							ll.addLast(lock);
							llSize = ll.size();
						}
						// A size of 1 means no other request on this session is queued, so this
						// one proceeds without waiting.
						if (llSize != 1) {
							long before = System.currentTimeMillis();							
							lock.wait(syncSessTO);							
							long after = System.currentTimeMillis();
							// The wait counts as timed out when at least syncSessTO ms have
							// passed; with 120000, a wake after 120000 ms or more is a timeout,
							// while an earlier notify is not.
							if ((after - syncSessTO) >= (before)) {	
								//Timed out: release the locks queued ahead of this one
								synchronized (ll) {
									// On timeout, every lock queued ahead of this one is removed,
									// woken and handed back with retLockObj, so this request ends
									// up at the head of the queue.
									while (lock != ll.getFirst()) {
										Object l = ll.removeFirst();
										synchronized (l) {
											try {
												l.notify();
											}
											catch (Throwable t) { t.printStackTrace(); }
										}
										((IHttpSession)sess).retLockObj(l);
									}
								}
								// Only on timeout with failOnTO set is the request dropped without
								// forwarding. Otherwise it goes ahead even though earlier requests
								// may still be running.
								if (failOnTO) { //Dequeue ourself below without forwarding
									dropped = true;
									Tr.error(tc,"HttpSession transaction timed out - configured to not allow access. "
										+" Check  for hung applications, possibly by dumping the threads of the application server");
								}
							}
						}
					}
					//Do the real work, then wake the next queued request
					if (!dropped) doForward(req, resp);
					// Only the request whose lock is at the head dequeues itself and wakes the
					// next one, which is then the new head.
					Object next = null;
					synchronized (ll) {
						if (ll.size() > 0) {
							if (lock == ll.getFirst()) {
								ll.removeFirst();
								next = (ll.size() > 0) ? ll.getFirst() : null;
							}
						}
					}
					if (next != null) {
						synchronized (next) {
							try { 
								next.notify();
							}
							catch (Throwable t) { t.printStackTrace(); }
						}
						((IHttpSession)sess).retLockObj(next);
					}
				}
				else {
					doForward(req,resp);
				}
			}
			else {
				doForward(req,resp);
			}

			if (tc.isEntryEnabled())
				Tr.exit(tc,"handleInvocationHook");
		} catch (Throwable th) {
			//critical error condition... be sure it is logged...
			Tr.error(tc,"Unexpected internal engine error while processing request: {0}", th);
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "Internal error in WebGroup.handleInvocationHook()");
				Tr.debug(tc, (new StringBuffer()).append("URL: ").append(getFullURI()).toString());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				if (th instanceof ServletException)
					DefaultErrorReporter.printFullStackTrace(pw, (ServletException) th);
				else
					th.printStackTrace(pw);
				pw.flush();
				Tr.debug(tc, "Full Exception dump of internal error: {0}", sw.toString());
			}
		} finally { // also on paths that never reach doForward; a second call does nothing
			_connContext.finishConnection();
		}
	}
	/* System properties controlling synchronization on the HttpSession */
	private static final String syncOnHttpSession = "syncOnHttpSession";
	private static final String syncOnHttpSessionTO = "syncOnHttpSessionTO";
	private static final String syncOnHttpSessionFailOnTO = "syncOnHttpSessionFailOnTO";
	String syncSess = null;
	int syncSessTO = 120000;
	boolean failOnTO = true;

	public WebGroup getWebGroup() {
		return _webgroup;
	}

	public String getURI() {
		return _uri;
	}

	public void setURI(String uri) {
		if (tc.isEntryEnabled())
			Tr.entry(tc,"setURI", uri);
		_uri = uri;
		if (tc.isEntryEnabled())
			Tr.exit(tc,"setURI");
	}

	public String getFullURI() {
		if (tc.isEntryEnabled())
			Tr.entry(tc,"getFullURI");

		// The full URI is computed on the first call and then kept, so a later setURI does not
		// change it.
		if (_fullURI == null) {
			String rootURI = getWebGroup().getRootURI().replaceFirst("/?\\*?$", ""); //the context path: the root URI without a trailing "/*" or "/"
			// A root context path would give "//x" if concatenated. Otherwise "/shop" with "/cart"
			// gives "/shop/cart".
			if (rootURI.equals("/")) {
				_fullURI = getURI();
			}else {
				_fullURI = rootURI + getURI();
			}
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc,"getFullURI");
		return _fullURI;
	}

	public void postRemovedFromCacheHook(CacheContext c) {
		if (tc.isDebugEnabled())
			Tr.debug(tc,(new StringBuffer()).append(getFullURI()).append(" was removed from the cache").toString());

	}

	public void postAddedToCacheHook(CacheContext c) {
		if (tc.isDebugEnabled())
			Tr.debug(tc,(new StringBuffer()).append(getFullURI()).append(" was added to the cache").toString());

	}

	/**
	 * Turns backslashes into slashes and strips leading slashes; returns
	 * null if src is null, empty or only slashes.
	 */
	public String removeLeadingSlashes(String src) {
		String result = null;
		int i = 0;
		boolean done = false;
		if (src == null) {
			return null;
		}
		src=src.replace('\\','/');
		int len = src.length();
		// For "///a/b" i stops at 3, giving "a/b". An empty or all-slash string never sets done,
		// so null is returned.
		while (!done && i < len) {
			if (src.charAt(i) == '/')
				i++;
			else
				done = true;
		}
		if (done)
			result = src.substring(i);
		return result;
	} 

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) {
			// A missing class is rethrown as an Error, which aborts static initialization of tc.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}



	static Class tcClass;
	private static TraceComponent tc = Tr.register((tcClass == null ? (tcClass = classForName("com.ibm.servlet.engine.srt.WebAppInvoker")) : tcClass).getName(), "Servlet_Engine");

	private static NLS nls = new NLS("com.ibm.servlet.resources.ServletEngineNLS");
}
