// Stand-in for the host's performance monitoring (PMI/EPM) API: a counter that only goes up.
package com.ibm.ejs.perf.epm;

public class EpmCounter {

	private String name;
	private String description;
	protected long count;

	EpmCounter(String name) {
		this.name = name;
	}

	public synchronized void increment() {
		count++;
	}

	public synchronized long getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String toString() {
		return name + "=" + getCount();
	}
}
