/*
 * Copies each string property onto the bean's writable property of the same name, parsing the text
 * with the editor registered for that property type; any failure ends the call as an IOException.
 */
package com.ibm.servlet.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Sets bean properties from string values, converted through the JavaBeans property editors.
 */
public class BeansUtil
{
	public static void setProperties(Object bean, Properties props) throws IOException {
		if (props == null)
			return;
		try {
			PropertyDescriptor[] pds = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				PropertyDescriptor pd = null;
				// If several descriptors match, the last writable one wins; a read-only or unknown
				// name aborts the whole call, leaving earlier properties already set.
				for (int i = 0; i < pds.length; i++)
					if (pds[i].getName().equals(name) && pds[i].getWriteMethod() != null)
						pd = pds[i];
				if (pd == null)
					throw new IOException("No writable property " + name + " on " + bean.getClass().getName());
				PropertyEditor editor = PropertyEditorManager.findEditor(pd.getPropertyType());
				if (editor == null)
					throw new IOException("No property editor for " + name + " of type " + pd.getPropertyType().getName());
				// For an int property the text "42" becomes an Integer, which invoke unwraps for
				// the setter.
				editor.setAsText(props.getProperty(name));
				pd.getWriteMethod().invoke(bean, new Object[] { editor.getValue() });
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception ex) {
			// Other failures, such as unparsable text or a throwing setter, are wrapped with the
			// cause attached.
			IOException ioe = new IOException("Failed to set bean properties: " + ex);
			ioe.initCause(ex);
			throw ioe;
		}
	}
}
