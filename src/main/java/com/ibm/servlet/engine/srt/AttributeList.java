package com.ibm.servlet.engine.srt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The attributes of a web group's servlet context. Setting a null value
 * removes the attribute.
 */
public class AttributeList {
	private Hashtable _attributes = new Hashtable();
	private WebGroup _webgroup;

	public AttributeList(WebGroup webgroup) {
		_webgroup = webgroup;
	}

	public Object getAttribute(String name) {
		return _attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return _attributes.keys();
	}

	public void removeAttribute(String name) {
		_attributes.remove(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			_attributes.remove(name);
		else
			_attributes.put(name, value);
	}
}
