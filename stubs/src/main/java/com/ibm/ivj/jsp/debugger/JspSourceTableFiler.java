/*
 * Stand-in for the IDE's JSP debugger (com.ibm.ivj.jsp.debugger): reads a source table file; the
 * stand-in returns an empty table.
 */
package com.ibm.ivj.jsp.debugger;

public class JspSourceTableFiler
{
	public JspSourceTable loadSourceTable(String file) {
		return new JspSourceTable();
	}
}
