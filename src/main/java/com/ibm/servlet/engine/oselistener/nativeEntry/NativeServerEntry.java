package com.ibm.servlet.engine.oselistener.nativeEntry;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.engine.ServletEngine;
import com.ibm.servlet.engine.oselistener.api.ServerEntry;
import com.ibm.servlet.engine.srp.SRPConnection;
import com.ibm.servlet.objectpool.ObjectPool;

/**
 * The engine's end of the web server plug-in link: loads the plug-in's native library, and for each
 * request the plug-in hands over takes a pooled NativeServerConnection, inits it with the plug-in's
 * pointers and passes it to the engine's dispatch through the SRP adapter.
 */
public class NativeServerEntry implements ServerEntry
{
	private static final TraceComponent tc = Tr.register(NativeServerEntry.class.getName(), "Servlet_Transport");

	private final ServletEngine engine;
	private final boolean threadSafe;
	private final ObjectPool connections;

	public NativeServerEntry(ServletEngine engine, String library, boolean threadSafe, int poolSize)
	{
		System.loadLibrary(library);
		this.engine = engine;
		this.threadSafe = threadSafe;
		connections = new ObjectPool(NativeServerConnection.class, poolSize);
	}

	public boolean isThreadSafe()
	{
		return threadSafe;
	}

	/**
	 * One request from the plug-in: servicePtr names the plug-in's connection, servletPtr its servlet
	 * information (0 when the request is not a servlet invoke).
	 */
	public void service(long servicePtr, long servletPtr, long logger, int version, String method, String uri)
	{
		if (tc.isEntryEnabled()) Tr.entry(tc, "service", uri);
		NativeServerConnection conn = (NativeServerConnection) connections.getObjectFromPool();
		try {
			conn.init(this, servicePtr, servletPtr, logger, version, method, uri);
			engine.dispatch(new SRPConnection(conn));
		} finally {
			connections.returnObjectToPool(conn);
		}
		if (tc.isEntryEnabled()) Tr.exit(tc, "service");
	}
}
