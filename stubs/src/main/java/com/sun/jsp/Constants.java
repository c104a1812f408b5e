/*
 * Stand-in for the outside JSP compiler's message table (com.sun.jsp.Constants): the texts of the
 * keys the JSP servlet and loader use; message() writes them to the log.
 */
package com.sun.jsp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.text.MessageFormat;
import java.util.Hashtable;

/**
 * Unknown keys come back unchanged; non-null args are filled in with MessageFormat, and message()
 * logs the result at info level.
 */
public class Constants
{
	private static TraceComponent tc = Tr.register(Constants.class, "JSP");
	private static Hashtable texts = new Hashtable();
	static {
		texts.put("jsp.error.bad-servlet-engine", "JSP: no servlet engine for this server, JSP pages are not served");
		texts.put("jsp.error.no.scratch.dir", "JSP: no scratch directory for generated classes");
		texts.put("jsp.message.scratch.dir.is", "JSP: scratch directory is {0}");
		texts.put("jsp.message.dont.modify.servlets", "JSP: do not modify the generated servlets");
		texts.put("jsp.error.unable.loadclass", "Unable to load class {0}");
		texts.put("jsp.error.unable.load", "Unable to load the class compiled from the JSP page");
		texts.put("jsp.err.unable.load", "Unable to load the class compiled from the JSP page");
	}

	public static String getString(String key) {
		return getString(key, null);
	}

	public static String getString(String key, Object[] args) {
		String text = (String) texts.get(key);
		if (text == null)
			return key;
		return args == null ? text : MessageFormat.format(text, args);
	}

	public static void message(String key) {
		message(key, null);
	}

	public static void message(String key, Object[] args) {
		Tr.info(tc, getString(key, args));
	}
}
