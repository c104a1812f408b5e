package com.ibm.servlet.engine;

import com.ibm.ejs.models.base.config.applicationserver.DynamicCache;
import com.ibm.ejs.models.base.config.applicationserver.HTTPTransport;
import com.ibm.ejs.models.base.config.security.SecureSocketLayer;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.dynacache.CacheManager;
import com.ibm.servlet.engine.config.ServletHostInfo;
import com.ibm.servlet.engine.config.WebGroupInfo;
import com.ibm.servlet.engine.oselistener.nativeEntry.NativeServerEntry;
import com.ibm.servlet.engine.srp.ISRPConnection;
import com.ibm.servlet.engine.srt.WebGroup;
import com.ibm.servlet.util.BeansUtil;
import com.ibm.servlet.util.VariableReplacement;
import com.ibm.servlet.util.XMLProperties;
import com.ibm.ws.http.HttpServer;
import com.ibm.ws.http.HttpTransport;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Element;

/**
 * The servlet engine and the program's start. It reads the engine configuration file, creates
 * the virtual hosts (which load their web groups and web applications), binds the configured
 * resources into the naming service, starts the HTTP transports and routes every request to a
 * host and web group. The configuration file (plain elements; "$server_root$" in it stands for
 * the server root, which is the &lt;server-root&gt; element or else the file's directory, and
 * becomes the system property server.root):
 * <pre>
 * &lt;servlet-engine&gt;
 *   &lt;server-root&gt;, &lt;mode&gt; (0, or 1 for compatibility mode), &lt;classpath&gt; (engine class path)
 *   &lt;property&gt;&lt;name&gt;&lt;value&gt;&lt;/property&gt;...  (system properties, e.g. listeners.application)
 *   &lt;resource&gt;...   (beans bound in the naming service, see bindResource)
 *   &lt;dynamic-cache&gt;&lt;enable&gt; &lt;cache-size&gt; &lt;default-priority&gt;&lt;/dynamic-cache&gt;  (servlet and JSP
 *     output caching, by the policies in &lt;server root&gt;/properties/servletcache.xml; without
 *     &lt;enable&gt; it is on when &lt;server root&gt;/properties/dynacache.xml exists and takes its
 *     settings from there, with &lt;enable&gt;true it takes them from here; absent or false: off)
 *   &lt;servlet-host&gt;&lt;name&gt; &lt;alias&gt;... &lt;mime&gt;&lt;type&gt;&lt;extension&gt;...&lt;/mime&gt;...
 *     &lt;web-group&gt;&lt;name&gt;&lt;root-uri&gt;&lt;document-root&gt;&lt;classpath&gt;&lt;auto-reload&gt;
 *       &lt;reload-interval&gt; (milliseconds between class path checks)&lt;/web-group&gt;...
 *   &lt;/servlet-host&gt;...
 *   &lt;transport&gt;...  (see startTransport)
 *   &lt;plugin-link&gt;&lt;library&gt;&lt;thread-safe&gt;&lt;pool-size&gt;&lt;/plugin-link&gt;  (the web server plug-in's native
 *     library, whether its requests may run in parallel, and the connection pool size)
 * &lt;/servlet-engine&gt;
 * </pre>
 */
public class ServletEngine
{
	private static TraceComponent tc = Tr.register(ServletEngine.class.getName(), "Servlet_Engine");

	public static final String NAMING_FACTORY = "com.ibm.ejs.ns.jndi.CNInitialContextFactory";

	private static int servletEngineMode = 0;

	private String classpath = "";
	private ClassLoader loader;
	private Vector hosts = new Vector();
	private Vector transports = new Vector();
	private HttpServer httpServer;
	private NativeServerEntry nativeEntry;
	private boolean running;
	private boolean dynamicCache;

	/**
	 * Starts the engine on the given configuration file and runs until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java " + ServletEngine.class.getName() + " <engine config file>");
			System.exit(2);
		}
		final ServletEngine engine = start(args[0]);
		Runtime.getRuntime().addShutdownHook(new Thread("ServletEngine shutdown") {
			public void run() {
				engine.shutdown();
			}
		});
		engine.waitForShutdown();
	}

	/**
	 * Reads the configuration, loads the hosts and starts the transports; returns the running engine.
	 */
	public static ServletEngine start(String configFile) throws Exception {
		ServletEngine engine = new ServletEngine();
		engine.init(configFile);
		return engine;
	}

	/**
	 * 1 is compatibility mode (see WebApp); set by the &lt;mode&gt; element of the configuration.
	 */
	public static int getServletEngineMode() {
		return servletEngineMode;
	}

	protected synchronized void init(String configFile) throws Exception {
		if (tc.isEntryEnabled()) Tr.entry(tc, "init", configFile);
		File file = new File(configFile).getAbsoluteFile();
		XMLProperties xml = new XMLProperties();
		xml.load(new FileReader(file));
		String root = xml.getTextValue("/server-root");
		if (root == null)
			root = file.getParent();
		System.setProperty("server.root", root);
		// read again with $server_root$ replaced
		Reader reader = VariableReplacement.replaceStream(new FileReader(file), "$server_root$", root);
		xml = new XMLProperties();
		xml.load(reader);
		Element config = xml.getRootElement();

		for (Enumeration e = XMLProperties.getChildren(config, "property").elements(); e.hasMoreElements();) {
			Element p = (Element) e.nextElement();
			System.setProperty(XMLProperties.getChildText(p, "name"), value(p));
		}
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NAMING_FACTORY);
		if (xml.getTextValue("/mode") != null)
			servletEngineMode = xml.getIntValue("/mode");

		if (xml.getTextValue("/classpath") != null)
			classpath = xml.getTextValue("/classpath");
		loader = createClassLoader(classpath);

		for (Enumeration e = XMLProperties.getChildren(config, "resource").elements(); e.hasMoreElements();)
			bindResource((Element) e.nextElement());
		if (XMLProperties.getChild(config, "dynamic-cache") != null)
			initializeDynamicCache(XMLProperties.getChild(config, "dynamic-cache"));

		running = true;
		try {
			for (Enumeration e = XMLProperties.getChildren(config, "servlet-host").elements(); e.hasMoreElements();) {
				ServletHost host = new ServletHost();
				host.init(this, readHostInfo((Element) e.nextElement()));
				hosts.addElement(host);
			}
			Element link = XMLProperties.getChild(config, "plugin-link");
			if (link != null)
				nativeEntry = new NativeServerEntry(this, XMLProperties.getChildText(link, "library"),
					!"false".equalsIgnoreCase(XMLProperties.getChildText(link, "thread-safe")),
					Integer.parseInt(XMLProperties.getChildText(link, "pool-size")));
			for (Enumeration e = XMLProperties.getChildren(config, "transport").elements(); e.hasMoreElements();)
				startTransport((Element) e.nextElement());
		} catch (Exception ex) {
			shutdown();
			throw ex;
		}
		Tr.audit(tc, "Servlet engine started: {0}", file.getPath());
		if (tc.isEntryEnabled()) Tr.exit(tc, "init");
	}

	private static String value(Element e) {
		String v = XMLProperties.getChildText(e, "value");
		return v == null ? "" : v;
	}

	/**
	 * Switches output caching on (see the class comment) before the web applications load, so
	 * their servlets are wrapped for caching.
	 */
	private void initializeDynamicCache(Element el) {
		DynamicCache model = new DynamicCache();
		String s;
		if ((s = XMLProperties.getChildText(el, "enable")) != null)
			model.setEnable("true".equalsIgnoreCase(s));
		if ((s = XMLProperties.getChildText(el, "cache-size")) != null)
			model.setCacheSize(Integer.parseInt(s));
		if ((s = XMLProperties.getChildText(el, "default-priority")) != null)
			model.setDefaultPriority(Integer.parseInt(s));
		if (model.isSetEnable() && !model.isEnable())
			return;
		CacheManager.initializeDynamicCache(model);
		dynamicCache = CacheManager.cacheEnabled;
	}

	private static ClassLoader createClassLoader(String path) throws IOException {
		Vector urls = new Vector();
		StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
		while (st.hasMoreTokens())
			urls.addElement(new File(st.nextToken().trim()).toURI().toURL());
		if (urls.size() == 0)
			return ServletEngine.class.getClassLoader();
		return new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), ServletEngine.class.getClassLoader());
	}

	/**
	 * &lt;resource&gt;&lt;name&gt;jdbc/x&lt;/name&gt;&lt;class&gt;..&lt;/class&gt;&lt;property&gt;&lt;name&gt;&lt;value&gt;&lt;/property&gt;...&lt;/resource&gt;:
	 * a bean built by class name and bound under its name.
	 */
	private void bindResource(Element el) throws Exception {
		String name = XMLProperties.getChildText(el, "name");
		Object bean = Class.forName(XMLProperties.getChildText(el, "class"), true, loader).newInstance();
		Properties props = new Properties();
		for (Enumeration e = XMLProperties.getChildren(el, "property").elements(); e.hasMoreElements();) {
			Element p = (Element) e.nextElement();
			props.put(XMLProperties.getChildText(p, "name"), value(p));
		}
		BeansUtil.setProperties(bean, props);
		Context ctx = new InitialContext();
		// create the intermediate contexts: "jdbc" for "jdbc/x"
		for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
			try {
				ctx.createSubcontext(name.substring(0, i));
			} catch (NamingException alreadyThere) {
			}
		}
		ctx.rebind(name, bean);
		if (tc.isDebugEnabled()) Tr.debug(tc, "Bound resource " + name, bean);
	}

	private static ServletHostInfo readHostInfo(Element el) {
		ServletHostInfo info = new ServletHostInfo(XMLProperties.getChildText(el, "name"));
		for (Enumeration e = XMLProperties.getChildren(el, "alias").elements(); e.hasMoreElements();)
			info.addAlias(XMLProperties.getText((Element) e.nextElement()));
		for (Enumeration e = XMLProperties.getChildren(el, "mime").elements(); e.hasMoreElements();) {
			Element m = (Element) e.nextElement();
			String type = XMLProperties.getChildText(m, "type");
			for (Enumeration x = XMLProperties.getChildren(m, "extension").elements(); x.hasMoreElements();)
				info.addMimeType(XMLProperties.getText((Element) x.nextElement()), type);
		}
		for (Enumeration e = XMLProperties.getChildren(el, "web-group").elements(); e.hasMoreElements();) {
			Element g = (Element) e.nextElement();
			WebGroupInfo group = new WebGroupInfo(
				XMLProperties.getChildText(g, "name"),
				XMLProperties.getChildText(g, "root-uri"),
				XMLProperties.getChildText(g, "document-root"),
				XMLProperties.getChildText(g, "classpath"),
				"true".equalsIgnoreCase(XMLProperties.getChildText(g, "auto-reload")));
			if (XMLProperties.getChildText(g, "reload-interval") != null)
				group.setReloadInterval(Long.parseLong(XMLProperties.getChildText(g, "reload-interval")));
			info.addWebGroupInfo(group);
		}
		return info;
	}

	/**
	 * &lt;transport&gt; with &lt;host&gt;, &lt;port&gt; (0 = a free port), &lt;max-backlog&gt;,
	 * &lt;tcp-no-delay&gt;, &lt;socket-trace&gt; and, for HTTPS, &lt;ssl&gt; with &lt;key-file&gt;,
	 * &lt;key-file-password&gt;, &lt;key-file-format&gt;, &lt;trust-file&gt;, &lt;trust-file-password&gt;,
	 * &lt;client-authentication&gt;.
	 */
	private void startTransport(Element el) throws Exception {
		HttpTransport transport = new HttpTransport();
		String s;
		if ((s = XMLProperties.getChildText(el, "host")) != null)
			transport.setHost(s);
		if ((s = XMLProperties.getChildText(el, "port")) != null) {
			if (Integer.parseInt(s) == 0) {
				ServerSocket free = new ServerSocket(0);
				s = String.valueOf(free.getLocalPort());
				free.close();
			}
			transport.setPort(s);
		}
		if ((s = XMLProperties.getChildText(el, "max-backlog")) != null)
			transport.setMaxBacklog(s);
		if ((s = XMLProperties.getChildText(el, "tcp-no-delay")) != null)
			transport.setTcpNoDelay(s);
		if ((s = XMLProperties.getChildText(el, "socket-trace")) != null)
			transport.setSocketTrace(s);

		HTTPTransport model = new HTTPTransport();
		Element sslEl = XMLProperties.getChild(el, "ssl");
		model.setSslEnabled(sslEl != null);
		if (sslEl != null) {
			SecureSocketLayer ssl = new SecureSocketLayer();
			ssl.setKeyFileName(XMLProperties.getChildText(sslEl, "key-file"));
			ssl.setKeyFilePassword(XMLProperties.getChildText(sslEl, "key-file-password"));
			ssl.setKeyFileFormat(XMLProperties.getChildText(sslEl, "key-file-format"));
			ssl.setTrustFileName(XMLProperties.getChildText(sslEl, "trust-file"));
			ssl.setTrustFilePassword(XMLProperties.getChildText(sslEl, "trust-file-password"));
			ssl.setClientAuthentication("true".equalsIgnoreCase(XMLProperties.getChildText(sslEl, "client-authentication")));
			model.setSsl(ssl);
		}
		if (httpServer == null)
			httpServer = new HttpServer(this);
		transport.initialize(httpServer, model);
		transports.addElement(transport);
		Tr.audit(tc, "Transport {0} listening on port " + transport.getPort(), transport.getScheme());
	}

	/**
	 * Serves one request: picks the host, then the web group by URI, and invokes its target;
	 * 404 when no web group serves the URI.
	 */
	public void dispatch(ISRPConnection conn) {
		String uri = conn.getRequestURI();
		try {
			ServletHost host = selectHost(conn);
			if (host == null)
				throw new WebGroupNotFoundException(uri);
			WebGroup wg = host.findWebGroupByURI(uri);
			wg.getTargetByURI(uri, conn).handleInvocation(conn);
		} catch (WebGroupNotFoundException e) {
			sendError(conn, 404, "Not Found", "No web application serves the requested URI.");
		} catch (Throwable t) {
			Tr.error(tc, "Failed to dispatch request {0}", new Object[] { uri, t });
			sendError(conn, 500, "Internal Server Error", "The request could not be served.");
		}
	}

	private static void sendError(ISRPConnection conn, int code, String reason, String message) {
		try {
			conn.sendError(code, reason, message);
		} catch (IOException ioe) {
			if (tc.isDebugEnabled()) Tr.debug(tc, "sendError failed", ioe);
		}
	}

	/**
	 * The host one of whose aliases names the Host header ("name", "name:port"), else one whose
	 * alias is "*" or "*:port", else the first host.
	 */
	ServletHost selectHost(ISRPConnection conn) {
		if (hosts.size() <= 1)
			return hosts.size() == 0 ? null : (ServletHost) hosts.elementAt(0);
		String hostHeader = null;
		String[] names = conn.getHeaderNames();
		String[] values = conn.getHeaderValues();
		for (int i = 0; names != null && i < names.length; i++)
			if ("host".equalsIgnoreCase(names[i]))
				hostHeader = values[i].trim();
		String port = String.valueOf(conn.getServerPort());
		String hostName = hostHeader;
		if (hostHeader != null && hostHeader.indexOf(':') > 0)
			hostName = hostHeader.substring(0, hostHeader.indexOf(':'));
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < hosts.size(); i++) {
				ServletHost host = (ServletHost) hosts.elementAt(i);
				for (Enumeration e = host.getInfo().getAliases().elements(); e.hasMoreElements();) {
					String alias = (String) e.nextElement();
					if (pass == 0 && hostName != null
						&& (alias.equalsIgnoreCase(hostName) || alias.equalsIgnoreCase(hostName + ":" + port)))
						return host;
					if (pass == 1 && (alias.equals("*") || alias.equals("*:" + port)))
						return host;
				}
			}
		}
		return (ServletHost) hosts.elementAt(0);
	}

	/**
	 * Stops the transports and their open connections, then the hosts; the engine can not be started again.
	 */
	public synchronized void shutdown() {
		if (!running)
			return;
		running = false;
		if (tc.isEntryEnabled()) Tr.entry(tc, "shutdown");
		for (int i = 0; i < transports.size(); i++) {
			try {
				((HttpTransport) transports.elementAt(i)).shutdown(false);
			} catch (Throwable t) {
				Tr.error(tc, "Failed to stop transport", t);
			}
		}
		if (httpServer != null)
			httpServer.shutdown();
		for (int i = 0; i < hosts.size(); i++)
			((ServletHost) hosts.elementAt(i)).shutdown();
		if (dynamicCache) {
			// caching is process-wide: off for engines started later without it; the ORB the
			// cache unit is exported on would keep the process alive
			CacheManager.cacheEnabled = false;
			EJSORB.shutdown();
		}
		Tr.audit(tc, "Servlet engine stopped", "");
		notifyAll();
		if (tc.isEntryEnabled()) Tr.exit(tc, "shutdown");
	}

	public synchronized void waitForShutdown() throws InterruptedException {
		while (running)
			wait();
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/** The ServletHost objects, in configuration order. */
	public Vector getServletHosts() {
		return hosts;
	}

	public ServletHost getServletHost(String name) {
		for (int i = 0; i < hosts.size(); i++) {
			ServletHost host = (ServletHost) hosts.elementAt(i);
			if (host.getInfo().getName().equals(name))
				return host;
		}
		return null;
	}

	/** The entry for requests from the web server plug-in, or null when the config names no &lt;plugin-link&gt;. */
	public NativeServerEntry getNativeServerEntry() {
		return nativeEntry;
	}

	/** The started HttpTransport objects; getPort() gives each one's port. */
	public Vector getTransports() {
		return transports;
	}

	/** The parent of every web group's class loader. */
	public ClassLoader getClassLoader() {
		return loader;
	}

	/** The engine's class path: the JVM's, then the configured &lt;classpath&gt;. */
	public String getClasspath() {
		String cp = System.getProperty("java.class.path");
		return classpath.length() == 0 ? cp : cp + File.pathSeparator + classpath;
	}
}
