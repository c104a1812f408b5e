package com.ibm.servlet.dynacache;

import com.ibm.ejs.models.base.config.applicationserver.ModuleRef;
import com.ibm.ejs.models.base.config.applicationserver.WebModuleRef;
import com.ibm.ejs.models.base.extensions.webappext.CacheVariable;
import com.ibm.ejs.models.base.extensions.webappext.ServletCachingConfiguration;
import com.ibm.ejs.models.base.extensions.webappext.gen.CacheEntryIDGenerationGen;
import com.ibm.ejs.models.base.extensions.webappext.gen.CacheVariableGen;
import com.ibm.ejs.models.base.extensions.webappext.gen.ServletCachingConfigurationGen;
import com.ibm.ejs.models.base.extensions.webappext.gen.WebAppExtensionGen;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.application.gen.WebModuleGen;
import com.ibm.etools.webapplication.JSPType;
import com.ibm.etools.webapplication.WebApp;
import com.ibm.etools.webapplication.gen.ServletGen;
import com.ibm.etools.webapplication.gen.ServletMappingGen;
import com.ibm.websphere.servlet.cache.CacheConfig;
import com.ibm.websphere.servlet.cache.ConfigElement;
import com.ibm.websphere.servlet.cache.DynamicCacheAccessor;
import com.ibm.ws.event.ModuleEvent;
import com.ibm.ws.event.ModuleListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.SingleThreadModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("rawtypes")
public  class ServletCacheConfig implements ModuleListener {

   static Class cachedClass;

   /**
    * Static fields initialize in textual order, so cachedClass is still null here and this loads
    * the class by name. A ClassNotFoundException surfaces as NoClassDefFoundError (see
    * classForName).
    */
   private  static TraceComponent tc = 
      Tr.register( (cachedClass == null ? (cachedClass = classForName("com.ibm.servlet.dynacache.ServletCacheConfig")) : cachedClass),
                    "Servlet Cache",       
                    "com.ibm.servlet.resources.dynacache");
      
   /**
    * Vector methods synchronize each call on its own. Module events add and remove entries while
    * lookups enumerate.
    */
   static Vector  servletConfigs = new Vector(); // list of CacheConfigImpls
   static final String configXMLFile = "servletcache.xml";
   
   /**
    * Built during class initialization, so servletConfigs and tc must be declared above this line.
    * The constructor logs through tc and registers entries into servletConfigs; if either is
    * initialized later, the constructor sees null.
    */
   private static ServletCacheConfig myInstance = new ServletCacheConfig();
   
   protected static ServletCacheConfig getInstance(){
     return myInstance;
   }
	
   /**
    * performs initial configuration, using configuration file
    */
   protected ServletCacheConfig () {

      Document doc = null;
      String  configFile = null;
      Element      dcRoot=null;
      NodeList       servletConfigNodes = null;
      int   numelems = 0;

      try {
         configFile = XMLUtil.findFileInPropertiesDir(configXMLFile);
      }
      catch (IOException e) {
          if (tc.isDebugEnabled()) {
             Tr.debug(tc,"Servlet.cache.config " + configXMLFile + ".file.not.found");            
          }
          // No configuration file leaves servletConfigs empty; policies can still arrive later
          // through moduleStarting.
          return;
      }

      if (configFile != null ) {
         // Retrieve Document from the XML file
         try {
            doc = XMLUtil.getDocumentWithExternalDTD(configXMLFile);
            dcRoot = XMLUtil.getElementByTagName(doc, "servletCache");
            servletConfigNodes = dcRoot.getElementsByTagName("servlet");
         }
         catch (Exception e) {
            if (doc == null) {
               if (tc.isDebugEnabled()) {
                  Tr.debug(tc,"XMLUtil.getDocumentWithExternalDTD("+configXMLFile+") failed");                  
               }
            }
            else if (dcRoot == null) {
               if (tc.isDebugEnabled()){
                  Tr.debug(tc,"<servletCache> element couldn't be gotten");                  
               }
            }
            else if (servletConfigNodes == null) {
               if (tc.isDebugEnabled()){
                  Tr.debug(tc,"problem getting <servlet> elements");                  
               }
            }
            // A parse failure loads no servlet entries from the file at all.
            e.printStackTrace();
            return;
         }

         numelems = servletConfigNodes.getLength();

         // Each servlet element is handled on its own. processServletConfig catches its own
         // exceptions, so one bad element does not stop the rest.
         for (int i = 0; i < numelems; i++) {
            processServletConfig((Element)servletConfigNodes.item(i));
         }
    }
    else {
      if (tc.isDebugEnabled()) {
         Tr.debug(tc,"Servlet.cache.config " + configXMLFile + "file.not.found");
      }
    }
  }// end of constructor


   /**
    * moduleStarting is called when a module is starting
    *      Only WebModuleRefs are considered.  Looks for servlet cache policies
    *      in the web app module extensions deployment descriptor.
    * @param event ModuleEvent
    */
   public void moduleStarting(ModuleEvent event) {

      if (tc.isEntryEnabled()){
         Tr.entry(tc, "moduleStarting");
      }
      // Checked on every event, so modules start and stop without touching servletConfigs while
      // caching is off.
      if (!CacheManager.cacheEnabled) {
         if (tc.isEntryEnabled()){
            Tr.exit(tc, "moduleStarting");
         }
         return;
      }
      ModuleRef ref = event.getModuleRef();

      if (!(ref instanceof WebModuleRef)) {
         if (tc.isDebugEnabled()){
            Tr.debug(tc, "Module "+ref+" is not a Web Module, so there are no servlets to cache");
         }

         if (tc.isEntryEnabled()){
            Tr.exit(tc, "moduleStarting");
         }
         return;
      }

      if (tc.isDebugEnabled()){
         Tr.debug(tc, "Looking for servlet cache policies in web module "+ref);
      }

      WebModuleRef wmf = (WebModuleRef)ref;
      try {
         // A failure here is only traced. Policies processed before the failure stay registered.
         WebAppExtensionGen waExt = (WebAppExtensionGen)wmf.getWebAppExtension();
         if(tc.isDebugEnabled()){
            Tr.debug(tc, "\twaExt  is "+waExt);            
         }
         List scc=waExt.getServletCacheConfigs();
         ListIterator sccIter = scc.listIterator();

         while(sccIter.hasNext()){
            ServletCachingConfiguration ssc = (ServletCachingConfiguration) sccIter.next();
            if(tc.isDebugEnabled()){
               Tr.debug(tc, "\t\tscc object is "+ssc);               
            }
            processRepositoryServletConfig(ssc, wmf);
         }
      }
      catch (Exception e) {
         if(tc.isDebugEnabled()){
            Tr.debug(tc, e.getMessage());            
         }
      }

      if (tc.isEntryEnabled()){
         Tr.exit(tc, "moduleStarting");
      }
  }

   /**
    * moduleStarted is called when a module is started
    *      Currently ignored.
    * @param event com.ibm.ws.event.ModuleEvent
    */
    public void moduleStarted(ModuleEvent event) {

      if (tc.isEntryEnabled()){
         Tr.entry(tc, "moduleStarted");
      }
      if (tc.isEntryEnabled()){
         Tr.exit(tc, "moduleStarted");
      }
    }

   /**
    * moduleStopping is called when a module is stopping
    *      Only WebModuleRefs are considered.  Removes policies associated
    *      with this web module.
    * @param event com.ibm.ws.event.ModuleEvent
    */
   public void moduleStopping(ModuleEvent event) {

      if (tc.isEntryEnabled()){
         Tr.entry(tc, "moduleStopping");
      }

      if (!CacheManager.cacheEnabled) {
        if (tc.isEntryEnabled()){
           Tr.exit(tc, "moduleStopping");
        }
        return;
      }

      ModuleRef ref = event.getModuleRef();

      if (!(ref instanceof WebModuleRef)) {
         if (tc.isDebugEnabled()){
            Tr.debug(tc, "Module "+ref+" is not a Web Module, so no policies will be removed");
         }
         if (tc.isEntryEnabled()){
            Tr.exit(tc, "moduleStopping");
         }
         return;
      }


      if (tc.isDebugEnabled()){
         Tr.debug(tc, "Looking for removable servlet cache policies from web module "+ref);
      }

      WebModuleRef wmRef = (WebModuleRef)ref;

      // iterate over a snapshot so removals don't skip elements
      Enumeration srvlets = new Vector(servletConfigs).elements();
      while (srvlets.hasMoreElements()) {
         CacheConfigImpl cci = (CacheConfigImpl)srvlets.nextElement();
         // Reference identity, not equals(). Only entries registered with this exact WebModuleRef
         // object are removed.
         if(cci.sourceWMRef == wmRef){
            if (tc.isDebugEnabled()){
               Tr.debug(tc, "Deleting Cache Policy "+cci);
            }
            servletConfigs.remove(cci);
         }
      }

      if (tc.isEntryEnabled()){
         Tr.exit(tc, "moduleStopping");
      }
   }

   /**
    * moduleStopped is called when a module is stopped
    *      Currently ignored.
    * @param event com.ibm.ws.event.ModuleEvent
    */
    public void moduleStopped(ModuleEvent event) {

      if (tc.isEntryEnabled()){
         Tr.entry(tc, "moduleStopped");
      }
      if (tc.isEntryEnabled()){
         Tr.exit(tc, "moduleStopped");
      }
    }


   /**
    * checks the loaded cache configurations, by servlet class name and
    * then by URI, and returns a cacheable servlet
    * @param s servlet instance
    * @param URI request URI of the servlet
    * @return wrapper servlet around the original servlet or the original servlet itself
    */
   public static Servlet getCacheableServlet(Servlet s,String URI) {


      if (tc.isDebugEnabled()){
         Tr.debug(tc, "check cache config for servlet "+s.getClass().getName());
      }


      // Class name wins over URI. In both lookups the first registered match in servletConfigs is
      // used, so earlier registrations shadow later ones.
      CacheConfig cci = myInstance.findServletImpl(s);
      if (cci == null) {
         if (tc.isDebugEnabled()){
            Tr.debug(tc, "check cache config for URI "+URI);
         }
         cci = myInstance.findURI(URI);
         if (cci != null) {
            Tr.audit(tc, "dynacache.uriMatched", URI);
            if (tc.isDebugEnabled()){
               Tr.debug(tc, "matched cacheable URI: "+URI);
            }
            if (s instanceof SingleThreadModel){
               CacheConfigImpl ccii = (CacheConfigImpl)cci;
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "saving uri for later SingleThreadModel servlet initialization. s = "+s+", uri = "+URI);                  
               }
               if (tc.isDebugEnabled()){
               Tr.debug(tc, "cci.servletimpl was "+ccii.servletimpl);}
                // Stores the class name in the shared config found by URI. Later instances of the
                // same class then match in findServletImpl by class name, even under a different
                // URI.
                ccii.servletimpl = s.getClass().getName();
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "cci.servletimpl now is "+ccii.servletimpl);                  
               }
            }
         }
      }
      else {
         if (tc.isDebugEnabled()){
            Tr.debug(tc, "matched.servletimpl.{0}",s.getClass().getName());
         }
      }
      if (cci == null) {
         if (tc.isDebugEnabled()){
            Tr.debug(tc, "CacheConfig object was null");
         }
         // No matching policy: the servlet is returned unwrapped.
         return s;
      }

      // SingleThreadModel servlets get their own wrapper type; all others share ServletWrapper.
      return  (s instanceof SingleThreadModel)?
          (Servlet)(new SingleThreadServletWrapper(s,cci)):
          (Servlet)(new ServletWrapper(s,cci))
          ;
   }

   private CacheConfig findServletImpl(Servlet s) {

      String classname = s.getClass().getName();
      CacheConfigImpl cci;

      Enumeration e = new Vector(servletConfigs).elements();
      while ( e.hasMoreElements() ){
         // if find match, return match

         cci = (CacheConfigImpl)e.nextElement();

         if ((cci.servletimpl != null) && (cci.servletimpl.equals(classname)))
            return cci;

      }

      return null;
   }

   /**
    * returns CacheConfig object for servlet with a given URI
    */
   private CacheConfig findURI(String URI) {

      CacheConfigImpl cci;

      Enumeration e = servletConfigs.elements();
      while ( e.hasMoreElements() ){

         cci = (CacheConfigImpl)e.nextElement();

         for (int i = 0; i < cci.uris.length; i++) {

            if (cci.uris[i].equals(URI))
               return cci;

         }
      }

      return null;
   }

   /**
    * extracts servlet configuration data from the servlet deployment structure
    */
   @SuppressWarnings("unchecked")
   private void processRepositoryServletConfig(ServletCachingConfiguration servletConfig, WebModuleRef sourceWMRef ) {

      try{

         boolean valid = true;
         CacheEntryIDGenerationGen eidgen = (CacheEntryIDGenerationGen)((ServletCachingConfigurationGen)servletConfig).getIdGeneration();
         WebApp webApp = (WebApp)sourceWMRef.getWebApp();
         String ejbName = ((ServletCachingConfigurationGen)servletConfig).getPropertiesGroupName();

         CacheConfigImpl cci = new CacheConfigImpl();

         if (tc.isDebugEnabled()){
            Tr.debug(tc, "Creating Servlet Config Element...");
         }

         cci.sourceWMRef = sourceWMRef;
         if(tc.isDebugEnabled()){
            Tr.debug(tc, "Set source Web Module Ref to "+sourceWMRef);            
         }

         String name = null;
         if(eidgen.isSetAlternateName()){
            name = eidgen.getAlternateName();
         }

         if (name != null) {
            cci.name = name;
            if (tc.isDebugEnabled()){
               Tr.debug(tc, "added name="+name);
            }
         }
         else if (tc.isDebugEnabled()){
            Tr.debug(tc, "using URI, since the name was null");
         }

         cci.invalidateonly = ((ServletCachingConfigurationGen)servletConfig).isInvalidateOnly();
         if (cci.invalidateonly == true && tc.isDebugEnabled()){
            Tr.debug(tc, "added invalidateonly marker");
         }



         cci.priority =  ((ServletCachingConfigurationGen)servletConfig).getValuePriority();

         if (tc.isDebugEnabled()){
            Tr.debug(tc, "added priority="+cci.priority);
         }

         cci.timeout = ((ServletCachingConfigurationGen)servletConfig).getValueTimeout();

         if (tc.isDebugEnabled()){
            Tr.debug(tc, "added timeout="+cci.timeout);
         }

         if(((ServletCachingConfigurationGen)servletConfig).isSetMetadataGenerator() ){

            String metadatagenerator = ((ServletCachingConfigurationGen)servletConfig).getMetadataGenerator();
            try {

               if (metadatagenerator.toLowerCase().endsWith(".class")) {
                  metadatagenerator = metadatagenerator.substring(0,metadatagenerator.length() - ".class".length());
               }
               // if the class name is still valid, record it for deferred loading
               if (metadatagenerator != null && !metadatagenerator.equals("")) {
                  	cci.metaDataGeneratorClassName = metadatagenerator;
               }
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "deferring loading of metadatagenerator "+metadatagenerator);
               }
            }
            catch (Exception ee) {
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, ee.getMessage());
               }
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "using default metadatagenerator");
               }
            }
         }

         if(((ServletCachingConfigurationGen)servletConfig).isSetIdGenerator() ){
            String idgenerator = ((ServletCachingConfigurationGen)servletConfig).getIdGenerator();
            try {
               if (idgenerator.toLowerCase().endsWith(".class")) {
                  idgenerator = idgenerator.substring(0,idgenerator.length() - ".class".length());
               }
               // if the class name is still valid, record it for deferred loading
               if (idgenerator != null && !idgenerator.equals("")) {
                  cci.idGeneratorClassName =idgenerator;
               }
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "deferring loading of idgenerator "+idgenerator);
               }
            }
            catch (Exception ee) {
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, ee.getMessage());
               }
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "using default idGenerator");
               }
            }
         }

         // begin external cache

         if (((ServletCachingConfigurationGen)servletConfig).isSetExternalCacheGroups()) {

            // Only the first external cache group is used. An empty list makes next() throw, and
            // the outer catch reports it as dynacache.badconfig.
            cci.externalCache = (String)((List)((ServletCachingConfigurationGen)servletConfig).getExternalCacheGroups()).listIterator().next();

            if (tc.isDebugEnabled()){
               Tr.debug(tc, "added external cache="+cci.externalCache);
            }

            if (tc.isDebugEnabled()){
               Tr.debug(tc, "looking for external cache="+cci.externalCache);
            }

            Enumeration es = ServerCache.cacheUnit.getExternalCacheServices().getExternalCacheGroupNames();
            boolean found = false;
            while (!found && es.hasMoreElements()) {
               String cgId = (String)es.nextElement();
               if (cci.externalCache.equals(cgId)) {
                  found = true;
               }
            }

            // In this deployment descriptor path an unknown group is only reported; valid is left
            // unchanged. The servletcache.xml path invalidates the config instead.
            if (! found) {
               Tr.error(tc, "dynacache.externalnotfound", cci.externalCache);
            }
         }
         // end external cache

         Vector params = new Vector();
         Vector attrs = new Vector();
         Vector sessparams = new Vector();
         Vector cookies = new Vector();

         ListIterator cvIter = ((List)eidgen.getCacheVariables()).listIterator();

         while(cvIter.hasNext()){
        	 CacheVariableGen cv = (CacheVariable) cvIter.next();
            // externalcache: if this cache variable is of the wrong type
            // i.e. it's not a request parameter
            // mark the config invalid and note the problem

            int ccvt = cv.getValueType();

            // With an external cache, any variable whose value type is not 0 (request parameter)
            // makes the whole policy invalid.
            if (cci.externalCache != null) {
               // 0 is a request parameter
               if (ccvt != 0) {
                  valid = false;
                  Tr.error(tc, "dynacache.badexternalconfig");
               }
            }


            ConfigElement ce = new ConfigElementImpl(ccvt);
            // A variable without an id is put in none of the lists, but it has already been
            // checked against the external cache rule above.
            if(cv.isSetId()){
               ce.id = cv.getId();
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "Building Cache Variable "+ce.id);
               }

               if(cv.isSetDataId()){
                  ce.dataId = cv.getDataId();
               }
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "set ce.dataId = "+ce.dataId);
               }

               if(cv.isSetInvalidate()){
                  ce.invalidate = cv.getInvalidate();
                  if (tc.isDebugEnabled()){
                     Tr.debug(tc, "set ce.invalidate = "+ce.invalidate);
                  }
               }
               
               if(cv.isSetMethod()){
                  ce.method = cv.getMethod();   
               }
               
               // A missing or blank method name falls back to toString.
               if(ce.method == null || ce.method.trim().equals("")){
                  ce.method = "toString";                  
               }
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "set ce.method = "+ce.method);
               }

               // With an external cache, setting required at all invalidates the policy, whatever
               // its value.
               if(cv.isSetRequired()){
                  // externalcache: only not allowed if we have an external cache
                  if (cci.externalCache != null) {
                     valid = false;
                     Tr.error(tc, "dynacache.badexternalconfig");
                  }
                  ce.required = cv.isRequired();
                  if (tc.isDebugEnabled()){
                     Tr.debug(tc, "set ce.required = "+ce.required);
                  }
               }
               int typeToSet = cv.getValueType();	
               switch(typeToSet){
                  case 0: // request parameter
                     params.addElement(ce);
                     if (tc.isDebugEnabled()){
                        Tr.debug(tc, "added request parameter "+ce);
                     }
                     break;
                  case 1: // request attribute
                     attrs.addElement(ce);
                     if (tc.isDebugEnabled()){
                     Tr.debug(tc, "added request attribute "+ce);
                     }
                     break;
                  case 2: // session parameter
                     sessparams.addElement(ce);
                     if (tc.isDebugEnabled()){
                        Tr.debug(tc, "added session parameter "+ce);
                     }
                     break;
                  case 3: // cookie
                     cookies.addElement(ce);
                     if (tc.isDebugEnabled()){
                        Tr.debug(tc, "added cookie "+ce);
                     }
                     break;
                  default:
                     if (tc.isDebugEnabled()){
                        Tr.debug(tc, "No (or invalid) type was set for cache variable "+ce.id+".  type is "+typeToSet);
                     }
                } // end switch
            }
         } // end while
         // add the cache variables we built
            if (params.size() > 0) {
                // Arrays are assigned only for non-empty lists; otherwise the field keeps whatever
                // CacheConfigImpl starts with.
                cci.requestParameters = new ConfigElement[params.size()];
                cci.requestParameters = (ConfigElement[]) params.toArray(cci.requestParameters);
            }
            if (attrs.size() > 0) {
                cci.requestAttributes = new ConfigElement[attrs.size()];
                cci.requestAttributes = (ConfigElement[]) attrs.toArray(cci.requestAttributes);
            }
            if (sessparams.size() > 0) {
                cci.sessionParameters = new ConfigElement[sessparams.size()];
                cci.sessionParameters = (ConfigElement[]) sessparams.toArray(cci.sessionParameters);
            }
            if (cookies.size() > 0) {
                cci.cookies = new ConfigElement[cookies.size()];
                cci.cookies = (ConfigElement[]) cookies.toArray(cci.cookies);
            }

            // end looping through cache variables
            // create a seperate CacheConfigImpl object for every cached servlet,
            // using its mapping in the web application
           if(valid){
              // The trailing slash is dropped before patterns are appended. "/app/" becomes
              // "/app", and pattern "/x" then gives "/app/x"; a root of "/" becomes "", giving
              // "/x". An empty root makes charAt(-1) throw, and the outer catch reports
              // dynacache.badconfig.
              StringBuffer contextRoot = new StringBuffer(((WebModuleGen)sourceWMRef.getWebModule()).getContextRoot());

              if (contextRoot.charAt(contextRoot.length()-1)=='/'){
                 contextRoot.deleteCharAt(contextRoot.length() -1);
              }

              String ctxtRoot= contextRoot.toString();

              ListIterator cacheServletIter= ((List)((ServletCachingConfigurationGen)servletConfig).getCachedServlets()).listIterator();
              CacheConfigImpl ccicopy = null;
              while(cacheServletIter.hasNext()){
            	 com.ibm.etools.webapplication.Servlet servlet = (com.ibm.etools.webapplication.Servlet)cacheServletIter.next();
            	 if(tc.isDebugEnabled()){
            		 Tr.debug(tc, "getting mappings for servlet "+((ServletGen)servlet).getServletName());             	
            	 }
            	 // Only one mapping per servlet is taken here, so each servlet copy carries at
            	 // most one URI.
            	 ServletMappingGen mapping =  webApp.getServletMapping(servlet); 
    		 	
                  Vector uris = new Vector();

                  String uri = null;

                  if (mapping == null){
                     if (((ServletGen)servlet).getWebType().isJspType()){
                        JSPType jspt = (JSPType)((ServletGen)servlet).getWebType();
                        // JSP without a mapping: the URI is built from the JSP file. Root "/app"
                        // and file "index.jsp" give "/app/index.jsp".
                        String jspFile = jspt.getJspFile();
                        uri = ctxtRoot+((jspFile != null && jspFile.startsWith("/")) ? "" : "/")+jspFile;
                     }
                     else{
                        // a servlet without a mapping is reported as an error
                        Tr.error(tc, "dynacache.nullServletMapping",new Object[] {ejbName, ((ServletGen)servlet).getServletName()});
                     }
                     // we actually can't assign a URI to this servlet
                  }
                  else if(mapping.getUrlPattern().startsWith("/") ) {
                 
                     uri = ctxtRoot+mapping.getUrlPattern();
                  }
                  else {
                     uri = ctxtRoot+"/"+mapping.getUrlPattern();                        
                  }
                                

                  if (uri != null) {
                     if(tc.isDebugEnabled()){
                        Tr.debug(tc, "adding mapping "+uri);                        
                     }
                     uris.addElement(uri);
                  }
                  
                  // if this servlet impl is unspecified and there are no uri paths
                  // we have nothing to configure
                  // if the impl name is specified, we can cache, even if there
                  // are no uris
                  // if there is a uri cpecified, we can cache, even without an impl name
                  // if their is neither an impl name or a uri, there is a problem
                  // and we'll skip creating a CacheConfigImpl object (which would do nothing anyway)
                if (cci.servletimpl == null) {
                   if (uris.size() == 0) {
                      if(tc.isDebugEnabled()){
                        Tr.debug(tc, "Neither a path uri nor a servlet impl was specified.  Config is not consistent.");                        
                      }
                      // valid is not read again after this point. The continue alone skips this
                      // servlet, and later servlets in the loop are still registered.
                      valid = false;
                      Tr.error(tc, "dynacache.badconfig",((ServletGen)servlet).getServletName());
                      
                      continue;
                   }
                 }

                  // create cci copy and set uri array
                  try {
                      if(tc.isDebugEnabled()){
                         Tr.debug(tc, "creating CacheConfigImpl for servlet "+((ServletGen)servlet).getServletName());                         
                      }

                      // Each cached servlet gets its own copy, so its uris array is independent.
                      // All other settings come from the shared cci built above.
                      ccicopy = cci.copy();

                      ccicopy.uris = (String[])uris.toArray(new String[uris.size()]);

                      if(tc.isDebugEnabled()){
                         Tr.debug(tc, "added uris:"+ccicopy.uris);                         
                      }
                  }
                  catch(Exception ee){
                     ee.printStackTrace();
                     throw ee;
                  }

                  // register the new cci object
                  servletConfigs.addElement(ccicopy);
                  if(tc.isDebugEnabled()){
                     Tr.debug(tc, "Successfully configured caching for "+ejbName+ ", " +((ServletGen)servlet).getServletName());                     
                  }

                  
               } // end loop for servlets
               //if after iterating through the mappings, ccicopy is still null, then 
               //there are configuration errors. 
               if(ccicopy==null){
                  if(tc.isDebugEnabled()){
                     Tr.debug(tc,"cci was null");                     
                  }
                  Tr.error(tc, "dynacache.badconfig",ejbName);
               } 
            } // end of if (valid)
            else{
               Tr.error(tc, "dynacache.badconfig",ejbName);
        }
      }// end of try and start of catches
      catch(Exception ex){
            // Any exception drops the whole policy for every servlet not yet registered. Servlets
            // registered earlier in the loop stay in servletConfigs.
            Tr.error(tc, "dynacache.badconfig",ex.getMessage());
      }
   }// end of method

    /**
     * extracts servlet configuration data from the servletcache.xml file
     */
    private void processServletConfig(Element element) {
   
        // Used only in error messages. It becomes the impl class name and is then replaced by the
        // first path URI when one exists.
        String servletname = "<unknown>";
        try {
            boolean valid = true;
            int     numelems=0;

            CacheConfigImpl cci = new CacheConfigImpl();

            if (tc.isDebugEnabled()){
               Tr.debug(tc, "Creating Servlet Config Element...");
            }

            Element e = getElement(element, "servletimpl"); // only the first is used

            if (e != null) {
               String classname = e.getAttribute("class");
               // The suffix test ignores case. "com.x.MyServlet.CLASS" becomes "com.x.MyServlet",
               // while the rest keeps its case.
               if (classname.toLowerCase().endsWith(".class")) {
                  classname = classname.substring(0,classname.length() - ".class".length());
               }
               cci.servletimpl = classname;

               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "added servletimpl="+classname);
               }

               servletname = classname;
            }

            // consume-subfragments is enabled by the presence of its element

         cci.consumeSubfragments=(getElement(element,"consume-subfragments")!= null);
         if(tc.isDebugEnabled()&& cci.consumeSubfragments ){
            Tr.debug(tc, "set consume-subfragments="+cci.consumeSubfragments);            
         }
            NodeList uris = element.getElementsByTagName("path");

            numelems = uris.getLength();
            // Sized to the number of path elements, so it may be a zero-length array, never null
            // here.
            cci.uris = new String[numelems];

            // this loop has to preceed the consistency check directly below

            for (int i = 0; i < numelems; i++) {
               e = (Element)uris.item(i);
               cci.uris[i] = XMLUtil.getAttribute(e, "uri");
               if(tc.isDebugEnabled()){
                  Tr.debug(tc, "added uri="+cci.uris[i]);
               }
            }

            if (cci.uris != null && cci.uris.length > 0) {
               servletname = cci.uris[0];
            }

            // if this servlet impl is unspecified and there are no uri paths
            // we have nothing to configure
            // if the impl name is specified, we can cache, even if there
            // are no uris
            // if there is a uri cpecified, we can cache, even without an impl name
            // if their is neither an impl name or a uri, there is a problem
            // and the config is marked invalid

            if (valid && cci.servletimpl == null && (cci.uris == null || cci.uris.length == 0)) {
               // valid is still true at this point; the check only catches a config with neither
               // impl nor path.
               if(tc.isDebugEnabled()){
                  Tr.debug(tc, "Neither a path uri nor a servlet impl was specified.  Config is not consistent.");               
               }
               valid = false;
            }

            e = getElement(element, "name"); // only the first is used

            String name = null;

            if (e != null){
               name = e.getAttribute("id");
            }

            if (name != null) {
               cci.name = name;
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "added name="+name);
               }
            }
            // end of name config

            // invalidateonly config
         cci.invalidateonly = false;

         if (getElement(element, "invalidateonly") != null ){
            cci.invalidateonly = true;
            if (tc.isDebugEnabled()){
                Tr.debug(tc, "added invalidateonly marker");
            }
         }

         //priority config
         e = getElement(element, "priority");

         // On a parse failure, only an error is logged. cci.priority keeps its initial value and
         // the config stays valid, unlike timeout below.
         String priority = Integer.toString(DynamicCacheAccessor.getCache().getDefaultPriority()); // use the default

         if (e != null ){
                  priority = e.getAttribute("value");
         }

         try {
            cci.priority = Integer.parseInt(priority);
            if (tc.isDebugEnabled()){
               Tr.debug(tc, "added priority="+priority);
            }
         }
         catch (NumberFormatException nfe) {
            Tr.error(tc, "dynacache.priority", new Object[]{servletname,priority});
         }
         // end of priority config

         // sharingPolicy handling
         e = getElement(element, "sharingPolicy"); // only the first is used

         String sharePolicy = null;
         if (e != null ){
            sharePolicy = e.getAttribute("policy");
         }
         if (sharePolicy != null) {
            // Unrecognized values leave sharingPolicy as it was; they do not fall back to
            // CacheManager.getSharingPolicy().
            if (sharePolicy.equalsIgnoreCase("none")) {
               cci.sharingPolicy = 1; // not shared
            }
            if (sharePolicy.equalsIgnoreCase("pull")) {
               cci.sharingPolicy = 3; // pull only
            }
            if (sharePolicy.equalsIgnoreCase("push")) {
               cci.sharingPolicy = 2; // push only
            }
            if (sharePolicy.equalsIgnoreCase("both")) {
               cci.sharingPolicy = 4; // push and pull
            }
            if (tc.isDebugEnabled()){
               Tr.debug(tc, "added sharing "+sharePolicy);
            }
         }
         else {
            cci.sharingPolicy = CacheManager.getSharingPolicy ();
         }
         // end of sharing

         e = getElement(element, "timeout");

         // An absent timeout element gives 0. A non-numeric value makes the config invalid.
         String timeout = "0";

         if (e != null){
            timeout = e.getAttribute("seconds");
         }

         try {
            cci.timeout = Integer.parseInt(timeout);
            if (tc.isDebugEnabled()){
               Tr.debug(tc, "added timeout="+timeout);
            }
         }
         catch(NumberFormatException ee) {
            Tr.error(tc, "dynacache.timeout", new Object[]{servletname,timeout});
            valid = false;
         }
         // end of timeout config

         // begin metadata generator config

         e = getElement(element, "metadatagenerator"); // only the first is used

         if (e != null){


            String metadatagenerator = e.getAttribute("class");

            try {
               if (metadatagenerator.toLowerCase().endsWith(".class")) {
                  metadatagenerator = metadatagenerator.substring(0,metadatagenerator.length() - ".class".length());
               }

               // if the class name is still valid, record it for deferred loading
               if (metadatagenerator != null && !metadatagenerator.equals("")) {
                  	cci.metaDataGeneratorClassName = metadatagenerator;
               }

               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "deferring loading of metadatagenerator "+metadatagenerator);
               }
            }
            catch (Exception ee) {
               Tr.error(tc, "dynacache.metadatageneratorerror", ee.getMessage());
               valid = false; // error already done
            }
         }

         //  end of metadata generator config

         // begin id generator config

         e = getElement(element, "idgenerator"); // only the first is used

         if (e != null){


            String idgenerator = e.getAttribute("class");

            try {
               if (idgenerator.toLowerCase().endsWith(".class")) {
                  idgenerator = idgenerator.substring(0,idgenerator.length() - ".class".length());
               }

               // if the class name is still valid, record it for deferred loading
               if (idgenerator != null && !idgenerator.equals("")) {
                  cci.idGeneratorClassName = idgenerator;
                 
               }

               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "deferring loading of idgenerator "+idgenerator);
               }
            }
            catch (Exception ee) {
               Tr.error(tc, "dynacache.idgeneratorerror", ee.getMessage());

               valid = false; // error already done
            }
         }

         //  end of id generator config

         // begin external cache

         e = getElement(element, "externalcache"); // only the first is used

         if (e != null){

            String ecache = e.getAttribute("id");

            cci.externalCache=ecache;

            if (tc.isDebugEnabled()){
               Tr.debug(tc, "added externalcache="+ecache);
            }


            if (tc.isDebugEnabled()){
               Tr.debug(tc, "looking for external cache="+cci.externalCache);
            }

            Enumeration es = ServerCache.cacheUnit.getExternalCacheServices().getExternalCacheGroupNames();
            boolean found = false;
            while (!found && es.hasMoreElements()) {
               String cgId = (String)es.nextElement();
               if (cci.externalCache.equals(cgId)) {
                  found = true;
               }
            }

            if (! found) {
               valid = false;
               Tr.error(tc, "dynacache.externalnotfound", cci.externalCache);
            }

         }



         // end of external cache

            Element x = null;

            NodeList todo1;   // could be session or cookies
            int InnerNumElements;
            NodeList todo2;   // recycled for inner loops where different vars will get counted

            // Request elements are searched among all descendants. Each one that has parameters
            // replaces requestParameters (attributes likewise), so the last such element's list is
            // kept.
            NodeList todo = element.getElementsByTagName("request");
            numelems = todo.getLength();

            for (int i = 0; i < numelems; i++) {
              // should iterate once - that there's only one
              // now within that, we have parameter elements
              // and attribute elements, as requests can have either or both, etc.
                x = (Element)todo.item(i);

                todo1 = x.getElementsByTagName("parameter");
                InnerNumElements = todo1.getLength();
                if (InnerNumElements > 0) {
                  cci.requestParameters = new ConfigElementImpl[InnerNumElements];
                  for (int j = 0; j < InnerNumElements; j++) {
                     x = (Element)todo1.item(j);
                     String req = XMLUtil.getAttribute(x, "required");
            String iv = XMLUtil.getAttribute(x, "ignorevalue");
                     ConfigElementImpl ce = new ConfigElementImpl(0);
                     ce.id = XMLUtil.getAttribute(x, "id");
                     ce.dataId = XMLUtil.getAttribute(x, "data_id");
                     ce.invalidate = XMLUtil.getAttribute(x, "invalidate");
                     todo2 = x.getElementsByTagName("exclude");
                     // parseExclude throws on an inconsistent exclude list. The exception reaches
                     // the outer catch and discards this whole servlet entry.
                     parseExclude(servletname,ce, todo2);

            // externalcache: a required value is not allowed with an external cache

            if (req != null) {


                // externalcache: can't be required for external cache
               if (cci.externalCache != null) {
                  valid = false;
                  Tr.error(tc, "dynacache.badexternalconfig");
               }
               else if (req.equalsIgnoreCase("true") ||
                  req.equalsIgnoreCase("yes")) {
                  ce.required = true;
               }
            }
            // With an external cache every request parameter is forced to required; an explicit
            // required attribute is rejected above.
            if (cci.externalCache != null) {
               ce.required = true;
            }

           if (iv != null) {


             // externalcache: can't ignore values for external cache
              if (cci.externalCache != null) {
                 valid = false;
                 Tr.error(tc, "dynacache.badexternalconfig");
              }
              else if (iv.equalsIgnoreCase("true") ||
                 iv.equalsIgnoreCase("yes")) {
                 ce.ignoreValue = true;
              }
           }


                     cci.requestParameters[j] = ce;
                     if (tc.isDebugEnabled()){
                        Tr.debug(tc, "added request parameter "+cci.requestParameters[j]);
                     }
                  }
                }

                // begin checking for attributes on the current request element
                todo1 = ((Element)todo.item(i)).getElementsByTagName("attribute");
                // With an external cache, any attribute invalidates the config, but the attributes
                // are still parsed below.
                InnerNumElements = todo1.getLength();

                // externalcache: cannot cache access to attributes, so check
                // if we have any, and if there are any, our config is
                // invalid
                if (cci.externalCache != null && InnerNumElements > 0) {
                   valid = false;
                   Tr.error(tc, "dynacache.badexternalconfig");
                }

                if (InnerNumElements > 0) {
                  cci.requestAttributes = new ConfigElementImpl[InnerNumElements];
                  for (int j = 0; j < InnerNumElements; j++) {
                     x = (Element)todo1.item(j);
                     ConfigElementImpl ce = new ConfigElementImpl(1);
                     ce.id = XMLUtil.getAttribute(x, "id");
                     ce.method = XMLUtil.getAttribute(x, "method");
                     String req = XMLUtil.getAttribute(x, "required");
            String iv = XMLUtil.getAttribute(x, "ignorevalue");
                     ce.dataId = XMLUtil.getAttribute(x, "data_id");
                     ce.invalidate = XMLUtil.getAttribute(x, "invalidate");
                     todo2 = x.getElementsByTagName("exclude");
                     parseExclude(servletname,ce, todo2);

                    // if no method is set, use toString as a default
                    // since all attributes are objects, this is safe
                    // and handy for cache id caluculations.
                    if(ce.method== null){
                      // Only a missing method attribute defaults here; an empty attribute value is
                      // kept as it is.
                      ce.method ="toString";
                    }

                    // if a value is specified for required
                     // defaults to false otherwise
                     ce.required=false;

                    // Only "true" or "yes" in any case set required; any other value leaves it
                    // false.
                    if(req!=null) {

                      if ((req.equalsIgnoreCase("true") ||
                        req.equalsIgnoreCase("yes"))) {
                        ce.required = true;
                      }
                    }

          if(iv!=null) {

            if ((iv.equalsIgnoreCase("true") ||
              iv.equalsIgnoreCase("yes"))) {
              ce.ignoreValue = true;
            }
          }

                     cci.requestAttributes[j] = ce;
                     if (tc.isDebugEnabled()){
                        Tr.debug(tc, "added request attribute "+cci.requestAttributes[j]);
                     }
                  }
               }
            }
           // begin checking for session parameters
           // have to do this outside of the for loop for request,
           // as session need not be nested in request

            todo = element.getElementsByTagName("session");
            // Session elements are found anywhere under the servlet element, including inside a
            // request element.
            numelems = todo.getLength();

          // externalcache: cannot cache with session elements, so check
            // if we have any, and if there are any, our config is
            // invalid
            if (cci.externalCache != null && numelems > 0) {
               valid = false;
               Tr.error(tc, "dynacache.badexternalconfig");
            }

         if (numelems > 0) {
           cci.sessionParameters = new ConfigElementImpl[numelems];
           for (int j = 0; j < numelems; j++) {
                x = (Element)todo.item(j);
              ConfigElementImpl ce = new ConfigElementImpl(2);
              ce.id = XMLUtil.getAttribute(x, "id");
              ce.method = XMLUtil.getAttribute(x, "method");
              String req = XMLUtil.getAttribute(x, "required");
              String iv = XMLUtil.getAttribute(x, "ignorevalue");
              ce.dataId = XMLUtil.getAttribute(x, "data_id");
              ce.invalidate = XMLUtil.getAttribute(x, "invalidate");

              todo2 = x.getElementsByTagName("exclude");
              parseExclude(servletname,ce, todo2);

              // if no method is set, use toString as a default
              // since all sessionParameters are objects, this is safe
              // and handy for cache id caluculations.
              if(ce.method== null){
                ce.method ="toString";
              }

             // if a value is specified for required
              // defaults to false otherwise
              ce.required=false;
              if(req!=null )   {

              if ((req.equalsIgnoreCase("true") ||
                req.equalsIgnoreCase("yes"))) {
                ce.required = true;
              }
              }
              if(iv!=null)   {

                if ((iv.equalsIgnoreCase("true") ||
                  iv.equalsIgnoreCase("yes"))) {
                  ce.ignoreValue = true;
                }
              }


              cci.sessionParameters[j] = ce;
              if (tc.isDebugEnabled()){
                 Tr.debug(tc, "added "+"session parameter "+cci.sessionParameters[j]);
              }
            }
         }

            // begin checking for cookies outside any for loops

            todo = element.getElementsByTagName("cookie");
            numelems = todo.getLength();

            // externalcache: cannot cache with cookie elements, so check
            // if we have any, and if there are any, our config is
            // invalid
            if (cci.externalCache != null && numelems > 0) {
               valid = false;
               Tr.error(tc, "dynacache.badexternalconfig");
            }

            if (numelems > 0) {
        cci.cookies = new ConfigElementImpl[numelems];
              for (int i = 0; i < numelems; i++) {
                  x = (Element)todo.item(i);

                  String req = XMLUtil.getAttribute(x, "required");
                  String iv = XMLUtil.getAttribute(x, "ignorevalue");
                  ConfigElementImpl ce = new ConfigElementImpl(3);
                  ce.id = XMLUtil.getAttribute(x, "id");
                  ce.dataId = XMLUtil.getAttribute(x, "data_id");
                  ce.invalidate = XMLUtil.getAttribute(x, "invalidate");
                  todo1 = x.getElementsByTagName("exclude");
                  parseExclude(servletname,ce, todo1);

                 // if a value is specified for required or ignore
            // and it's true, use it, otherwise rely on the default

                  if(req!=null) {
                    // Cookies are not reset to false first, so an unset flag keeps the
                    // ConfigElementImpl default.
                    if ((req.equalsIgnoreCase("true") || req.equalsIgnoreCase("yes"))) {
                        ce.required = true;
                    }
                  }
                  if(iv!=null) {
                    if ((iv.equalsIgnoreCase("true") || iv.equalsIgnoreCase("yes"))) {
                        ce.ignoreValue = true;
                    }
                  }

                  cci.cookies[i] = ce;

                  if (tc.isDebugEnabled()){
                     Tr.debug(tc, "added cookie "+cci.cookies[i]);
                  }
               }
            }

            // Only a fully valid entry is registered. An invalid one is reported once under
            // servletname and dropped.
            if (valid) {
            // register the new cci object
               servletConfigs.addElement(cci);
               if(tc.isDebugEnabled()){
                  Tr.debug(tc, "Successfully configured caching for "+servletname);                  
               }

            }
            else{
               Tr.error(tc, "dynacache.badconfig",new Object[]{servletname});
            }
         }// end of try
        catch(Exception e){
         Tr.error(tc, "dynacache.badconfig",new Object[]{servletname});
           Tr.error(tc,"dynacache.error", new Object[]{e.getMessage()});
        }
    }// end of process servletconfig

   /**
    * A missing value means exclude-all. It must be the first and only exclude: [no value, "a"] and
    * ["a", no value] both throw; ["a", "b"] gives a set of two.
    */
   private void parseExclude(String servletname,ConfigElementImpl cevalue, NodeList todo2) throws Exception {

      int InnerNumElements = todo2.getLength();

      // Reset first so the outcome depends only on this node list.
      cevalue.exclude = null;
      cevalue.excludeAll = false;

      if (tc.isDebugEnabled() && InnerNumElements > 0){
         Tr.debug(tc, "parsing "+InnerNumElements+" exclude elements");
      }

      for (int i = 0; i < InnerNumElements; i++) {
         Element x = (Element)todo2.item(i);
         String val = XMLUtil.getAttribute(x, "value");

         if (val == null) {
            if (tc.isDebugEnabled()){
               Tr.debug(tc, "found null exclude value..excluding all");
            }

            cevalue.excludeAll = true;

            // an exclude-all must be the only exclude
            if (i != 0) {
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "found null among other excludes..double check the config");
               }
               Tr.error(tc, "dynacache.excludeerror", new Object[] {servletname,cevalue.id});
               throw new Exception(); // invalidate and print the error
            }
         }
         else {
            if (cevalue.excludeAll) {
               // can't be both exclude-all and a list of excludes
               if (tc.isDebugEnabled()){
                  Tr.debug(tc, "found excludes after an exclude all..double check the config");
               }
               Tr.error(tc, "dynacache.excludeerror", new Object[] {servletname,cevalue.id});
               throw new Exception(); // invalidate and print the error
            }

            // we know that if we're here, !cevalue.isExcludeAll
            // therefore, the exclude list is in play
            if (cevalue.exclude == null) {
               // Created lazily, so exclude stays null when no values are listed or when
               // exclude-all is set.
               cevalue.exclude = new HashSet();
            }
            cevalue.exclude.add(val);
         }
      }
   }

   /**
    * getElementsByTagName searches all descendants, not only direct children. The first match in
    * document order is returned, or null when there is none.
    */
   private Element getElement(Element p, String name) {

      NodeList todo = p.getElementsByTagName(name);

      if (todo.getLength() == 0){
         return null;
      }
      else{
          return (Element)todo.item(0);
      }
    }
    
    /**
     * Called from the static initializer of tc, which cannot throw a checked exception, so
     * ClassNotFoundException is converted to an Error.
     */
    static Class classForName(String s){
      try {
         return Class.forName(s);
      }
      // Just propagate this exception up if we can't find anything
      catch(ClassNotFoundException e){
         throw new NoClassDefFoundError(e.getMessage());
      }
    }

}// end of class
