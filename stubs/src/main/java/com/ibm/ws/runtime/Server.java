// Stand-in for the host application server's runtime (com.ibm.ws.runtime.Server): the server's
// identity and its module listeners. The server id is the system property
// "com.ibm.ws.runtime.serverId", or this process's id.
package com.ibm.ws.runtime;

import com.ibm.ejs.models.base.config.applicationserver.ModuleRef;
import com.ibm.ejs.models.base.config.applicationserver.gen.ApplicationServerGen;
import com.ibm.ws.event.ModuleEvent;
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

	public void removeModuleListener(ModuleListener listener) {
		moduleListeners.removeElement(listener);
	}

	/**
	 * Tells the listeners a module is starting (true) or stopping (false).
	 */
	public void fireModuleEvent(ModuleRef module, boolean starting) {
		ModuleEvent event = new ModuleEvent(module);
		for (int i = 0; i < moduleListeners.size(); i++) {
			ModuleListener l = (ModuleListener) moduleListeners.elementAt(i);
			if (starting) {
				l.moduleStarting(event);
				l.moduleStarted(event);
			} else {
				l.moduleStopping(event);
				l.moduleStopped(event);
			}
		}
	}
}
