// Stand-in for the admin repository's servlet engine, contained in an application server, with its
// transport attributes.
package com.ibm.ejs.sm.beans;

public class ServletEngine extends RepositoryObject {

	public ServletEngine(String name, EJBServer server, ServletEngineAttributes attributes) {
		super(name, server, attributes);
	}
}
