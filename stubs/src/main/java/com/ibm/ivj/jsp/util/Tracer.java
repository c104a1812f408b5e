/*
 * Stand-in for the IDE's JSP debugger tracer (com.ibm.ivj.jsp.util); writes to the debug trace.
 */
package com.ibm.ivj.jsp.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

public class Tracer
{
	private static TraceComponent tc = Tr.register(Tracer.class, "JSP");

	public static void trace(Object who, String method, String msg) {
		if (tc.isDebugEnabled())
			Tr.debug(tc, (who == null ? "" : who.getClass().getName() + ".") + method + ": " + msg);
	}
}
