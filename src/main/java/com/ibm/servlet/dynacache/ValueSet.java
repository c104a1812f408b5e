package com.ibm.servlet.dynacache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

/**
 * The entry ids that depend on one data id or template.
 */
public class ValueSet extends HashSet {

	public Enumeration elements() {
		return Collections.enumeration(new ArrayList(this));
	}
}
