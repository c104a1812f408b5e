// Stand-in for the admin repository's servlet, contained in a servlet group: its URI names, each
// "[virtual host]/path".
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;
import java.util.Vector;

public class Servlet extends RepositoryObject {

	private Vector uriNames;

	Servlet(String name, ServletGroup group, Vector uriNames) {
		super(name, group, new Attributes());
		this.uriNames = uriNames;
	}

	public Vector getURINames() throws RemoteException {
		return uriNames;
	}
}
