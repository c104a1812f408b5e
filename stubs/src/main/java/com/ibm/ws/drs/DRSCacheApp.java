// Stand-in for the host's data replication service (DRS) application interface
// (com.ibm.ws.drs.DRSCacheApp). The replication service itself is not available here.
package com.ibm.ws.drs;

import java.util.Properties;

public interface DRSCacheApp {

	public void initialize(Properties drsConfig);
}
