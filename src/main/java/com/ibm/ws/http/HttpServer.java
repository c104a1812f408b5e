package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.engine.ServletEngine;
import com.ibm.servlet.engine.srp.SRPConnection;

import java.util.ArrayList;

/**
 * Serves the connections the HTTP transports accept: each one gets a worker thread that
 * reads its requests one after the other and hands each to the servlet engine. Connection
 * objects are pooled.
 */
public class HttpServer {
    private static TraceComponent tc = Tr.register(HttpServer.class.getName(), "HTTP_Transport");
    private ServletEngine engine;
    private ArrayList freeConnections = new ArrayList();
    /** The connections being served, ended by shutdown. */
    private java.util.HashSet activeConnections = new java.util.HashSet();
    private int workerCount;


    public HttpServer(ServletEngine engine) {
        this.engine = engine;
    }


    /** Takes a connection from the pool, or makes a new one. */
    public synchronized HttpConnection allocateConnection() {
        if (freeConnections.isEmpty())
            return new HttpConnection();
        return (HttpConnection) freeConnections.remove(freeConnections.size() - 1);
    }


    /** Closes the connection's socket and returns it to the pool. */
    public void freeConnection(HttpConnection connection) {
        connection.close();
        synchronized (this) {
            freeConnections.add(connection);
        }
    }


    /** Serves the connection on a worker thread of its own and returns at once. */
    public void handleConnection(final HttpConnection connection) {
        synchronized (this) {
            activeConnections.add(connection);
        }
        Thread worker = new Thread(new Runnable() {
            public void run() {
                serve(connection);
            }
        }, "HttpConnection-" + nextWorker());
        worker.setDaemon(true);
        worker.start();
    }


    private synchronized int nextWorker() {
        return ++workerCount;
    }


    /** Ends every served connection once its current request is answered. */
    public synchronized void shutdown() {
        for (java.util.Iterator i = activeConnections.iterator(); i.hasNext();)
            ((HttpConnection) i.next()).shutdownInput();
    }


    /** The keep-alive loop of one connection. */
    void serve(HttpConnection connection) {
        try {
            HttpResponse response = connection.getHttpResponse();
            while (connection.readRequest()) {
                response.start();
                try {
                    engine.dispatch(new SRPConnection(connection));
                } catch (Throwable t) {
                    Tr.error(tc, "failure dispatching request", t);
                    connection.setAllowKeepAlive(false);
                    try {
                        response.sendError(new HttpException(500));
                    } catch (IllegalStateException committed) {
                    }
                }
                response.finish(false);
                if (! connection.endRequest())
                    break;
            }
        } catch (Throwable t) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "connection ended: " + t);
        } finally {
            synchronized (this) {
                activeConnections.remove(connection);
            }
            freeConnection(connection);
        }
    }
}
