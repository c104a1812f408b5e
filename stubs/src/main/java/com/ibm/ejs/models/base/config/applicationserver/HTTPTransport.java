// Stand-in for the admin repository's config model: an HTTP transport, optionally SSL
// (plain data, filled by the engine start from its config file).
package com.ibm.ejs.models.base.config.applicationserver;

import com.ibm.ejs.models.base.config.security.SecureSocketLayer;

public class HTTPTransport extends Transport {
    private boolean sslEnabled;
    private SecureSocketLayer ssl;

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public SecureSocketLayer getSsl() {
        return ssl;
    }

    public void setSsl(SecureSocketLayer ssl) {
        this.ssl = ssl;
    }
}
