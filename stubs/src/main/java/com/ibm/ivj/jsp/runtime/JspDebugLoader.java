/*
 * Stand-in for the IDE's JSP debug loader (com.ibm.ivj.jsp.runtime): the loader that keeps the
 * source table of the page it compiled. Nothing creates one outside the IDE.
 */
package com.ibm.ivj.jsp.runtime;

import com.ibm.ivj.jsp.debugger.JspSourceTable;

public class JspDebugLoader
{
	private JspSourceTable sourceTbl;
	private String sourceTblFilename;
	private String generatedServletName;

	public JspSourceTable getSourceTbl() {
		return sourceTbl;
	}

	public String getSourceTblFilename() {
		return sourceTblFilename;
	}

	public String getGeneratedServletName() {
		return generatedServletName;
	}
}
