// Stand-in for the host server's module life-cycle event (com.ibm.ws.event.ModuleEvent).
package com.ibm.ws.event;

import com.ibm.ejs.models.base.config.applicationserver.ModuleRef;

public class ModuleEvent extends java.util.EventObject {

	private ModuleRef moduleRef;

	public ModuleEvent(ModuleRef moduleRef) {
		super(moduleRef);
		this.moduleRef = moduleRef;
	}

	public ModuleRef getModuleRef() {
		return moduleRef;
	}
}
