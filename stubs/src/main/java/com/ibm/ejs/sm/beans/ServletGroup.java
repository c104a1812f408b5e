// Stand-in for the admin repository's servlet group (web application), contained in a servlet
// engine: its URI path and its virtual host.
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

public class ServletGroup extends RepositoryObject {

	private String uriPath;
	private VirtualHost virtualHost;

	public ServletGroup(String name, ServletEngine engine, String uriPath, VirtualHost virtualHost) {
		super(name, engine, new Attributes());
		this.uriPath = uriPath;
		this.virtualHost = virtualHost;
	}

	public String getURIPath() throws RemoteException {
		return uriPath;
	}

	public VirtualHost getVirtualHost() throws RemoteException {
		return virtualHost;
	}
}
