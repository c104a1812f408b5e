// Stand-in for the host server's module life-cycle listener (com.ibm.ws.event.ModuleListener).
package com.ibm.ws.event;

public interface ModuleListener extends java.util.EventListener {

	public void moduleStarting(ModuleEvent event);

	public void moduleStarted(ModuleEvent event);

	public void moduleStopping(ModuleEvent event);

	public void moduleStopped(ModuleEvent event);
}
