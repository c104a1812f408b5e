/*
 * Loads classes by name, first through the loader that loaded this class, or the system loader if
 * that is null. Only when that fails does it read the class file from a path under a fixed
 * directory built from the name. Classes it defines itself are cached in mClasses, which
 * isDefinedClass consults. File bytes pass through the optional WilyInitializer and
 * PreciseInitializer preprocess hooks before defineClass.
 */
package com.ibm.servlet.jsp.http.pagecompile;

import com.ibm.servlet.jsp.http.JspStringManagerImpl;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

public class ReusableClassLoader extends ClassLoader {

  ClassLoader mLoader;
  /**
   * Holds only classes this loader defined from mClassDir, keyed by the requested name; classes
   * found by delegation are never stored here.
   */
  Dictionary mClasses = new Hashtable();
  String mClassDir;

  public ReusableClassLoader(String pClassDir) {
    mLoader = this.getClass().getClassLoader();
    mClassDir = pClassDir;
  }

  public boolean isDefinedClass(String pName) {
    return (null != mClasses.get(pName));
  }

  protected Class loadClass(String pName, boolean pResolve) throws ClassNotFoundException {
    Class aClass;
    // The unlocked lookup serves cached classes without waiting. The repeat inside the lock stops
    // two threads from defining the same name twice, which defineClass would reject with a
    // LinkageError.
    if (null != (aClass = (Class)mClasses.get(pName)))
      return aClass;

    synchronized (this) {
      if (null != (aClass = (Class)mClasses.get(pName)))
        return aClass;

      try {
        if (mLoader != null) {
          return mLoader.loadClass(pName);
        } else {
          return findSystemClass(pName);
        }
      } catch (NoClassDefFoundError ex) {
      } catch (ClassNotFoundException ex) {
      }

      // For example, com.x.Foo maps to com/x/Foo.class under mClassDir on a slash-separated
      // platform.
      String aFileName = pName.replace('.', File.separatorChar);
      File aFile = null;
      try {
        aFile = new File(mClassDir, aFileName + ".class");
        byte[] bytes = FileUtils.readFileBytes(aFile);

     try {
        String tempLoadClass = System.getProperty("com.ibm.websphere.introscope.wily");
        if (tempLoadClass != null) {
           if (com.ibm.ejs.sm.server.WilyInitializer.wilyClass != null) {
              bytes = com.ibm.ejs.sm.server.WilyInitializer.wilyClass.preprocess(pName, bytes);

              synchronized (this) {
                 com.ibm.ejs.sm.server.WilyInitializer.reusableCounter++;
              }
           }
        }
      }
      catch (Exception ex1) {
         System.out.println("ReusableClassLoader: WILY loadClass() exception - " + ex1.getMessage());
         ex1.printStackTrace();
      }

      try {
          String preciseLoadClass =
          System.getProperty("com.ibm.websphere.precise");
          if (preciseLoadClass != null) {
          if (com.ibm.ejs.sm.server.PreciseInitializer.preciseClass != null) {
            bytes =
            com.ibm.ejs.sm.server.PreciseInitializer.preciseClass.preprocess(
                                pName, bytes);

            synchronized (this) {
                com.ibm.ejs.sm.server.PreciseInitializer.reusableCounter++;
            }

          }
          }
      }
      catch (Exception ex1) {
          System.out.println("ReusableClassLoader: Precise loadClass() exception - " +
                             ex1.getMessage());
          ex1.printStackTrace();
      }

        // The class is cached only after defineClass succeeds, so a failed definition is tried
        // again from the file on the next request.
        aClass = defineClass(pName, bytes, 0, bytes.length);
        mClasses.put(pName, aClass);
        return aClass;
      } catch(IOException ex) {
        String localString = localStrings.getLocalString("pagecompile.no_classfile",
        "Cannot read the Java classfile {0}.", new Object[] {aFile.getPath()});
        throw new ClassNotFoundException(localString);
      }
    }
  }

  private static JspStringManagerImpl localStrings = new JspStringManagerImpl(ReusableClassLoader.class);
}
