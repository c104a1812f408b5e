/*
 * Loads servlet caching rules from the servletcache.xml classpath resource when the class is
 * initialized, and lets the servlet container wrap servlets that match a rule. The constructor
 * passes each <servlet> element to processServletConfig, which fills a CacheConfigImpl, uses
 * parseExclude for exclude lists and appends the result to the static servletConfigs vector only
 * if every check passed. getCacheableServlet then asks the singleton for a rule, first by the
 * servlet's runtime class name and then by its mapped paths. A matching servlet is wrapped in
 * ServletWrapper or SingleThreadServletWrapper. Every constructed instance appends to the same
 * static vector.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.engine.config.ServletInfo;
import com.ibm.websphere.servlet.cache.CacheConfig;
import com.ibm.websphere.servlet.cache.DynamicCacheAccessor;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.SingleThreadModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents the servletcache.xml file used to define servlet cache behavior.
 * This class handles reading up and storing servletcache.xml file details.  It also
 * handles certain tasks linked to runtime servlet caching tasks.
 *
 */
public class ServletCacheConfig {


   private static TraceComponent tc = Tr.register(com.ibm.servlet.dynacache.ServletCacheConfig.class);
   /**
    * Holds the accepted CacheConfigImpl rules in the order their <servlet> elements appear. Both
    * lookups scan it from the start and return the first match, so an earlier rule hides a later
    * one for the same class or URI.
    */
   static Vector servletConfigs = new Vector();
   /**
    * The leading slash makes Class.getResource resolve the name from the classpath root instead of
    * from this class's package.
    */
   static final String configXMLFile = "/servletcache.xml";
   /**
    * Must stay after tc and servletConfigs. Static initializers run in textual order, and the
    * constructor uses both fields; declared earlier, it would find them still null.
    */
   private static ServletCacheConfig myInstance = new ServletCacheConfig();

   /**
    * Default constructor.
    */
   protected ServletCacheConfig() {
      // Without the resource the vector stays empty, so getCacheableServlet returns every servlet
      // unwrapped.
      if (ServletCacheConfig.class.getResource(configXMLFile) == null) {
         Tr.audit(tc,"Servlet.cache.config.{0}.file.not.found",configXMLFile);
         return;
      }
      Document xmldoc=null;
      Element servletCacheConfig=null;
      NodeList servletElementList = null;
      // The three steps run in sequence, and the variables start as null so that the catch block
      // can tell which step threw.
      try {
         xmldoc = XMLUtil.getDocumentWithExternalDTD(configXMLFile);
         servletCacheConfig = XMLUtil.getElementByTagName(xmldoc,"servletCache");
         servletElementList = servletCacheConfig.getElementsByTagName("servlet");
      } catch (Exception exc) {
         // The first variable still null names the step that failed. For example, a parsed
         // document with no <servletCache> element leaves servletCacheConfig null and logs the
         // second message.
         if (xmldoc == null) {
            if (tc.isDebugEnabled())
               Tr.debug(tc,"XMLUtil.getDocumentWithExternalDTD(" + configXMLFile + ") failed");
         }
         else if (servletCacheConfig == null) {
            if (tc.isDebugEnabled())
               Tr.debug(tc,"<servletCache> element couldn't be gotten");
         }
         else if (servletElementList == null) {
            if (tc.isDebugEnabled())
               Tr.debug(tc,"problem getting <servlet> elements");
         }
         exc.printStackTrace();
         // A parse failure leaves no rules at all, the same outcome as a missing file.
         return;
      }
      // Each <servlet> element is handled on its own. processServletConfig catches its own
      // exceptions, so one bad entry is dropped without stopping the rest.
      int nSelements = servletElementList.getLength();
      for (int s=0; s<nSelements; s++) {
         processServletConfig((Element)servletElementList.item(s));
      }
   }



   /**
    * Matches the fully qualified runtime class name of the servlet instance against the
    * servletimpl value of each rule and returns the first equal one, or null.
    */
   private CacheConfig findServletImpl(Servlet s) {
      String servletImplName = s.getClass().getName();
      for (Enumeration e = servletConfigs.elements(); e.hasMoreElements();) {
         CacheConfigImpl nextconfig = (CacheConfigImpl) e.nextElement();
         // Rules defined only by path have a null servletimpl and are skipped here.
         if ( (nextconfig.servletimpl != null) && (nextconfig.servletimpl.equals(servletImplName)) ) {
            return (CacheConfig)nextconfig;
         }
      }
      return null;
   }




   /**
    * Finds the first rule listing this exact URI; comparison is case-sensitive with no prefix or
    * wildcard logic, so "/a" does not match "/a/". processServletConfig always sets uris to an
    * array, possibly of length zero, so the inner loop can run without a null check.
    */
   private CacheConfig findURI(String uri) {
      for (Enumeration e = servletConfigs.elements(); e.hasMoreElements();) {
         CacheConfigImpl nextconfig = (CacheConfigImpl) e.nextElement();
         for (int i=0;i<nextconfig.uris.length; i++) {
            if (nextconfig.uris[i].equals(uri)) {
               return (CacheConfig)nextconfig;
            }
         }
      }
      return null;
   }


   /**
    * Associates a cacheable configuration with a servlet.
    * @param servlet the Servlet instance that the ServetContainer has associated with a context of
    * a particular servlet definition.
    * @param sinfo some info the ServletContainer has about the servlet definition.
    * @return a ServletWrapper used for caching.  If the servlet is not cacheable
    * the servlet input object is returned unchanged.
    */
   public static Servlet getCacheableServlet(Servlet servlet,ServletInfo sinfo) {
      if (tc.isDebugEnabled())
         Tr.debug(tc,"check cache config for servlet " + sinfo.getName());

      // A class-name match takes priority; the servlet's mapped paths are only consulted when no
      // rule names its class.
      CacheConfig co = myInstance.findServletImpl(servlet);
      if (co==null) {
         // Paths are tried in the order the container returns them, and the loop stops at the
         // first path that has a rule.
         for (Enumeration e=sinfo.getServletPaths();(co==null) && e.hasMoreElements();) {
            String suri = (String) e.nextElement();
            if (tc.isDebugEnabled())
               Tr.debug(tc,"    uri=" + suri);
            co = myInstance.findURI(suri);
            if (co != null)
               Tr.audit(tc,"matched to cacheable uri {0}",suri);
         }
      }
      else
         Tr.audit(tc,"matched.servletimpl.{0}",servlet.getClass().getName());

      // With no rule, the original instance is returned unchanged. Otherwise SingleThreadModel
      // servlets get the single-thread wrapper and all others the plain wrapper, each holding the
      // matched rule.
      if (co==null) {
         if (tc.isDebugEnabled())
            Tr.debug(tc,"CacheConfig object was null");
         return servlet;
      }
      else if (servlet instanceof SingleThreadModel)
         return new SingleThreadServletWrapper(servlet,co);
      else
         return new ServletWrapper(servlet,co);
   }


  /**
   * Get a child element of the supplied element by name.
   */
  private Element getElement(Element elem, String elementName) {
    // getElementsByTagName searches all descendants in document order, not just direct children,
    // so this returns the first matching element at any depth, or null when none exists.
    NodeList temp = elem.getElementsByTagName(elementName);
    if (temp.getLength() == 0) {
        return null;
    } else {
        return (Element) temp.item(0);
    }
  }


   /**
    * Returns the instance built during class initialization, so its rules are already loaded.
    */
   protected static ServletCacheConfig getInstance() {
      return myInstance;
   }



   /**
    * Fills the exclude settings of one request, session or cookie element. An <exclude> without a
    * value attribute means exclude everything and is legal only as the single exclude; any mix
    * raises an exception.
    */
   private void parseExclude(String exc_tag, ConfigElementImpl parent, NodeList exclude_elems) throws Exception {
      // Reset first so that no earlier state on the element survives. With no <exclude> children,
      // the element ends with excludeAll false and exclude null.
      parent.excludeAll=false;
      parent.exclude=null;
      if (tc.isDebugEnabled() && exclude_elems.getLength()>0)
         Tr.debug(tc,"parsing " + exclude_elems.getLength() + " exclude elements");
      for (int i=0;i<exclude_elems.getLength();i++) {
         Element exel = (Element)exclude_elems.item(i);
         String excude = XMLUtil.getAttribute(exel,"value");
         if (excude == null) { //found an exclude all
            if (tc.isDebugEnabled())
               Tr.debug(tc,"found null exclude value..excluding all");
            parent.excludeAll = true;
            // Worked case: excludes [no value] give excludeAll true. Excludes ["a", no value]
            // reach this branch at i=1 and fail, because a value-less exclude may only come first.
            if (i!=0) { //some excludes defined
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"found null among other excludes..double check the config");
               Object[] objs = new Object[2];
               objs[0]=exc_tag;
               objs[1]=parent.id;
               Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.excludeerror",objs,
                     "Error building cache policy {0}. \"Exclude\" variables were duplicately or incorrectly defined for cache variable {1}."));
               // The exception propagates to the outer catch in processServletConfig, which drops
               // the whole servlet entry.
               throw new Exception();
            }
         }
         else { //found regular exclude
            // Covers the reverse order: excludes [no value, "a"] set excludeAll at i=0 and fail
            // here at i=1.
            if (parent.excludeAll == true) { //already an exclude all defined
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"found excludes after an exclude all..double check the config");
               Object[] objs = new Object[2];
               objs[0]=exc_tag;
               objs[1]=parent.id;
               Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.excludeerror",objs,
                     "Error building cache policy {0}. \"Exclude\" variables were duplicately or incorrectly defined for cache variable {1}."));
               throw new Exception();
            }
            // The set is created lazily, so exclude stays null unless at least one valued exclude
            // exists.
            if (parent.exclude == null) {
               parent.exclude = new HashSet();
            }
            parent.exclude.add(excude);
         }
      }
   }



   private void processServletConfig(Element servlet) {
      try {
         // Failures set this flag instead of returning, so every problem in an entry is logged
         // before the entry is rejected at the end.
         boolean good_config=true;
         CacheConfigImpl coi = new CacheConfigImpl();
         if (tc.isDebugEnabled())
            Tr.debug(tc,"Creating Servlet Config Element...");

         // Names the entry in error messages: the servletimpl class if present, otherwise the
         // first path URI.
         String configIdentifier = null;
         Element def = getElement(servlet,"servletimpl");
         if (def != null) {
            String servletImpl = def.getAttribute("class");
            // The suffix check ignores case, so "pkg.MyServlet.CLASS" becomes "pkg.MyServlet" by
            // cutting six characters. This lets the value match Class.getName() in
            // findServletImpl.
            if (servletImpl.toLowerCase().endsWith(".class"))
               servletImpl = servletImpl.substring(0,servletImpl.length()-".class".length());
            coi.servletimpl = servletImpl;
            if (tc.isDebugEnabled())
               Tr.debug(tc,"added servletimpl=" + servletImpl);
            configIdentifier = servletImpl;
            if (tc.isDebugEnabled())
               Tr.debug(tc,"identifier set to " + configIdentifier);
         }

         NodeList paths = servlet.getElementsByTagName("path");
         // The array is sized to the number of <path> elements, zero when there are none, so uris
         // is never null.
         coi.uris = new String[paths.getLength()];
         for(int j = 0; j<coi.uris.length; j++) {
            Element path = (Element)paths.item(j);
            coi.uris[j] = XMLUtil.getAttribute(path,"uri");
            // A path only becomes the identifier when no servletimpl was given, and then only the
            // first path.
            if (configIdentifier==null) {
               configIdentifier = coi.uris[j];
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"identifier set to " + configIdentifier);
            }
            if (tc.isDebugEnabled())
               Tr.debug(tc,"added uri=" + coi.uris[j]);
         }

         if (good_config) {
            // An entry needs at least one way to be matched, by class or by path; otherwise
            // nothing could ever select it.
            if (coi.servletimpl==null && (coi.uris==null || coi.uris.length==0) ) {
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"Neither a path uri nor a servlet impl was specified.  Config is not consistent.");
               good_config=false;
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"Config is NOT Consistent");
            }
         }

         String id = null;
         Element el = getElement(servlet,"name");
         if (el!=null)
            id = el.getAttribute("id");
         if (id!= null) {
            coi.name = id;
            if (tc.isDebugEnabled())
               Tr.debug(tc,"added name=" + id);
         }

         // Only the presence of the element matters; its attributes and content are ignored.
         el = getElement(servlet,"invalidateonly");
         coi.invalidateonly = false;
         if (el != null) {
            coi.invalidateonly = true;
            if (tc.isDebugEnabled())
               Tr.debug(tc,"added invalidateonly marker");
         }

         String spriority_sec=null;
         el = getElement(servlet,"priority");
         // The default priority comes from the running cache and is replaced only by an explicit
         // value. DOM getAttribute returns an empty string when the attribute is absent, so a
         // <priority> element without value fails to parse.
         spriority_sec=Integer.toString(DynamicCacheAccessor.getCache().getDefaultPriority());
         if (el != null) {
            spriority_sec = el.getAttribute("value");
         }
         try {
            coi.priority=Integer.parseInt(spriority_sec);
            if (tc.isDebugEnabled())
               Tr.debug(tc,"added priority=" + spriority_sec);
         } catch (NumberFormatException nfe) {
            Object[] objs = new Object[2];
            objs[0]=configIdentifier;
            objs[1]=spriority_sec;
            String errmsg = CacheManager.nls.getFormattedMessage("dynacache.priority",objs,
                  "The priority value was not a valid number for entry {0}.  Use an integer instead of {1}.");
            Tr.error(tc,errmsg);
         }


         String stimeout_sec=null;
         el = getElement(servlet,"timeout");
         // With no <timeout> element the timeout parses as 0.
         stimeout_sec="0";
         if (el != null) {
            stimeout_sec = el.getAttribute("seconds");
         }
         try {
            coi.timeout=Integer.parseInt(stimeout_sec);
            if (tc.isDebugEnabled())
               Tr.debug(tc,"added timeout=" + stimeout_sec);
         } catch (NumberFormatException nfe) {
            Object[] objs = new Object[2];
            objs[0]=configIdentifier;
            objs[1]=stimeout_sec;
            String errmsg = CacheManager.nls.getFormattedMessage("dynacache.timeout",objs,
                  "The timeout value was not a valid number for entry {0}.  Use an integer instead of {1}.");
            Tr.error(tc,errmsg);
            // Unlike priority, a bad timeout rejects the entry.
            good_config=false;
            if (tc.isDebugEnabled())
               Tr.debug(tc,"Config is NOT Consistent");
         }

         Class mdgs_class = null;
         el = getElement(servlet,"metadatagenerator");
         if (el!=null) {
            // The id variable is reused to hold the class name; Class.forName loads it through
            // this class's defining loader.
            id = el.getAttribute("class");
            try {
               if (id.toLowerCase().endsWith(".class"))
                  id = id.substring(0,id.length()-".class".length());
               if (id!=null) {
                  mdgs_class = Class.forName(id);
                  coi.metadatagenerator = mdgs_class;
                  if (tc.isDebugEnabled())
                     Tr.debug(tc,"added metadatagenerator=" + id);
               }
            }
            catch (Exception cnfe) {
               Object[] objs = new Object[1];
               objs[0]=cnfe.getMessage();
               String errmsg = CacheManager.nls.getFormattedMessage("dynacache.metadatageneratorerror",objs,
                     "Error loading MetaData Generator {0}");
               Tr.error(tc,errmsg);
               good_config=false;
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"Config is NOT Consistent");
               mdgs_class = null;
            }
         }

         Class igs_class = null;
         el = getElement(servlet,"idgenerator");
         if (el!=null) {
            id = el.getAttribute("class");
            try {
               if (id.toLowerCase().endsWith(".class"))
                  id = id.substring(0,id.length()-".class".length());
               if (id!=null) {
                  igs_class = Class.forName(id);
                  coi.idgenerator = igs_class;
                  if (tc.isDebugEnabled())
                     Tr.debug(tc,"added idgenerator=" + id);
               }
            }
            catch (Exception cnfe) {
               Object[] objs = new Object[1];
               objs[0]=cnfe.getMessage();
               String errmsg = CacheManager.nls.getFormattedMessage("dynacache.idgeneratorerror",objs,
                     "Error loading ID Generator {0}");
               Tr.error(tc,errmsg);
               good_config=false;
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"Config is NOT Consistent");
               igs_class=null;
            }
         }

         el = getElement(servlet,"externalcache");
         // Reset so a value left over from the generator parsing cannot leak into the external
         // cache check.
         id = null;
         if (el!=null) {
            id = el.getAttribute("id");
            coi.externalCache = id;
            if (tc.isDebugEnabled())
               Tr.debug(tc,"added externalcache=" + id);

            if (tc.isDebugEnabled())
               Tr.debug(tc,"looking for external cache " + coi.externalCache);
            boolean extgrpfound=false;
            // Scans the configured external cache group names and stops at the first exact,
            // case-sensitive match. An unknown group rejects the entry.
            for (Enumeration exts = ServerCache.cacheUnit.getExternalCacheServices().getExternalCacheGroupNames();
                 !extgrpfound && exts.hasMoreElements();) {
               String ext;
               extgrpfound = coi.externalCache.equals(ext = (String)exts.nextElement());
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"\t" + ext);
            }
            if (!extgrpfound) {
               good_config=false;
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"Config is NOT Consistent");
               Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.externalnotfound",new Object[] {coi.externalCache},
                     "ExternalCacheGroup {0} was not found."));
            }
         }

         // Every <request> element under the servlet is processed, each contributing parameters
         // and attributes.
         NodeList requests = servlet.getElementsByTagName("request");
         //Construct Servlet Request Params
         for (int r=0; r<requests.getLength(); r++) {
            Element request = (Element)requests.item(r);
            NodeList request_params = request.getElementsByTagName("parameter");
            if (request_params.getLength()>0) {
               // A new array is allocated for each <request> element that has parameters, so the
               // arrays from the last such element are the ones kept.
               coi.requestParameters = new ConfigElementImpl[request_params.getLength()];
               for (int i=0; i<request_params.getLength(); i++) {
                  //extract parameter
                  Element param = (Element)request_params.item(i);
                  String required = XMLUtil.getAttribute(param,"required"); //optional
                  String ignorevalue = XMLUtil.getAttribute(param,"ignorevalue"); //optional
                  // Type code 0 marks a request parameter; attributes, session values and cookies
                  // below use 1, 2 and 3.
                  ConfigElementImpl cei = new ConfigElementImpl(0); //request parameter
                  cei.id = XMLUtil.getAttribute(param,"id");
                  cei.dataId = XMLUtil.getAttribute(param,"data_id"); //optional
                  cei.invalidate = XMLUtil.getAttribute(param,"invalidate"); //optional
                  // Exclude parsing runs before the flags; if it throws, the rest of this entry is
                  // skipped and the entry is dropped.
                  parseExclude(configIdentifier,cei,param.getElementsByTagName("exclude"));
                  // External caching builds ids from all request parameters, so an explicit
                  // required attribute is a configuration error there. Otherwise "true" or "yes"
                  // in any case sets required, and any other value, such as "1", leaves it false.
                  if (required != null) {
                     if (coi.externalCache !=null) {
                        good_config=false;
                        if (tc.isDebugEnabled())
                           Tr.debug(tc,"Config is NOT Consistent");
                        Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.badexternalconfig",null,
                              "Externally caching a servlet automatically uses all request parameters and nothing more in building cache ids.  Request parameters may be defined for externally cacheable ONLY for use with the exclude, invalidate, and dataid functions."));
                     }
                     else if (required.equalsIgnoreCase("true")||required.equalsIgnoreCase("yes"))
                        cei.required = true;
                  }
                  // Forced after the check above, so every parameter of an externally cached
                  // servlet is required even when the attribute was rejected.
                  if (coi.externalCache!=null)
                     cei.required=true; //external caching MANDATORY
                  // Same rule as required: rejected with external caching, otherwise only "true"
                  // or "yes" in any case sets ignoreValue.
                  if (ignorevalue != null) {
                     if (coi.externalCache !=null) {
                        good_config=false;
                        if (tc.isDebugEnabled())
                           Tr.debug(tc,"Config is NOT Consistent");
                        Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.badexternalconfig",null,
                              "Externally caching a servlet automatically uses all request parameters and nothing more in building cache ids.  Request parameters may be defined for externally cacheable ONLY for use with the exclude, invalidate, and dataid functions."));
                     }
                     else if (ignorevalue.equalsIgnoreCase("true") || ignorevalue.equalsIgnoreCase("yes"))
                        cei.ignoreValue = true;
                  }

                  coi.requestParameters[i] = cei;
                  if (tc.isDebugEnabled())
                     Tr.debug(tc,"added request parameter " + coi.requestParameters[i]);
               }
            }

            NodeList request_atts = request.getElementsByTagName("attribute");
            // Attributes conflict with external caching, but they are still parsed below, so later
            // errors in this entry also get logged.
            if (coi.externalCache !=null && request_atts.getLength()>0) {
               good_config=false;
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"Config is NOT Consistent");
               Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.badexternalconfig",null,
                     "Externally caching a servlet automatically uses all request parameters and nothing more in building cache ids.  Request parameters may be defined for externally cacheable ONLY for use with the exclude, invalidate, and dataid functions."));
            }
            if (request_atts.getLength()>0) {
               coi.requestAttributes = new ConfigElementImpl[request_atts.getLength()];
               for (int i=0; i<request_atts.getLength(); i++) {
                  //extract attribute
                  Element param = (Element)request_atts.item(i);
                  ConfigElementImpl cei = new ConfigElementImpl(1); //request attribute
                  cei.id = XMLUtil.getAttribute(param,"id");
                  cei.method = XMLUtil.getAttribute(param,"method");
                  String required = XMLUtil.getAttribute(param,"required"); //optional
                  String ignorevalue = XMLUtil.getAttribute(param,"ignorevalue"); //optional
                  cei.dataId = XMLUtil.getAttribute(param,"data_id"); //optional
                  cei.invalidate = XMLUtil.getAttribute(param,"invalidate"); //optional
                  parseExclude(configIdentifier,cei,param.getElementsByTagName("exclude"));

                  // Explicitly false before the attribute is read, so only "true" or "yes" in any
                  // case makes the attribute required.
                  cei.required=false;
                  // Without a method attribute, toString is stored as the method name.
                  if (cei.method == null)
                     cei.method="toString";
                  if (required != null)
                     if (required.equalsIgnoreCase("true")||required.equalsIgnoreCase("yes"))
                        cei.required = true;
                  if (ignorevalue != null)
                     if (ignorevalue.equalsIgnoreCase("true") || ignorevalue.equalsIgnoreCase("yes"))
                        cei.ignoreValue = true;
                  coi.requestAttributes[i] = cei;
                  if (tc.isDebugEnabled())
                     Tr.debug(tc,"added request attribute " + coi.requestAttributes[i]);
               }
            }
         }

         //Construct Servlet Session Params
         NodeList session_params = servlet.getElementsByTagName("session");
         // Session values also conflict with external caching, and they too are still parsed.
         if (coi.externalCache !=null && session_params.getLength()>0) {
            good_config=false;
            if (tc.isDebugEnabled())
               Tr.debug(tc,"Config is NOT Consistent");
            Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.badexternalconfig",null,
                  "Externally caching a servlet automatically uses all request parameters and nothing more in building cache ids.  Request parameters may be defined for externally cacheable ONLY for use with the exclude, invalidate, and dataid functions."));
         }
         if (session_params.getLength()>0) {
            // Allocated once for the whole servlet, unlike request parameters, so each <session>
            // element at any depth gets its own slot.
            coi.sessionParameters = new ConfigElementImpl[session_params.getLength()];
            for (int i=0; i<session_params.getLength(); i++) {
               //extract parameter
               Element param = (Element)session_params.item(i);
               ConfigElementImpl cei = new ConfigElementImpl(2); //session parameter
               cei.id = XMLUtil.getAttribute(param,"id");
               cei.method = XMLUtil.getAttribute(param,"method");
               String required = XMLUtil.getAttribute(param,"required"); //optional
               String ignorevalue = XMLUtil.getAttribute(param,"ignorevalue");
               cei.dataId = XMLUtil.getAttribute(param,"data_id"); //optional
               cei.invalidate = XMLUtil.getAttribute(param,"invalidate"); //optional
               parseExclude(configIdentifier,cei,param.getElementsByTagName("exclude"));

               // Same defaults as request attributes: method falls back to toString and required
               // starts false.
               if (cei.method == null)
                  cei.method="toString";
               cei.required=false;
               if (required != null)
                  if (required.equalsIgnoreCase("true")||required.equalsIgnoreCase("yes"))
                     cei.required = true;
               if (ignorevalue != null)
                  if (ignorevalue.equalsIgnoreCase("true") || ignorevalue.equalsIgnoreCase("yes"))
                     cei.ignoreValue = true;
               coi.sessionParameters[i] = cei;
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"added session parameter " + coi.sessionParameters[i]);
            }
         }

         //Construct Cookie Params
         NodeList cookies = servlet.getElementsByTagName("cookie");
         // Cookies also conflict with external caching. Unlike attributes and session values, no
         // method is read for them.
         if (coi.externalCache !=null && cookies.getLength()>0) {
            good_config=false;
            if (tc.isDebugEnabled())
               Tr.debug(tc,"Config is NOT Consistent");
            Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.badexternalconfig",null,
                  "Externally caching a servlet automatically uses all request parameters and nothing more in building cache ids.  Request parameters may be defined for externally cacheable ONLY for use with the exclude, invalidate, and dataid functions."));
         }
         if (cookies.getLength()>0) {
            coi.cookies = new ConfigElementImpl[cookies.getLength()];
            for (int i=0; i<cookies.getLength(); i++) {
               //extract cookie
               Element cookie = (Element)cookies.item(i);
               String required = XMLUtil.getAttribute(cookie,"required"); //optional
               String ignorevalue = XMLUtil.getAttribute(cookie,"ignorevalue"); //optional
               ConfigElementImpl cei = new ConfigElementImpl(3); //cookie
               cei.id = XMLUtil.getAttribute(cookie,"id");
               cei.dataId = XMLUtil.getAttribute(cookie,"data_id"); //optional
               cei.invalidate = XMLUtil.getAttribute(cookie,"invalidate"); //optional
               parseExclude(configIdentifier,cei,cookie.getElementsByTagName("exclude"));
               // Only "true" or "yes" in any case set the cookie flags; other values leave them
               // unchanged.
               if (required != null)
                  if (required.equalsIgnoreCase("true")||required.equalsIgnoreCase("yes"))
                     cei.required = true;
               if (ignorevalue != null)
                  if (ignorevalue.equalsIgnoreCase("true") || ignorevalue.equalsIgnoreCase("yes"))
                     cei.ignoreValue = true;
               coi.cookies[i] = cei;
               if (tc.isDebugEnabled())
                  Tr.debug(tc,"added cookie " + coi.cookies[i]);
            }
         }

         // Only entries with no recorded problem are appended, keeping document order for the
         // first-match lookups.
         if (good_config) {
            servletConfigs.addElement(coi);
            if (tc.isDebugEnabled())
               Tr.debug(tc,"Successfully configured caching for " + configIdentifier);
         }
         else {
            Object[] oo = new Object[1];
            oo[0]=configIdentifier;
            Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.badconfig",oo,
                  "Not caching {0} due to misconfiguration."));
         }
      } catch (Exception e) {
         // Any exception while building, including one from parseExclude, drops this entry. The
         // exception's message text replaces the identifier in the log message.
         Object[] oo = new Object[1];
         oo[0]=e.getMessage();
         Tr.error(tc,CacheManager.nls.getFormattedMessage("dynacache.badconfig",oo,
               "Not caching {0} due to misconfiguration."));
      }
   }

}
