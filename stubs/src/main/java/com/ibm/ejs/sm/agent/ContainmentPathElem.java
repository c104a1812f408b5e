// Stand-in for the admin server's containment path element: one step ("type:name:...") in the path
// that names an active object inside a node's admin server.
package com.ibm.ejs.sm.agent;

public class ContainmentPathElem {

	private String elem;

	private ContainmentPathElem(String elem) {
		this.elem = elem;
	}

	public static ContainmentPathElem fromString(String elem) {
		return new ContainmentPathElem(elem);
	}

	public String toString() {
		return elem;
	}
}
