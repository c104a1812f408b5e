/*
 * Builds an SSL configuration for the transport's server sockets, starting from the default server
 * settings and then applying either a property set or a secure socket layer model; callers read
 * the result through getConfig.
 */
package com.ibm.ws.http;

import com.ibm.ejs.models.base.config.security.SecureSocketLayer;
import com.ibm.ws.ssl.SSLConfig;
import com.ibm.ws.ssl.SSLServerSocketFactory;

import java.util.Properties;

import javax.net.ServerSocketFactory;

/** Provides access to a secure server socket factory for WebSphere. */
public class HttpSSLServerSocketFactory extends SSLServerSocketFactory {
    /**
     * Set once in either constructor and never replaced afterwards.
     */
    private final SSLConfig config;


    public HttpSSLServerSocketFactory(Properties props) {
        config = new SSLConfig(SSLConfig.getDefaultServerConfig(), "");
        config.init(props);
    }


    public HttpSSLServerSocketFactory(SecureSocketLayer secureSocketLayer) {
        config = new SSLConfig(SSLConfig.getDefaultServerConfig(), "");
        config.init(secureSocketLayer);
        // Only the model-based constructor prints the resulting configuration.
        config.print();
    }


    public static ServerSocketFactory getDefault() {
        return null;
    }


    public SSLConfig getConfig() {
        return config;
    }
}
