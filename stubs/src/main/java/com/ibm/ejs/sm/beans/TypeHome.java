// Stand-in for the admin repository's type home. In the in-memory repository each object's type is
// its class name plus "Bean", so a type is found for any implementation class name.
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

public class TypeHome {

	public Type findByImplClass(String implClass, boolean cached) throws RemoteException {
		return new Type(implClass);
	}
}
