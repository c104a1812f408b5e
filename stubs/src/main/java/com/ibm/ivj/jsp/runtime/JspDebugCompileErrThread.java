/*
 * Stand-in for the IDE's JSP debugger (com.ibm.ivj.jsp.runtime): shows a JSP compile error in the
 * IDE's monitor; the stand-in writes it to standard error.
 */
package com.ibm.ivj.jsp.runtime;

import com.ibm.ivj.jsp.debugger.JspSourceTable;

public class JspDebugCompileErrThread extends Thread
{
	private String jspFile;
	private String servletName;
	private String msg;

	public JspDebugCompileErrThread(JspSourceTable sourceTbl, String jspFile, String servletName, String msg) {
		this.jspFile = jspFile;
		this.servletName = servletName;
		this.msg = msg;
	}

	public void run() {
		System.err.println("JSP compile error in " + jspFile + " (" + servletName + "):\n" + msg);
	}
}
