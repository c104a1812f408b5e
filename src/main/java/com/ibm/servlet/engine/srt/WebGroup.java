package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.server.ManagedServer;
import com.ibm.servlet.classloader.PowerClassLoader;
import com.ibm.servlet.engine.ServletHost;
import com.ibm.servlet.engine.WebGroupNotFoundException;
import com.ibm.servlet.engine.config.WebAppInfo;
import com.ibm.servlet.engine.config.WebGroupInfo;
import com.ibm.servlet.engine.config.xml.XMLWebAppInfo;
import com.ibm.servlet.engine.invocation.InvocationTarget;
import com.ibm.servlet.engine.srp.ISRPConnection;
import com.ibm.servlet.engine.webapp.WebApp;
import com.ibm.servlet.engine.webapp.WebAppContext;
import com.ibm.servlet.personalization.sessiontracking.IHttpSessionContext;
import com.ibm.servlet.personalization.sessiontracking.ISessionAppSupport;
import com.ibm.servlet.personalization.sessiontracking.SessionContextRegistry;
import com.ibm.servlet.util.IReloadable;
import com.ibm.servlet.util.SimpleHashtable;
import com.ibm.servlet.util.VariableReplacement;
import com.ibm.servlet.util.WASSystem;
import com.ibm.servlet.util.XMLProperties;
import com.ibm.websphere.servlet.event.ApplicationListener;
import com.ibm.websphere.servlet.event.ServletContextEventSource;
import com.ibm.websphere.servlet.event.ServletErrorListener;
import com.ibm.websphere.servlet.event.ServletInvocationListener;
import com.ibm.websphere.servlet.event.ServletListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A web group hosts a web application under a root URI and provides
 * its class loader, attributes, logging and reload support.
 */

public class WebGroup implements WebAppContext {
	protected AttributeList _attributes;
	protected String _appName;
	protected PowerClassLoader _loader;
	protected ReloaderSupport _reloader;
	protected WebGroupInfo _webgroupInfo;
	protected ServletHost _parent;
	protected SimpleHashtable _runtimeTable;
	protected Object _addRuntimeSynch = new Object();
	protected boolean invokerEnabled;
	private CachedTargets _cachedTargets = new CachedTargets();
	private ClassChangeWatcher _classWatcher;
	private WebApp _webapp;
	private ISessionAppSupport _sessionSupport;
	private static TraceComponent tc = Tr.register(
		WebGroup.class.getName(),
		"Servlet_Engine");
	private String _serverInfo;
	private boolean _sessCtxInited;
    private static Object notifyObject = new Object();

    // Maintains static variable for setting, resetting and determining status of 
    // servlet audit logging.
    //
    // Valid values for disableServletAuditLogging static variable are:
    //
    //  -1 = Uninitialized
    //   0 = Enable audit logging
    //   1 = Disable audit logging 
    //
    static int disableServletAuditLogging=-1;

    // Marker system property set when the class is loaded.
    static {
        System.setProperty("PQ47895.1", "true");
    }

	public WebGroup() {
		super();
	}
	public synchronized void init(ServletHost host, WebGroupInfo webgroupInfo) {
		if (tc.isEntryEnabled()) Tr.entry(tc,"init");
		// Targets are invalidated before and after loading, so none cached against the old or a
		// half-loaded web app survive.
		_cachedTargets.invalidateCachedObjects();
		// do initialization of the web app
		_webgroupInfo = webgroupInfo;
		// Built as name "/" major "." minor, so major 3 and minor 5 give "<name>/3.5".
		_serverInfo = WASSystem.getProductName() + "/" + WASSystem.getProductMajorVersion()+"."+ WASSystem.getProductMinorVersion();
		

		_parent = host;
		_loader =
			new PowerClassLoader(
				host.getParent().getClassLoader(),
				_webgroupInfo.getClasspath());

		_attributes = new AttributeList(this);
		_reloader = new ReloaderSupport();

		if (webgroupInfo.isAutoReload()) {
			if (tc.isDebugEnabled()) Tr.debug(tc, "Auto reload enabled for " + webgroupInfo.getName());
			_classWatcher = new ClassChangeWatcher(this);
		}
		else{
			if (tc.isDebugEnabled()) Tr.debug(tc, "Auto reload disabled for " + webgroupInfo.getName());
		}
		_sessionSupport = new WebAppSessionSupport(this);

		// the cached targets are the first reload dependency registered
		this.addReloadDependency(_cachedTargets);
		// A load failure is only logged, so init always returns; _webapp may then be null or a web
		// app whose init failed.
		try {
			loadWebApp();
		} catch (Throwable th) {
			Tr.error(tc, "Error Loading Session Context and Web Application", th);
		}
		_cachedTargets.invalidateCachedObjects();
		if (tc.isEntryEnabled()) Tr.exit(tc,"init");
	}
	
	/**
	 * Creates and initializes the web application, reading its descriptor
	 * from the class path when the group has no web app info yet.
	 */
	void loadWebApp() throws ServletException {
		if (tc.isEntryEnabled()) Tr.entry(tc,"loadWebApp");
		try {
			WebAppInfo info = getInfo().getWebAppInfo();
			if (info == null) {
				// For a web group named "examples" this reads "/examples.webapp" from the group's
				// class loader.
				String resourcePath = "/" + getWebAppName() + ".webapp";
				InputStream in = getClassLoader().getResourceAsStream(resourcePath);
				if (in == null) {
					Tr.error(tc,"Servlet Exception: Missing Resource: {0}",resourcePath);
					// This exception is caught by the handler below, which logs it again and wraps
					// it as the root cause.
					if (tc.isEntryEnabled()) Tr.exit(tc,"loadWebApp");
					throw new ServletException(
						MessageFormat.format(
							"Servlet Exception: Missing Resource: {0}",
							resourcePath));
				}
				// substitute $server_root$ in the descriptor when server.root is set
				
				Reader reader = null;
				
				if (System.getProperty("server.root") != null) {
                    reader = VariableReplacement.replaceStream(new InputStreamReader(in), "$server_root$", System.getProperty("server.root"));
				}
				else {
					reader = new InputStreamReader(in);	
				}
				XMLProperties xmlhelper = new XMLProperties();
				xmlhelper.load(reader);
				info = new XMLWebAppInfo(xmlhelper.getRootElement());
				info.setEnabled(true);
			}
			_webapp = new WebApp();

			registerWebAppListeners(_webapp);

			_webapp.init(info, this);
			// Storing the info means a later reload reuses it instead of reading the descriptor
			// again; the session methods read their timeout from it.
			getInfo().setWebAppInfo(info);
		} catch (Throwable th) {
			Tr.error(
				tc,
				"Servlet Exception: Could not load Web Application {0}",
				new Object[] {getWebAppName(), th });
			if (tc.isEntryEnabled()) Tr.exit(tc,"loadWebApp");
			throw new ServletException(
				MessageFormat.format(
					"Servlet Exception: Could not load Web Application {0}",
					getWebAppName()),
				th);
		}

		if (tc.isEntryEnabled()) Tr.exit(tc,"loadWebApp");
	}
	
	public synchronized void restart(WebGroupInfo webgroupInfo) {
	    _cachedTargets.invalidateCachedObjects();
	    // Only a session context that createSessionContext set up is reloaded. The flag is cleared
	    // even if the reload fails, so the next createSessionContext fetches and registers one
	    // afresh.
	    if (_sessCtxInited) {
	    	try {
				IReloadable sessCtx = (IReloadable)SessionContextRegistry.getSessionContext(_appName, getInfo().getWebAppInfo().getSessionConfig().getSessionTimeout(), _sessionSupport);
				sessCtx.reload();
			} 
			catch (Throwable th) {
				Tr.error(tc, "Error reloading SessionContext", th);
			}
			_sessCtxInited = false;
	    }
		// shutdown destroys the web app before init builds a new loader and web app under the same
		// parent host.
		shutdown();
		init(_parent, webgroupInfo);
	    _cachedTargets.invalidateCachedObjects();
		
	}
	
	/**
	 * Returns the MIME type of the specified file, looked up by its extension.
	 */
	public String getMimeType(String filename) {
		// The extension is everything after the last dot: "a.tar.gz" gives "gz". A name without a
		// dot is passed whole, since -1 + 1 is 0.
		return (getParent().getMimeType(filename.substring(filename.lastIndexOf('.') + 1)));
	}
	
	public String getRootURI() {
		return _webgroupInfo.getRootURI();
	}
	
	public WebApp getWebApp() {
		return _webapp;
	}
	
	public String getWebAppName() {
		return _webgroupInfo.getName();
	}
	
    public static boolean isDisableServletAuditLogging(){
      // The system property is read only on the first call; later changes to it are ignored.
      // "true" is matched in any letter case.
      if (disableServletAuditLogging==-1) {
      	String skipAudit = System.getProperty("com.ibm.servlet.engine.disableServletAuditLogging");
 
	    if (skipAudit != null && skipAudit.toLowerCase().equals("true")) {
	     	disableServletAuditLogging=1;
			System.out.println(new Date()+" [Servlet.Message]-[Servlet Logging to the Audit Facility has been disabled.]");
			} 
	    else 
	    	disableServletAuditLogging=0;
      }  
      return (disableServletAuditLogging==1) ? true : false;
    }	
/**
 * This method is used by a servlet set to invoke to send an info message to the administrator
 */

	public void logServletMessage(String servletName, String text ) {
		Object[] args = new Object[] { servletName, text };
		// With audit logging disabled, messages go to standard output with a timestamp instead of
		// the audit trace.
		if (isDisableServletAuditLogging()) 
			System.out.println(new Date()+" [Servlet.Message]-["+servletName+"]: "+text+".");
		else
			Tr.audit(tc, "[Servlet.Message]-[{0}]:.{1}", args);
	}

/**
 * This method is used by a servlet set to invoke to send a fatal message to the administrator
 */

	public void logServletError(String servletName, String text, Throwable exception) {

		Object[] args = new Object[] { servletName, text, exception };
		
		// find the root of the throwable chain
		Throwable currentThrown, parentOfThrown = null;
		currentThrown = exception;
		Vector exceptionLevels = new Vector();
		
		// The chain is followed only through ServletException.getRootCause; any other throwable
		// ends the walk and is still recorded as the last level.
		while (currentThrown != null){
			exceptionLevels.addElement(currentThrown);

			if (currentThrown instanceof ServletException){
				parentOfThrown = currentThrown;
				currentThrown = ((ServletException)currentThrown).getRootCause(); 
				
				// watch out for loops
				if (parentOfThrown == currentThrown){
					currentThrown = null;
				}
			} else {
				currentThrown = null;
			}
		} 
		
		int levels = exceptionLevels.size();
		
		// Covers a null exception (0 levels) and one that is not a ServletException or has no root
		// cause (1 level).
		if (levels <= 1){
			Tr.error(tc, "Servlet Error-[{0}]: {1}: {2}", args);
		} else {
			currentThrown = null;
			int levelsUpFromRoot, levelIndex;
			// Worked example: A wraps B, which wraps C. Then levels is 3 and this starts at 2, so
			// the log shows "Root + 2" with the text and A, "Root + 1" with B, then "Root Cause"
			// with C.
			levelsUpFromRoot = levels - 1;
			levelIndex = 0;
			
			while (levelsUpFromRoot > 0){
				currentThrown = (Throwable)exceptionLevels.elementAt(levelIndex);
				
				if (levelIndex == 0){
					// first level uses "text" and an additional "exception"
					Tr.error(tc, "Servlet Error (Root + " + (levelsUpFromRoot--) + ")-[{0}]: {1}: {2}", args);
				} else {
					// only print the exception for others
					Tr.error(tc, "Servlet Error (Root + " + (levelsUpFromRoot--) + ")", currentThrown);
				}
				
				levelIndex++;
			}

			// only exception for the root cause
			Tr.error(tc, "Root Cause", (Throwable)exceptionLevels.elementAt(levels - 1));
		}
	}

/**
 * This method is used by a servlet set to invoke to send a fatal message to the administrator
 */

	public void logServletError(String servletName, String text) {
		Object[] args = new Object[] { servletName, text };
		Tr.error(tc, "[Servlet Error]-[{0}]: {1}", args);
	}


	public ServletContext getServletContext(String uripath) {
		// A relative path is made absolute: "other" is looked up as "/other". Null is returned
		// when no web group serves that URI.
		if (! uripath.startsWith("/")) {
			uripath = "/" + uripath;
		}
		try {
			WebGroup webGroup = getParent().findWebGroupByURI(uripath);
			return webGroup.getWebApp();

		} catch (WebGroupNotFoundException e) {
			// it just doesn't exist: avoid excess error logging and let user handle
			return null;
		}
	}
	
	
// Returns the identifier for this server
	public String getServerInfo() {
		return _serverInfo;
	}

	/**
	 * @see com.ibm.servlet.engine.webapp.WebAppContext
	 */
	public ServletHost getParent() {
		return _parent;
	}


	/**
	 * Logs an application message independent of a specific request,
	 * to standard output when audit logging is disabled, otherwise as an audit.
	 */
	public void log(String msg) {
		if (isDisableServletAuditLogging()) 
			System.out.println(new Date()+" [Servlet.LOG]-["+msg+"]:.");
		else
			Tr.audit(tc, "[Servlet.LOG]:.{0}", msg);
	}

	/**
	 * Logs an application message independent of a specific request,
	 * together with the supplied throwable, to standard output when audit
	 * logging is disabled, otherwise as an audit.
	 */
	public void log(String msg, Throwable t) {
		Object[] args = new Object[] { msg, t };
		if (isDisableServletAuditLogging()) 
			System.out.println(new Date()+" [Servlet.LOG]-["+msg+"]:."+t);
		else
			Tr.audit(tc, "[Servlet.LOG]:.{0}:.{1}", args);
	}

	/**
	 * Returns the value of the named attribute as an Object, or null if no
	 * attribute of the given name exists.
	 */
	public Object getAttribute(String c) {
		return _attributes.getAttribute(c);
	}

	/**
	 * Returns an Enumeration containing the attribute names available
	 * in this context.
	 */
	public Enumeration getAttributeNames() {
		return _attributes.getAttributeNames();

	}

	/**
	 * Removes an attribute from this context.
	 */
	public void removeAttribute(String c) {
		if (tc.isEntryEnabled()) Tr.entry(tc,"removeAttribute",c);
		_attributes.removeAttribute(c);
		if (tc.isEntryEnabled()) Tr.exit(tc,"removeAttribute");
	}

	/**
	 * Stores an attribute in this context.
	 */
	public void setAttribute(String c, Object value) {
		if (tc.isEntryEnabled()) Tr.entry(tc,"setAttribute",c);
		_attributes.setAttribute(c, value);
		if (tc.isEntryEnabled()) Tr.exit(tc,"setAttribute");
	}

	/**
	 * Maps a user resource path to a URL through the PowerClassLoader.
	 */
	public URL getResource(String path) throws MalformedURLException {
		if (tc.isEntryEnabled()) Tr.entry(tc,"getResource",path);
		URL url = _loader.getResource(path);
		if (tc.isDebugEnabled()) Tr.debug(tc,"translated resource path: "+path+"="+(url == null ? null : url.getFile()));
		if (tc.isEntryEnabled()) Tr.exit(tc,"getResource");
		return url;
	}

	/**
	 * Both a missing resource and any failure to open it yield null; the caller owns and must
	 * close a returned stream.
	 */
	public InputStream getResourceAsStream(String p) {
		try {
			URL url = getResource(p);
			if (url == null) return null;
			URLConnection conn = url.openConnection();
			return (conn.getInputStream());
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Logs an error message.
	 */
	public void logError(String text) {
		Tr.error(tc, "Servlet ERROR: {0}", text);
	}

	/**
	 * Logs an error message with the chain of ServletException root causes.
	 */
	public void logError(String text, Throwable exception) {
		
		Object[] args = new Object[] { text, exception };
		
		// find the root of the throwable chain
		Throwable currentThrown, parentOfThrown = null;
		currentThrown = exception;
		Vector exceptionLevels = new Vector();
		
		// Same chain walk as in logServletError; see the worked example there.
		while (currentThrown != null){
			exceptionLevels.addElement(currentThrown);

			if (currentThrown instanceof ServletException){
				parentOfThrown = currentThrown;
				currentThrown = ((ServletException)currentThrown).getRootCause(); 
				
				// watch out for loops
				if (parentOfThrown == currentThrown){
					currentThrown = null;
				}
			} else {
				currentThrown = null;
			}
		} 
		
		int levels = exceptionLevels.size();
		
		if (levels <= 1){
			Tr.error(tc, "Servlet Error: {0}", args);
		} else {
			currentThrown = null;
			int levelsUpFromRoot, levelIndex;
			levelsUpFromRoot = levels - 1;
			levelIndex = 0;
			
			while (levelsUpFromRoot > 0){
				currentThrown = (Throwable)exceptionLevels.elementAt(levelIndex);
				
				if (levelIndex == 0){
					// first level uses "text" and an additional "exception"
					Tr.error(tc, "Servlet Error (Root + " + (levelsUpFromRoot--) + "): {0}", args);
				} else {
					// only print the exception for others
					Tr.error(tc, "Servlet Error (Root + " + (levelsUpFromRoot--) + ")", currentThrown);
				}
				
				levelIndex++;
			}

			// only exception for the root cause
			Tr.error(tc, "Root Cause", (Throwable)exceptionLevels.elementAt(levels - 1));
		}
	}

	/**
	 * Logs an event message when event tracing is enabled.
	 */
	public void logEvent(String text) {
		if (tc.isEventEnabled()) Tr.event(tc, "EVENT: {0}", text);
	}

	/**
	 * Logs a trace message when debug tracing is enabled.
	 */
	public void logTrace(String text) {
		if (tc.isDebugEnabled()) Tr.debug(tc, "TRACE: {0}", text);
	}

	public String getRealPath(String url) {
		if (tc.isEntryEnabled()) Tr.entry(tc,"getRealPath",url);
		if (! url.startsWith("/")) {
			url = "/" + url;
		}
		// "/" maps to the document root itself; any other path is appended with each "/" turned
		// into the platform separator, so "img/a.gif" becomes root + "\img\a.gif" where the
		// separator is a backslash.
		if (url.equals("/")) {
			return _webgroupInfo.getDocumentRoot();
		}
		url = url.replace('/', File.separatorChar);
		if (tc.isEntryEnabled()) Tr.exit(tc,"getRealPath");
		return _webgroupInfo.getDocumentRoot() + url;
	}

	public IHttpSessionContext getSessionContext() {
		try {
			IHttpSessionContext ctx = SessionContextRegistry.getSessionContext(_appName,
                                                                               getInfo().getWebAppInfo().getSessionConfig().getSessionTimeout(),
                                                                               _sessionSupport);
			// A context is added as a reload dependency only while it reports that it should be;
			// registeredForReload tells it this has been done.
			if (ctx.shouldRegisterForReload()){
				IReloadable ir = (IReloadable)ctx;
				addReloadDependency(ir);
        ctx.registeredForReload();
			}
			return ctx;
		} catch (Throwable th) {
			Tr.error(tc, "Error Loading Session Context and Web Application", th);
		}
		return null;
	}


	public void createSessionContext() {
		try {
			// The flag ensures the session context is added as a reload dependency once; it stays
			// false after a failure, so a later call tries again.
			if (!_sessCtxInited) {
				_appName = _webgroupInfo.getName();
		        ManagedServer managedServer = ManagedServer.getInstance();
				if (managedServer != null) {
					synchronized(notifyObject) {
						// All web groups share the static notifyObject. When scheduling returns
						// true, this waits at most 60 seconds, releasing the monitor meanwhile,
						// and goes on loading after a notify or the timeout alike.
						if (SessionContextRegistry.schedSessionAONotify(notifyObject)) {
							notifyObject.wait(60000);  //60sec  
						}
					}
				}
		
				IHttpSessionContext ctx = SessionContextRegistry.getSessionContext(_appName,
                                                                                   getInfo().getWebAppInfo().getSessionConfig().getSessionTimeout(),
                                                                                   _sessionSupport);
				IReloadable ir = (IReloadable)ctx;
				addReloadDependency(ir);
				_sessCtxInited=true;
			}
		} catch (Throwable th) {
			Tr.error(tc, "Error Loading Session Context and Web Application", th);
		}
	}


	public ServletHost getServletHost() {
		return getParent();
	}

	public String getServerName() {
			return getServletHost().getInfo().getName();
	}

	public ClassLoader getClassLoader() {
		return _loader;
	}
	public String getExtendedClasspath() {
		return _loader.getClassPath();
	}

	public String getClasspath() {
		// The host's parent class path comes first, then the entries of this group's own loader.
		return _parent.getParent().getClasspath() 
		+ File.pathSeparator 
		+ getExtendedClasspath();
	}
	
	public String getTempDirectory(){
		String path = System.getProperty("server.root");
		if (path == null) path = System.getProperty("java.io.tmpdir");
		// Avoids a doubled separator: server.root "/opt/srv" or "/opt/srv/" both give
		// "/opt/srv/temp/<server>/<web app>", created if it does not exist.
		if(path.endsWith(File.separator)){
			path+="temp"+File.separator+getServerName()+File.separator+getWebAppName();
		}
		else{
			path+=File.separator+"temp"+File.separator+getServerName()+File.separator+getWebAppName();
		}
		File tmpDir = new File(path);
		if(!tmpDir.exists())
			tmpDir.mkdirs();

		return tmpDir.getAbsolutePath();
	}

	/**
	 * @see com.ibm.servlet.engine.webapp.WebAppContext
	 */


	public WebGroupInfo getInfo() {
		return _webgroupInfo;
	}
	
	public String toString() {
		return _webgroupInfo.toString();
	}

    public synchronized InvocationTarget getTargetByURI(String uri, ISRPConnection ti) {
        if (tc.isEntryEnabled()) Tr.entry(tc,"getTargetByURI", uri);
        try {
            String rootURI = getRootURI();
            String partialURI = uri;
            // With root "/" the whole URI is the partial URI, so its leading slash is kept.
            if (!rootURI.equals("/")) {
                // a root ending in "/*" keeps its trailing slash in the partial URI
                int index = 0;
                if (rootURI.endsWith("/*")) {
                    index = rootURI.length() - 1;
                }
                else {
                    index = rootURI.length();
                }
                // The uri must be at least as long as the index; a shorter one makes substring
                // throw, and the handler below turns that into an internal server error target.
                partialURI = uri.substring(index).trim();
            }
            // A new invoker per call, all sharing this group's cached targets.
            WebAppInvoker w = new WebAppInvoker(_cachedTargets, this);
            w.setURI(partialURI);
            if (tc.isEntryEnabled()) Tr.exit(tc,"getTargetByURI");
            return w;
        } catch (Throwable th) {
						// Any failure yields an error target rather than an exception, so the
						// caller always gets something to invoke.
						logError(new StringBuffer("Unexpected error occured while getting target for uri [").append(uri).append("]").toString(), th);
            if (tc.isEntryEnabled()) Tr.exit(tc,"getTargetByURI");
            return getInternalServerErrorTarget(th);
        }
    }
	
	public void addReloadDependency(IReloadable r) {
		if (tc.isEntryEnabled()) Tr.entry(tc,"addReloadDependency",r);
		_reloader.addReloadDependency(r);
		if (tc.isEntryEnabled()) Tr.exit(tc,"addReloadDependency");
	}

	public synchronized void reload() {
		if (tc.isEntryEnabled()) Tr.entry(tc,"reload");
		// Dependencies are reloaded before the old web app is destroyed and the new one loaded;
		// targets are invalidated at both ends.
		_cachedTargets.invalidateCachedObjects();
		_reloader.reload();

		try{
			if (_webapp != null) _webapp.destroy(); // null when the last load failed
			// Cleared so that a load failing before a new WebApp exists leaves getWebApp returning
			// null, not the destroyed app.
			_webapp = null;
			// a new loader: the old one keeps answering with the classes it has already loaded
			_loader = new PowerClassLoader(_loader.getParent(), _loader.getClassPath());
			loadWebApp();
		}catch(Throwable th){
			this.logError("Error occured while reloading webapp", th);
		}

	
		_cachedTargets.invalidateCachedObjects();
		if (tc.isEntryEnabled()) Tr.exit(tc,"reload");
	}
	
	InvocationTarget getInternalServerErrorTarget(Throwable th) {
		SRTErrorReport error = new InternalServerError(th);			
		return new ErrorReportInvocation(error,this);
	}

	public synchronized void shutdown() {
		if (tc.isEntryEnabled()) Tr.entry(tc,"shutdown");
		if (_classWatcher != null) _classWatcher.stopWatching(); // restart's init starts a new one
		if (this._webapp != null) this._webapp.destroy();
		_cachedTargets.invalidateCachedObjects ();
		if (tc.isEntryEnabled()) Tr.exit(tc,"shutdown");
	}
	
	/**
	 * Each listener property is a whitespace-separated list of class names, each built with its
	 * no-argument constructor; a class that fails is logged and the rest are still registered.
	 */
	private void registerWebAppListeners(WebApp webapp){
		if(tc.isEntryEnabled()) Tr.entry(tc,"registerWebAppListeners", webapp);
		
		ServletContextEventSource evtSource=webapp.getServletContextEventSource();
		String classes=WASSystem.getProperty("listeners.application");
		StringTokenizer st=new StringTokenizer(classes);
		String classname=null;
		while(st.hasMoreElements()){
			try{
				classname=st.nextToken(); //expecting the application listener class names in each token
				// Class.forName resolves through the loader of WebGroup itself, not through the
				// web group's PowerClassLoader.
				ApplicationListener al=(ApplicationListener)Class.forName(classname).newInstance();
				evtSource.addApplicationListener(al);
			}catch(Throwable th){
				this.logError("Failed to load application listener: "+classname, th);
			}
		}
		
		classes=WASSystem.getProperty("listeners.servlet");
		st=new StringTokenizer(classes);
		classname=null;
		while(st.hasMoreElements()){
			try{
				classname=st.nextToken(); //expecting the servlet listener class names in each token
				ServletListener sl=(ServletListener) Class.forName(classname).newInstance();
				evtSource.addServletListener(sl);
			}catch(Throwable th){
				this.logError("Failed to load servlet listener: "+classname, th);
			}
		}

		classes=WASSystem.getProperty("listeners.servlet.invocation");
		st=new StringTokenizer(classes);
		while(st.hasMoreElements()){
			try{
				classname=st.nextToken(); //expecting the servlet invocation listener class names in each token
				ServletInvocationListener sil=(ServletInvocationListener)Class.forName(classname).newInstance();
				evtSource.addServletInvocationListener(sil);
			}catch(Throwable th){
				this.logError("Failed to load servlet invocation listener: "+classname, th);
			}
		}
		
		classes=WASSystem.getProperty("listeners.servlet.error");
		st=new StringTokenizer(classes);
		while(st.hasMoreElements()){
			try{
				classname=st.nextToken(); //expecting the servlet error listener class names in each token
				ServletErrorListener sel=(ServletErrorListener)Class.forName(classname).newInstance();
				evtSource.addServletErrorListener(sel);
			}catch(Throwable th){
				this.logError("Failed to load servlet error listener: "+classname, th);
			}
		}
		
		if(tc.isEntryEnabled()) Tr.exit(tc,"registerWebAppListeners");
	}
}
