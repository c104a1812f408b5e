// Stand-in for the admin repository's config model: the SSL settings of a transport
// (key store, trust store, client authentication; plain data, read by com.ibm.ws.ssl.SSLConfig).
package com.ibm.ejs.models.base.config.security;

public class SecureSocketLayer {
    private String keyFileName;
    private String keyFilePassword;
    private String keyFileFormat;
    private String trustFileName;
    private String trustFilePassword;
    private String trustFileFormat;
    private boolean clientAuthentication;

    public String getKeyFileName() { return keyFileName; }
    public void setKeyFileName(String value) { keyFileName = value; }

    public String getKeyFilePassword() { return keyFilePassword; }
    public void setKeyFilePassword(String value) { keyFilePassword = value; }

    /** Key store type, e.g. JKS or PKCS12. */
    public String getKeyFileFormat() { return keyFileFormat; }
    public void setKeyFileFormat(String value) { keyFileFormat = value; }

    public String getTrustFileName() { return trustFileName; }
    public void setTrustFileName(String value) { trustFileName = value; }

    public String getTrustFilePassword() { return trustFilePassword; }
    public void setTrustFilePassword(String value) { trustFilePassword = value; }

    public String getTrustFileFormat() { return trustFileFormat; }
    public void setTrustFileFormat(String value) { trustFileFormat = value; }

    public boolean isClientAuthentication() { return clientAuthentication; }
    public void setClientAuthentication(boolean value) { clientAuthentication = value; }
}
