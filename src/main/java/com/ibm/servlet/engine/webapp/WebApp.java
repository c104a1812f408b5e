/*
 * Implements the servlet context for one web application. It gets its configuration (WebAppInfo)
 * and host context (WebAppContext) in init. init loads context attributes and init parameters,
 * fires the application-start event, builds the servlet manager (which autoloads servlets) and
 * then marks the application available or unavailable. Requests find servlet names through a
 * path-to-name StringMatcher. Errors go through sendError, which picks an error page and forwards
 * to it or includes it, using the ErrorReport request attribute to detect recursive errors. Most
 * methods read _info or _webappContext, so init must run first, and destroy tears the application
 * down in reverse.
 */
package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.servlet.dynacache.CacheManager;
import com.ibm.servlet.engine.ServletEngine;
import com.ibm.servlet.engine.config.AttributeInfo;
import com.ibm.servlet.engine.config.BeanInfo;
import com.ibm.servlet.engine.config.ErrorPageInfo;
import com.ibm.servlet.engine.config.MimeFilterInfo;
import com.ibm.servlet.engine.config.ServletInfo;
import com.ibm.servlet.engine.config.WebAppInfo;
import com.ibm.servlet.engine.srt.IExtendedResponse;
import com.ibm.servlet.engine.srt.IResponseOutput;
import com.ibm.servlet.util.BeansUtil;
import com.ibm.servlet.util.EmptyEnumeration;
import com.ibm.servlet.util.IteratorEnumerator;
import com.ibm.servlet.util.StringMatchResult;
import com.ibm.servlet.util.StringMatcher;
import com.ibm.websphere.servlet.error.ServletErrorReport;
import com.ibm.websphere.servlet.event.ApplicationEvent;
import com.ibm.websphere.servlet.event.ServletContextEventSource;
import com.ibm.websphere.servlet.event.ServletErrorEvent;

import java.beans.Beans;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class WebApp implements ServletContext {

	/**
	 * Registers tracing under this class's name; the Class object is looked up once through
	 * classForName and cached in webAppClass.
	 */
	private static TraceComponent tc = Tr.register(((WebApp.webAppClass != null) ? WebApp.webAppClass : (WebApp.webAppClass = classForName("com.ibm.servlet.engine.webapp.WebApp"))).getName(), "Servlet_Engine");
	/**
	 * Each message lookup below passes a key together with an English default text.
	 */
	private static NLS nls = new NLS("com.ibm.servlet.resources.ServletEngineNLS");

	/**
	 * Holds the configuration (servlets, paths, error pages, mime types, attributes); it is
	 * assigned in init and read by most methods.
	 */
	private WebAppInfo _info;
	/**
	 * Created in loadServletManager during init, so servlet add, remove and lookup calls need init
	 * to have completed.
	 */
	private WebAppServletManager _servletManager;
	/**
	 * Context attributes; every access locks on the map itself, and WebAppBean values are told
	 * when they are added or removed.
	 */
	private HashMap _attributes = new HashMap();
	private WebAppContext _webappContext;
	/**
	 * Maps request paths to servlet names; it is assigned only by getURIToServletNameTable, while
	 * bindServletToPath, removeServletPath and getServletNameByServletPath use the field directly,
	 * so the table must be built before they run.
	 */
	private StringMatcher _URIToServletNameTable;
	/**
	 * Registered as invocation, servlet and error listener on the servlet manager, and also
	 * published as a context attribute so other code can add listeners.
	 */
	private WebAppEventSource _eventSource = new WebAppEventSource();
	/**
	 * Values are either Strings or instantiated beans; getInitParameter returns their toString().
	 */
	private HashMap _initParameters = new HashMap();
	private boolean _availableForService;
	/**
	 * True when the configuration declares at least one mime filter type, as checked once in init.
	 */
	private boolean _mimeFilteringEnabled;
	/**
	 * Set to true at the very start of init, before anything can fail, and set to false only at
	 * the end of destroy.
	 */
	private boolean _alive;

	/**
	 * Request attribute under which sendError stores the report being handled; finding it already
	 * set means a second error happened while the first was being reported.
	 */
	public static final String ERROR_BEAN_NAME = "ErrorReport";
	private static final int SERVLET_API_MAJOR_VERSION = 2;
	private static final int SERVLET_API_MINOR_VERSION = 2;

	/**
	 * Filled lazily by the initializer of tc.
	 */
	static Class webAppClass;

	/**
	 * A new ServletInfo is created only when no servlet of that name is configured; otherwise the
	 * existing entry is kept and only loaded. If loading fails, the configuration entry is removed
	 * and the exception is rethrown, whether the entry was new or not.
	 */
	void addServlet(String name, String servletClassName, Properties initParameters, String description) throws javax.servlet.ServletException {

		if (_info.getServletInfoByName(name) == null) {
			ServletInfo info = new ServletInfo();
			info.setName(name);
			info.setResource(servletClassName);
			info.setDescription(description);
			Enumeration e = initParameters.propertyNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = initParameters.getProperty(key);
				// With caching on, the key _cache_uri with value /x adds /x as a servlet path
				// instead of an init parameter; every other key becomes an init parameter.
				if (CacheManager.cacheEnabled && key.equals("_cache_uri"))
					info.addServletPath(value);
				else
					info.setInitParameter(key, value);
			}
			_info.addServletInfo(info);
		}
		try {
			_servletManager.loadServlet(name);
		} catch (ServletException se) {
			removeServlet(name);
			throw se;
		}
	}

	/**
	 * Same flow as the class-name variant, but the resource recorded is the runtime class name of
	 * the given instance; loadServlet then works from the name alone.
	 */
	void addServlet(String name, Servlet servlet, Properties initParameters, String description) throws javax.servlet.ServletException {

		if (_info.getServletInfoByName(name) == null) {
			ServletInfo info = new ServletInfo();

			info.setName(name);
			info.setResource(servlet.getClass().getName());
			info.setDescription(description);
			Enumeration e = initParameters.propertyNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = initParameters.getProperty(key);
				if (CacheManager.cacheEnabled && key.equals("_cache_uri"))
					info.addServletPath(value);
				else
					info.setInitParameter(key, value);
			}
			_info.addServletInfo(info);
		}
		try {
			_servletManager.loadServlet(name);
		} catch (ServletException se) {
			removeServlet(name);
			throw se;
		}
	}

	/**
	 * Only removes the servlet from the manager; the configuration entry is left untouched.
	 */
	void basicDestroyServlet(String servletName) {
		_servletManager.removeServlet(servletName);
	}

	/**
	 * Returns true only when a configuration entry existed and was removed.
	 */
	boolean basicRemoveServlet(String servletName) {
		if (_info.getServletInfoByName(servletName) != null) {
			_info.removeServletInfo(servletName);
			return true;
		}
		return false;
	}

	/**
	 * The path is added to the servlet's configuration and to the matcher; an unknown servlet name
	 * raises an exception, which the catch below rewraps.
	 */
	void bindServletToPath(String servletName, String path) throws javax.servlet.ServletException {

		try {
			ServletInfo servletInfo1 = _info.getServletInfoByName(servletName);
			if (servletInfo1 == null)
				throw new javax.servlet.ServletException(MessageFormat.format(nls.getString("No.such.servlet", "No such servlet: {0}"), new Object[] { servletName }));
			servletInfo1.addServletPath(path);

			if (ServletEngine.getServletEngineMode() == 1) {
				if (!path.equals("/") && !path.startsWith("*.")) {
					if (path.endsWith("/"))
						path = path + "*";
					else if (!path.endsWith("/*"))
						path = path + "/*";
				}
			}

			_URIToServletNameTable.put(path, servletName);

		} catch (Throwable throwable) {
			throw new javax.servlet.ServletException(MessageFormat.format(nls.getString("Failed.to.bind.servlet.to.path", "Failed to bind servlet [{0}] to path {1}"), new Object[] { servletName, path }));
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so that this method can be used in a
	 * static field initializer.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	boolean containsServlet(String servletName) {
		return ((ServletManager) _servletManager).hasServlet(servletName);
	}

	/**
	 * Marks the application unavailable first (firing that event), then removes all servlets, then
	 * fires application-end, and only then clears _alive.
	 */
	public void destroy() {
		setUnavailableForService();
		((ServletManager) _servletManager).removeAllServlets();
		_eventSource.onApplicationEnd(new ApplicationEvent(this, this, _info.getServletNames()));
		_alive = false;
	}

	public Object getAttribute(String key) {
		synchronized (_attributes) {
			return _attributes.get(key);
		}
	}

	/**
	 * Iterates over a copy taken under the lock, so later changes to the attributes don't affect
	 * the caller's enumeration.
	 */
	public Enumeration getAttributeNames() {
		synchronized (_attributes) {
			return new IteratorEnumerator(new HashMap(_attributes).keySet().iterator());
		}
	}

	public ClassLoader getClassLoader() {
		return _webappContext.getClassLoader();
	}

	public String getClasspath() {
		return _webappContext.getClasspath();
	}

	public ServletContext getContext(String requestURI) {
		return _webappContext.getServletContext(requestURI);
	}

	/**
	 * Sets the standard javax.servlet.error.* request attributes, then picks a location. An entry
	 * for the status code wins over one for the exception class name, and the default error page
	 * is the fallback. For example, code 404 with pages for both 404 and the exception type
	 * dispatches to the 404 page.
	 */
	public RequestDispatcher getErrorPageDispatcher(HttpServletRequest request, ServletErrorReport errorReport) {

		RequestDispatcher dispatcher = null;
		String errorPage = null;
		// The error page table is keyed by Integer codes and by class-name Strings, so the code is
		// boxed for lookup.
		Integer errorCode = new Integer(errorReport.getErrorCode());
		String exceptionType = ((WebAppErrorReport) errorReport).getExceptionType();
		String exceptionMessage = errorReport.getMessage();

		// A code of 0 means no status, so the status attribute is not set.
		if (errorCode.intValue() != 0)
			request.setAttribute("javax.servlet.error.status_code", errorCode);

		try {
			// The class is resolved through the application's class loader without initializing
			// it, and the attribute holds the Class object.
			if (exceptionType != null)
				request.setAttribute("javax.servlet.error.exception_type", Class.forName(exceptionType, false, getClassLoader()));
		} catch (ClassNotFoundException e) {
			// unknown exception type; the attribute is left unset
		}

		if (exceptionMessage != null)
			request.setAttribute("javax.servlet.error.message", exceptionMessage);

		if (tc.isDebugEnabled())
			Tr.debug(tc, "Looking for defined Error Page!");

		if (tc.isDebugEnabled())
			Tr.debug(tc, "Exception errorCode=" + errorCode);
		if (tc.isDebugEnabled())
			Tr.debug(tc, "Exception type=" + exceptionType);
		if (tc.isDebugEnabled())
			Tr.debug(tc, "Exception message=" + exceptionMessage);

		Hashtable errorPageList = _info.getErrorPageList();
		if (errorPageList.containsKey(errorCode)) {
			errorPage = ((ErrorPageInfo) errorPageList.get(errorCode)).getLocation();
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Found error-code=" + errorCode + " with location=" + errorPage);

		} else if ((exceptionType != null) && (errorPageList.containsKey(exceptionType))) {
			errorPage = ((ErrorPageInfo) errorPageList.get(exceptionType)).getLocation();
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Found exception-type=" + exceptionType + " with location=" + errorPage);

		}

		if (errorPage == null) {
			// The default error page must be non-null, because the next step calls startsWith on
			// it.
			errorPage = _info.getDefaultErrorPage();
		}

		// A relative location such as error.jsp becomes /error.jsp so that it resolves from the
		// application root.
		if (!errorPage.startsWith("/"))
			errorPage = "/" + errorPage;

		dispatcher = new WebAppErrorPageDispatcher(new WebAppRequestDispatcherInfo(this, errorPage), this);

		return dispatcher;
	}

	// Converts URI to full URI
	// Hello.jsp -> /test1/Hello.jsp
	// /Hello.jsp -> /test1/Hello.jsp
	// ./Hello.jsp -> /test1/Hello.jsp
	public String getFullURI(String httpString) {
		// Strips one leading / or ./ from the argument. A root of / becomes empty so that the
		// result doesn't start with //, and a trailing slash on the root is dropped, e.g. root
		// /test1/ and ./a.jsp give /test1/a.jsp.
		String rootURI = getRootURI();
		if (httpString.startsWith("/"))
			httpString = httpString.substring(1);
		else if (httpString.startsWith("./"))
			httpString = httpString.substring(2);
		if (rootURI.equals("/"))
			rootURI = "";
		else if (rootURI.endsWith("/"))
			rootURI = rootURI.substring(0, rootURI.length() - 1);

		return rootURI + "/" + httpString;
	}

	/**
	 * Returns null for an unknown key; bean-typed values come back as their toString().
	 */
	public String getInitParameter(String key) {
		Object object = _initParameters.get(key);
		if (object == null)
			return null;
		return object.toString();
	}

	/**
	 * Enumerates the live key set with no copy and no lock, unlike getAttributeNames.
	 */
	public Enumeration getInitParameterNames() {
		return new IteratorEnumerator(_initParameters.keySet().iterator());
	}

	/**
	 * @see javax.servlet.ServletContext#getMajorVersion()
	 */
	public int getMajorVersion() {
		return SERVLET_API_MAJOR_VERSION;
	}

	/**
	 * Returns null when no filter is configured for the mime type; otherwise it resolves the
	 * filter servlet's reference through the servlet manager.
	 */
	ServletReference getMimeFilterReference(String mimeType, ServletReferenceListener referenceListener) throws ServletException {
		MimeFilterInfo mimeFilterInfo = getWebAppInfo().getMimeFilterInfo(mimeType);
		if (mimeFilterInfo != null) {
			String mimeFilterServletName = mimeFilterInfo.getServletName();
			return getServletReference(mimeFilterServletName, referenceListener);
		}
		return null;
	}

	public String getMimeType(String file) {
		// Takes the text after the last dot as the extension; a name with no dot uses the whole
		// name.
		String mimeType = file.substring(file.lastIndexOf('.') + 1);
		String type;

		// Looks in the application's own mime table first, then in the host context; only in
		// engine mode 1 does an unresolved type fall back to www/unknown, and other modes may
		// return null.
		type = _info.getMimeType(mimeType);

		if (type == null)
			type = _webappContext.getMimeType(file);
		if (ServletEngine.getServletEngineMode() == 1 && type == null)
			type = "www/unknown";

		return type;
	}

	/**
	 * @see javax.servlet.ServletContext#getMinorVersion()
	 */
	public int getMinorVersion() {
		return SERVLET_API_MINOR_VERSION;
	}

	public RequestDispatcher getNamedDispatcher(String name) {

		// Resolves the target servlet up front, so an unknown or unloadable name returns null
		// instead of a dispatcher that would fail later.
		WebAppNamedDispatcherInfo namedDispatcherInfo = new WebAppNamedDispatcherInfo(this, name);
		try {
			namedDispatcherInfo.getTargetServlet();
		} catch (ServletException e) {
			return null;
		}

		return new WebAppNamedDispatcher(namedDispatcherInfo, this);

	}

	public String getRealPath(String filePath) {
		return _webappContext.getRealPath(filePath);
	}

	public RequestDispatcher getRequestDispatcher(String path) {

		// An empty path outside the root application dispatches to the application root.
		String thisLocation = path.trim();
		// A blank path in a non-root application dispatches to the application root; in the root
		// application it falls through and becomes /.
		if (thisLocation.length() < 0 || thisLocation.equals("")) {
			if (!getRootURI().equals("/"))
				return new WebAppRootDispatcher(new WebAppRequestDispatcherInfo(this, "/"), this);
		}

		// Relative paths are made absolute, e.g. a.jsp becomes /a.jsp.
		if (!thisLocation.startsWith("/"))
			thisLocation = "/" + thisLocation;

		return new WebAppRequestDispatcher(new WebAppRequestDispatcherInfo(this, thisLocation), this);
	}

	public URL getResource(String path) throws MalformedURLException {
		return _webappContext.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return _webappContext.getResourceAsStream(path);
	}

	public String getRootURI() {
		return _webappContext.getRootURI();
	}

	public String getServerInfo() {
		return _webappContext.getServerInfo();
	}

	/**
	 * This deprecated ServletContext lookup exposes no servlet instances, and the two deprecated
	 * enumerations below are likewise always empty.
	 */
	public Servlet getServlet(String name) {
		return null;
	}

	/*
	 * return An interface to object which registers listeners of event sources of this application.
	 */
	public ServletContextEventSource getServletContextEventSource() {
		return _eventSource;
	}

	/**
	 * Returns null when no pattern matches the path; the target stored in the matcher is the
	 * servlet name String.
	 */
	String getServletNameByServletPath(String servletPath) {

		String name = null;

		StringMatchResult result = _URIToServletNameTable.match(servletPath);
		if (result != null)
			name = (String) result.getTarget();

		return name;
	}

	public Enumeration getServletNames() {
		return EmptyEnumeration.instance();
	}

	public ServletReference getServletReference(String servletName, ServletReferenceListener listener) throws javax.servlet.ServletException {
		return _servletManager.getServletReference(servletName, listener);
	}

	public Enumeration getServlets() {
		return EmptyEnumeration.instance();
	}

	/**
	 * Returns null if init has not yet stored the configuration.
	 */
	public Vector getTagLibList() {
		Vector list = null;
		if (_info != null)
			list = _info.getTagLibList();
		return list;
	}

	/**
	 * Builds the matcher lazily and at most once under the object lock. It writes one path=name
	 * line per servlet path and parses that text, e.g. servlet hello with paths /hi and *.hi gives
	 * /hi=hello and *.hi=hello. Paths bound later go into the built table directly.
	 */
	synchronized StringMatcher getURIToServletNameTable() {
		if (_URIToServletNameTable != null)
			return _URIToServletNameTable;

		String urilist = new String();
		for (Enumeration e = _info.getServletNames(); e.hasMoreElements();) {
			String servletName = (String) e.nextElement();
			for (Enumeration f = _info.getServletInfoByName(servletName).getServletPaths(); f.hasMoreElements();) {
				String servletPath = (String) f.nextElement();
				urilist = urilist + servletPath + "=" + servletName + "\r\n";
			}
		}

		System.out.println("urilist: " + urilist);

		try {
			_URIToServletNameTable = new StringMatcher(new BufferedReader(new StringReader(urilist)));
			if (tc.isDebugEnabled())
				_URIToServletNameTable.debug();
		} catch (IOException e) {
			// A read failure while parsing the generated list becomes an unchecked exception,
			// because this getter declares none.
			throw new RuntimeException(nls.getString("Badly.formated.servlet.path.list", "Badly formated servlet path list"));
		}

		return _URIToServletNameTable;
	}

	public WebAppContext getWebAppContext() {
		return _webappContext;
	}

	WebAppInfo getWebAppInfo() {
		return _info;
	}

	/*
	 * Returns the WebApp's name.
	 */
	public String getWebAppName() {
		return _info.getName();
	}

	public Vector getWelcomeFileList() {
		Vector list = null;
		if (_info != null)
			list = _info.getWelcomeFileList();
		return list;
	}

	/**
	 * Steps run in dependency order: attributes use the context for classpath, server name and
	 * temp dir, and the servlet manager is built after the start event. Any Throwable is logged
	 * and swallowed, so callers get no exception; after a failure _alive stays true and
	 * availability keeps its previous value, which is false on a first init.
	 */
	public void init(WebAppInfo info, WebAppContext context) throws ServletException {

		try {
			_alive = true;

			this._info = info;
			this._webappContext = context;
			_mimeFilteringEnabled = info.getMimeFilterTypes().hasMoreElements();
			loadWebAppAttributes();
			loadInitParameters();
			_eventSource.onApplicationStart(new ApplicationEvent(this, this, info.getServletNames()));
			loadServletManager();

			// tell the outside world we are ready
			if (_info.isEnabled())
				setAvailableForService();
			else
				setUnavailableForService();
		} catch (Throwable t) {
			Tr.error(tc, "Failed.to.initialize.webapp.{0}", new Object[] { info.getName(), t });
		}
	}

	/**
	 * Beans.instantiate uses the application's class loader, so beans come from the application's
	 * classpath.
	 */
	public Object instantiate(String beanName) throws java.io.IOException, java.lang.ClassNotFoundException {

		return Beans.instantiate(getClassLoader(), beanName);
	}

	public Object instantiate(String beanName, Properties props) throws java.io.IOException, java.lang.ClassNotFoundException {

		// The configured properties are applied to the bean after it is instantiated.
		Object beanObject = Beans.instantiate(getClassLoader(), beanName);
		BeansUtil.setProperties(beanObject, props);
		return beanObject;
	}

	public boolean isAlive() {
		return _alive;
	}

	public boolean isAvailableForService() {
		return _availableForService;
	}

	/**
	 * Checks only status-code entries, not exception-type entries, and returns false when there is
	 * no configuration or no error page table.
	 */
	public boolean isErrorPageDefined(int errorCode) {

		boolean result = false;
		Integer errorCodeInt = null;
		Hashtable errorPageList;

		if (_info != null) {
			errorPageList = _info.getErrorPageList();
			if (errorPageList != null) {
				errorCodeInt = new Integer(errorCode);
				result = errorPageList.containsKey(errorCodeInt);
			}
		}
		return result;
	}

	boolean isMimeFilteringEnabled() {
		return _mimeFilteringEnabled;
	}

	/**
	 * Each init parameter must be typed bean or string; any other type, or a bean that fails to
	 * instantiate, is logged for that key and skipped, so one bad entry doesn't stop the rest.
	 */
	void loadInitParameters() {

		if (tc.isEntryEnabled())
			Tr.entry(tc, "loadInitParameters", _info);

		Enumeration names = _info.getInitParameterNames();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			AttributeInfo value = _info.getInitParameterInfo(key);
			String type = value.getType();
			try {
				Object result = null;

				if (type.equals("bean")) {
					BeanInfo beanInfo = value.getBeanInfo();
					result = instantiate(beanInfo.getBeanName(), beanInfo.getProperties());
				} else if (type.equals("string")) {
					result = value.getString();
				} else
					throw new java.lang.IllegalArgumentException(MessageFormat.format(nls.getString("Application.classpath", "Init Parameter [{0}] contains an unsupported init parameter type: {1}"), new Object[] { key, type }));
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Init Parameter", new Object[] { key, result });
				setInitParameter(key, result);
			} catch (Throwable t) {
				log("Unable to load configured init parameters [" + key + "]", t);
			}
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "loadInitParameters");
	}

	private void loadServletManager() throws ServletException {

		// Listeners are attached before loadAutoLoadServlets so that events raised while
		// autoloading reach the event source.
		_servletManager = new WebAppServletManager(_info, this);

		((ServletManager) _servletManager).addServletInvocationListener(_eventSource);
		((ServletManager) _servletManager).addServletListener(_eventSource);
		((ServletManager) _servletManager).addServletErrorListener(_eventSource);

		_servletManager.loadAutoLoadServlets();
	}

	void loadWebAppAttributes() {

		// The built-in attributes are set before the configured ones, so a configured attribute
		// with the same key replaces them.
		setAttribute("com.ibm.websphere.servlet.event.ServletContextEventSource", getServletContextEventSource());
		setAttribute("com.ibm.websphere.servlet.application.classpath", getClasspath());
		setAttribute("com.ibm.websphere.servlet.application.name", getWebAppName());
		setAttribute("com.ibm.websphere.servlet.application.host", getWebAppContext().getServerName());
		// The temp directory is exposed as a File object, as the servlet specification requires
		// for this attribute.
		setAttribute("javax.servlet.context.tempdir", new File(getWebAppContext().getTempDirectory()));

		// Configured attributes use the same bean-or-string typing as init parameters, with
		// failures logged per key.
		Enumeration names = _info.getAttributeNames();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			AttributeInfo value = _info.getAttributeInfo(key);
			String type = value.getType();
			try {
				Object result = null;
				if (type.equals("bean")) {
					BeanInfo beanInfo = value.getBeanInfo();
					result = instantiate(beanInfo.getBeanName(), beanInfo.getProperties());
				} else if (type.equals("string")) {
					result = value.getString();
				} else
					throw new java.lang.IllegalArgumentException(MessageFormat.format(nls.getString("Application.classpath", "Attribute [{0}] contains an unsupported attribute type: {1}"), new Object[] { key, type }));
				setAttribute(key, result);
			} catch (Throwable t) {
				log("Unable to load configured attribute [" + key + "]", t);
			}
		}
	}

	/**
	 * Only reorders the arguments of the deprecated form into log(String, Throwable).
	 */
	public void log(Exception exception, String message) {
		log(message, exception);
	}

	public void log(String message) {
		_webappContext.log(message);
	}

	public void log(String message, Throwable throwable) {
		_webappContext.log(message, throwable);
	}

	public void logError(String message) {
		_webappContext.logError(message);
	}

	public void logError(String message, Throwable t) {
		_webappContext.logError(message, t);
	}

	public void logServletError(String servletName, String message) {
		_webappContext.logServletError(servletName, message);
	}

	public void logServletError(String servletName, String message, Throwable t) {
		_webappContext.logServletError(servletName, message, t);
	}

	public void logServletMessage(String servletName, String message) {
		_webappContext.logServletMessage(servletName, message);
	}

	/**
	 * Writes the report as HTML fragments; the message, the servlet name and the stack trace text
	 * are escaped, and the numeric code is written as it is.
	 */
	private void printErrorInfo(PrintWriter writer, ServletErrorReport servletReport) throws IOException {
		writer.println("<B>" + nls.getString("Error.Message", "Error Message:") + " </B>" + escapeHtml(servletReport.getMessage()) + "<BR>");
		writer.println("<B>" + nls.getString("Error.Code", "Error Code:") + " </B>" + servletReport.getErrorCode() + "<BR>");
		writer.println("<B>" + nls.getString("Target.Servlet", "Target Servlet:") + " </B>" + escapeHtml(servletReport.getTargetServletName()) + "<BR>");
		writer.println("<B>" + nls.getString("Error.Stack", "Error Stack:") + " </B><BR>");
		StringWriter stackString = new StringWriter();
		PrintWriter stackWriter = new PrintWriter(stackString);
		DefaultErrorReporter.printFullStackTrace(stackWriter, servletReport);
		stackWriter.flush();
		writer.print(escapeHtml(stackString.toString()));
	}

	/**
	 * Null becomes the literal text null. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	public static String escapeHtml(String text) {
		if (text == null)
			return "null";
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '&': buf.append("&amp;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Removes the servlet from the manager only when a configuration entry existed and was
	 * removed.
	 */
	void removeAndDestroyServlet(String servletName) {
		if (basicRemoveServlet(servletName))
			basicDestroyServlet(servletName);
	}

	/**
	 * The bean callback runs after the entry is gone and outside the lock.
	 */
	public void removeAttribute(String key) {
		Object oldBean;
		synchronized (_attributes) {
			oldBean = _attributes.remove(key);
		}
		if (oldBean instanceof WebAppBean)
			((WebAppBean) oldBean).beanRemovedFromWebApp(this);
	}

	/**
	 * Removes only the configuration entry; a loaded instance stays in the manager (see
	 * removeAndDestroyServlet).
	 */
	void removeServlet(String servletName) {
		basicRemoveServlet(servletName);
	}

	void removeServletPath(String servletName, String path) {

		ServletInfo servletInfo = _info.getServletInfoByName(servletName);

		if (servletInfo != null)
			servletInfo.removeServletPath(path);
		// Applies the same mode-1 normalization as bindServletToPath, so the key removed from the
		// matcher is the one that was put there.
		if (ServletEngine.getServletEngineMode() == 1) {
			if (!path.equals("/") && !path.startsWith("*.")) {
				if (path.endsWith("/"))
					path = path + "*";
				else if (!path.endsWith("/*"))
					path = path + "/*";
			}
		}

		_URIToServletNameTable.remove(path);

	}

	/**
	 * Logs both reports and writes them as HTML. Any failure while writing is logged instead of
	 * thrown, because this runs when error handling has already failed once.
	 */
	void reportRecursiveError(HttpServletRequest request, HttpServletResponse response, ServletErrorReport servletReport, ServletErrorReport recursiveReport) {

		try {
			String errorMessage = "A recursive error was detected.";
			String errorSolution = "The server cannot use specified error page. Please check the application error-path.";

			log(errorMessage + errorSolution);
			log("Original Error: ", servletReport);
			log("Recursive Error: ", recursiveReport);

			PrintWriter writer;
			try {
				writer = response.getWriter();
			} catch (IllegalStateException e) {
				// getWriter throws IllegalStateException when the output stream is already in use,
				// so the stream is wrapped with the response's character encoding instead.
				writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), response.getCharacterEncoding()));
			}
			writer.println("<H1>" + errorMessage + "</H1>" + "\n" + "<H3>" + errorSolution + "</H3>");
			writer.println("<BR><H3>Original Error: </H3>");
			printErrorInfo(writer, servletReport);
			writer.println("<BR><BR><H3>Recursive Error: </H3>");
			printErrorInfo(writer, recursiveReport);
			writer.flush();

		} catch (Throwable t) {
			log("Unable to report error to client", t);
		}

	}

	/**
	 * Sends the error described by the report to the client, by forwarding to or including the
	 * configured error page. The response status reflects the report's error code.
	 * 
	 * @param req
	 *            the request that caused the error
	 * @param resp
	 *            the response to report the error on
	 * @param err
	 *            the error report
	 */
	void sendError(HttpServletRequest req, HttpServletResponse resp, ServletErrorReport err) {

		// Forwarding needs a response that is uncommitted, not an include, and (in mode 1) with
		// neither writer nor stream obtained; otherwise the error page is included. An uncommitted
		// buffer is reset first to discard partial output.
		boolean okToForward = true;
		// try to reset the buffer
		if (!resp.isCommitted())
			((IExtendedResponse) resp).resetBuffer();
		// if something has been committed, then do not forward.
		else {
			okToForward = false;
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Set okToForward to \"false\" because response already committed.");
		}

		if (okToForward && (resp instanceof IncludedResponse)) {
			okToForward = false;
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Set okToForward to \"false\" because this is an included response.");
		} else if (resp instanceof IResponseOutput && ServletEngine.getServletEngineMode() == 1) {
			IResponseOutput hRespImpl = (IResponseOutput) resp;
			if (hRespImpl.writerObtained()) {
				okToForward = false;
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Set okToForward to \"false\" because in compatibility mode and servlet Writer already obtained.");
			}

			else if (hRespImpl.outputStreamObtained()) {
				okToForward = false;
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Set okToForward to \"false\" because in compatibility mode servlet OutputStream already obtained.");
			}
		}

		/*
		 * The WebApp shall notify registered clients whenever a send error operation has been performed. For information on the events generated from this operation, see
		 * onServletServiceDenied and onServletServiceError.
		 */

		String servletName = err.getTargetServletName();

		// Code 503 with a known target fires service-denied. Other codes of 500 or more are logged
		// and fire service-error even with no servlet name, and codes below 500 fire no event.
		if (err.getErrorCode() == 503) {
			if (servletName != null)
				_eventSource.onServletServiceDenied(new ServletErrorEvent(this, this, servletName, null, err));
		} else if (err.getErrorCode() >= 500) {
			if (servletName != null)
				logServletError(servletName, err.getMessage(), err);
			else
				logError(err.getMessage(), err);
			_eventSource.onServletServiceError(new ServletErrorEvent(this, this, servletName, null, err));
		}

		/*
		 * end of the webapp event notification
		 */

		if (req.getAttribute(ERROR_BEAN_NAME) != null) {
			// An error raised while an earlier error was being reported is shown as both errors at
			// once, and the method returns so that the error page is not entered again.
			reportRecursiveError(req, resp, (ServletErrorReport) req.getAttribute(ERROR_BEAN_NAME), err);
			return;
		}

		try {
			// Status is set before content type; if either throws IllegalStateException, the catch
			// below switches to including the error page.
			resp.setStatus(err.getErrorCode());
			// Only try to set Content-Type if it has not already been set and it is ok to forward to error page.
			if (!okToForward || resp.containsHeader("Content-Type")) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Content-Type already set.  Encoding = " + resp.getCharacterEncoding());
			} else {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Content-Type not set");
				// The charset comes from the client's encoding: UTF-8 gives
				// text/html;charset=UTF-8, while null or blank gives plain text/html.
				String encodingString = RequestUtils.getClientEncoding(req);
				String charEncodingString = "";
				if (encodingString == null || (encodingString = encodingString.trim()).length() <= 0) {
					if (tc.isDebugEnabled())
						Tr.debug(tc, "Could not determine Encoding from request");
				} else {
					charEncodingString = ";charset=" + encodingString;
				}
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Attempting to set Content-Type to text/html" + charEncodingString);
				resp.setContentType("text/html" + charEncodingString);
			}
		} catch (IllegalStateException ise) {
			if (okToForward) {
				okToForward = false;
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Set okToForward to \"false\" because attempt to set either status or Content-Type failed.");
			}
			if (tc.isDebugEnabled())
				Tr.debug(tc, "WebApp.sendError() failed to set status code.\nThis may be caused by a servlet calling response.sendError() while being included or after the response has already been committed to the client.", ise);
		}

		// Marks the error as in progress before dispatching, so a nested sendError from the error
		// page sees it and reports a recursive error.
		req.setAttribute(ERROR_BEAN_NAME, err);
		RequestDispatcher requestDispatcher = getErrorPageDispatcher(req, err);

		try {
			if (requestDispatcher == null)
				resp.getWriter().println("Error " + err.getErrorCode() + ": " + escapeHtml(err.getMessage()));

			if (!okToForward) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Attempting to include in error page.");
				requestDispatcher.include(req, resp);
			} else {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Attempting to forward to error page.");
				requestDispatcher.forward(req, resp);
			}

		} catch (Throwable e) {
			Tr.error(tc, "Error.occurred.while.invoking.error.reporter", new Object[] { err, e });
			if (tc.isDebugEnabled()) {

				Tr.debug(tc, "Error occurred while invoking error reporter");
				Tr.debug(tc, "URL: " + HttpUtils.getRequestURL(req).toString());
				StringWriter exceptionString = new StringWriter();
				PrintWriter p = new PrintWriter(exceptionString);
				if (e instanceof ServletException)
					DefaultErrorReporter.printFullStackTrace(p, (ServletException) e);
				else
					e.printStackTrace(p);
				p.flush();
				Tr.debug(tc, "Full Exception dump of original error", exceptionString.toString());

				exceptionString = new StringWriter();
				p = new PrintWriter(exceptionString);
				if (e instanceof ServletException)
					DefaultErrorReporter.printFullStackTrace(p, (ServletException) e);
				else
					e.printStackTrace(p);
				p.flush();
				Tr.debug(tc, "Full Exception dump of recursive error", exceptionString.toString());
			}
			// A failure of the error page itself is reported as a recursive error, wrapping the
			// thrown Throwable in a new report.
			reportRecursiveError(req, resp, err, new WebAppErrorReport(e));
		}

		try {
			// Clears the marker so that later, unrelated errors on the same request are not
			// treated as recursive; a failure to clear it is ignored.
			req.setAttribute(ERROR_BEAN_NAME, null);
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Reuses a WebAppErrorReport as it is; any other Throwable is wrapped, taking the code from a
	 * ServletErrorReport if it is one and 500 otherwise.
	 */
	public void sendError(HttpServletRequest req, HttpServletResponse res, Throwable t) {
		WebAppErrorReport report;
		if (t instanceof WebAppErrorReport)
			report = (WebAppErrorReport) t;
		else {
			report = new WebAppErrorReport(t);
			report.setErrorCode((t instanceof ServletErrorReport) ? ((ServletErrorReport) t).getErrorCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		sendError(req, res, report);
	}

	public void setAttribute(String key, Object value) {

		// The bean is told it was added before it is stored, and outside the lock.
		if (value instanceof WebAppBean)
			((WebAppBean) value).beanAddedToWebApp(this, key);

		synchronized (_attributes) {
			_attributes.put(key, value);
		}
	}

	/**
	 * The available event fires before the flag turns true, so listeners still see the application
	 * as unavailable.
	 */
	public void setAvailableForService() {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "setAvailableForService");
		if (tc.isDebugEnabled())
			Tr.debug(tc, "{0} setAvailableForService()", getWebAppName());
		Tr.event(tc, "Webapp {0} is available for service", getWebAppName());
		_eventSource.onApplicationAvailableForService(new ApplicationEvent(this, this, _info.getServletNames()));
		_availableForService = true;
		if (tc.isEntryEnabled())
			Tr.exit(tc, "setAvailableForService");
	}

	/**
	 * Unlike attributes, init parameters are written with no lock; the callers shown run during
	 * init.
	 */
	protected void setInitParameter(String key, Object value) {
		_initParameters.put(key, value);
	}

	public void setUnavailableForService() {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "setUnavailableForService");
		if (tc.isDebugEnabled())
			Tr.debug(tc, "{0} setUnavailableForService()", getWebAppName());
		// The flag is cleared before the unavailable event fires, so listeners already see the
		// application as unavailable.
		_availableForService = false;
		Tr.event(tc, "Webapp {0} is unavailable for service", getWebAppName());
		_eventSource.onApplicationUnavailableForService(new ApplicationEvent(this, this, _info.getServletNames()));
		if (tc.isEntryEnabled())
			Tr.exit(tc, "setUnavailableForService");
	}
}
