// Stand-in for the admin repository's servlet home: the servlets of the in-memory repository.
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

public class ServletHome {

	private Vector servlets = new Vector();

	public Servlet create(String name, ServletGroup group, Vector uriNames) {
		Servlet servlet = new Servlet(name, group, uriNames);
		servlets.addElement(servlet);
		return servlet;
	}

	public Enumeration findAll(boolean cached) throws RemoteException {
		return ((Vector)servlets.clone()).elements();
	}
}
