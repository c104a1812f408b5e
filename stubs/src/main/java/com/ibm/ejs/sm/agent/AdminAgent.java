// Stand-in for a node's admin agent: the admin server running on that node, which holds its active
// objects by containment path and invokes their methods for other nodes and tools.
package com.ibm.ejs.sm.agent;

import com.ibm.ejs.sm.exception.OpException;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class AdminAgent {

	private Hashtable activeObjects = new Hashtable();

	public void registerActiveObject(ContainmentPath path, Object obj) {
		activeObjects.put(path.toString(), obj);
	}

	public Object invokeActiveObject(ContainmentPath path, String methodName, Object[] args) throws Exception {
		Object obj = activeObjects.get(path.toString());
		if (obj == null)
			throw new OpException("No active object " + path);
		int n = (args == null) ? 0 : args.length;
		Method[] methods = obj.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == n)
				return methods[i].invoke(obj, args);
		}
		throw new OpException("No method " + methodName + " on active object " + path);
	}
}
