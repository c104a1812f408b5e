/*
 * Hosts one web application inside a servlet host and answers its context calls: attributes,
 * resources, MIME types, real paths, logging and session lookup. init builds the state in order: a
 * class loader over the group classpath whose parent is set to the host parent's loader, an
 * attribute list, a reload fan-out, the session support, and then the WebApp itself. The WebApp is
 * built from saved WebAppInfo or from a "/<name>.webapp" XML descriptor found through that loader.
 * Requests reach it through getTargetByURI, which strips the root URI and hands back an invoker
 * over a shared target cache. reload, restart and shutdown tear state down and rebuild it, and
 * they clear that cache before and after the work.
 */
package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.server.ManagedServer;
import com.ibm.servlet.classloader.ClassLoaderTemplate;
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
import com.ibm.servlet.util.VariableReplacement;
import com.ibm.servlet.util.XMLProperties;
import com.ibm.websphere.servlet.event.ApplicationListener;
import com.ibm.websphere.servlet.event.ServletContextEventSource;
import com.ibm.websphere.servlet.event.ServletErrorListener;
import com.ibm.websphere.servlet.event.ServletInvocationListener;
import com.ibm.websphere.servlet.event.ServletListener;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * Nearly every method reads fields that stay null until init has run, so init must come before any
 * other call.
 */
public class WebGroup implements WebAppContext
{
    /**
     * Built by init: a DistributedAttributeList for a shared context, or a local AttributeList
     * when the shared one cannot be created.
     */
    protected AttributeList _attributes;
    /**
     * Set only in createSessionContext and used as the session registry key by getSessionContext
     * and restart.
     */
    protected String  _appName;
    protected PowerClassLoader _loader;
    /**
     * Recreated by every init, which drops any dependency added before; reload() fans out through
     * it.
     */
    protected ReloaderSupport _reloader;
    protected WebGroupInfo _webgroupInfo;
    protected ServletHost _parent;
    protected com.ibm.servlet.util.SimpleHashtable _runtimeTable;
    protected Object _addRuntimeSynch = new Object();
    protected boolean invokerEnabled;
    /**
     * Shared by every WebAppInvoker this group returns, and registered as a reload dependency so a
     * reload empties it.
     */
    private   CachedTargets _cachedTargets = new CachedTargets();
    /**
     * Created only when auto reload is on, and given this group.
     */
    private   ClassChangeWatcher _classWatcher;
    private   WebApp _webapp;
    private   ISessionAppSupport _sessionSupport;

    /**
     * Resolves the class once through the cached webGroupClass field and registers tracing under
     * its name in the "Servlet_Engine" group.
     */
    private static TraceComponent tc = Tr.register( ((WebGroup.webGroupClass != null) ? WebGroup.webGroupClass :
            (WebGroup.webGroupClass = classForName("com.ibm.servlet.engine.srt.WebGroup"))
	    ).getName(), "Servlet_Engine" );

    private String _serverInfo;
    /**
     * Keeps the session registry lookup and its reload registration to one run per init cycle;
     * restart clears it.
     */
    private boolean _sessCtxInited;
    /**
     * Static, so one monitor is shared by all WebGroup instances that wait for the session
     * notification.
     */
    private static Object notifyObject = new Object();
    static Class webGroupClass;


    public void addReloadDependency(IReloadable r)
    {
	if ( tc.isEntryEnabled() )
	    Tr.entry( tc, "addReloadDependency", r);
	    
        // _reloader exists only after init; each dependency added here is triggered when reload()
        // calls _reloader.reload().
        _reloader.addReloadDependency(r);

	if ( tc.isEntryEnabled() )
	    Tr.exit( tc, "addReloadDependency");
    }


    /**
     * Turns the checked ClassNotFoundException into an unchecked error so it can be called from a
     * static initializer.
     */
    static Class classForName(String name) {
	try{
	    return Class.forName(name);
	}catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
	}
    }

    public void createSessionContext()
    {
        try
        {
            if (!_sessCtxInited)
            {
                _appName = _webgroupInfo.getName();

		if (ManagedServer.getInstance() != null)
                {
                    /* in a managed server, wait up to a minute for the scheduled session notification */
                    synchronized (notifyObject)
                    {
                        // The wait runs only when the registry reports that it scheduled a
                        // notification. Scheduling while holding the monitor means a notify sent
                        // under the same monitor cannot land before wait releases it.
                        if (SessionContextRegistry.schedSessionAONotify(notifyObject))
                        {
                            notifyObject.wait(60000);
                        }
                    }
                }
    		// Registers the session context with the reloader so that reloading this group reloads
    		// the sessions too.
    		addReloadDependency((com.ibm.servlet.util.IReloadable)(SessionContextRegistry.getSessionContext(_appName, _sessionSupport)));
                _sessCtxInited = true;
            }
        }
        catch(java.lang.Throwable th)
        {
            // Every failure, Errors included, is only logged. _sessCtxInited stays false, so the
            // next call tries again.
            Tr.error(tc, "Error Loading Session Context and Web Application", th );
        }
    }

    public Object getAttribute(String name) {
        return _attributes.getAttribute(name);
    }

    public Enumeration getAttributeNames() {
        return _attributes.getAttributeNames();
    }

    public ClassLoader getClassLoader() {
        return (ClassLoader) _loader;
    }

    public String getClasspath() {
        // Joins the host parent's classpath and this group's own, e.g. "/srv/lib" and
        // "/app/classes" give "/srv/lib:/app/classes" on a platform whose path separator is ':'.
        return _parent.getParent().getClasspath() + File.pathSeparator + getExtendedClasspath();
    }

    public String getExtendedClasspath() {
        return _loader.getClassPath();
    }

    public WebGroupInfo getInfo() {
        return _webgroupInfo;
    }

    InvocationTarget getInternalServerErrorTarget(Throwable exception)
    {
        InternalServerError err = new InternalServerError(exception);
        ErrorReportInvocation invocation = new ErrorReportInvocation(err, this);
        return invocation;
    }

    public String getMimeType(String file)
    {
	// Looks up the text after the last dot: "a/b.html" gives "html". With no dot, lastIndexOf
	// gives -1, so the whole name (e.g. "README") is looked up.
	String type = getParent().getMimeType(file.substring(file.lastIndexOf('.') + 1));
	String unknown = "www/unknown";
	if(type == null)
	    type = unknown;
	return type;
    }

    public com.ibm.servlet.engine.ServletHost getParent() {
        return _parent;
    }

    public String getRealPath(String path)
    {
	if ( tc.isEntryEnabled() )
	    Tr.entry( tc, "getRealPath", path);
    
        // Makes the path absolute first, so "" and "/" both return the document root unchanged.
        if(!path.startsWith("/"))
            path = "/" + path;
	if(path.equals("/"))
	    return _webgroupInfo.getDocumentRoot();
	// Maps URL separators to the platform's, e.g. "img/a.gif" becomes "\img\a.gif" on Windows,
	// which is then appended to the document root.
	path = path.replace('/', File.separatorChar);

	if ( tc.isEntryEnabled() )
	    Tr.exit( tc, "getRealPath");

	return _webgroupInfo.getDocumentRoot() + path;
    }

    public URL getResource(String path)
	throws MalformedURLException
    {
	if ( tc.isEntryEnabled() )
	    Tr.entry( tc, "getResource", path);
        // Resolution is left entirely to the group's class loader; a null result means the path
        // was not found.
        URL retURL = ((ClassLoaderTemplate) _loader).getResource(path);
            
	if ( tc.isDebugEnabled() )
	    Tr.debug( tc, "translated resource path: " + path + "=" + (retURL == null ? null : retURL.getFile()) );

	if ( tc.isEntryEnabled() )
	    Tr.exit( tc, "getResource");

        return retURL;
    }

    public InputStream getResourceAsStream(String path)
    {
        // A missing resource, a malformed URL or any I/O failure on open all give null. The caller
        // owns the returned stream and must close it.
        try {
            URL url = getResource(path);
            if(url == null)
                return null;
            java.net.URLConnection conn = url.openConnection();
            return conn.getInputStream();
        }
        catch(java.net.MalformedURLException e) {
            return null;
        }
        catch(java.io.IOException e) {
            return null;
        }
    }

    public String getRootURI()
    {
	return _webgroupInfo.getRootURI();
    }

    public String getServerInfo() {
        return _serverInfo;
    }

    public String getServerName() {
        return getServletHost().getInfo().getName();
    }

    public ServletContext getServletContext(String uri) {
        // Accepts "other" as "/other"; an unknown group gives null rather than an exception.
        if(!uri.startsWith("/"))
            uri = "/" + uri;
        try {
            ServletContext ctx = getParent().findWebGroupByURI(uri).getWebApp();
            return ctx;
        } catch(WebGroupNotFoundException e) {
            return null;
        }
    }

    public ServletHost getServletHost() {
        return getParent();
    }

    public IHttpSessionContext getSessionContext()
    {
        try
        {
            // The registry is asked on every call. registeredForReload is called after the context
            // is added, so the context can report that it no longer needs adding.
            IHttpSessionContext retSess = (IHttpSessionContext)SessionContextRegistry.getSessionContext(_appName, _sessionSupport);
            if (retSess.shouldRegisterForReload())
            {
                this.addReloadDependency((com.ibm.servlet.util.IReloadable)retSess);
                retSess.registeredForReload();
            }
            return retSess;
        }
        catch(java.lang.Throwable th)
        {
            Tr.error(tc, "Error Loading Session Context and Web Application", th );
            // Callers get null on any failure and must check for it.
            return null;
        }
    }

    /**
     * Synchronized on this group, so target creation never overlaps init, reload, restart or
     * shutdown.
     */
    public synchronized InvocationTarget getTargetByURI(String uri, ISRPConnection srpcon) {
	com.ibm.servlet.engine.invocation.InvocationTarget invok = null;

	if ( tc.isEntryEnabled() )
	    Tr.entry( tc, "getTargetByURI", uri);
	try{

	    String rUri = getRootURI();
	    String trimmedUri = uri;
	    if(!rUri.equals("/"))
		trimmedUri = (uri.substring(getRootURI().length())).trim();

	    // A new invoker is made per call, but all of them share _cachedTargets.
	    WebAppInvoker invoker = new WebAppInvoker(_cachedTargets, this);
	    invoker.setURI(trimmedUri);
	    invok = invoker;

	    if ( tc.isEntryEnabled() )
		Tr.exit( tc, "getTargetByURI");

	    return invok;
	}
	catch(java.lang.Throwable th)
	{
	    // Any throwable, such as a uri shorter than the root, is logged and turned into an
	    // internal-server-error target instead of being thrown.
	    logError("Unexpected error occured while getting target for uri [" + uri + "]", th);

	    if ( tc.isEntryEnabled() )
		Tr.exit( tc, "getTargetByURI");

	    return getInternalServerErrorTarget(th);
	}
    }

    public String getTempDirectory()
    {
        String tempDir = new String(System.getProperty("server.root")) ;

        // Adds a separator only when server.root lacks a trailing one, e.g. "/opt/srv" gives
        // "/opt/srv/temp/<server>/<webapp>".
        if (tempDir.endsWith(File.separator))
        {
            tempDir += "temp" + File.separator + getServerName() + File.separator + getWebAppName();
        }
        else
        {
            tempDir += File.separator + "temp" + File.separator + getServerName() + File.separator + getWebAppName();
        }

        File tempDirectory = new File(tempDir);
        if (!tempDirectory.exists())
        {
            // The result of mkdirs is not checked; the absolute path is returned either way.
            tempDirectory.mkdirs();
        }
        return tempDirectory.getAbsolutePath();
    }

    public WebApp getWebApp() {
        return _webapp;
    }

    public String getWebAppName() {
        return _webgroupInfo.getName();
    }

    public synchronized void init(ServletHost h, WebGroupInfo in)
    {

	if ( tc.isEntryEnabled() )
	    Tr.entry(tc, "init");

        // The cache is emptied on entry and again at the end, so no target built against an
        // earlier loader or WebApp survives the rebuild.
        _cachedTargets.invalidateCachedObjects();

        _webgroupInfo = in;
        // Builds server info as "<name>/<major>.<minor>", e.g. major 3 and minor 5 give
        // "<name>/3.5".
        StringBuffer buf = new StringBuffer();
	buf.append(com.ibm.servlet.util.WASSystem.getProductName());
	buf.append("/");
	buf.append(com.ibm.servlet.util.WASSystem.getProductMajorVersion());
	buf.append(".");
	buf.append(com.ibm.servlet.util.WASSystem.getProductMinorVersion());

	_serverInfo = buf.toString();

        _parent = h;
        _loader = new PowerClassLoader(_webgroupInfo.getClasspath());
        
        // Sets the host parent's class loader as this loader's parent.
        _loader.setParentClassLoader(h.getParent().getClassLoader());
	 
	if(in.isSharedContext())
        {
	    try
            {
                _attributes = new DistributedAttributeList(this);
            }
            catch(com.ibm.servlet.engine.ejs.ServletAttributeException se) 
            {
		Tr.error(tc, "Failed to create distributed attribute list. Attributes will not be shared across clones", se );
		_attributes = new AttributeList(this);
	    }
	}
        else
        {
	     _attributes = new AttributeList(this);
	}

	// A fresh reloader forgets earlier dependencies, which is why restart clears _sessCtxInited so
	// the session context registers again.
	_reloader = new ReloaderSupport();

	if(in.isAutoReload())
        {
            if (tc.isDebugEnabled())
            {
                Tr.debug(tc, "Auto reload enabled for " +  in.getName());
            }
	    _classWatcher = new ClassChangeWatcher(this);
	}
        else if (tc.isDebugEnabled())
        {
            Tr.debug(tc, "Auto reload disabled for " +  in.getName());
        }

        // Session support must exist before loadWebApp, because the WebApp is initialised with
        // this group as its context.
        _sessionSupport = new WebAppSessionSupport(this);

	/* the cached targets cache needs to be invalidated when we reload */
	addReloadDependency((IReloadable)_cachedTargets);

	try
        {
           // A load failure is only logged; init still finishes and the cache is still emptied.
           loadWebApp();
        }
        catch(java.lang.Throwable th)
        {
            Tr.error(tc, "Error Loading Session Context and Web Application", th );
        }

        _cachedTargets.invalidateCachedObjects();

	if ( tc.isEntryEnabled() )
	    Tr.exit(tc, "init");
    }

    void loadWebApp() throws javax.servlet.ServletException
    {
	if ( tc.isEntryEnabled() )
	    Tr.entry(tc, "loadWebApp");

	try
        {
            // When no info was saved, the descriptor is read from the class loader under the web
            // app name, e.g. "shop" gives "/shop.webapp".
            WebAppInfo info = (WebAppInfo)getInfo().getWebAppInfo();

            if (info == null)
            {
                String descriptorName = "/" + getWebAppName() + ".webapp";
                InputStream in = getClassLoader().getResourceAsStream(descriptorName);
                if(in == null)
                {
                    Object[] args = {descriptorName};
                    Tr.error(tc, "Servlet Exception: Missing Resource: {0}", descriptorName );

                    if ( tc.isEntryEnabled() )
                        Tr.exit(tc, "loadWebApp");

                    throw new javax.servlet.ServletException(MessageFormat.format("Servlet Exception: Missing Resource: {0}", args));
	        }
          
                XMLProperties props = new XMLProperties();
                Reader    r = null;
                // When server.root is set, every "$server_root$" token in the descriptor is
                // replaced with it before parsing.
                if (System.getProperty("server.root") != null)
                {
                    r = new InputStreamReader(in);
                    r = VariableReplacement.replaceStream(r, "$server_root$", System.getProperty("server.root"));
		        }
                else
                {
                    r = new InputStreamReader(in);
                }
                try
                {
                    props.load(r);
                }
                finally
                {
                    // Closes the underlying stream even when parsing throws.
                    in.close();
                }
        
                info = new XMLWebAppInfo(props.getRootElement());
            }
            // Listeners are added before init, so they are in place while the WebApp initialises.
            _webapp = new WebApp();

            /* register any web app listeners */
            registerWebAppListeners(_webapp);

	        // The info is stored only after init succeeds, so later reloads skip parsing the
	        // descriptor.
	        _webapp.init(info, this);
            /* save the web application info for later use */
            getInfo().setWebAppInfo(info);
        }
        catch(java.lang.Throwable th)
        {
            // The missing-descriptor ServletException thrown above also ends up here, so it is
            // logged a second time and wrapped again.
            Object[] args = { getWebAppName(), th };
            Tr.error(tc, "Servlet Exception: Could not load Web Application {0}", args );

            if ( tc.isEntryEnabled() )
	            Tr.exit(tc, "loadWebApp");

            throw new javax.servlet.ServletException(MessageFormat.format("Servlet Exception: Could not load Web Application {0}", args), th);
        }

	if ( tc.isEntryEnabled() )
	    Tr.exit(tc, "loadWebApp");
    }


    public void log(String msg) {
	Tr.audit(tc, "[Servlet.LOG]:.{0}", msg);
    }

    public void log(String msg, Throwable t) {
	Object[] args = {msg, t};
	Tr.audit(tc, "[Servlet.LOG]:.{0}:.{1}", args);
    }

    /**
     * For a ServletException, its root cause is logged as a separate error entry.
     */
    public void logError(String action, Throwable t) {
	Object[] args = {action, t};
	Tr.error(tc, "Servlet ERROR: {0}", args );

	/* if this is a ServletException, peer into it to see */
	/* if there is a root cause */
	if(t instanceof javax.servlet.ServletException) 
	{
            Throwable root = ((javax.servlet.ServletException)t).getRootCause();
            if(root != null)
	    {
		Tr.error(tc, "Root Cause", root );
	    }
	}
    }

    public void logError(String msg) {
	Tr.error(tc, "Servlet ERROR: {0}", msg);
    }

    /**
     * Events and traces are written only when the matching trace level is on.
     */
    public void logEvent(String event) {
	if(tc.isEventEnabled())
	      Tr.event(tc, "EVENT: {0}", event);
    }

    public void logServletError(String servletName, String message)
    {
	Object[] args = {servletName, message};
	Tr.error(tc, "[Servlet Error]-[{0}]: {1}", args );
    }

    public void logServletError(String servletName, String message, java.lang.Throwable th)
    {
	Object[] args = {servletName, message, th};
	Tr.error(tc, "[Servlet Error]-[{0}]: {1}: {2}", args );
    }

    public void logServletMessage(String servletName, String message)
    {
	Object[] args = {servletName, message};
	Tr.audit(tc, "[Servlet.Message]-[{0}]:.{1}", args);
    }

    public void logTrace(String msg) {
	if(tc.isDebugEnabled())
	    Tr.debug(tc, "TRACE: {0}", msg);
    }

    /**
     * Reads four system properties, each holding class names separated by whitespace (e.g. "a.B
     * c.D" gives two listeners), and loads, creates and registers each one through its no-argument
     * constructor. A failure on one name is logged and the loop moves on to the next.
     */
    private void registerWebAppListeners(WebApp webapp)
    {

	if ( tc.isEntryEnabled() )
	    Tr.entry(tc, "registerWebAppListeners", webapp);


        ServletContextEventSource eventSource = ((ServletContextEventSource)webapp.getServletContextEventSource());


        String listeners = com.ibm.servlet.util.WASSystem.getProperty("listeners.application");
        StringTokenizer tokenizer = new StringTokenizer(listeners);
        String cname = null;

        while (tokenizer.hasMoreElements())
        {
            try 
            {
                cname = tokenizer.nextToken();
                // Class.forName here uses the defining loader of this class, not the group's
                // _loader, so listener classes must be visible to the engine.
                Class listenerClass = Class.forName(cname);
                ApplicationListener applicationListener = (ApplicationListener)listenerClass.newInstance();
                eventSource.addApplicationListener(applicationListener);
            }
            catch (java.lang.Throwable t)
            {
                logError("Failed to load application listener: " + cname, t);
            }

        }


        listeners = com.ibm.servlet.util.WASSystem.getProperty("listeners.servlet");
        tokenizer = new StringTokenizer(listeners);

        while (tokenizer.hasMoreElements())
        {
            try
            {
                cname = tokenizer.nextToken();
                Class listenerClass = Class.forName(cname);
                ServletListener servletListener = (ServletListener)listenerClass.newInstance();
                eventSource.addServletListener(servletListener);
            }
            catch (java.lang.Throwable t)
            {
                logError("Failed to load servlet listener: " + cname, t);
            }

        }

        listeners = com.ibm.servlet.util.WASSystem.getProperty("listeners.servlet.invocation");
        tokenizer = new StringTokenizer(listeners);

        while (tokenizer.hasMoreElements())
        {
            try
            {
                cname = tokenizer.nextToken();
                Class listenerClass = Class.forName(cname);
                ServletInvocationListener servletInvocationListener = (ServletInvocationListener)listenerClass.newInstance();
                eventSource.addServletInvocationListener(servletInvocationListener);
            }
            catch (java.lang.Throwable t)
            {
                logError("Failed to load servlet invocation listener: " + cname, t);
            }

        }


        listeners = com.ibm.servlet.util.WASSystem.getProperty("listeners.servlet.error");
        tokenizer = new StringTokenizer(listeners);

        while (tokenizer.hasMoreElements())
        {
            try
            {
                cname = tokenizer.nextToken();
                Class listenerClass = Class.forName(cname);
                ServletErrorListener servletErrorListener = (ServletErrorListener)listenerClass.newInstance();
                eventSource.addServletErrorListener(servletErrorListener);
            }
            catch (java.lang.Throwable t)
            {
                logError("Failed to load servlet error listener: " + cname, t);
            }

        }

	if ( tc.isEntryEnabled() )
	    Tr.exit(tc, "registerWebAppListeners");
    }

    /**
     * Runs in this order: empty the cache, reload the dependents, destroy the old WebApp, load a
     * new one, then empty the cache again.
     */
    public synchronized void reload()
    {
	if ( tc.isEntryEnabled() )
	    Tr.entry( tc, "reload");
    
	_cachedTargets.invalidateCachedObjects();
        _reloader.reload();

        try
        {
           if (_webapp != null)
               _webapp.destroy();
           // Clearing the field first means that a failure before the new WebApp is built leaves
           // no WebApp set.
           _webapp = null;
           loadWebApp();
        }
        catch (java.lang.Throwable t)
        {
            // Reload errors are only logged, so a failed reload still ends with the cache emptied.
            logError("Error occured while reloading webapp", t);
        }

        _cachedTargets.invalidateCachedObjects();
     
	if ( tc.isEntryEnabled() )
	    Tr.exit( tc, "reload");
    }


    public void removeAttribute(String name)
    {
	if ( tc.isEntryEnabled() )
	    Tr.entry( tc, "removeAttribute", name);
    
	_attributes.removeAttribute(name);
    
	if ( tc.isEntryEnabled() )
	    Tr.exit( tc, "removeAttribute");
    }

    public synchronized void restart(WebGroupInfo info)
    {

	_cachedTargets.invalidateCachedObjects();
        // Reloads the session context under the old name before teardown, then clears the flag so
        // the next createSessionContext registers with the reloader that init creates.
        if (_sessCtxInited)
        {
            try
            {
                ((IReloadable)(SessionContextRegistry.getSessionContext(_appName, _sessionSupport))).reload();
            }
            catch(java.lang.Throwable th)
            {
                Tr.error(tc, "Error reloading SessionContext", th );

            }
            _sessCtxInited = false;
        }

	shutdown();
        
        // Reuses the current host; the locks are re-entrant, so calling the synchronized shutdown
        // and init from here is allowed.
        init(_parent, info);


	_cachedTargets.invalidateCachedObjects();
    }

    public void setAttribute(String name, Object o)
    {
	if ( tc.isEntryEnabled() )
	    Tr.entry( tc, "setAttribute", name);
    
	_attributes.setAttribute(name, o);

	if ( tc.isEntryEnabled() )
	    Tr.exit( tc, "setAttribute");
    }

    /**
     * Destroys the WebApp but leaves the reference, loader and attributes in place; only init or
     * reload replaces them.
     */
    public synchronized void shutdown()
    {
	if ( tc.isEntryEnabled() )
	    Tr.entry( tc, "shutdown");
    
        if (_webapp != null)
            _webapp.destroy();

	_cachedTargets.invalidateCachedObjects();

	if ( tc.isEntryEnabled() )
	    Tr.exit( tc, "shutdown");
    }

    public String toString() {
        return _webgroupInfo.toString();
    }
}
