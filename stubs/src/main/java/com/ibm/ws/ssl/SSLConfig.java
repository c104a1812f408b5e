// Stand-in for the host's SSL configuration service: the key store, trust store and client
// authentication settings of one SSL endpoint, starting from the server defaults (the JSSE
// javax.net.ssl.* system properties) and overlaid from properties or the config model.
package com.ibm.ws.ssl;

import com.ibm.ejs.models.base.config.security.SecureSocketLayer;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Properties;

public class SSLConfig {
    private static TraceComponent tc = Tr.register(SSLConfig.class.getName(), "SSL");

    /** Setting names; init(Properties) reads them with the config's prefix in front. */
    public static final String KEY_STORE = "keyStore";
    public static final String KEY_STORE_PASSWORD = "keyStorePassword";
    public static final String KEY_STORE_TYPE = "keyStoreType";
    public static final String TRUST_STORE = "trustStore";
    public static final String TRUST_STORE_PASSWORD = "trustStorePassword";
    public static final String TRUST_STORE_TYPE = "trustStoreType";
    public static final String CLIENT_AUTHENTICATION = "clientAuthentication";
    private static final String[] NAMES = {KEY_STORE, KEY_STORE_PASSWORD, KEY_STORE_TYPE,
        TRUST_STORE, TRUST_STORE_PASSWORD, TRUST_STORE_TYPE, CLIENT_AUTHENTICATION};

    private final Properties settings = new Properties();
    private final String prefix;


    /** A config holding the defaults' settings; init reads names as prefix + name. */
    public SSLConfig(SSLConfig defaults, String prefix) {
        this.prefix = prefix == null ? "" : prefix;
        if (defaults != null)
            settings.putAll(defaults.settings);
    }


    /** The server defaults, from the javax.net.ssl.* system properties. */
    public static SSLConfig getDefaultServerConfig() {
        SSLConfig config = new SSLConfig(null, "javax.net.ssl.");
        config.init(System.getProperties());
        return config;
    }


    /** Overlays the settings found in props. */
    public void init(Properties props) {
        for (int i = 0; i < NAMES.length; i++) {
            String value = props.getProperty(prefix + NAMES[i]);
            if (value != null)
                settings.setProperty(NAMES[i], value);
        }
    }


    /** Overlays the settings the config model gives. */
    public void init(SecureSocketLayer ssl) {
        if (ssl == null)
            return;
        set(KEY_STORE, ssl.getKeyFileName());
        set(KEY_STORE_PASSWORD, ssl.getKeyFilePassword());
        set(KEY_STORE_TYPE, ssl.getKeyFileFormat());
        set(TRUST_STORE, ssl.getTrustFileName());
        set(TRUST_STORE_PASSWORD, ssl.getTrustFilePassword());
        set(TRUST_STORE_TYPE, ssl.getTrustFileFormat());
        set(CLIENT_AUTHENTICATION, String.valueOf(ssl.isClientAuthentication()));
    }


    private void set(String name, String value) {
        if (value != null && value.length() != 0)
            settings.setProperty(name, value);
    }


    public String getProperty(String name) {
        return settings.getProperty(name);
    }


    public boolean getClientAuthentication() {
        return "true".equalsIgnoreCase(settings.getProperty(CLIENT_AUTHENTICATION));
    }


    /** Logs the settings, passwords masked. */
    public void print() {
        for (int i = 0; i < NAMES.length; i++) {
            String value = settings.getProperty(NAMES[i]);
            if (value != null && NAMES[i].endsWith("Password"))
                value = "********";
            Tr.info(tc, "SSL " + NAMES[i] + " = " + value);
        }
    }
}
