/*
 * Defines one compiled JSP class from its class file, unless the system class loader already
 * supplies a class of that name. Every other class and resource lookup goes to a delegate loader.
 * The constructor does all the loading: it reads the file bytes, passes them through the optional
 * WilyInitializer and PreciseInitializer preprocess hooks in that order, and calls defineClass.
 * loadClass then returns that single class for its own name and hands any other name, after
 * stripping a trailing .class, to the delegate.
 */
package com.ibm.servlet.jsp.http.pagecompile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** JSPLoader is the classloader for the JSP class files
 */
public class JSPLoader extends ClassLoader
{
  /**
   * Set only when the class is defined from the file. It stays null when the system loader
   * supplied the class, so loadClass then never short-circuits and sends every name to m_loader.
   */
  String m_classname;
  ClassLoader m_loader;
  File m_file;
  /**
   * Last-modified time of the class file, taken once at construction before any bytes are read.
   */
  long m_timeStamp;
  Class m_jspClass;

  /** Creates a JSPLoader which is used to load the specific class */
  public JSPLoader(File file, String classname, ClassLoader loader) throws IOException
  {
    m_file = file;
    m_timeStamp=m_file.lastModified();

    m_loader = loader;

    // first check if the class has been loaded by System class loader
    try
    {
      // A class visible to the system loader wins, and the file is then neither checked nor
      // opened.
      m_jspClass = findSystemClass(classname);
    }
    catch (ClassNotFoundException ex2)
    {
      // A path that is not a regular file is reported to the caller as IOException rather than
      // ClassNotFoundException.
      if (! m_file.isFile())
      {
        throw new IOException("JSP classfile not found:"+m_file.getAbsolutePath());
      }
      FileInputStream fileinputstream1 = new FileInputStream(m_file);
      DataInputStream datainputstream = new DataInputStream(fileinputstream1);

      // readFully below fills exactly this many bytes and throws EOFException if the file turns
      // out shorter.
      byte classBytes[] = new byte[(int)m_file.length()];
      String s = m_file.getPath();
      int i = s.indexOf("pagecompile");
      if(i == -1)
        System.err.println("missing pagecompile in the path" + m_file.getPath());
      else
      {
        s = s.substring(i);
        s = s.replace(File.separatorChar,'.');
      }
      m_classname=classname;

      try {
        // The finally closes the stream whether or not the read succeeds, and a read failure
        // propagates out of the constructor as IOException.
        datainputstream.readFully(classBytes,0,classBytes.length);
      } finally {
        datainputstream.close();
      }
      try{
          // The WilyInitializer transform runs first, so PreciseInitializer below sees its output.
          // If either throws an Exception, it is only logged, and the bytes held so far still
          // reach defineClass.
          String tempLoadClass=System.getProperty("com.ibm.websphere.introscope.wily");
          if(tempLoadClass!=null){
             if(com.ibm.ejs.sm.server.WilyInitializer.wilyClass!=null){
                classBytes=com.ibm.ejs.sm.server.WilyInitializer.wilyClass.preprocess(classname, classBytes);

                synchronized (JSPLoader.class) {
                    com.ibm.ejs.sm.server.WilyInitializer.jsp091Counter++;
                }
             }
          }
      }
      catch(Exception ex){
        System.out.println("JspLoader0.91: Wily JspLoader() exception - " + ex.getMessage());
        ex.printStackTrace();
      }

      try {
          String preciseLoadClass =
          System.getProperty("com.ibm.websphere.precise");
          if (preciseLoadClass != null) {
          if (com.ibm.ejs.sm.server.PreciseInitializer.preciseClass != null) {
             classBytes =
             com.ibm.ejs.sm.server.PreciseInitializer.preciseClass.preprocess(
                                  classname, classBytes);

             synchronized (JSPLoader.class) {
                 com.ibm.ejs.sm.server.PreciseInitializer.jsp091Counter++;
             }

          }
          }
      }
      catch(Exception e) {
          System.out.println("JspLoader0.91: Precise JspLoader() exception - " +
                             e.getMessage());
          e.printStackTrace();
      }
      // defineClass uses the caller's classname, not a name derived from the file path, so the
      // bytes must declare that same class or defineClass throws NoClassDefFoundError.
      m_jspClass = defineClass(m_classname,classBytes,0,classBytes.length);
    }

  }


  public static String formatClassName(String string)
  {
    // Drops the six-character .class suffix, so Foo.class becomes Foo; any other name is returned
    // unchanged.
    if (string.endsWith(".class"))
      return string.substring(0, string.length() - 6);
    else
      return string;
  }


  /**
   * Resources come only from the delegate loader; the class file's directory is never searched.
   */
  public URL getResource(String s)
  {
    return m_loader.getResource(s);
  }

  public InputStream getResourceAsStream(String name) {
    return m_loader.getResourceAsStream(name);
  }

  public Class loadClass(String className, boolean flag) throws ClassNotFoundException
  {
    Class class1;
    try
    {
      className = formatClassName(className);

      // Only the exact name defined in the constructor is served locally, and resolveClass is not
      // applied on this path.
      if (m_classname != null && m_classname.equals(className))
      {
        return m_jspClass;
      }
      class1 = m_loader.loadClass(className);
      if (flag)
      {
        resolveClass(class1);
      }
      return class1;
    }
    catch (ClassNotFoundException ex)
    {
      // Each failure is printed before it propagates. Any other Throwable, such as a LinkageError
      // from the delegate, becomes a ClassNotFoundException that carries only its message.
      ex.printStackTrace();
      throw ex;
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
      throw new ClassNotFoundException(ex.getMessage());
    }
  }
}
