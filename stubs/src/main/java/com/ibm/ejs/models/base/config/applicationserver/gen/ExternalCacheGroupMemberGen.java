// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.applicationserver.gen;

public class ExternalCacheGroupMemberGen {

	private String address = null;
	private String adapterBeanName = null;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAdapterBeanName() {
		return adapterBeanName;
	}

	public void setAdapterBeanName(String adapterBeanName) {
		this.adapterBeanName = adapterBeanName;
	}
}
