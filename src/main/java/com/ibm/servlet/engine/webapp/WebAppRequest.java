package com.ibm.servlet.engine.webapp;

import javax.servlet.http.HttpServletRequest;

/**
 * The request seen by a dispatch target; a forward changes its paths.
 */
public interface WebAppRequest extends HttpServletRequest {

	public void setRequestURI(String uri);

	public void setServletPath(String servletPath);

	public void setPathInfo(String pathInfo);
}
