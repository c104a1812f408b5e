/*
 * Stand-in for the IDE's JSP debugger (com.ibm.ivj.jsp.debugger): the directory that holds
 * jspdebug.properties, here the server root (or the working directory).
 */
package com.ibm.ivj.jsp.debugger;

public class JspDebugDynamicPathFactory
{
	public static String getWebSphereFullPath() {
		return System.getProperty("server.root", System.getProperty("user.dir"));
	}
}
