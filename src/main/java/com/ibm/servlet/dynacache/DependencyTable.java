package com.ibm.servlet.dynacache;

import java.util.HashMap;

/**
 * Maps a data id or template to the ids of the entries that depend on it.
 */
public class DependencyTable {

	private HashMap table;

	public DependencyTable(int initialCapacity) {
		table = new HashMap(initialCapacity);
	}

	public synchronized void add(String dependency, String entryId) {
		ValueSet vs = (ValueSet) table.get(dependency);
		if (vs == null) {
			vs = new ValueSet();
			table.put(dependency, vs);
		}
		vs.add(entryId);
	}

	public synchronized ValueSet removeDependency(String dependency) {
		return (ValueSet) table.remove(dependency);
	}

	public synchronized void removeEntry(String dependency, String entryId) {
		ValueSet vs = (ValueSet) table.get(dependency);
		if (vs == null)
			return;
		vs.remove(entryId);
		if (vs.isEmpty())
			table.remove(dependency);
	}
}
