// Stand-in for the host's data replication service (DRS): the remote face of one member of a
// replication domain (see DRSInstance).
package com.ibm.ws.drs;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DRSMember extends Remote {

	public void deliver(Serializable message) throws RemoteException;

	public Serializable request(Serializable request) throws RemoteException;
}
