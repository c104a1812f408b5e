package com.ibm.servlet.debug;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * Debug logging helpers; output follows the "Servlet_Engine" trace settings.
 */
public class DebugSupport
{
	private static TraceComponent tc = Tr.register(DebugSupport.class.getName(), "Servlet_Engine");

	public static void logException(Throwable t) {
		if (tc.isDebugEnabled())
			Tr.debug(tc, "Exception", t);
	}
}
