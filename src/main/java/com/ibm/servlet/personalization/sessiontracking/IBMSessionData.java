package com.ibm.servlet.personalization.sessiontracking;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpSession;

/**
 * Base of SessionData: maps the attribute methods of HttpSession onto the value methods, and keeps
 * the queue of requests waiting for this session (see IHttpSession.getLockList).
 */
public abstract class IBMSessionData implements HttpSession {

	private LinkedList lockList = new LinkedList();

	public Object getAttribute(String name) {
		return getValue(name);
	}

	public void setAttribute(String name, Object value) {
		putValue(name, value);
	}

	public void removeAttribute(String name) {
		removeValue(name);
	}

	/**
	 * The names getValueNames gives (which, for a database session, include the stored ones).
	 */
	public Enumeration getAttributeNames() {
		final String[] names = getValueNames();
		return new Enumeration() {
			int i = 0;

			public boolean hasMoreElements() {
				return names != null && i < names.length;
			}

			public Object nextElement() {
				if (!hasMoreElements())
					throw new NoSuchElementException();
				return names[i++];
			}
		};
	}

	public Object getLockObj() {
		return new Object();
	}

	public LinkedList getLockList() {
		return lockList;
	}

	public void retLockObj(Object lock) {
	}
}
