// Stand-in for the admin repository's config model: a transport of an application server
// (plain data, filled by the engine start from its config file).
package com.ibm.ejs.models.base.config.applicationserver;

public class Transport {
    private String host;
    private int port = -1;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
