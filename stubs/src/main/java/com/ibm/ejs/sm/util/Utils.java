// Stand-in for the admin server's utilities: suspending and resuming the caller's transaction around
// calls to active objects. The stand-in admin server runs no transactions, so there is none to suspend.
package com.ibm.ejs.sm.util;

import org.omg.CosTransactions.Control;

public class Utils {

	public static Control activeObjectInvocationPrologue() {
		return null;
	}

	public static void activeObjectInvocationEpilogue(Control control) {
	}
}
