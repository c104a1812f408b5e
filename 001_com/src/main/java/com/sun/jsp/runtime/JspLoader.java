package com.sun.jsp.runtime;

import com.sun.jsp.Constants;
import com.sun.jsp.JspException;
import com.sun.jsp.compiler.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletContext;

/**
 * JSP page class loader.
 *
 */
public class JspLoader extends ClassLoader {
    
    /**
     * Cache of loaded JSP servlet classes, indexed by JSP page name. 
     */
    protected Hashtable loadedJSPs = new Hashtable();

    /**
     * Output directory for the shadow classes and java files produced.
     */
    protected String outputDir;

    /**
     * Parent class loader
     */
    ClassLoader parent;

    /**
     * Servlet context.
     */
    protected ServletContext context;

    /**
     * Should source files (.java) be saved?  False by default.
     */
    public static boolean keepGeneratedJavaFiles = false;

    /**
     * spec enhancement flags
     */
    protected boolean jspemEnabled = false;
    protected boolean isJspDebug = false; 
    protected boolean isLoadExternalServlet = true;
    protected static boolean isJspSrcDebug = false; 
    protected boolean isRetreiveSyntaxErrInfo = false;
    protected String fileEncoding = null;
    
    private boolean wasDebugOn = false;

    /**
     * internal DynamicReload stuff
     */
    public long reloadInterval = 1000;
    public boolean checkJspFiles = true;
    public boolean reload = true;


    /**
     * Synchronization objects for synchronizing on a per-JSP basis.
     *
     */
    protected static final int numSyncObjects = 41;
    /**
     * Pages are locked by striping them over 41 shared monitors, so two different pages can share,
     * and wait on, the same lock.
     */
    protected static Object[] syncObjects = new Object[numSyncObjects];
    static {
        for (int i = 0; i < numSyncObjects; i++) {
	    syncObjects[i] = new Object();
	}
    }

    /**
     * Creates a new JSP loader
     * @param context	The servlet context for which this class loader will
     * 			load JSP pages.
     * @param parent	A parent classloader for this class loader.
     * @param outputDir	The base directory under which the generated servlet
     *			classes and the optional generated Java files will be
     *			placed.
     */
    public JspLoader(ServletContext context, ClassLoader parent, String outputDir) {
        this.context = context;
	this.parent = parent;
        this.outputDir = outputDir;

        // The system property is read only once, when the loader is constructed.
        String debugEnabledProp = System.getProperty("was.debug.enabled");
        if(debugEnabledProp != null && debugEnabledProp.equalsIgnoreCase("true"))
            wasDebugOn = true;
        else
            wasDebugOn = false;
    }

    /**
     * Compiles the given JSP page.  Generated Java files are always
     * kept when WAS debugging is enabled.
     *
     */
    public void compile(String jspUri, Main.ClassFileData cfd, String package_path, boolean flush, String contextPath)
            throws JspException, FileNotFoundException {
        try {
	    Main.setJspDebugSettings(jspemEnabled, isJspDebug, isJspSrcDebug, isLoadExternalServlet, isRetreiveSyntaxErrInfo);
            if(wasDebugOn)
            keepGeneratedJavaFiles = true;
	    Main.compile(this,context, jspUri, cfd, package_path, keepGeneratedJavaFiles, flush,contextPath);
        } 
	catch (JspException je) {
	    // A JspException passes through unchanged. Any other exception is wrapped, and only its
	    // message is kept.
	    throw je;
	}
	catch(Exception e) {
	    e.printStackTrace();
	    throw new JspException("Unable to compile class for JSP: " + e.getMessage());
	}
    }
  
    /**
     * Loads the generated JSP servlet class with the given name from the
     * output directory.
     *
     * @param shortClassName the class name
     */
    protected Class findClass(String shortClassName)
        throws ClassNotFoundException
    {
        try {
        // Note: the shortClassName is a fully qualified class name.
            
            int sub = 0;
            if(shortClassName.lastIndexOf(".") != -1)
                sub = shortClassName.lastIndexOf(".") + 1;
            // The "_jsp_" marker must appear after position 0, otherwise loading fails.
            int i = shortClassName.lastIndexOf("_jsp_");

            if(i <= 0) { 
                throw new ClassNotFoundException(shortClassName);
            }

            InputStream in = null;

            String fileName;
            if(shortClassName.indexOf('$', i) != -1) {
                // inner class
                fileName = outputDir  + File.separatorChar + shortClassName.replace('.', File.separatorChar) + ".class";
            } else {
                // A top-level class file is named by the simple name up to "_jsp_".
                // "pkg.foo_jsp_3" gives sub=4 and i=7, so the file is "foo.class" directly under
                // outputDir.
                fileName = shortClassName.substring(sub, i) + ".class";
		fileName = outputDir  + File.separatorChar + fileName;
	    }

            in = new FileInputStream(fileName);
            try {

	    ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
	    byte buf[] = new byte[1024]; // read by pieces
	    int cnt = 0;
	    while ((cnt = in.read(buf)) != -1) {
		byteOS.write(buf, 0, cnt);
	    }
	    in.close();
	    byteOS.close();
	    byte classBytes[] = byteOS.toByteArray();
	    return defineClass(shortClassName, classBytes, 0, classBytes.length);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every failure, including a missing file, is reported as ClassNotFoundException.
            throw new ClassNotFoundException(Constants.getString(
		    "jsp.error.unable.loadclass", new Object[] {shortClassName}));
        }
    }

    public static boolean getIsJspSrcDebug(){
        return isJspSrcDebug ;
    }

   
    /**
     * Returns the class descriptor for the given JSP page name.
     *
     * @param jspUri The full context-relative JSP page name
     *
     * @return The associated class descriptor, or null if the JSP page
     * has not yet been loaded.
     */
    public Class getJspServletClass(String jspUri) {
        return (Class)loadedJSPs.get(jspUri);
    }

    public InputStream getResourceAsStream(String name) {
        return parent.getResourceAsStream(name);
    }

    protected synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        Class clazz = findLoadedClass(name);

        // Delegation is parent-first. The output directory is searched only when the parent, or
        // the system loader, cannot find the class.
        if (clazz == null) {
            try {
                if (parent != null) {
                    clazz = parent.loadClass(name);
                } else {
                    clazz = findSystemClass(name);
                }
            } catch (ClassNotFoundException cnf) {
                try {
                    clazz = findClass(name);
                } catch (ClassNotFoundException i) {
                    throw i;
                }
            }
        }  if (resolve)
            resolveClass(clazz);
        return (clazz);
    }

  
    /**
     * Load the JSP page.  If necessary, the page is compiled first.
     *
     * @param jspUri The full context-relative JSP page name
     *
     * @return true if the page was compiled because it was out of date.
     *
     */
    public boolean loadJSP(String jspUri,
			   boolean flush,
			   String contextPath)
        throws JspException, FileNotFoundException {
	    Class jsp = (Class)loadedJSPs.get(jspUri);
	    String className = null;

	    // save a stat() if possible
            long lastStatTime = Main.getLastStatTimeFromCache(jspUri, contextPath, outputDir);

            // The stat time has never been taken, so force the full check.
            if (lastStatTime < 0)
                lastStatTime = reloadInterval + 1;
            else
                lastStatTime = System.currentTimeMillis()-lastStatTime;

	    // The empty statement leaves className null, which forces the checked path inside the
	    // lock.
	    if (checkJspFiles && (jsp == null || (lastStatTime >= reloadInterval && reload)))
		;		// do full compile, test...
	    else
		// Only if not going to do any additional compiles at all, 
		// use the class name.  Do this outside the synchronized block!
		className = Main.getClassNameFromCache(jspUri, contextPath, outputDir);

	    // This is the fast path: the page is already loaded and no check is due, so the method
	    // returns without taking the lock.
	    if (className != null && jsp != null)
		return false;

	    synchronized(getSyncObject(jspUri))
	    {
		if (className == null) {
		    // With file checking off, a page whose class name is not cached is treated as not
		    // found.
		    if (!checkJspFiles)
			throw new FileNotFoundException();
		    Main.ClassFileData cfd = Main.getClassFileData(jspUri, contextPath, outputDir);
		    className = cfd.getClassName();
		    boolean regenerate = cfd.isOutDated();
		    // When WAS debugging is on, the page is recompiled on every checked load. The return
		    // value is still true only when the page was out of date.
		    if(regenerate || wasDebugOn) {
			cfd.incrementNumber();
			compile(jspUri, cfd, outputDir, flush, contextPath); 
			// The class name is read again after incrementNumber() and compile(), so the loaded
			// name reflects their changes to cfd.
			className = cfd.getClassName();

			try {
			    jsp = loadClass(className, true);
			} catch(ClassNotFoundException e) {
			    throw new JspException(Constants.getString("jsp.err.unable.load"), e);
			}
			loadedJSPs.put(jspUri, jsp);
			return regenerate;
		    }
		}

		// the JSP page may have been loaded by another thread
		jsp = (Class)loadedJSPs.get(jspUri);
		try {
		    if(jsp == null) {
			jsp = loadClass(className, true);
			loadedJSPs.put(jspUri, jsp);
		    }
		} catch(ClassNotFoundException e) {
		    throw new JspException(Constants.getString("jsp.error.unable.load"), e);
		}
	    }
	    return false;
    }

    // Used to synchronize the loading of a single JSP page
    protected static final Object getSyncObject(String jspUri) {
	// The remainder lies in -40..40, so abs() always yields a valid index in 0..40.
	return syncObjects[java.lang.Math.abs(jspUri.hashCode() % numSyncObjects)];
    }


    public static void main(String[] args) {
        try {
            JspLoader loader = new JspLoader(null, JspLoader.class.getClassLoader(), ".");
            // args[0] is the JSP page name. The loader runs with a null servlet context and "." as
            // both the output directory and the context path.
            boolean compiled = loader.loadJSP(args[0], true, ".");
            System.out.println(loader.getJspServletClass(args[0])+"(compiled = "+compiled+")");
        } catch(Exception e) {
            e.printStackTrace();
        }
    } 
 
    /**
      * Allow the client to set the jsp debugging information.
    **/
    public void setJspDebugSettings(boolean isJspemEnabled, 
                                    boolean isJspDebug, 
                                    boolean isJspSrcDebug,
                                    boolean isLoadExternalServlet,
                                    boolean isRetreiveSyntaxErrInfo) 
    {
        this.jspemEnabled = isJspemEnabled;
        this.isJspDebug = isJspDebug;
        // isJspSrcDebug is static, so this setting applies to all loaders.
        JspLoader.isJspSrcDebug = isJspSrcDebug; 
        this.isLoadExternalServlet = isLoadExternalServlet;
        this.isRetreiveSyntaxErrInfo = isRetreiveSyntaxErrInfo; 
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }
    
    public String getFileEncoding(){
        return fileEncoding;
    }
}
