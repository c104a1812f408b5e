// Stand-in for the host application server's runtime (com.ibm.ws.runtime.Server): the server's
// identity and its module listeners (kept; this server raises no module events). The server id
// is the system property "com.ibm.ws.runtime.serverId", or this process's id.
package com.ibm.ws.runtime;

import com.ibm.ejs.models.base.config.applicationserver.gen.ApplicationServerGen;
import com.ibm.ws.event.ModuleListener;

import java.util.Vector;

public class Server {

	private static Server instance = new Server();

	private ApplicationServerGen applicationServer = new ApplicationServerGen();
	private Vector moduleListeners = new Vector();

	private Server() {
		applicationServer.setId(System.getProperty("com.ibm.ws.runtime.serverId", String.valueOf(ProcessHandle.current().pid())));
	}

	public static Server getServerInstance() {
		return instance;
	}

	public Object getApplicationServer() {
		return applicationServer;
	}

	public void addModuleListener(ModuleListener listener) {
		if (!moduleListeners.contains(listener))
			moduleListeners.addElement(listener);
	}
}
