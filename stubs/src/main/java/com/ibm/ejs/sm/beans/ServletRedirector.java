// Stand-in for the admin repository's servlet redirector (routes requests to servlets on other nodes).
// The in-memory repository holds no redirectors.
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

public abstract class ServletRedirector extends RepositoryObject {

	protected ServletRedirector(String name, RepositoryObject container, ServletRedirectorAttributes attributes) {
		super(name, container, attributes);
	}

	public abstract boolean isEnabled() throws RemoteException;
}
