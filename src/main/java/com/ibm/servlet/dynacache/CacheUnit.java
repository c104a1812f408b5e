/*
 * Every operation takes the calling unit as originator, so that a receiver knows where a call came
 * from; the sprayer uses it to avoid sending a batch back to its sender. As a Remote interface,
 * each method declares RemoteException.
 */
package com.ibm.servlet.dynacache;

import com.ibm.websphere.command.CacheableCommand;
import com.ibm.websphere.command.CommandException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * The remote (RMI-IIOP) face of one server's cache unit.
 */
public interface CacheUnit extends Remote {

	/**
	 * The two invalidation vectors and the entry list travel together as one batch.
	 */
	public void batchUpdate(Vector invalidationIds, Vector invalidationTemplates, Vector entryList, CacheUnit originator) throws RemoteException;

	public CacheableCommand getCommand(CacheableCommand command) throws CommandException, RemoteException;

	public CacheEntry getEntry(String id, CacheUnit originator) throws RemoteException;

	public void itsUncacheable(String id, CacheUnit originator) throws RemoteException;

	public void setEntry(CacheEntry cacheEntry, CacheUnit originator) throws RemoteException;

	public void setExternalCacheFragment(ExternalCacheFragment externalCacheFragment, CacheUnit originator) throws RemoteException;

	public void registerCacheUnit(String remoteCacheUnit) throws RemoteException;

	public void addExternalCacheAdapter(String externalCacheGroupName, String address, String externalCacheAdapterBeanName) throws RemoteException;

	public void removeExternalCacheAdapter(String externalCacheGroupName, String address) throws RemoteException;

	/**
	 * Lets one unit check whether another can still be reached.
	 */
	public boolean ping(String callerCacheUnit) throws RemoteException;
}
