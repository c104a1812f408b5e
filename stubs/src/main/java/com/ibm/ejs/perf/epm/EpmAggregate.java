// Stand-in for the host's performance monitoring (PMI/EPM) API: the sum of several counters.
package com.ibm.ejs.perf.epm;

import java.util.Vector;

public class EpmAggregate extends EpmCounter {

	private Vector parts = new Vector();

	EpmAggregate(String name) {
		super(name);
	}

	public void add(EpmCounter part) {
		if (!parts.contains(part))
			parts.addElement(part);
	}

	public synchronized long getCount() {
		long sum = count;
		for (int i = 0; i < parts.size(); i++)
			sum += ((EpmCounter) parts.elementAt(i)).getCount();
		return sum;
	}
}
