// Stand-in for the admin repository's node home: the nodes of the in-memory repository.
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;

public class NodeHome {

	private Vector nodes = new Vector();

	public Node create(String name) {
		Node node = new Node(name);
		nodes.addElement(node);
		return node;
	}

	public Node findByName(String name, boolean cached) throws RemoteException, ObjectNotFoundException {
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node)nodes.elementAt(i);
			if (node.getFullName().equals("/" + name))
				return node;
		}
		throw new ObjectNotFoundException("Node " + name);
	}

	public Enumeration findAll(boolean cached) throws RemoteException {
		return ((Vector)nodes.clone()).elements();
	}
}
