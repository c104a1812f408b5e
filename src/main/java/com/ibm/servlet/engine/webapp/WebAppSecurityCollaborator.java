package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.security.web.WebSecurityException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The security check around each dispatch to a resource (server, resource path
 * and application root identify it). No security service is configured, so
 * every request is let through; a security failure is answered with its
 * status.
 */
public class WebAppSecurityCollaborator {

	public WebAppSecurityCollaborator(String serverName, String exactMatchedPath, String rootURI) {
	}

	/**
	 * Authorizes the request; returns the token postInvoke gets back.
	 */
	public Object preInvoke(WebAppRequest req, HttpServletResponse res) throws WebSecurityException {
		return null;
	}

	public void postInvoke(Object token) {
	}

	public void handleException(HttpServletRequest req, HttpServletResponse res, WebSecurityException e) throws IOException {
		res.sendError(e.getWebReply().getStatusCode());
	}
}
