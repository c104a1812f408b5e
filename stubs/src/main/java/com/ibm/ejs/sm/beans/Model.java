// Stand-in for the admin repository's model (the template a set of clones is made from). The
// in-memory repository holds no models.
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;
import java.util.Enumeration;

public abstract class Model extends RepositoryObject {

	protected Model(String name, RepositoryObject container, Attributes attributes) {
		super(name, container, attributes);
	}

	public abstract Enumeration listClones() throws RemoteException;
}
