/*
 * Stand-in for the IDE's JSP debugger source table (com.ibm.ivj.jsp.debugger): the map from
 * generated servlet lines to JSP lines; the stand-in holds none.
 */
package com.ibm.ivj.jsp.debugger;

public class JspSourceTable
{
}
