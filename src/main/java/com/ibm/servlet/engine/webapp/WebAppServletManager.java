package com.ibm.servlet.engine.webapp;

import com.ibm.servlet.engine.config.ServletInfo;
import com.ibm.servlet.engine.config.WebAppInfo;

import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The servlet manager of a web application: it creates the servlets its
 * WebAppInfo defines (class name = ServletInfo.getResource()) through the web
 * application's class loader, on first use or at start-up, and initializes them
 * with a ServletConfig whose context is the WebApp.
 */
public class WebAppServletManager extends ServletManager {

	private WebAppInfo _info;
	private WebApp _webapp;

	public WebAppServletManager(WebAppInfo info, WebApp webapp) {
		super(webapp);
		_info = info;
		_webapp = webapp;
	}

	public synchronized void loadServlet(String name) throws ServletException {
		if (hasServlet(name))
			return;
		ServletInfo servletInfo = _info.getServletInfoByName(name);
		if (servletInfo == null)
			throw new ServletException("No such servlet: " + name);
		Servlet servlet;
		try {
			servlet = (Servlet) Class.forName(servletInfo.getResource(), true, _webapp.getClassLoader()).newInstance();
			servlet = com.ibm.servlet.dynacache.CacheManager.getProxiedServlet(servlet);
		} catch (Throwable t) {
			throw new ServletException("Failed to load servlet [" + name + "] of class " + servletInfo.getResource(), t);
		}
		addServlet(name, servlet, new Config(name, servletInfo));
	}

	public synchronized ServletReference getServletReference(String name, ServletReferenceListener listener) throws ServletException {
		loadServlet(name);
		return createServletReference(name, listener);
	}

	/**
	 * Loads the servlets marked load-at-startup. A servlet that fails is logged
	 * and the others are still loaded.
	 */
	public void loadAutoLoadServlets() throws ServletException {
		for (Enumeration e = _info.getServletNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			ServletInfo servletInfo = _info.getServletInfoByName(name);
			if (servletInfo == null || !servletInfo.isLoadAtStartup())
				continue;
			try {
				loadServlet(name);
			} catch (ServletException se) {
				_webapp.logServletError(name, "Failed to load servlet at startup", se);
			}
		}
	}

	private class Config implements ServletConfig {
		private String _name;
		private ServletInfo _servletInfo;

		Config(String name, ServletInfo servletInfo) {
			_name = name;
			_servletInfo = servletInfo;
		}

		public String getServletName() {
			return _name;
		}

		public ServletContext getServletContext() {
			return _webapp;
		}

		public String getInitParameter(String name) {
			return _servletInfo.getInitParameter(name);
		}

		public Enumeration getInitParameterNames() {
			return _servletInfo.getInitParameterNames();
		}
	}
}
