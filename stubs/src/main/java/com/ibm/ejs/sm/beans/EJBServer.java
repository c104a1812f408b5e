// Stand-in for the admin repository's application server (EJB server), contained in a node.
package com.ibm.ejs.sm.beans;

public class EJBServer extends RepositoryObject {

	public EJBServer(String name, Node node) {
		super(name, node, new Attributes());
	}
}
