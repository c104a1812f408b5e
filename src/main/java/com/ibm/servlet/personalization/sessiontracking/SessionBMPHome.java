package com.ibm.servlet.personalization.sessiontracking;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * Home interface of the session entity bean (SessionBMPBean), found as "SessionBMPHome".
 */
public interface SessionBMPHome extends EJBHome {

	SessionBMP create(EJBSessionData ses, byte[] dataBuf) throws CreateException, RemoteException;

	SessionBMP findByPrimaryKey(String key) throws FinderException, RemoteException;
}
