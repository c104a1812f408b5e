// Stand-in for the host's data replication service (DRS) application interface
// (com.ibm.ws.drs.DRSCacheApp): what an application joined to a replication domain (DRSInstance)
// is handed by the other members.
package com.ibm.ws.drs;

import java.io.Serializable;
import java.util.Properties;

public interface DRSCacheApp {

	public void initialize(Properties drsConfig);

	/**
	 * A message another member sent to the domain.
	 */
	public void receive(Serializable message);

	/**
	 * The answer to another member's request, or null when this member has none.
	 */
	public Serializable answer(Serializable request);
}
