// Stand-in for the admin server's containment path: the '/'-joined elements that name an active
// object inside a node's admin server.
package com.ibm.ejs.sm.agent;

import java.util.Vector;

public class ContainmentPath {

	private Vector elems = new Vector();

	public ContainmentPath() {
	}

	public ContainmentPath(ContainmentPath path) {
		elems.addAll(path.elems);
	}

	public void addElement(ContainmentPathElem elem) {
		elems.addElement(elem);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < elems.size(); i++)
			sb.append('/').append(elems.elementAt(i));
		return sb.toString();
	}
}
