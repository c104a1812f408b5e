// Stand-in for the admin repository's object: in memory, each object knows its container, the
// objects it contains and its attributes. Its type is its class name plus "Bean".
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.exception.OpException;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;

public class RepositoryObject {

	private String name;
	private RepositoryObject container;
	private Attributes attributes;
	private Vector contained = new Vector();

	protected RepositoryObject(String name, RepositoryObject container, Attributes attributes) {
		this.name = name;
		this.container = container;
		this.attributes = attributes;
		attributes.setName(name);
		if (container != null)
			container.contained.addElement(this);
	}

	/**
	 * Fills in the attributes requested on the given object and returns it.
	 */
	public Attributes getAttributes(Attributes request) throws RemoteException, OpException {
		request.fill(attributes);
		return request;
	}

	/**
	 * A top-level object (a node or a virtual host) has no containing object.
	 */
	public RepositoryObject getContainingObject() throws RemoteException, ObjectNotFoundException {
		if (container == null)
			throw new ObjectNotFoundException("No containing object for " + getFullName());
		return container;
	}

	public Enumeration listContainedObjects(Type type) throws RemoteException {
		Vector list = new Vector();
		for (int i = 0; i < contained.size(); i++) {
			if (type.implClass.equals(contained.elementAt(i).getClass().getName() + "Bean"))
				list.addElement(contained.elementAt(i));
		}
		return list.elements();
	}

	public RepositoryObject lookupContainedObject(Type type, String objName) throws RemoteException, ObjectNotFoundException {
		Enumeration e = listContainedObjects(type);
		while (e.hasMoreElements()) {
			RepositoryObject obj = (RepositoryObject)e.nextElement();
			if (obj.name.equals(objName))
				return obj;
		}
		throw new ObjectNotFoundException(getFullName() + "/" + objName);
	}

	public String getFullName() {
		return ((container == null) ? "" : container.getFullName()) + "/" + name;
	}

	/**
	 * The in-memory repository has no models, so no object is a clone.
	 */
	public Relation getModelRelation() throws RemoteException {
		return null;
	}

	public Enumeration listRelatedObjects(Relation relation) throws RemoteException {
		return new Vector().elements();
	}
}
