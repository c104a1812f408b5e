// Stand-in for the admin repository's virtual host: a top-level object with its name and aliases.
package com.ibm.ejs.sm.beans;

public class VirtualHost extends RepositoryObject {

	public VirtualHost(String name, VirtualHostAttributes attributes) {
		super(name, null, attributes);
	}
}
