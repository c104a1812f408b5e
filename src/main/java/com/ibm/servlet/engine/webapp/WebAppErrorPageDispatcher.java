/*
 * Decides on every forward or include whether to send an error-page dispatch to
 * DefaultErrorReporter or to a WebAppRequestDispatcher built from the same info.
 */
package com.ibm.servlet.engine.webapp;

import com.ibm.servlet.engine.config.WebAppInfo;
import com.ibm.websphere.servlet.error.ServletErrorReport;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches to an error page. When no servlet serves the page, or the
 * built-in default page is reached only through the "/" mapping, the
 * DefaultErrorReporter writes the report itself.
 */
public class WebAppErrorPageDispatcher implements RequestDispatcher {

	private WebAppRequestDispatcherInfo _info;
	private RequestDispatcher _dispatcher;

	WebAppErrorPageDispatcher(WebAppRequestDispatcherInfo info, WebApp webapp) {
		_info = info;
		// Built once and reused for every call that does not fall back to the default reporter.
		_dispatcher = new WebAppRequestDispatcher(info, webapp);
	}

	public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		if (useDefaultReporter())
			report(req, res);
		else
			_dispatcher.forward(req, res);
	}

	public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		if (useDefaultReporter())
			report(req, res);
		else
			_dispatcher.include(req, res);
	}

	/**
	 * Any ServletException from the target lookup means no servlet can serve the page. Otherwise
	 * the default reporter is used only when the relative URI equals DEFAULT_ERROR_PAGE and the
	 * matched path is "/" as well, so the default page reached through any other mapping goes to
	 * the wrapped dispatcher.
	 */
	private boolean useDefaultReporter() {
		try {
			_info.getTargetServlet();
		} catch (ServletException e) {
			return true;
		}
		return WebAppInfo.DEFAULT_ERROR_PAGE.equals(_info.getRelativeURI()) && "/".equals(_info.getMatchedPath());
	}

	private void report(ServletRequest req, ServletResponse res) throws IOException {
		// The report comes from the ERROR_BEAN_NAME request attribute. The casts assume an HTTP
		// request and response, and an attribute of another type throws ClassCastException.
		DefaultErrorReporter.report((HttpServletRequest) req, (HttpServletResponse) res, (ServletErrorReport) req.getAttribute(WebApp.ERROR_BEAN_NAME));
	}
}
