// Stand-in for the host's performance monitoring (PMI/EPM) API: a level that goes up and down.
package com.ibm.ejs.perf.epm;

public class EpmLoad extends EpmCounter {

	EpmLoad(String name) {
		super(name);
	}

	public synchronized void increment(int n) {
		count += n;
	}
}
