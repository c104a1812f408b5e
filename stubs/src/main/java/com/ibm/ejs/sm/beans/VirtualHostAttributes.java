// Stand-in for the admin repository's virtual host attributes: the host name and its aliases
// ("host:port").
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.exception.AttributeNotSetException;

import java.util.Vector;

public class VirtualHostAttributes extends Attributes {

	public Vector getAliasList() throws AttributeNotSetException {
		return (Vector)get("aliasList");
	}

	public void setAliasList(Vector aliases) {
		values.put("aliasList", aliases);
	}
}
