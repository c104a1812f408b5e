// Stand-in for the host's SSL server socket factory: builds a JSSE SSLContext from the key
// store and trust store of the subclass's SSLConfig and makes its server sockets (client
// certificates required when the config asks for client authentication).
package com.ibm.ws.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the JSSE factory once, under the instance lock, on the first createServerSocket call and
 * keeps it, so later changes to the config are not seen, except client authentication, which
 * configure reads for every socket. The key store is required, or an IOException is thrown.
 * Without a trust store, null trust managers make JSSE use its default trust. Cipher suite lists
 * come from the JVM's default factory, not from the built context.
 */
public abstract class SSLServerSocketFactory extends javax.net.ssl.SSLServerSocketFactory {
    private javax.net.ssl.SSLServerSocketFactory factory;


    public abstract SSLConfig getConfig();


    /** The JSSE factory for the config, built on first use. */
    private synchronized javax.net.ssl.SSLServerSocketFactory getFactory() throws IOException {
        if (factory == null) {
            SSLConfig config = getConfig();
            String keyFile = config.getProperty(SSLConfig.KEY_STORE);
            if (keyFile == null)
                throw new IOException("SSL: no key store configured");
            char[] keyPassword = password(config.getProperty(SSLConfig.KEY_STORE_PASSWORD));
            try {
                KeyStore keys = load("key", keyFile, config.getProperty(SSLConfig.KEY_STORE_TYPE), keyPassword);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, keyPassword);

                TrustManager[] trust = null;
                String trustFile = config.getProperty(SSLConfig.TRUST_STORE);
                if (trustFile != null) {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(load("trust", trustFile, config.getProperty(SSLConfig.TRUST_STORE_TYPE),
                                  password(config.getProperty(SSLConfig.TRUST_STORE_PASSWORD))));
                    trust = tmf.getTrustManagers();
                }

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), trust, null);
                factory = context.getServerSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException("SSL: cannot use key store " + keyFile + ": " + e.getMessage(), e);
            }
        }
        return factory;
    }


    private static char[] password(String value) {
        return value == null ? null : value.toCharArray();
    }


    private static KeyStore load(String what, String file, String type, char[] password)
        throws IOException, GeneralSecurityException
    {
        KeyStore store = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            store.load(in, password);
        } catch (IOException e) {
            throw new IOException("SSL: cannot open " + what + " store " + file
                                  + " (wrong file, type or password?): " + e.getMessage(), e);
        } finally {
            if (in != null)
                in.close();
        }
        return store;
    }


    private ServerSocket configure(ServerSocket socket) {
        if (getConfig().getClientAuthentication())
            ((SSLServerSocket) socket).setNeedClientAuth(true);
        return socket;
    }


    public ServerSocket createServerSocket() throws IOException {
        return configure(getFactory().createServerSocket());
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return configure(getFactory().createServerSocket(port));
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return configure(getFactory().createServerSocket(port, backlog));
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return configure(getFactory().createServerSocket(port, backlog, address));
    }


    public String[] getDefaultCipherSuites() {
        return ((javax.net.ssl.SSLServerSocketFactory) javax.net.ssl.SSLServerSocketFactory.getDefault()).getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return ((javax.net.ssl.SSLServerSocketFactory) javax.net.ssl.SSLServerSocketFactory.getDefault()).getSupportedCipherSuites();
    }
}
