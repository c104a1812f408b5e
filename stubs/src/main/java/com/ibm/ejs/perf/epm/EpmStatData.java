// Stand-in for the host's performance monitoring (PMI/EPM) API: samples with their total, minimum
// and maximum.
package com.ibm.ejs.perf.epm;

public class EpmStatData extends EpmCounter {

	private long total;
	private long min;
	private long max;

	EpmStatData(String name) {
		super(name);
	}

	public synchronized void set(long value) {
		if (count == 0 || value < min)
			min = value;
		if (count == 0 || value > max)
			max = value;
		count++;
		total += value;
	}

	public synchronized long getTotal() {
		return total;
	}

	public synchronized long getMin() {
		return min;
	}

	public synchronized long getMax() {
		return max;
	}

	public synchronized double getMean() {
		return (count == 0) ? 0 : (double) total / count;
	}
}
