/*
 * A servlet that serves JSP pages by turning each request into a real file path and keeping one
 * wrapper per resolved path in a shared table. Each wrapper has a JspLoader compile or reload the
 * page class, swaps in a new initialised instance, and calls it. Servlet lifecycle and invocation
 * events go to any registered listeners. init must run before service, because it reads init
 * parameters into the loader, the scratch directory and several static flags. When jspem is on,
 * debug flags are read from a properties file on each request and pushed to the loader. A
 * HandleErrorPageException sends the request to its error page, and other failures go through the
 * unknownException overloads.
 */
package com.sun.jsp.runtime;

import com.ibm.ivj.jsp.debugger.JspDebugDynamicPathFactory;
import com.ibm.ivj.jsp.debugger.JspSourceTable;
import com.ibm.ivj.jsp.debugger.JspSourceTableFiler;
import com.ibm.ivj.jsp.runtime.JspDebugCompileErrThread;
import com.ibm.ivj.jsp.runtime.JspDebugLoader;
import com.ibm.ivj.jsp.util.Tracer;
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
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspFactory;

/**
 * This is the main servlet, which handles all JSP pages.
 */

public class JspServlet extends HttpServlet 
{	
        /**
         * Captured in init; service, the wrappers and the error-page handling all resolve real
         * paths through it, so init must run before any request.
         */
        ServletContext context = null;
	/**
	 * Maps each resolved JSP file path to its wrapper; serviceJspFile reads and fills it while
	 * synchronized on the table itself, and entries are never removed here.
	 */
	protected Hashtable jsps = new Hashtable();

        public ServletConfig config;

        /**
         * Built by getClassLoader in init, but only when a servlet engine was found; wrappers use
         * it to decide reloads and to get page classes.
         */
        public JspLoader loader;
	
	public File scratchDir;
	public String ClassPath;
	/**
	 * The web application's class loader, or this class's own loader when the application reports
	 * none; handed to the JspLoader and to each HttpJspBase page instance.
	 */
	public ClassLoader parentClassLoader;
	
        ServletEngine engine;
	String serverInfo;
	
	/**
	 * The vars below allows insertion of Jsp support tracer code. 
	 */
	   private final String jspDebugFlagFilename = "jspdebug.properties";
       /**
        * Static, so calling setJspemEnabled on any instance turns debug-settings loading on or off
        * for every instance of this class.
        */
       protected static boolean jspemEnabled = false;
	   public static boolean isJspDebug = false;	   	// whether jsp debug mode is on
	   protected boolean isRetreiveSyntaxErrInfo = false;
	   public JspSourceTable sourceTbl = null;
       private String generatedServletName;
	   public String sourceTblFile = null;
	   private boolean isLoadExternalServlet = false;  		// whether to load external generated servlet
	   private boolean isHaltAtServiceBegin = false;  		// whether to halt at begining of service method 
       protected static boolean isJspSrcDebug = false;           // whether jsp source debug mode is enabled
       protected static final String jspSrcDebugFileToken = "_jspsrc";  // indicate if current is for src debug 
	   /**
	    * Static one-shot flag, so the scratch directory is added to the java.class.path system
	    * property at most once per class load.
	    */
	   private static boolean isAddPagecompileToClasspath = true;  // add scratch dir to classpath first time 
       private int classNameNum = 0;					;

    /**
     * Static fallback holding the first scratchdir init parameter seen by any instance; later
     * instances without the parameter use it.
     */
    static String initScratchDir;
    static boolean sendErrToClient = false;	
    public static boolean findCanonicalPath = true;
    static Class booleanClass;

/**
 * Converts the checked ClassNotFoundException into an error so the lookup can run inline, as in
 * the cached Boolean class lookup in the wrapper's service.
 */
static Class classForName (String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
}

   	/**
	 * Destroys all loaded JSP servlets.
	 */
	public void destroy() 
	{	
		// Destroys each wrapper's current page instance; the table keeps its entries.
		Enumeration servlets = jsps.elements();
		while (servlets.hasMoreElements()) {
			((JspServletWrapper) servlets.nextElement()).destroy();
		}
	}


	
	
	   /** 
	    * Display the syntax error.
	    * 
	    * @param e   jsp exeception
	    */
       protected void displayCompileErrInMonitor(JspException e, String jspFile, String servletName){
	   	  String exceptionMsg = null;
	   	  
	   	  // Acts only in debug mode, and only when syntax-error retrieval is on or the
	   	  // "ivj.version" system property is absent.
	   	  if (isJspDebug && (isRetreiveSyntaxErrInfo || System.getProperty("ivj.version") == null)) {
             exceptionMsg = e.getMessage();
             Tracer.trace(this, "displayCompileErrInMonitor", "The exceptional error messages are: \n" +
							 "	" + exceptionMsg);

             // The source table is loaded once from sourceTblFile and reused; service refreshes
             // sourceTbl and sourceTblFile from a debug loader just before calling here.
             if (sourceTbl == null) {
     			Tracer.trace(this, "displayCompileErrInMonitor", "Loading sourceTbl...");
                 sourceTbl = new JspSourceTableFiler().loadSourceTable(sourceTblFile);				
                 Tracer.trace(this, "displayCompileErrInMonitor", "Done.");
             }

             // The error is shown on a separate thread, so the failing request is not held up
             // while it is displayed.
             JspDebugCompileErrThread thread = new JspDebugCompileErrThread(sourceTbl, 
             							jspFile, servletName, 
             							exceptionMsg);
    		 thread.start();
		  }	
       }
   
	/**
	 * Get the classloader
	 */
	protected JspLoader getClassLoader(ServletConfig conf, ServletEngine engine,
								   ServletContext context) {
		// Determine if we should keep the generated .java file
        String keep = conf.getInitParameter("keepgenerated");
		// keepGeneratedJavaFiles is static on JspLoader, so the instance that sets it last decides
		// for all loaders; an absent parameter leaves it unchanged.
		if (keep != null)
			JspLoader.keepGeneratedJavaFiles =
				keep.equalsIgnoreCase("true");
		// What classloader should we use?
		parentClassLoader = ((WebApp)context).getClassLoader();
		if (parentClassLoader == null)
			parentClassLoader = getClass().getClassLoader();
			
		JspLoader loader = new JspLoader(context, parentClassLoader, scratchDir.toString());
		 
		// Default encoding from the init parameter, may be null
		loader.setFileEncoding(conf.getInitParameter("defaultEncoding")); 

		// Interval priority is reloadinterval, then minTimeBetweenStat, then 1000; a value that
		// does not parse also gives 1000, so reloadinterval "abc" yields 1000 even when
		// minTimeBetweenStat is "500".
		String reloadInterval = conf.getInitParameter("reloadinterval");
		if (reloadInterval != null) {
			try {
				loader.reloadInterval = Integer.parseInt(reloadInterval);
			} catch (NumberFormatException e) {
				loader.reloadInterval = 1000;
			}
		} else {
			String minTimeBetweenStat = conf.getInitParameter("minTimeBetweenStat");
			if (minTimeBetweenStat != null)
			{
				try {
					loader.reloadInterval = Integer.parseInt(minTimeBetweenStat);
				} catch (NumberFormatException e) {
					loader.reloadInterval = 1000;
				}
			} else {
				loader.reloadInterval = 1000;
			}
		}

		// "true" or "always" checks and reloads, "false" or "never" does neither, and "firsttime"
		// checks without reloading; any other value or no parameter keeps the loader's own
		// defaults.
		String checkJspFiles = conf.getInitParameter("checkjspfiles");
		if (checkJspFiles != null) {
			if	(checkJspFiles.equalsIgnoreCase("true") || checkJspFiles.equalsIgnoreCase("always")) {
				loader.checkJspFiles = true;
				loader.reload = true;
			} else if (checkJspFiles.equalsIgnoreCase("false") || checkJspFiles.equalsIgnoreCase("never")) {
				loader.checkJspFiles = false;
				loader.reload = false;
			} else if (checkJspFiles.equalsIgnoreCase("firsttime")) {
				loader.checkJspFiles = true;
				loader.reload = false;
			}
		}

                return loader;
	}


    public ServletConfig getConfig() {
        return this.config;
    }

	 public boolean getJspemEnabled()
	 {
	     return jspemEnabled;
	 }
	 
	 public ClassLoader getParentClassLoader() {
	   return parentClassLoader;
	 }
	 
	 
	public void init(ServletConfig config) throws ServletException	{
		super.init(config);

		this.config = config;
		this.context = config.getServletContext();


		this.serverInfo = this.context.getServerInfo();
        
        this.engine = ServletEngine.getServletEngine(serverInfo);
        this.ClassPath = ((WebApp)context).getClasspath();

		// With no matching engine, scratch dir, flags and loader are all skipped and loader stays
		// null; the JSP factory below is still installed.
		if (this.engine == null) {
			Constants.message("jsp.error.bad-servlet-engine");
		} else {

		/*
         * The classLoader needs a 'scratch space' to work in.
         * It serves as the 'work' dir for the loading of the servlet.
         * Without an init parameter the context 'tempdir' is used.
         */
        String value = config.getInitParameter("scratchdir");
		
		// The scratch dir is taken from this instance's init parameter first, then the static
		// value saved from the first instance, then the context tempdir attribute, then the fixed
		// default.
		if ( initScratchDir == null ) {
			initScratchDir = config.getInitParameter("scratchdir");
        }
        if ( value == null )
           value = initScratchDir;
		
		if (value != null)  // if scratchdir is set, use it
			this.scratchDir = new File(value);
		else
			this.scratchDir = null;
			
		if( scratchDir == null )
			scratchDir = (File)this.context.getAttribute("javax.servlet.context.tempdir");
		if(scratchDir == null )
			scratchDir = new File("C:\\Temp");			// fixed default location
        
         if( scratchDir == null ) {
            Constants.message("jsp.error.no.scratch.dir");
            return;
         } else {
            // An unusable directory is only reported on standard error, and initialisation
            // continues with it.
            if( !scratchDir.exists() || !scratchDir.canRead() || 
                !scratchDir.canWrite() || !scratchDir.isDirectory() )
              System.err.println("ScratchDir: "+scratchDir.getAbsolutePath()+ " is not usable");
		 }
		
		String largeFileOpt = config.getInitParameter("largefile");
		if (largeFileOpt != null && largeFileOpt.equalsIgnoreCase("true")) {
			Main.largeFile = largeFileOpt.equalsIgnoreCase("true");
		}
		else if (largeFileOpt != null && largeFileOpt.equalsIgnoreCase("false")) {
			Main.largeFile = false;
		}

		// Only "true" or "false", in any case, change this static flag; any other value keeps the
		// current setting.
		String findCanonicalPathOpt = config.getInitParameter("findCanonicalPath");
		if (findCanonicalPathOpt != null) {
			if (findCanonicalPathOpt.equalsIgnoreCase("true"))
				findCanonicalPath = true;
			else if (findCanonicalPathOpt.equalsIgnoreCase("false"))
				findCanonicalPath = false;
		}

		String sendErrOpt = config.getInitParameter("senderr");
		
		if (sendErrOpt != null && sendErrOpt.equalsIgnoreCase("true"))
			sendErrToClient = true;
		else if (sendErrOpt != null && sendErrOpt.equalsIgnoreCase("false"))
			sendErrToClient = false;
			
		String useJspDefaultErrorPage = config.getInitParameter("useJspDefaultErrorPage");
		if (useJspDefaultErrorPage != null) {
			Main.useJspDefaultErrorPage = useJspDefaultErrorPage.equalsIgnoreCase("true");
		}

		String jspem = config.getInitParameter("jspemEnabled");	// jspem
		if (jspem != null) {
			// Boolean.valueOf gives true only for "true" ignoring case, so any other non-null
			// value turns jspem off for all instances.
			setJspemEnabled(Boolean.valueOf(jspem).booleanValue());
		}

		loader = getClassLoader(config, engine, context);
		Constants.message( "jsp.message.scratch.dir.is",
				   new Object[] { scratchDir.toString() });
		Constants.message( "jsp.message.dont.modify.servlets");
		}

		// Prefer the Jasper factory if present, otherwise use the local one
		JspFactory factory;
		// The Jasper factory is used when its class can be loaded and instantiated; any failure,
		// including the class being absent, falls back to the local JspFactoryImpl. The default
		// factory is process-wide.
		try {
			factory = (JspFactory) Class.forName("org.apache.jasper.runtime.JspFactoryImpl").newInstance();
		} catch (Exception e) {
			factory = new JspFactoryImpl();
		}
		JspFactory.setDefaultFactory(factory);
	}
	
	protected void loadJspDebugSettings (File file)
	{		
		// All flags are reset first, so a non-.jsp file leaves debugging off.
		isJspDebug = false;
		isJspSrcDebug = false;
		isLoadExternalServlet = false; 
		isHaltAtServiceBegin = false;
		isRetreiveSyntaxErrInfo = false;
		
		// The file is read again on each .jsp request while jspem is on, so edits to it take
		// effect without a restart.
		if (file.getName().endsWith(".jsp")) {
			String propertiesFile = JspDebugDynamicPathFactory.getWebSphereFullPath()
						+ File.separator + jspDebugFlagFilename;				
			
			try {
				FileInputStream in = new FileInputStream(new File(propertiesFile));
				ResourceBundle rb;
				try {
					rb = new PropertyResourceBundle (in);
				} finally {
					in.close();
				}

				// isJspDebug 
				try {
					// Each key is read on its own: a missing key throws, leaves only that flag
					// false, and the remaining keys are still read.
					isJspDebug = rb.getString("DebugModeOn").equalsIgnoreCase("true");
				} catch (Exception e) { // case when no DebugModeOn variable
					Tracer.trace(this, "loadJspDebugSettings",
						"The variable DebugModeOn is not set, the debug flag is set to false");
				}

                // isJspSrcDebug 
                try {
                    isJspSrcDebug = rb.getString("JspSrcDebug").equalsIgnoreCase("true");
                } catch (Exception e) { // case when no JspSrcDebug variable
                    Tracer.trace(this, "loadJspDebugSettings",
                         "The variable JspSrcDebug is not set, the JSP source debug flag is set to false");
                }
                
                // Source debugging forces external servlet loading, which in turn forces
                // syntax-error retrieval below.
                if (isJspSrcDebug)
                    isLoadExternalServlet = true;  // source debugging must use compiled servlet
				else {
    				// isLoadExternalServlet 
    				try {
    					isLoadExternalServlet = rb.getString("LoadExternalServlet").equalsIgnoreCase("true");
    				} catch (Exception e) { // case when no LoadExternalServlet variable
    					Tracer.trace(this, "loadJspDebugSettings", 
    						"The variable LoadExternalServlet is not set, the load external servlet flag is set to false");
    				}
                }

				if (isLoadExternalServlet) {
					isRetreiveSyntaxErrInfo = true; 		// always true if isLoadExternalServlet is true

					// isHaltAtServiceBegin 
					try {
						// Unlike DebugModeOn, this key and RetrieveSyntaxErr are compared
						// case-sensitively, so "TRUE" leaves them false.
						isHaltAtServiceBegin = rb.getString("HaltAtServiceBegin").equals("true");
					} catch (Exception e) { // case when no HaltAtServiceBegin veriable
						Tracer.trace(this, "loadJspDebugSettings",
							"The variable HaltAtServiceBegin is not set, the halt at service begin flag is set to false");
					}
				
					// add scratchDir into the classpath 
					if (isAddPagecompileToClasspath) {
						// Cleared before the update, so later debug requests skip this step; the
						// scratch directory is appended to the class path property with ';'
						// separators.
						isAddPagecompileToClasspath = false;
                 Properties p = System.getProperties();
						String classpath = p.getProperty("java.class.path");
                 p.put("java.class.path", classpath + ";../IBM WebSphere Test Environment/temp/default_app;" + scratchDir);
                 
                 System.setProperties(p);

					}
				} else {
					isHaltAtServiceBegin = false;

					// isRetreiveSyntaxErrInfo
					try {
						isRetreiveSyntaxErrInfo = rb.getString("RetrieveSyntaxErr").equals("true");
					} catch (Exception e) { // case when no RetrieveSyntaxErr veriable
						Tracer.trace(this, "loadJspDebugSettings",
							"The variable RetrieveSyntaxErr is not set, the syntax error flag is set to false");
					}
				}
				
			} catch (Exception e) {
				// If cannot find or open the debug flag file 
				Tracer.trace(this, "loadJspDebugSettings", 
					"Cannot open the file: " + propertiesFile + 
					"\n	The debug flag and syntax error flag are set to false");
					
				// Any failure to open or parse the file leaves every debug flag off, even those
				// set before the failure.
				isJspDebug = false;
				isJspSrcDebug = false;
				isLoadExternalServlet = false;
				isHaltAtServiceBegin = false;
				isRetreiveSyntaxErrInfo = false;
			}
		}
	}
	
        /** 
         * Main method that handles the serving of Jsp pages.  It
         * resolves the JSP file for the request and serves it through
         * its wrapper; error pages are served or redirected to.
         */

        public void service(HttpServletRequest req, HttpServletResponse res)
                throws ServletException, IOException 
        {
                
		String jspFile = null;
		
                try {
                        // For an include, the include attributes describe the included page, so
                        // they decide the file; otherwise servlet path "/a/b.jsp" with no path
                        // info resolves to getRealPath("/a/b.jsp").
                        if (req.getAttribute("javax.servlet.include.request_uri")
                                       == null)
                                {
                                        if (req.getServletPath() != null) {
                                                jspFile = context.getRealPath(req.getServletPath());
                                                if (req.getPathInfo() != null)
                                                        jspFile += req.getPathInfo();
                                        } else
                                                jspFile = null;
                                } else {
                                        jspFile = context.getRealPath((String) req.getAttribute("javax.servlet.include.servlet_path"));
                                        if ((String) req.getAttribute("javax.servlet.include.path_info") != null)
                                                jspFile += (String) req.getAttribute("javax.servlet.include.path_info");
                                }
		
		// A null real path, for example when the container cannot map the servlet path, falls back
		// to the translated path.
		if (jspFile == null) {
			// fall back to the translated path
			jspFile = req.getPathTranslated(); 
		}
		
		// runtime debugging options configuration
		
        if (getJspemEnabled()) {  // jspem enabled
			// Locked on the class because these debug flags are shared and must be loaded and
			// pushed to the loader as one step, not interleaved with another request's.
			synchronized (JspServlet.class) {
				loadJspDebugSettings(new File(jspFile));
				setCurJspDebugSettingsToLoader();
			}
		}
		
		serviceJspFile(req, res, jspFile, null);

	}
	catch (HandleErrorPageException ex) {
		try {
			if (ex.errorPage.endsWith(".html") || ex.errorPage.endsWith(".htm")) {

                // Example: context "/app", servlet path "/dir/page.jsp" and error page "err.html"
                // redirect to "/app/dir/err.html"; "/err.html" redirects to "/app/err.html".
                String requestUrl = req.getContextPath() + (ex.errorPage.startsWith("/") ? "" : req.getServletPath().substring(0, req.getServletPath().lastIndexOf('/') + 1));
                res.sendRedirect(requestUrl + ex.errorPage);

			} 		
			else {
				// A relative JSP error page resolves against the directory of the requesting
				// page's file, and an absolute one against the web root; it is then served
				// in-process with the original exception.
				String realPath = context.getRealPath(req.getServletPath());
				if (realPath == null) realPath = req.getPathTranslated();
				//realPath is a real os file path ONLY!!!
				String dir = new File(realPath).getParent();
				String errorPageFile;
				if (ex.errorPage.charAt(0) == '/'){
					errorPageFile = context.getRealPath(ex.errorPage);
				}
				else{
					errorPageFile = dir + File.separatorChar + ex.errorPage;
				}
					
				serviceJspFile(req, res, errorPageFile, ex.exception);
			}
		}
		catch (Throwable t) {
			// A failure while handling the error page goes to the Throwable overload, which wraps
			// it in a ServletException.
			unknownException(res, t);
		}
	}
	catch (JspException ex) {
		// Only a debug loader carries the source table and generated servlet name needed to show
		// the compile error.
		if (jspemEnabled && isJspDebug && (Object) loader instanceof JspDebugLoader) {
            JspDebugLoader jspLoader = (JspDebugLoader) (Object) loader;

            sourceTbl = jspLoader.getSourceTbl();
            sourceTblFile = jspLoader.getSourceTblFilename();
            displayCompileErrInMonitor(ex, jspFile, jspLoader.getGeneratedServletName());
        }
		
        unknownException(res, ex);
	}
	catch(JspWithNoErrorPageException ex) {
		// Rethrown unchanged, so the Throwable handler below does not wrap it.
		throw ex;
	}
	catch (Throwable ex) { 
		unknownException(res, ex);
	}
	}
	
        protected void serviceJspFile(HttpServletRequest req,
                                           HttpServletResponse res,
                                           String jspFile,
                                           Throwable ex)
                throws ServletException, IOException {
            // The flag only matters when a new wrapper is created; an existing wrapper for the
            // same path keeps the flag it was created with.
            boolean isErrorPage = false;
            if (ex != null) isErrorPage = true;

		// A path with ".." segments must still resolve to a file below the web root.
		if (jspFile.indexOf("..") != -1 && !isUnderWebRoot(jspFile)) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
            
		// Resolve relative segments such as ".." and "." in the path.
		if (findCanonicalPath && ((jspFile.lastIndexOf("..") != -1 || jspFile.indexOf("./") != -1 || jspFile.indexOf(".\\") != -1))) {      
	    	  jspFile = new File(jspFile).getCanonicalPath();

	    	  // on NetWare, drop a trailing backslash from the canonical path
	    	  if (System.getProperty("os.name").indexOf("NetWare") != -1 &&
	    	  	  jspFile.endsWith("\\")) 
                 jspFile = jspFile.substring(0, jspFile.length() - 1); 
	      }
 
	      JspServletWrapper wrapper;
	      // Lookup and insert happen under one lock, so concurrent first requests for a file
	      // create only one wrapper.
	      synchronized (jsps) {
	      wrapper = (JspServletWrapper)jsps.get(jspFile);
	      if (wrapper == null) {
		  // With the dynamic cache on, the absolute URI from the request becomes the wrapper's
		  // invoke path, which load uses when it makes the page cacheable.
		  if (com.ibm.servlet.dynacache.CacheManager.cacheEnabled) {
		    String absURI = (String)req.getAttribute("com.ibm.servlet.dynacache.absoluteURI");
		    wrapper = new JspServletWrapper(jspFile,absURI,isErrorPage);
		  }
		  else {
		    wrapper = new JspServletWrapper(jspFile,null,isErrorPage);
		  }
	      jsps.put(jspFile, wrapper);
	      }
	      }
        
	      // The exception attribute gives the error page access to the original exception.
	      if (ex != null) 
                req.setAttribute("javax.servlet.jsp.jspException", ex);
				wrapper.service(req, res);
	}
	
	private boolean isUnderWebRoot(String path) throws IOException {
		// When the web root has no real path, no check is possible and the path is allowed.
		String root = context.getRealPath("");
		if (root == null)
			return true;
		String rootPath = new File(root).getCanonicalPath();
		String filePath = new File(path).getCanonicalPath();
		if (filePath.equals(rootPath))
			return true;
		// The trailing separator stops a sibling such as "/webapp2" from matching root "/webapp";
		// the root itself was accepted above.
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		return filePath.startsWith(prefix);
	}

	protected void setCurJspDebugSettingsToLoader () 
	{
		 // Pushes the current flags into the loader, so it must follow loadJspDebugSettings, as it
		 // does in service.
		 loader.setJspDebugSettings(jspemEnabled, isJspDebug, isJspSrcDebug, isLoadExternalServlet, isRetreiveSyntaxErrInfo);
	}
	
	public void setJspemEnabled(boolean jspemEnabled)
	 {
	     JspServlet.jspemEnabled = jspemEnabled;
	 }

/**
 * The overload is chosen by the argument's static type at compile time: IOException and
 * ServletException are rethrown as they are, and any other Throwable is wrapped in a
 * ServletException.
 */
static final public void unknownException(HttpServletResponse res, IOException ex) throws IOException {
    throw ex;
}

static final public void unknownException(HttpServletResponse res, Throwable ex) throws ServletException {
    throw new ServletException(ex);
}

static final public void unknownException(HttpServletResponse res, ServletException ex) throws ServletException {
    throw ex;
}


		
    /**
     * Holds the current compiled instance for one JSP path; as an inner class it uses the outer
     * servlet's context, config, loader and debug flags.
     */
    public class JspServletWrapper { 
	
		public HttpJspPage theServlet;
		public String jspFile;
		public boolean isErrorPage;
		StringManager sm;
      	WebAppEventSource _evtSource = null;
		String invokePath;
        public JspServletWrapper(String jspFile, String invokePath,  boolean isErrorPage) {
            this.jspFile = jspFile;
            this.isErrorPage = isErrorPage;
            this.theServlet = null;
			this.invokePath = invokePath;
			// The event source comes from a context attribute, and every listener check in this
			// wrapper goes through it.
			_evtSource = (WebAppEventSource) context.getAttribute("com.ibm.websphere.servlet.event.ServletContextEventSource");	
		}
		
        public void destroy() {
			destroy(theServlet);
		}

        private void destroy(HttpJspPage page) {
			if (page != null) {
                // Listener events bracket page.destroy: start-destroy is fired before it, then
                // unavailable, finish-destroy and unloaded after it.
                boolean isListen = _evtSource.hasServletListeners();
				ServletEvent evt = null;
                if (isListen) {	  
                    evt = new ServletEvent(this, context, jspFile, page.getClass().getName());
                    _evtSource.onServletStartDestroy(evt);
                }
				page.destroy();
                if (isListen) {
                    _evtSource.onServletUnavailableForService(evt);
                    _evtSource.onServletFinishDestroy(evt);
                    _evtSource.onServletUnloaded(evt);
                }
			}
		}

	protected void load() throws JspException, ServletException {
		HttpJspPage aServlet = null;
		Class jspServletClass = null;
		boolean isListen = _evtSource.hasServletListeners();
	    ServletEvent evt = null;
		try {
			// Any failure while getting, instantiating or wrapping the class becomes a
			// JspException; failures from init below propagate as they are.
			jspServletClass = loader.getJspServletClass(jspFile);
            if (isListen) { 
			    evt = new ServletEvent(this, context, jspFile, jspServletClass.getName());
                _evtSource.onServletStartInit(evt);
			}
			// The previous instance is destroyed only once the new one is initialised and in place.
			// theServlet still refers to it until the assignment at the end of this method.
			aServlet = (HttpJspPage) jspServletClass.newInstance();
			if (aServlet instanceof HttpJspBase) {
				((HttpJspBase)aServlet).setClassLoader(parentClassLoader); 
			}
			if (com.ibm.servlet.dynacache.CacheManager.cacheEnabled) {
				ServletInfo servInfo = new ServletInfo();
			    servInfo.setName(jspServletClass.getName());
			    servInfo.setResource(jspServletClass.getName());
			    servInfo.addServletPath(this.invokePath);
				aServlet = (HttpJspPage)com.ibm.servlet.dynacache.CacheManager.getCacheableServlet(aServlet,this.invokePath);  
			}
		} catch (Exception e) {
			throw new JspException(e);
		}
		aServlet.init(config);
		try {
			// An optional hook, called only when the page class has a public no-argument method of
			// this name; if it is missing or fails, nothing happens.
			java.lang.reflect.Method m = aServlet.getClass().getMethod("setJspInitedToFalse");
			m.invoke(aServlet);
		} catch (Throwable t) {}
		if (isListen) {
		    _evtSource.onServletFinishInit(evt);
		    _evtSource.onServletAvailableForService(evt);
		}
		// The new instance is swapped in before the old one is destroyed, so theServlet never
		// refers to an uninitialised or destroyed page.
		HttpJspPage oldServlet = theServlet;
		theServlet = aServlet;
		destroy(oldServlet);
	}

    protected void loadIfNecessary(String wcPrivateContextPath) throws JspException, ServletException, FileNotFoundException {

		// Loads when the loader reports a change or no instance exists yet. The instance is noted
		// before locking, and if another thread replaced it while this one waited, the load is
		// skipped.
		if (loader.loadJSP(jspFile, isErrorPage, wcPrivateContextPath) || theServlet==null) {
			HttpJspPage aServlet = theServlet;
			synchronized(this)
			{
				if (theServlet != aServlet) //another thread loaded
					return;
				load();
			}
		}
	}

    public void service(HttpServletRequest req, HttpServletResponse res)
                throws ServletException, IOException, FileNotFoundException {
		try {
			// On a case-insensitive file system the request path's case must match the file's; a
			// mismatch becomes 404 through the handler below.
			if (FileSystem.isCaseInsensitive) {
				String servletPath = (String) req.getAttribute("javax.servlet.include.servlet_path");
				if (servletPath == null) servletPath = req.getServletPath();  
				if(!FileSystem.uriCaseCheck(new File(jspFile),servletPath)) {
					throw new FileNotFoundException(jspFile);
				}
			}
			loadIfNecessary(context.getRealPath(""));
            boolean hasListener = _evtSource.hasServletInvocationListeners();
            WebAppServletInvocationEvent evt = null;
            long startTime = 0;
            // The start time is recorded only when listeners exist, and the response time is
            // computed from it only then.
            if (hasListener) {
                evt = new WebAppServletInvocationEvent(this, context,jspFile, theServlet.getClass().getName(), req, res);
                _evtSource.onServletStartService(evt); 
            startTime = System.currentTimeMillis();
            }
			
    	    if (jspemEnabled) {	// jspem enabled
                try {
    	            // The lookup uses the Boolean wrapper class, cached in the static
    	            // booleanClass, so it only matches a method declared with a Boolean parameter;
    	            // a missing method or failed call is ignored.
    	            Method m = ((Object)theServlet).getClass().getMethod("setIsHaltAtServiceBegin",new Class[] {booleanClass!=null?booleanClass:(booleanClass = classForName("java.lang.Boolean"))});

    	            m.invoke(theServlet, new Object[] {new Boolean(isHaltAtServiceBegin)});
                } catch (Throwable t) {}
            }
			// With the dynamic cache on, the page is handed to the cache manager instead of having
			// its service called directly.
			if (com.ibm.servlet.dynacache.CacheManager.cacheEnabled) {
			  // for dynamic cache
			  com.ibm.servlet.dynacache.CacheManager.handleServlet(theServlet, req, res);
			}
			else {
			  theServlet.service(req, res);
			}
			if (hasListener) {
            	long timeTaken = System.currentTimeMillis() - startTime;
            	evt.setResponseTime(timeTaken);
				_evtSource.onServletFinishService(evt);
			}
		} catch (FileNotFoundException fnfe) {
                        // Covers both the case check above and a missing file reported while
                        // loading, answering 404 instead of an error page.
                        res.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
		}
	}

    }
}
