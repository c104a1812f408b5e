package com.ibm.servlet.jsp.http;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Local messages of the page-compile classes: the text of a key comes from the LocalStrings
 * bundle of the class's package, or the default given, and is formatted with the arguments.
 */
public class JspStringManagerImpl
{
	private ResourceBundle bundle;

	public JspStringManagerImpl(Class c) {
		String name = c.getName();
		try {
			bundle = ResourceBundle.getBundle(name.substring(0, name.lastIndexOf('.') + 1) + "LocalStrings");
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}

	public String getLocalString(String key, String defaultString, Object[] args) {
		String text = defaultString;
		try {
			if (bundle != null)
				text = bundle.getString(key);
		} catch (MissingResourceException e) {
			// the default stands
		}
		return args == null ? text : MessageFormat.format(text, args);
	}
}
