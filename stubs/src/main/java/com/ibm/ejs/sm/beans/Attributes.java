// Stand-in for the admin repository's attribute set: the attribute values of one repository object,
// copied into the request object a caller hands to RepositoryObject.getAttributes.
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.exception.AttributeDoesNotExistException;
import com.ibm.ejs.sm.exception.AttributeNotSetException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Attributes implements Serializable {

	public static final String name = "name";

	protected Hashtable values = new Hashtable();
	private Vector requested = new Vector();

	/**
	 * The JNDI name under which the repository home homeName of the admin domain of node nodeName
	 * is bound.
	 */
	public static String qualifyRepositoryHomeName(String nodeName, String homeName) {
		return nodeName + "/" + homeName;
	}

	/**
	 * Restricts the attributes filled in by getAttributes to the requested ones. With no request,
	 * all are filled in.
	 */
	public void request(String attr) throws AttributeDoesNotExistException {
		requested.addElement(attr);
	}

	void fill(Attributes from) {
		Enumeration e = from.values.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			if (requested.isEmpty() || requested.contains(key))
				values.put(key, from.values.get(key));
		}
	}

	protected Object get(String attr) throws AttributeNotSetException {
		Object value = values.get(attr);
		if (value == null)
			throw new AttributeNotSetException(attr);
		return value;
	}

	public String getName() throws AttributeNotSetException {
		return (String)get(name);
	}

	public void setName(String n) {
		values.put(name, n);
	}
}
