// Stand-in for the host's performance monitoring (PMI/EPM) API: groups and counters kept in memory.
package com.ibm.ejs.perf.epm;

import java.util.Hashtable;

/**
 * Finds or creates the named groups and counters. A second request for the same name under the
 * same group gets the existing object, so counts survive a restart of their user.
 */
public class Epm {

	private static Hashtable roots = new Hashtable();

	public static synchronized EpmGroup Group(String name) {
		EpmGroup g = (EpmGroup) roots.get(name);
		if (g == null) {
			g = new EpmGroup(null, name);
			roots.put(name, g);
		}
		return g;
	}

	public static EpmGroup Group(EpmGroup parent, String name) {
		synchronized (parent) {
			Object o = parent.get(name);
			if (o instanceof EpmGroup)
				return (EpmGroup) o;
			EpmGroup g = new EpmGroup(parent, name);
			parent.put(name, g);
			return g;
		}
	}

	public static EpmCounter Counter(EpmGroup group, String name) {
		synchronized (group) {
			Object o = group.get(name);
			return (o instanceof EpmCounter) ? (EpmCounter) o : (EpmCounter) group.put(name, new EpmCounter(name));
		}
	}

	public static EpmLoad Load(EpmGroup group, String name) {
		synchronized (group) {
			Object o = group.get(name);
			return (o instanceof EpmLoad) ? (EpmLoad) o : (EpmLoad) group.put(name, new EpmLoad(name));
		}
	}

	public static EpmRateCounter RateCounter(EpmGroup group, String name) {
		synchronized (group) {
			Object o = group.get(name);
			return (o instanceof EpmRateCounter) ? (EpmRateCounter) o : (EpmRateCounter) group.put(name, new EpmRateCounter(name));
		}
	}

	public static EpmStatData StatData(EpmGroup group, String name) {
		synchronized (group) {
			Object o = group.get(name);
			return (o instanceof EpmStatData) ? (EpmStatData) o : (EpmStatData) group.put(name, new EpmStatData(name));
		}
	}

	public static EpmAggregate Aggregate(EpmGroup group, String name) {
		synchronized (group) {
			Object o = group.get(name);
			return (o instanceof EpmAggregate) ? (EpmAggregate) o : (EpmAggregate) group.put(name, new EpmAggregate(name));
		}
	}
}
