/*
 * Compiles JSP pages into servlet classes, loads them and caches each loaded class by JSP file
 * name in loadedJSPs. loadJSP uses the compiler's stat cache and the reloadInterval, reload and
 * checkJspFiles settings to choose between a cached class name and fresh class file data. It
 * recompiles when that data is out of date or debugging is on, then calls loadClass. loadClass
 * asks the parent or system loader first and falls back to findClass. findClass reads the class
 * file from outputDir, runs the optional WilyInitializer and PreciseInitializer preprocess hooks
 * and defines the class. Work on each file is serialized through a fixed pool of lock objects.
 */
package com.sun.jsp.runtime;

import com.sun.jsp.Constants;
import com.sun.jsp.JspException;
import com.sun.jsp.compiler.Main;
import com.sun.jsp.compiler.Main.ClassFileData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletContext;

public class JspLoader extends ClassLoader
{
  /**
   * Static, so once compile sets it to true for any instance it stays true for every JspLoader.
   */
  public static boolean keepGeneratedJavaFiles = false;
  protected String outputDir;
  /**
   * Maps a JSP file name to its loaded servlet Class.
   */
  protected Hashtable loadedJSPs = new Hashtable();
  ClassLoader parent;
  protected ServletContext context;
  protected boolean jspemEnabled = false;
  protected boolean isJspDebug = false;
  protected boolean isLoadExternalServlet = true;
  /**
   * Static while the sibling flags are per instance, so setJspDebugSettings changes it for every
   * loader.
   */
  protected static boolean isJspSrcDebug = false;
  protected boolean isRetreiveSyntaxErrInfo = false;
  protected String fileEncoding=null;
  private boolean wasDebugOn=false;

  /**
   * Milliseconds that must pass since the last recorded stat before loadJSP checks a page again.
   */
  public long reloadInterval = 1000;
  public boolean checkJspFiles = true;
  public boolean reload = true;

  public JspLoader(ServletContext context, ClassLoader classLoader, String outputDir)
  {
    this.context = context;
    this.parent = classLoader;
    this.outputDir = outputDir;
    // Read once here; only the text true, in any letter case, turns debug mode on.
    String was_debug_enabled=System.getProperty("was.debug.enabled");
    if(was_debug_enabled != null && was_debug_enabled.equalsIgnoreCase("true"))
       wasDebugOn=true;
    else  
       wasDebugOn=false; 
  }

  public void compile(String servletClassName,
		      ClassFileData cfd,
		      String outputDir,
		      boolean genServletPackageName,
		      String jspPath) throws JspException, FileNotFoundException
  {
    try
    {
      // The debug flags are pushed to Main before each compile, so the compilation uses this
      // loader's current settings.
      Main.setJspDebugSettings(jspemEnabled,isJspDebug,isJspSrcDebug,isLoadExternalServlet, isRetreiveSyntaxErrInfo);
      if(wasDebugOn) keepGeneratedJavaFiles=true;
      Main.compile(this, context, servletClassName, cfd,
		   outputDir,
		   keepGeneratedJavaFiles,
		   genServletPackageName,
		   jspPath);
    }
    catch (JspException ex)
    {
      // A JspException passes through unchanged; any other Exception is printed and wrapped with
      // its message only.
      throw ex;				// rethrow
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new JspException("Unable to compile class for JSP: " + ex.getMessage());
    }
  }
  protected Class findClass(String name) throws ClassNotFoundException
  {
    try
    {
      // start is the index after the last dot, or 0 for a name without a package, and end is where
      // _jsp_ begins. A name with no _jsp_, or with it at index 0, is rejected as not a page
      // class.
      int start = name.lastIndexOf(".") == -1 ? 0 : (name.lastIndexOf(".") + 1);
      int end = name.lastIndexOf("_jsp_");
      if (end <= 0)
	throw new ClassNotFoundException(name);

      File classFile = null;

      FileInputStream fin;
      String classFName;
      // nested classes keep their full package path below the output directory
      int idx=name.indexOf('$',end);
      // Without a $ after _jsp_, only the text between the last dot and _jsp_ names the file. For
      // example, pkg._foo_jsp_3 gives start 4 and end 8, so outputDir/_foo.class is read.
      if (idx != -1) {
	classFName = outputDir + File.separatorChar +
	  name.replace('.', File.separatorChar) + ".class";
      } else {
	// Class file name, without package name
	classFName = name.substring(start, end) + ".class";

	// Short class file name
	classFName = outputDir + File.separatorChar + classFName;
      }

      fin = new FileInputStream(classFName);
		  
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int count=0;

      try {
        // The whole file is copied in 1024-byte chunks, and the stream is closed even if a read
        // fails.
        while ((count = fin.read(buf)) != -1)
	  bout.write(buf, 0, count);
      } finally {
        fin.close();
      }
      bout.close();

      byte[] classBytes = bout.toByteArray();
      try {           
          String tempLoadClass=System.getProperty("com.ibm.websphere.introscope.wily");          
	   
          if(tempLoadClass!=null){

             if(com.ibm.ejs.sm.server.WilyInitializer.wilyClass!=null){    
                classBytes=com.ibm.ejs.sm.server.WilyInitializer.wilyClass.preprocess(name, classBytes);

                synchronized (this) {
                  com.ibm.ejs.sm.server.WilyInitializer.jsp10Counter++;
                }
             } 
          } 
      }

      catch(Exception ex) {
          System.out.println("JspLoader10: WILY findClass() exception - " + ex.getMessage());
          ex.printStackTrace();
      }

      try {
          String preciseLoadClass =
          System.getProperty("com.ibm.websphere.precise");
          if (preciseLoadClass != null) {
          if (com.ibm.ejs.sm.server.PreciseInitializer.preciseClass != null) {
             classBytes =
             com.ibm.ejs.sm.server.PreciseInitializer.preciseClass.preprocess(
                                  name, classBytes);

             synchronized (this) {
                 com.ibm.ejs.sm.server.PreciseInitializer.jsp10Counter++;
             }

          }
          }
      }
      catch(Exception e) {
          System.out.println("JspLoader10: Precise findClass() exception - " +
                             e.getMessage());
          e.printStackTrace();
      }



      // defineClass uses the requested name, so the bytes must declare that same class.
      return defineClass(name, classBytes, 0, classBytes.length); 

    }
    catch (Exception ex)
    {
      // Any Exception in this method, such as a missing class file, is replaced by a
      // ClassNotFoundException that names only the class and does not keep the cause.
      throw new ClassNotFoundException
	(Constants.getString("jsp.error.unable.loadclass",
			     new Object[] { name }));
    }
  }
  
  public String getFileEncoding(){
      return fileEncoding;
  }
  public static boolean getIsJspSrcDebug() {
	  return isJspSrcDebug;
  }

  public Class getJspServletClass(String name) {
      // Returns null for a page that loadJSP has not loaded.
      return (Class) loadedJSPs.get(name);
  }
  
  public InputStream getResourceAsStream(String name) {
    // Resources are looked up only through the parent loader.
    return parent.getResourceAsStream(name);
  }
  
  // A pool of dummy objects to use for locking during synchronization of 
  // shared data.
  protected static final int numSyncObjects=41;
  protected static Object[] syncObjects=new Object[numSyncObjects];
  static {
	for(int i=0;i<numSyncObjects;i++)
		syncObjects[i]=new Object();
  }
  protected final static Object getSyncObject(String key) {
	  // Math.abs is applied after the remainder, so the index always lies in 0..40; a hash of -45
	  // gives -4 and then slot 4. Different files may share a slot and then wait on each other.
	  return syncObjects[Math.abs(key.hashCode() % numSyncObjects)];
  }

  /**
   * Synchronized on the loader, so one lookup runs at a time per instance. A class already defined
   * here is returned first, and findClass runs only when delegation throws ClassNotFoundException.
   */
  protected synchronized Class loadClass(String name, boolean resolve)
       throws ClassNotFoundException {

      Class c = findLoadedClass(name);
      if (c == null) {
          try {
	      if(parent!=null) c=parent.loadClass(name);
	      else c = findSystemClass(name);
          } catch (ClassNotFoundException e) {
              try {
                  c = findClass(name);
              } catch (ClassNotFoundException e2) {
                  throw e2;
              }
          }
      }
      if (resolve) {
          resolveClass(c);
      }
      return c;
  }
  
  public boolean loadJSP(String jspFileName, 
			 boolean genServletPackageName,
			 String jspPath)
    throws JspException, FileNotFoundException
  {
    Class servletClass = (Class) loadedJSPs.get(jspFileName);
    boolean outDated = false;
    boolean unloaded = (servletClass == null);
    long lastTimeStat;
    String className = null;
    long stat;
    lastTimeStat = Main.getLastStatTimeFromCache(jspFileName,
                                                 jspPath,
                                                 outputDir);
    // A negative cached stat time means no record exists, so stat is set just above reloadInterval
    // and the page counts as due for a check.
    if (lastTimeStat < 0) {
        stat = reloadInterval + 1;
    }
    else {
        stat = System.currentTimeMillis() - lastTimeStat;
    }

    // short circuit
    if (!(((checkJspFiles) && 
           ((unloaded) || ((stat >= reloadInterval) && (reload)))))) {
        // The cached class name is looked up only when no check is due: either checking is off, or
        // the page is loaded and reload is off or fewer than reloadInterval ms have passed. For a
        // loaded page with reload on and a stat of 500 against 1000, this lookup runs, and a hit
        // returns false at once.
        className =
          Main.getClassNameFromCache(jspFileName,
                                     jspPath,
                                     outputDir);
    }

    if ((className != null) && 
        (servletClass != null)) {
        return false;
    }

    // synchronized this block using a hash
    synchronized(getSyncObject(jspFileName)) { 
        // A null name here means either a check is due or the cache had no entry; with
        // checkJspFiles off, the missing entry is reported as FileNotFoundException.
        if (className == null) {
            if (!checkJspFiles) {
                throw new FileNotFoundException();
            }
            ClassFileData cfd =
                Main.getClassFileData(jspFileName,
                                      jspPath,
                                      outputDir);
            className = cfd.getClassName();
            outDated = cfd.isOutDated();

            // Debug mode forces a recompile even when the class file is current. The number is
            // incremented before compile, and the class name is read again afterwards rather than
            // reused.
            if(outDated || wasDebugOn) {
                cfd.incrementNumber();
                // The JSP has been updated, compile it
                compile(jspFileName, cfd, outputDir,
                        genServletPackageName,
                        jspPath);
                
                className = cfd.getClassName();
                
                // Load the JSP class, which has just been compiled
                try {
                    servletClass = loadClass(className, true);
                } catch (ClassNotFoundException ex) {
                    throw new JspException
                        (Constants.getString("jsp.err.unable.load"), ex);
                }

                loadedJSPs.put(jspFileName, servletClass);
                // Returns true only when the page was out of date, so a debug-forced compile of a
                // current page returns false.
                return outDated;
            }
        }
            
        // Update the in-memory cache, if necessary
        servletClass = (Class) loadedJSPs.get(jspFileName);
            
        try {
            if (servletClass == null) {
                Class aClz = loadClass(className, true);
                loadedJSPs.put(jspFileName, aClz);
            }
        } catch (ClassNotFoundException ex) {
            throw new JspException
                (Constants.getString("jsp.error.unable.load"), ex);
        }
            
        return false;
    }
  }

  public static void main(String[] args)
  {
    try
    {
      // Command-line use: loads or compiles the page named by the first argument with the current
      // directory as output, then prints its class and whether it was recompiled.
      JspLoader loader = new JspLoader(null, JspLoader.class.getClassLoader(), ".");

      boolean compiled = loader.loadJSP(args[0], true,".");
      System.out.println(loader.getJspServletClass(args[0])+ "(compiled = " + compiled + ")");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void setFileEncoding(String enc){
      this.fileEncoding=enc;
  }
  
  public void setJspDebugSettings(boolean jspemEnabled,
                                  boolean isJspDebug,
                                  boolean isJspSrcDebug,
				  boolean isLoadExternalServlet,
				  boolean isRetreiveSyntaxErrInfo)
  {
     this.jspemEnabled = jspemEnabled;
     this.isJspDebug = isJspDebug;
     JspLoader.isJspSrcDebug = isJspSrcDebug;
     this.isLoadExternalServlet = isLoadExternalServlet;
     this.isRetreiveSyntaxErrInfo = isRetreiveSyntaxErrInfo;
  }
}
