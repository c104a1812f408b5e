package com.ibm.servlet.engine.webapp;

import java.util.EventObject;

/**
 * Sent when the servlet behind a ServletReference is unloaded.
 */
public class ServletReferenceEvent extends EventObject {

	public ServletReferenceEvent(Object source) {
		super(source);
	}
}
