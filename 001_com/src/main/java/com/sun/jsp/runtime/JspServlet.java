/*
 * Serves JSP pages: the outer service resolves the request, or an include, to a real file path,
 * optionally reloads debug flags, and passes the path to serviceJspFile. serviceJspFile
 * canonicalizes the path and finds or creates one JspServletWrapper per path in the shared jsps
 * table. Each wrapper asks the shared JspLoader whether the page needs loading, builds and
 * initializes a fresh generated servlet, swaps it in before destroying the old one, and dispatches
 * requests directly or through the cache manager, notifying listeners around load, service and
 * destroy. init must run first: it sets context, config, the scratch directory, the loader and
 * many static flags, and installs the default JspFactory.
 */
package com.sun.jsp.runtime;

import com.ibm.ivj.jsp.debugger.JspDebugDynamicPathFactory;
import com.ibm.ivj.jsp.debugger.JspSourceTable;
import com.ibm.ivj.jsp.debugger.JspSourceTableFiler;
import com.ibm.ivj.jsp.runtime.JspDebugCompileErrThread;
import com.ibm.ivj.jsp.runtime.JspDebugLoader;
import com.ibm.ivj.jsp.util.Tracer;
import com.ibm.servlet.dynacache.CacheManager;
import com.ibm.servlet.engine.config.ServletInfo;
import com.ibm.servlet.engine.webapp.WebApp;
import com.ibm.servlet.engine.webapp.WebAppEventSource;
import com.ibm.servlet.engine.webapp.WebAppServletInvocationEvent;
import com.ibm.websphere.servlet.event.ServletEvent;
import com.ibm.ws.util.FileSystem;
import com.sun.jsp.Constants;
import com.sun.jsp.JspException;
import com.sun.jsp.JspWithNoErrorPageException;
import com.sun.jsp.compiler.Main;
import com.sun.web.util.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspFactory;

/**
 * Servlet that loads and serves JSP pages.
 *
 */
public class JspServlet extends HttpServlet {
    /**
     * Output root handed to JspLoader; init takes it from the scratchdir parameter, else the
     * shared initScratchDir, else the context temp-dir attribute, else a fixed fallback path.
     */
    public File scratchDir;

    /**
     * Wrapper for JSP-generated servlets. 
     */
    public class JspServletWrapper {
	/**
	 * Current page instance; null until the first load, and replaced only by load.
	 */
	public HttpJspPage theServlet;
	public String jspFile;
	/**
	 * Passed to loader.loadJSP; fixed when the wrapper is created, from whether the first call for
	 * this path carried an exception.
	 */
	public boolean isErrorPage;
	StringManager sm;
	/**
	 * Looked up once in the constructor and used for every listener notification of this wrapper.
	 */
	WebAppEventSource _evtSource = null;
	/**
	 * URI registered with the cache manager in load; null when caching was off when the wrapper
	 * was created.
	 */
	String invokePath;

	/**
	 * Reads context from the enclosing servlet, so wrappers can only be built after init has set
	 * it.
	 */
	public JspServletWrapper(String jspFile, String invokePath, boolean isErrorPage) {
	    this.jspFile = jspFile;
	    this.isErrorPage = isErrorPage;
	    this.theServlet = null;
	    this.invokePath = invokePath;
	    _evtSource = (WebAppEventSource) context.getAttribute("com.ibm.websphere.servlet.event.ServletContextEventSource");
	}

	/**
	 * Any exception while finding, instantiating or wrapping the class becomes a JspException; a
	 * failure in init propagates unchanged and leaves theServlet pointing at the old instance.
	 */
	protected void load() throws JspException, ServletException {
	    Class servletClass = null;
	    HttpJspPage servlet = null;
	    boolean hasServletListeners = _evtSource.hasServletListeners();
	    ServletEvent evt = null;

	    try {
		// The loader supplies the compiled class for this page path.
		servletClass = loader.getJspServletClass(jspFile);
		if (hasServletListeners) {
		    evt = new ServletEvent(this, context, jspFile, servletClass.getName());
		    _evtSource.onServletStartInit(evt);
		}
		// The previously loaded instance, if any, is destroyed only after the replacement is in place.
		// theServlet still refers to the old instance until the assignment at the end of load().
		servlet = (HttpJspPage)servletClass.newInstance();
		// Generated pages based on HttpJspBase get the web application's class loader.
		if( servlet instanceof HttpJspBase ) {
		    ((HttpJspBase) servlet).setClassLoader(parentClassLoader);
		}
		//  If the cache is enabled, then wrap the servlet with our servlet wrapper
		//  which handles caching the servlet output
		if (CacheManager.cacheEnabled) {
		    // The class name serves as both name and resource, and invokePath as the servlet path
		    // the cache uses.
		    ServletInfo sinfo = new ServletInfo();
		    sinfo.setName(servletClass.getName());
		    sinfo.setResource(servletClass.getName());
		    sinfo.addServletPath(invokePath);
		    servlet = (HttpJspPage)CacheManager.getCacheableServlet(servlet,sinfo);
		}
	    } catch (Exception ex) {
		throw new JspException(ex);
	    }
	    ((Servlet)servlet).init(config);
	    // Set jspInited flag to false
	    try {
		// Optional step: a page class without setJspInitedToFalse throws NoSuchMethodException,
		// which is swallowed below.
		Method m = servlet.getClass().getMethod("setJspInitedToFalse");
		m.invoke(servlet);
	    } catch (Throwable th) {
		// Do nothing
	    }
	    // Fired only after init succeeded, so listeners never see a half-initialized page as
	    // available.
	    if (hasServletListeners) {
		_evtSource.onServletFinishInit(evt);
		_evtSource.onServletAvailableForService(evt);
	    }
	    HttpJspPage oldServlet = this.theServlet;
	    this.theServlet = servlet;
	    // destroyServlet ignores null, which is the first-load case.
	    destroyServlet(oldServlet);
	}

	/**
	 * loadJSP runs outside the lock on every request. The reference captured before locking stops
	 * a second load: if two threads both see null, the first loads, and the second then finds
	 * theServlet no longer equal to its captured value and skips load.
	 */
	protected void loadIfNecessary(String m_rootPath) throws JspException, ServletException, FileNotFoundException {
	    if (loader.loadJSP(jspFile, isErrorPage, m_rootPath) || (theServlet == null)) {
		HttpJspPage oldTheServlet = theServlet;
		synchronized (this) {
		    if (theServlet == oldTheServlet) {
			load();
		    }
		}
	    }
	}

	/**
	 * Order is case check, load, start event, debug flag, dispatch, finish event; a
	 * FileNotFoundException from any step becomes a 404.
	 */
	public void service(HttpServletRequest request,
			    HttpServletResponse response)
	    throws ServletException,
	    IOException,
	    FileNotFoundException {
	    try {
		    // If this is a case insensitive file system check for a case sensitive uri
		    if (FileSystem.isCaseInsensitive) {
		        // During an include the included page's servlet path is checked, not the outer
		        // request's.
		        String inclServletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
		        String servletPath = (inclServletPath == null) ? request.getServletPath() : inclServletPath;
		        File f = new File(jspFile);
		        // On a case-insensitive file system this rejects a URI whose letter case differs
		        // from the file's, so it cannot reach the same page under another spelling.
		        if (!FileSystem.uriCaseCheck(f, servletPath)) {
		            throw new FileNotFoundException(jspFile);
		        }
		    }
		
	// The web application's root directory, which the loader uses as its root path.
	String m_strHomeDir = context.getRealPath("");
	loadIfNecessary(m_strHomeDir);

	boolean hasServletInvocationListeners = _evtSource.hasServletInvocationListeners();
	WebAppServletInvocationEvent evt = null;
	long startTime = 0;
	if (hasServletInvocationListeners) {
	    // Built after loadIfNecessary, so the class name is that of the instance actually serving.
	    evt = new WebAppServletInvocationEvent(this, context, jspFile, theServlet.getClass().getName(), request, response);
	    _evtSource.onServletStartService(evt);
	    // Taken after onServletStartService, so the response time excludes the listeners' start
	    // handling.
	    startTime = System.currentTimeMillis();
	}
	
	// jspemEnabled is static, shared by every JspServlet instance.
	if (jspemEnabled) {
	    // jspem is enabled:
	    // pass the halt at service begin flag to the servlet
	    try {
	        Class theServletClass = theServlet.getClass();
		// The Boolean wrapper class is looked up once and cached, so only a method taking a
		// Boolean object matches; any failure, including no such method, is ignored.
		Class[] argstype = new Class[] {booleanClass == null ? (booleanClass=classForName("java.lang.Boolean")) : booleanClass};
		Method m = theServletClass.getMethod("setIsHaltAtServiceBegin", argstype);
		Object[] args = new Object[] {new Boolean(isHaltAtServiceBegin)};
		m.invoke(theServlet, args);
	    }
	    catch (Throwable th) {
	       // do nothing
	    }
	}
	//  If the cache is enabled, let the cache manager handle the servlet,
	//  otherwise just handle it
	if (CacheManager.cacheEnabled) {
	    // The cache manager decides whether to serve cached output or call the page.
	    CacheManager.handleServlet(theServlet, request, response);
	} else {
	    theServlet.service(request, response);
	}
	// Reached only when service returns normally; an exception skips the finish event.
	if (hasServletInvocationListeners) {
	    evt.setResponseTime(System.currentTimeMillis() - startTime);
	    _evtSource.onServletFinishService(evt);
	}
	
    } catch (FileNotFoundException ex){
	    // File not found should return a 404
	    response.sendError(HttpServletResponse.SC_NOT_FOUND); 
    }
    }

	/**
	 * Destroys only the current instance; instances already replaced were destroyed by load.
	 */
	public void destroy() {
	    destroyServlet(theServlet);
	}

	/**
	 * Listener order is start-destroy, then the page's destroy, then unavailable, finish-destroy
	 * and unloaded.
	 */
	private void destroyServlet(HttpJspPage servlet) {
	    if (servlet != null) {
		boolean hasServletListeners = _evtSource.hasServletListeners();
		ServletEvent evt = null;
		if (hasServletListeners) {
		    evt = new ServletEvent(this, context, jspFile, servlet.getClass().getName());
		    _evtSource.onServletStartDestroy(evt);
		}
		((Servlet)servlet).destroy();
		if (hasServletListeners) {
		    _evtSource.onServletUnavailableForService(evt);
		    _evtSource.onServletFinishDestroy(evt);
		    _evtSource.onServletUnloaded(evt);
		}
	    }
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so callers
	 * need no try block.
	 */
	static Class classForName(String cName){
	    try{
		return Class.forName(cName);
	    }catch(ClassNotFoundException e){
		throw new NoClassDefFoundError(e.getMessage());
	    }
	}
	
	/**
	 * Shared cache for the Boolean class, filled on first use in service.
	 */
	static Class booleanClass;
    }

    /**
     * Set in init; wrappers read it for events, real paths and their cache attribute.
     */
    ServletContext context = null;
    /**
     * Maps a page's real path, canonicalized when findCanonicalPath is set, to its wrapper;
     * entries are added under its lock in serviceJspFile and enumerated by destroy.
     */
    protected Hashtable jsps = new Hashtable();
    public ServletConfig config;
    /**
     * Built by getClassLoader during init and shared by all wrappers.
     */
    public JspLoader loader;
    public ClassLoader parentClassLoader;
    public String ClassPath;
    ServletEngine engine;
    String serverInfo;
	private final String jspDebugFlagFilename = "jspdebug.properties";
	/**
	 * Static, so setJspemEnabled on any instance changes it for all.
	 */
	protected static boolean jspemEnabled = false;
	public static boolean isJspDebug = false;
	protected boolean isRetreiveSyntaxErrInfo;
	public JspSourceTable sourceTbl;
	private String generatedServletName;
	public String sourceTblFile;
	private boolean isLoadExternalServlet = false;
	private boolean isHaltAtServiceBegin = false;
	protected static boolean isJspSrcDebug = false;
	protected static final String jspSrcDebugFileToken = "_jspsrc";
	/**
	 * One-shot static flag, so the class path is extended at most once per loaded class.
	 */
	private static boolean isAddPagecompileToClasspath = true;
	
    private int classNameNum = 0;

	/**
	 * Set by the first init that finds it null; later instances without a scratchdir parameter
	 * reuse it.
	 */
	static String initScratchDir; 

    /**
     * Static; set only by the senderr parameter values true or false, ignoring case.
     */
    static boolean sendErrToClient = false;

	// Controls whether JSP paths containing ".." or "." are canonicalized
	public static boolean findCanonicalPath = true;

	/**
	 * Runs only when isJspDebug is set and either isRetreiveSyntaxErrInfo is set or the
	 * ivj.version system property is absent. The source table is loaded lazily from sourceTblFile,
	 * and the display runs on its own thread so the request is not held up.
	 */
	protected void displayCompileErrInMonitor(JspException jspEx, String filePath, String servletName) {
            if (isJspDebug && (isRetreiveSyntaxErrInfo || (System.getProperty("ivj.version") == null) )) {
				String exMsg = jspEx.getMessage();
				Tracer.trace(this, "displayCompileErrInMonitor", "The exceptional error messages are: \n\t" + exMsg);
				// Load the source table if it has not been loaded yet
				if (sourceTbl == null) {
					Tracer.trace(this, "displayCompileErrInMonitor", "Loading sourceTbl...");					
					sourceTbl = new JspSourceTableFiler().loadSourceTable(sourceTblFile);
					Tracer.trace(this, "displayCompileErrInMonitor", "Done.");
				}

		// Display the syntax errors and the JSP file in JSP Editor
		Thread compileErrThread = new JspDebugCompileErrThread(sourceTbl, filePath, servletName, exMsg);
		compileErrThread.start();				
            } 
	}

    /**
     * Reads loader settings from init parameters; requires scratchDir to be set, since its string
     * form becomes the loader's output root.
     */
    protected JspLoader getClassLoader(ServletConfig config,
				       ServletEngine engine,
				       ServletContext context) {
	JspLoader loader;
	// keepGeneratedJavaFiles is static on JspLoader, so this affects every loader.
	String tmp = config.getInitParameter("keepgenerated");

	if (tmp != null) {
	    JspLoader.keepGeneratedJavaFiles =
		tmp.equalsIgnoreCase("true");
	}
	// Get a parent ClassLoader to be the parent of our JspLoader
	parentClassLoader = ((WebApp) context).getClassLoader();
	if (parentClassLoader == null) {
	    parentClassLoader = getClass().getClassLoader();
	}
	loader = new JspLoader(context, parentClassLoader, scratchDir.toString());
	
	String charset = config.getInitParameter("defaultEncoding");
	loader.setFileEncoding(charset);
	
	// reloadinterval takes precedence over minTimeBetweenStat; a missing or non-numeric value
	// gives 1000. For example reloadinterval "abc" gives 1000 even when minTimeBetweenStat is
	// "500".
	String reloadInterval = config.getInitParameter("reloadinterval");
	if (reloadInterval != null) {
	     try {
		loader.reloadInterval = Integer.parseInt(reloadInterval);
	    } catch (NumberFormatException ne) {
		loader.reloadInterval = 1000;
	    }		
        } else {
            
            String minTimeBetweenStat = config.getInitParameter("minTimeBetweenStat");	    
            if (minTimeBetweenStat != null) {
                try {
                    loader.reloadInterval = Integer.parseInt(minTimeBetweenStat);
                } catch (NumberFormatException ne) {
                    loader.reloadInterval = 1000;
                }		
            }else{
                loader.reloadInterval = 1000;
            }
            
        }


	// true or always enables both checking and reloading, false or never disables both, firsttime
	// checks without reloading, and any other value leaves the loader's defaults.
	tmp = config.getInitParameter("checkjspfiles");
	if (tmp != null) {
	    if (tmp.equalsIgnoreCase("true") ||
		tmp.equalsIgnoreCase("always")) {
		loader.reload = true;
		loader.checkJspFiles = true;
	    } else {
		if (tmp.equalsIgnoreCase("false") ||
		    tmp.equalsIgnoreCase("never")) {
		    loader.reload = false;
		    loader.checkJspFiles = false;
		} else {
		    if (tmp.equalsIgnoreCase("firsttime")) {
			loader.checkJspFiles = true;
			loader.reload = false;
		    }
		}
	    }
	}
	return loader;
    }

    public ServletConfig getConfig(){
	return config;
    }
    
    public boolean getJspemEnabled() {
	return jspemEnabled;
    }

    public ClassLoader getParentClassLoader(){
	return parentClassLoader;
    }

    /**
     * When no engine matches the server info, only a message is logged; scratch directory, flags
     * and loader are left unset, but the JspFactory is still installed.
     */
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	this.config = config;
	context = config.getServletContext();
	serverInfo = context.getServerInfo();
	engine = ServletEngine.getServletEngine(serverInfo);
	// Same cast as in getClassLoader, so the context must be a WebApp.
	ClassPath = ((WebApp)context).getClasspath();
	if (engine == null) {
	    Constants.message("jsp.error.bad-servlet-engine");
	} else {
	    String tmpDir = config.getInitParameter("scratchdir");
	    if(initScratchDir==null) {
		initScratchDir = config.getInitParameter("scratchdir");
	    }
	    if (tmpDir == null){
		tmpDir = initScratchDir;
	    }
	    if (tmpDir != null) {
		scratchDir = new File(tmpDir);
	    } else { 
		scratchDir = null;
	    }
	    // Falls back to the container's temp directory when neither this instance nor an earlier
	    // one named a scratch directory.
	    if (scratchDir == null) {
		scratchDir = (File)context.getAttribute("javax.servlet.context.tempdir");
	    }
	    if (scratchDir == null) {
		// Fall back to C:\Temp
		scratchDir = new File("C:\\Temp");
	    }
	    if (scratchDir == null) {
		Constants.message("jsp.error.no.scratch.dir");
		return;
	    }
	    // An unusable directory is only reported; init continues with it.
	    if ((!scratchDir.exists()) || (!scratchDir.canRead())||
		(!scratchDir.canWrite())||
		(!scratchDir.isDirectory())){
		System.err.println("ScratchDir: "+scratchDir.getAbsolutePath()+" is not usable");
	    }
	    String largefileEnable = config.getInitParameter("largefile");
	    // Static compiler flag; any value other than true or false leaves the previous setting.
	    if (largefileEnable != null && largefileEnable.equalsIgnoreCase("true")) {
		Main.largeFile = largefileEnable.equalsIgnoreCase("true");
	    } else {  
		if (largefileEnable != null && largefileEnable.equalsIgnoreCase("false")) {
		    Main.largeFile = false;
		}
	    }

	    //  Sets the flag for determining if jspServlet should canonicalize
	    //    paths with ".." or "."
	    String canonicalPath = config.getInitParameter("findCanonicalPath");
	    // Static and shared; unrecognized values keep the current setting, which starts as true.
	    if (canonicalPath != null) {
		if (canonicalPath.equalsIgnoreCase("true")) {
		    findCanonicalPath = true;
		} else if (canonicalPath.equalsIgnoreCase("false")) {
		    findCanonicalPath = false;
		}
	    }

	    String largeSendErr = config.getInitParameter("senderr");
	    if (largeSendErr != null && largeSendErr.equalsIgnoreCase("true")) {
		sendErrToClient = true;
	    } else if (largeSendErr != null && largeSendErr.equalsIgnoreCase("false")){
		sendErrToClient = false;
	    }

	    String useJspDefaultErrorPage = config.getInitParameter("useJspDefaultErrorPage");
	    if (useJspDefaultErrorPage != null) {
		Main.useJspDefaultErrorPage = useJspDefaultErrorPage.equalsIgnoreCase("true");
	    }

	    // Boolean.valueOf yields true only for "true", ignoring case; an absent parameter keeps
	    // the shared value.
	    String jspemEnabledParam = config.getInitParameter("jspemEnabled");
	    if (jspemEnabledParam != null ) 
		this.setJspemEnabled(Boolean.valueOf(jspemEnabledParam).booleanValue());	
	    
	    // Must follow the scratch directory selection, because getClassLoader reads scratchDir.
	    loader = getClassLoader(config, engine, context);
	    
	    Constants.message("jsp.message.scratch.dir.is",
			      new Object[] {scratchDir.toString()});
	    Constants.message("jsp.message.dont.modify.servlets");
	}
	JspFactory factory;
		try {
			// The named factory class is preferred; any exception while loading or creating it
			// falls back to the local JspFactoryImpl.
			factory= (JspFactory) Class.forName("org.apache.jasper.runtime.JspFactoryImpl").newInstance();
		} catch( Exception ex ) {
               factory= new JspFactoryImpl();
        }
        // The default factory is process-wide, so the last instance to run init sets it.
        JspFactory.setDefaultFactory( factory );
    }

    /*  Load Jsp debug settings & other flags from jspdebug.properties */
    protected void loadJspDebugSettings(File f) {
	// All five flags reset first, so each call starts from false whatever a previous request
	// loaded; isJspDebug and isJspSrcDebug are static and shared.
	isJspDebug = false;
	isJspSrcDebug = false;
	isLoadExternalServlet = false;
	isHaltAtServiceBegin = false;
	isRetreiveSyntaxErrInfo = false;
	// Only .jsp files are handled
	if (f.getName().endsWith(".jsp")) {
		String debugFullPath = JspDebugDynamicPathFactory.getWebSphereFullPath()+File.separator
		+jspDebugFlagFilename;
		try {
			// The properties file sits in the directory given by the path factory; a missing file
			// ends in the catch below.
			FileInputStream fis = new FileInputStream(new File(debugFullPath));
			PropertyResourceBundle prb;
			try {
				// The stream is closed as soon as the bundle has read it, even if reading fails.
				prb = new PropertyResourceBundle(fis);
			} finally {
				fis.close();
			}
			try {
				isJspDebug = prb.getString("DebugModeOn").equalsIgnoreCase("true");
			} catch (Exception e) {
				// Set false
				Tracer.trace(this, "loadJspDebugSettings", "The variable DebugModeOn is not set, the debug flag is set to false");			
			}

			try {
				isJspSrcDebug = prb.getString("JspSrcDebug").equalsIgnoreCase("true");
			} catch (Exception e) {
				// Set false
				Tracer.trace(this, "loadJspDebugSettings", "The variable JspSrcDebug is not set, the JSP source debug flag is set to false");			
			}

			// JspSrcDebug forces LoadExternalServlet, which forces RetrieveSyntaxErr and allows
			// HaltAtServiceBegin; these last two are compared case-sensitively, so "TRUE" for
			// HaltAtServiceBegin gives false.
			if (isJspSrcDebug)
				isLoadExternalServlet = true; // Force to set load external servlet as true
			else {
				try {
					isLoadExternalServlet = prb.getString("LoadExternalServlet").equalsIgnoreCase("true");
				} catch (Exception e) {
					// Set false
					Tracer.trace(this, "loadJspDebugSettings", "The variable LoadExternalServlet is not set, the load external servlet flag is set to false");			
				}
			}		

			if (isLoadExternalServlet) {
				isRetreiveSyntaxErrInfo = true; // Force to set retrieve syntax error info as true
				try {
					isHaltAtServiceBegin = prb.getString("HaltAtServiceBegin").equals("true");
				} catch (Exception e) {
					// Set false
					Tracer.trace(this, "loadJspDebugSettings", "The variable HaltAtServiceBegin is not set, the halt at service begin flag is set to false");	
				}		
		
				// Cleared before the append so the system class path is extended only once.
				if (isAddPagecompileToClasspath) {
				    isAddPagecompileToClasspath = false;
					// Add pagecompile path to java class path
					Properties props = System.getProperties();
					String classpath = props.getProperty("java.class.path");
					String key = "java.class.path";
						
					// Append the extra path; the test environment path is hard-coded
                                        String value = classpath+";../IBM WebSphere Test Environment/temp/default_app;"+ scratchDir;
					props.put(key, value);
					System.setProperties(props);					
				}
			}
			else {
				isHaltAtServiceBegin = false;
				try {
					isRetreiveSyntaxErrInfo = prb.getString("RetrieveSyntaxErr").equals("true");
				} catch (Exception e) {
					// Set false
					Tracer.trace(this, "loadJspDebugSettings", "The variable RetrieveSyntaxErr is not set, the syntax error flag is set to false");	
				}
			}

		} catch (Exception e) {
			// Set flag to false
			Tracer.trace(this, "loadJspDebugSettings", "Cannot open the file: " + debugFullPath+"\n\tThe debug flag and syntax error flag are set to false");	
			// Any failure to open or read the file resets every flag to false.
			isJspDebug = false;
			isJspSrcDebug = false;
			isLoadExternalServlet = false;
			isHaltAtServiceBegin = false;
			isRetreiveSyntaxErrInfo = false;
		}
		
	}	
    }

    /**
     * Included pages are located by the include servlet path, others by the request's servlet
     * path, with the translated path as fallback.
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	String jspUri = null;
	try {
	// Look for the location of an included file
	String includeUri = (String)request.getAttribute("javax.servlet.include.request_uri");
	if(includeUri==null){
		//include.request_uri = null => not a dynamically included file from jsp:include or include file
		if (request.getServletPath()!=null)
			jspUri = context.getRealPath(request.getServletPath());
		else
			jspUri = null;
	} else{
		jspUri = context.getRealPath((String)request.getAttribute("javax.servlet.include.servlet_path"));		
	}

	if (jspUri == null) {
	    // Try to get the JSP page from PATH_TRANSLATED,
	    // which will handle cases where the JSP page is accessed
	    // via a mapping like /foo/*, and therefore the SERVLET_PATH
	    // isn't actually a JSP page.
	    jspUri = request.getPathTranslated();
	}

			// Debug settings are reread on each request while jspem is enabled and then copied
			// into the loader.
			if (getJspemEnabled()){
				loadJspDebugSettings(new File(jspUri));// load the debug settings
                        	setCurJspDebugSettingsToLoader();
			}

	    // A null exception marks a normal, non-error-page dispatch.
	    serviceJspFile(request, response, jspUri, null);
	}catch (HandleErrorPageException e) {
	    try {
            // An HTML error page is sent as a redirect built from the parent of the path info,
            // or of the servlet path when there is no path info.
            // Example: path info "/a/b.jsp" with "/err.html" gives "/a/err.html" where the
            // separator is '/'.
            if (e.errorPage.endsWith(".html") || (e.errorPage.endsWith(".htm"))) {
				String servletPath=request.getPathInfo();
				if (servletPath == null)
					servletPath = request.getServletPath();
				String errorPg=new File(servletPath).getParent();
				response.sendRedirect(errorPg + e.errorPage);
            } else {
                // Other error pages are served as JSPs with the exception attached: an absolute
                // name resolves against the web application, a relative one against the current
                // page's directory. Example: page "/app/a/b.jsp" and "err.jsp" give "/app/a" +
                // separator + "err.jsp".
                String realPath = context.getRealPath(request.getServletPath());
		if (realPath == null) {
		    realPath = request.getPathTranslated();
		}
                String base = new File(realPath).getParent();
		
                String path;
                if (e.errorPage.charAt(0) == '/') {
                    path = context.getRealPath(e.errorPage);
                } else {
                    path = base + File.separatorChar + e.errorPage;
                }
			serviceJspFile(request, response, path, e.exception);
            }
        } catch (Throwable eex) {
            // Any failure while sending or serving the error page is reported through
            // unknownException.
            unknownException(response, eex);
        }
	} catch (JspException e) {
        // Java generation failed
        if (jspemEnabled && isJspDebug) {
            // With jspem and debug both on, the loader must be a JspDebugLoader or these casts
            // throw.
            sourceTbl = ((JspDebugLoader) loader).getSourceTbl();
            sourceTblFile = ((JspDebugLoader) loader).getSourceTblFilename();
            displayCompileErrInMonitor(
                e,
                jspUri,
                ((JspDebugLoader) loader).getGeneratedServletName());
        }

        unknownException(response, e);
	} catch (JspWithNoErrorPageException e) {
	    // Listed before the Throwable catch so it is rethrown unchanged instead of being wrapped.
	    throw(e);
	} catch (Throwable e) {
            // e is declared Throwable, so the Throwable overload is chosen and even an IOException
            // is wrapped in a ServletException.
            unknownException(response, e);
	}
    }

    protected void serviceJspFile(HttpServletRequest request, HttpServletResponse response,
                                  String jspUri, Throwable exception) throws ServletException, IOException {

        // An error page is identified by having an exception to pass on.
        boolean isErrorPage = exception != null;

	// Canonicalizing maps "/app/a/../b.jsp" to "/app/b.jsp", so both spellings share one wrapper
	// instead of creating two.
	if (findCanonicalPath) {
	    	if (jspUri.lastIndexOf("..") != -1 || jspUri.indexOf("./") != -1 || jspUri.indexOf(".\\") != -1) {
	        	jspUri = new File(jspUri).getCanonicalPath();
	        	// Canonical path appends a '\' at end of path if running on NetWare. 
	        	if ((System.getProperty("os.name").indexOf("NetWare") != -1) && (jspUri.endsWith("\\"))) {
	        		// Strips the trailing backslash that canonical paths carry on the operating
	        		// system matched here, keeping table keys consistent.
	        		jspUri = jspUri.substring(0, jspUri.length()-1);
	        	}
	    	}
	}

	JspServletWrapper jsw;
	// Lookup and insertion share one lock so two threads cannot create separate wrappers for the
	// same path; the page itself is served outside the lock.
	synchronized (jsps) {
	jsw = (JspServletWrapper) jsps.get(jspUri);
	if (jsw == null){
	    if (CacheManager.cacheEnabled == true) {
		jsw = new JspServletWrapper(jspUri, (String)request.getAttribute("com.ibm.servlet.dynacache.absoluteURI"), isErrorPage);
	    } else {
		jsw = new JspServletWrapper(jspUri, null, isErrorPage);
	    }

	    jsps.put(jspUri, jsw);
	}
	}

	// Set before dispatch so the error page can read the original exception.
	if (exception != null)
	    request.setAttribute("javax.servlet.jsp.jspException", exception);

	jsw.service(request, response);
    }

    /*  Set the current jspdebugdlg settings to JspLoader */
    protected void setCurJspDebugSettingsToLoader() {
		// Copies the flags loadJspDebugSettings just read, so it must run after that method.
		loader.setJspDebugSettings(
			jspemEnabled,
			isJspDebug,
			isJspSrcDebug,
			isLoadExternalServlet,
			isRetreiveSyntaxErrInfo);
    }

	/*
	 * setter for jspemEnabled
	 */
	public void setJspemEnabled(boolean jspemflag) {
		// Writes the static field, so the change applies to every instance.
		JspServlet.jspemEnabled = jspemflag;
	}
	
    /**
     * Overloads are picked by the argument's declared type: ServletException and IOException are
     * rethrown as they are, anything else is wrapped in a new ServletException.
     */
    public static final void unknownException(HttpServletResponse response,
					      Throwable ex)
	throws ServletException {
	throw new ServletException(ex);
    }

    public static final void unknownException(HttpServletResponse response,
					      ServletException ex)
	throws ServletException {
	throw ex;
    }

    public static final void unknownException(HttpServletResponse response,
					      IOException ex)
	throws IOException {
	throw ex;
    }

    /**
     * Destroys the current page of every wrapper in the table; the entries themselves are left in
     * place.
     */
    public void destroy() {
	Enumeration servlets = jsps.elements();
	while (servlets.hasMoreElements()) {
	    ((JspServletWrapper) servlets.nextElement()).destroy();
	}
    }
}
