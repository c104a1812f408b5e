// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.applicationserver.gen;

public class ApplicationServerGen {

	private Object id = null;

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}
}
