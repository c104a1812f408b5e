// Stand-in for the admin repository's node: a machine of the admin domain. Its admin agent is set
// only while an admin server runs for it.
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.exception.NodeNotActiveException;

import java.rmi.RemoteException;

public class Node extends LiveRepositoryObject {

	private AdminAgent adminAgent;

	public Node(String name) {
		super(name, null, new Attributes());
	}

	public AdminAgent getAdminAgent() throws RemoteException, NodeNotActiveException {
		if (adminAgent == null)
			throw new NodeNotActiveException(getFullName());
		return adminAgent;
	}

	public void setAdminAgent(AdminAgent agent) {
		adminAgent = agent;
	}
}
