// Stand-in for the host's performance monitoring (PMI/EPM) API: a counter with its rate per second.
package com.ibm.ejs.perf.epm;

public class EpmRateCounter extends EpmCounter {

	private long start = System.currentTimeMillis();

	EpmRateCounter(String name) {
		super(name);
	}

	public synchronized double getRate() {
		long ms = System.currentTimeMillis() - start;
		return (ms <= 0) ? 0 : (count * 1000.0) / ms;
	}
}
