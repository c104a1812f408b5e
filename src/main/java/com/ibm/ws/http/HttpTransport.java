package com.ibm.ws.http;

import com.ibm.ejs.models.base.config.applicationserver.HTTPTransport;
import com.ibm.ejs.models.base.config.applicationserver.Transport;
import com.ibm.ejs.models.base.config.security.SecureSocketLayer;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.util.DebugServerSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

public class HttpTransport implements Runnable {
    /** initialization property target */
    public static final String HOST = "Host";
    /** initialization property target */
    public static final String PORT = "Port";
    /** initialization property target */
    public static final String MAX_CONNECT_BACKLOG = "MaxConnectBacklog";
    /** initialization property target */
    public static final String TCP_NO_DELAY = "TcpNoDelay";
    /** initialization property target */
    public static final String SOCKET_TRACE = "SocketTrace";


    private static TraceComponent tc = Tr.register(HttpTransport.class.getName(), "HTTP_Transport");
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private HttpServer httpServer = null;
    // Transport initialization properties
    private String host = null;
    private int port = -1;
    /**
     * Default listen backlog passed to the server socket.
     */
    private int maxBacklog = 511;
    private boolean tcpNoDelay = true;
    private boolean doSocketTrace = false;
    private ServerSocket serverSocket;
    private volatile boolean alive;
    private String scheme = HTTP;
    private boolean isSecure = false;
    // Accept thread
    private Thread acceptThread = null;


    /**
     * Transport connection setup.
     */
    public void initialize(HttpServer httpServer, Transport transport)
        throws Exception
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initialize");

        this.httpServer = httpServer;
        alive = true;

        // Compute the host address.
        InetAddress address = null;
        // A null, empty or "*" host leaves the address null, so the socket binds to all local
        // addresses.
        if (host != null && host.length() != 0 && ! host.equals("*"))
            address = InetAddress.getByName(host);

        // Create the server socket.
        HTTPTransport httpTransport = (HTTPTransport) transport;
        if (httpTransport.isSslEnabled()) {
            scheme = HTTPS;
            isSecure = true;
            SecureSocketLayer ssl = httpTransport.getSsl();
            // -1 means no port was configured. The default is stored back, so getPort reports the
            // port actually used.
            if (port == -1)
                port = 443;
            ServerSocketFactory factory = new HttpSSLServerSocketFactory(ssl);
            serverSocket = factory.createServerSocket(port, maxBacklog, address);
        } else {
            if (port == -1)
                port = 80;
            if (doSocketTrace)
                serverSocket = new DebugServerSocket(port, maxBacklog, address);
            else
                serverSocket = new ServerSocket(port, maxBacklog, address);
        }


        // Start the server.
        acceptThread = new Thread(this, serverSocket.toString());
        acceptThread.start();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "initialize");
    }


    /**
     * Transport connection takedown.  The caller waits up to ten seconds
     * for the accept thread to quit.
     */
    public void shutdown(boolean force) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "shutdown");

        // Cleared first, so the accept loop stops once accept returns.
        alive = false;
        try {
            // Throw a connection at ourself just to kill the acceptor.
            try {
                // The self-connection unblocks accept(); the loop sees alive false, closes the
                // socket and exits. If connecting fails, the thread is interrupted instead.
                new Socket(serverSocket.getInetAddress().isAnyLocalAddress() ? InetAddress.getByName("localhost") : serverSocket.getInetAddress(), serverSocket.getLocalPort()).close();
            } catch (Exception ex) {
                acceptThread.interrupt();
            }

            // Wait up to ten seconds for the server thread to quit.
            acceptThread.join(10 * 1000);
        } catch (InterruptedException ex) {
            Tr.error(tc, "shutdown", ex);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "shutdown");
    }


    /**
     * Returns TRUE if this transport is alive.
     *
     * @return True if the transport was initialized and not shutdown yet.
     */
    public boolean isAlive() {
        return alive;
    }


    /**
     * Main HTTP accept thread.
     */
    public void run() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "run");

        while (alive) {
            // While this transport is running, we accept connections.
            Socket socket = null;
            try {
                socket = serverSocket.accept();
            } catch (IOException ex) {
                // Accept errors are logged only while running; after shutdown they are expected.
                if (alive)
                    Tr.error(tc, "server socket accept failure: " + ex.getMessage());
            }

            // If the transport is alive, then attempt to handle the
            // connection.  Otherwise close the socket.
            if (alive && socket != null) {
                HttpConnection connection = null;
                try {
                    connection = httpServer.allocateConnection();
                    connection.init(this, socket);
                    httpServer.handleConnection(connection);
                } catch (Throwable ex) {
                    // Returns the connection to the server if init or handling throws.
                    if (connection != null )
                        httpServer.freeConnection(connection);
                    Tr.error(tc, "failure handling connection: " + ex.getMessage());
                }
            } else if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The server is terminating, so close out the server socket.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                Tr.error(tc, "error closing server socket: " + ex.getMessage());
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "run");
    }


    /**
     * Returns true if this transport is secured.
     */
    public boolean isSecure() {
        return isSecure;
    }


    /**
     * Returns "http" or "https".
     */
    public String getScheme() {
        return scheme;
    }


    /** returns the HTTP Server this Transport is started under */
    public HttpServer getHttpServer() {
        return httpServer;
    }
    public void setHttpServer(HttpServer httpServer) {
        this.httpServer = httpServer;
    }


    /**
     * Initialization property hostname
     */
    public String getHost() {
        return host;
    }
    public void setHost(String value) {
        host = value;
    }


    /**
     * Returns the port number to which this transport is listening.
     */
    public int getPort() {
        return port;
    }
    public void setPort(String value) {
        // Throws NumberFormatException for non-numeric text. It only takes effect if called before
        // initialize.
        port = Integer.parseInt(value);
    }


    /**
     * Initialization property maxBacklog
     */
    public int getMaxBacklog() {
        return maxBacklog;
    }
    public void setMaxBacklog(String value) {
        maxBacklog = Integer.parseInt(value);
    }

    /**
     * Initialization property tcpNoDelay
     */
    public boolean getTcpNoDelay() {
        return tcpNoDelay;
    }
    public void setTcpNoDelay(String value) {
        tcpNoDelay = getBooleanValue(TCP_NO_DELAY, value, true);
    }

    /**
     * Initialization property doSocketTrace
     */
    public boolean getSocketTrace() {
        return doSocketTrace;
    }
    public void setSocketTrace(String val) {
        doSocketTrace = getBooleanValue(SOCKET_TRACE, val, false);
    }

    private boolean getBooleanValue(String propName, String val, boolean defValue) {
        boolean val2;

        // Case-insensitive. Any other text falls back to the default with a warning, and a null
        // value throws NullPointerException.
        if (val.equalsIgnoreCase("true")) {
            val2 = true;
            Tr.debug(tc, propName + " set to true");
        } else if (val.equalsIgnoreCase("false")) {
            val2 = false;
            Tr.debug(tc, propName + " set to false");
        } else {
            val2 = defValue;
            Tr.warning(tc, "invalid value for " + propName + ": '" + val + "'; setting to " + defValue);
        }

        return val2;
    }
}
