// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.server.gen;

public class ServiceConfigGen {

	private Boolean enable = null;

	public boolean isSetEnable() {
		return enable != null;
	}

	public boolean isEnable() {
		return enable != null && enable.booleanValue();
	}

	public void setEnable(boolean enable) {
		this.enable = Boolean.valueOf(enable);
	}
}
