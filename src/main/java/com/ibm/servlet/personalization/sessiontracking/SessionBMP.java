/*
 * Remote calls on the session entity bean: reads of its stored creation time, timeout, user,
 * listener count, application and bytes, an update from a session and a buffer, and a row lock.
 */
package com.ibm.servlet.personalization.sessiontracking;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the session entity bean (SessionBMPBean).
 */
public interface SessionBMP extends EJBObject {

	long getCreationTime() throws RemoteException;

	byte[] getfillAppData() throws RemoteException;

	int getMaxInactiveInterval() throws RemoteException;

	void update(EJBSessionData ses, byte[] dataBuf) throws RemoteException;

	String getUserName() throws RemoteException;

	short getListenerCount() throws RemoteException;

	String getAppName() throws RemoteException;

	void lockTheRow() throws RemoteException;
}
