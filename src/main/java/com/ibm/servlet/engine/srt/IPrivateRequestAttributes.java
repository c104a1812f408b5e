package com.ibm.servlet.engine.srt;

import java.util.Enumeration;

/**
 * Request attributes kept for the engine and not shown to servlets.
 */
public interface IPrivateRequestAttributes {
	public Object getPrivateAttribute(String name);

	public Enumeration getPrivateAttributeNames();

	public void setPrivateAttribute(String name, Object value);
}
