// Stand-in for the admin repository's live object: one that has a running counterpart in an admin
// server, reached through its containment path.
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.agent.ContainmentPathElem;

import java.rmi.RemoteException;

public class LiveRepositoryObject extends RepositoryObject {

	protected LiveRepositoryObject(String name, RepositoryObject container, Attributes attributes) {
		super(name, container, attributes);
	}

	public ContainmentPath getActiveObjectContainmentPath() throws RemoteException {
		ContainmentPath path = new ContainmentPath();
		String cls = getClass().getName();
		path.addElement(ContainmentPathElem.fromString("Active" + cls.substring(cls.lastIndexOf('.') + 1) + ":" + getFullName()));
		return path;
	}
}
