// Stand-in for the admin server's managed-server runtime. getInstance() is null unless the process is
// run by the (stand-in) admin server.
package com.ibm.ejs.sm.server;

import com.ibm.ejs.sm.beans.Attributes;

public class ManagedServer {

	static ManagedServer instance;

	private String nodeName;

	ManagedServer(String nodeName) {
		this.nodeName = nodeName;
	}

	public static ManagedServer getInstance() {
		return instance;
	}

	public String getNodeName() {
		return nodeName;
	}

	/**
	 * Repository homes are bound under the name of the domain's primary node, which is this node
	 * unless com.ibm.ejs.sm.adminServer.primaryNode names another.
	 */
	public String qualifyRepositoryHomeName(String homeName) {
		return Attributes.qualifyRepositoryHomeName(System.getProperty("com.ibm.ejs.sm.adminServer.primaryNode", nodeName), homeName);
	}
}
