// Stand-in for the admin repository's relation between objects (e.g. clone to model). The in-memory
// repository holds no relations.
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.exception.RelationOpException;

import java.rmi.RemoteException;

import javax.ejb.ObjectNotFoundException;

public abstract class Relation {

	public abstract RepositoryObject traverse(RepositoryObject from, boolean cached) throws RemoteException, RelationOpException, ObjectNotFoundException;
}
