package com.sun.jsp.runtime;

/**
 * The servlet engine as the JSP servlet sees it. Every engine this runtime runs in serves JSP
 * pages, so any server info gets the engine.
 */
public class ServletEngine
{
	private static ServletEngine engine = new ServletEngine();

	public static ServletEngine getServletEngine(String serverInfo) {
		return engine;
	}
}
