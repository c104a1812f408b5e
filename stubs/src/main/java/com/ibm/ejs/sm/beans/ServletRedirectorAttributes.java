// Stand-in for the admin repository's servlet redirector attributes: transport type (0 = the plug-in link),
// transport port and transport attributes (linkType, and optionally queueName and cloneIndex).
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.exception.AttributeNotSetException;

import java.util.Hashtable;

public class ServletRedirectorAttributes extends Attributes {

	public int getTransportType() throws AttributeNotSetException {
		return ((Integer)get("transportType")).intValue();
	}

	public int getTransportPort() throws AttributeNotSetException {
		return ((Integer)get("transportPort")).intValue();
	}

	public Hashtable getTransportAttributes() throws AttributeNotSetException {
		return (Hashtable)get("transportAttributes");
	}

	public void setTransportType(int type) {
		values.put("transportType", Integer.valueOf(type));
	}

	public void setTransportPort(int port) {
		values.put("transportPort", Integer.valueOf(port));
	}

	public void setTransportAttributes(Hashtable attrs) {
		values.put("transportAttributes", attrs);
	}
}
