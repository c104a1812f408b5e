package com.ibm.servlet.engine.invocation;

/**
 * Something that can serve one request. The data is the connection of the
 * request (an ISRPConnection).
 */
public interface InvocationTarget {
	public void handleInvocation(Object data);
}
