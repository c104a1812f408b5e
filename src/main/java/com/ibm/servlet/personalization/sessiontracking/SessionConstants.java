package com.ibm.servlet.personalization.sessiontracking;

/**
 * Names of the HttpSession methods that get performance counters, in the order of the counter
 * slots of SessionTrackingEPMServerData.
 */
public class SessionConstants {

	public static final String[] httpSessionMethodNames = {
		"getCreationTime",
		"getId",
		"getLastAccessedTime",
		"getMaxInactiveInterval",
		"getSessionContext",
		"getValue",
		"getValueNames",
		"invalidate",
		"isNew",
		"putValue",
		"removeValue",
		"setMaxInactiveInterval",
		"sync"
	};
}
