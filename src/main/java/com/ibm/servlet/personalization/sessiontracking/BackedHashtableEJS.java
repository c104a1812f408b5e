/*
 * Hands out session wrapper objects for the EJS variant of the backed session table, drawing them
 * from an object pool. The constructor sizes the pool from the in-memory size parameter and fills
 * it with new DatabaseSessionDataEJS instances. getSessionWrapper takes a wrapper from that pool,
 * builds a new one if the pool gives nothing, and sets the session id on it.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.servlet.objectpool.ObjectPool;

public class BackedHashtableEJS extends BackedHashtable {

	ObjectPool pool;

	// -----------------------------------------------------------------------
	// Method: BackedHashtableEJS.getSessionWrapper
	// create and return a wrapper-data object to be used for this session
	// ----------------------------------------------------------------------- 
	DatabaseSessionData getSessionWrapper(String sessId) {

		DatabaseSessionDataEJS retData = null;
		try {
			// A pool failure is only printed. retData stays null, so the check below builds a new
			// wrapper instead.
			retData = (DatabaseSessionDataEJS) pool.getObjectFromPool();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		if (retData == null)
			retData = new DatabaseSessionDataEJS();
		retData.setId(sessId);
		return retData;
	}
	private static Class databaseSessionDataEJSClass = null;
	static Class loadClass(String str) {
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
	// -----------------------------------------------------------------------
	// Method: BackedHashtableEJS
	// constructor - prefill the object pool with session wrappers for this
	// BackedHashtableEJS object
	// -----------------------------------------------------------------------

	public BackedHashtableEJS(SessionContext sDC, SessionContextParameters sCP) {
		super((DatabaseSessionContext) sDC, sCP);

		int intVal;
		try {
			intVal = sCP.getInMemorySize();
		} catch (Exception e) {
			e.printStackTrace();
			// This fallback pool size is used when the parameter cannot be read, and it also sets
			// how many wrappers are prefilled.
			intVal = 1000;
		}

		// The class object is loaded on first use and kept in the static field, so later
		// constructors reuse it. loadClass turns a missing class into NoClassDefFoundError.
		pool =
			new ObjectPool(
				(databaseSessionDataEJSClass != null
					? databaseSessionDataEJSClass
					: (databaseSessionDataEJSClass =
						loadClass("com.ibm.servlet.personalization.sessiontracking.DatabaseSessionDataEJS"))),
				intVal);
		for (int ii = 0; ii < intVal; ii++) {

			DatabaseSessionDataEJS retData = new DatabaseSessionDataEJS();
			pool.returnObjectToPool(retData);

		}
	}

}
