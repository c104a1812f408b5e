/*
 * Adapts a connection handled by native code to the Java listener API by holding raw native
 * pointers and forwarding each request or response call to a native method. Each request value
 * fetched from native code is cached in a field, marked "not yet fetched" by -1, null or a got*
 * flag, so repeated getters skip the native layer. The expected sequence is: construct, call init
 * to bind the connection, servlet-info and logger pointers, use the getters and read/write, then
 * call resetObject when the object goes back to a pool. Reads are capped by a byte budget taken
 * from the content length during init. Negative native write status codes become IOExceptions, and
 * -1 becomes ClientClosedConnectionException.
 */
package com.ibm.servlet.engine.oselistener.nativeEntry;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.debug.DebugSupport;
import com.ibm.servlet.engine.oselistener.api.IOSEConnection;
import com.ibm.servlet.engine.oselistener.api.ServerEntry;
import com.ibm.servlet.objectpool.IPoolable;
import com.ibm.servlet.util.ExProperties;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class NativeServerConnection 
    implements IOSEConnection, IPoolable  {

  /**
   * Every entry and exit trace below is guarded by isEntryEnabled, so the tracing calls are
   * skipped entirely when tracing is off.
   */
  private static final TraceComponent tc = 
  Tr.register(com.ibm.servlet.engine.oselistener.nativeEntry.NativeServerConnection.class.getName(), "Servlet_Transport");

  /**
   * Runs once when the class is loaded and sets a JVM-wide system property to "true" before any
   * instance exists.
   */
  static
  {
    System.setProperty("PQ47895", "true");
  }

  /**
   * The two property tables are created only here and are later cleared, never replaced, so a
   * caller holding a returned table sees its contents change on the next connection.
   */
  public NativeServerConnection()
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "NativeServerConnection");
    connectionPtr = 0;
    OSEVersion = 0;
    servletinfoPtr = 0;
    servletInitProps = new ExProperties();
    servletExtraParams = new ExProperties();
    if (tc.isEntryEnabled())
      Tr.exit(tc, "NativeServerConnection");
  }

  /**
   * Pool hook that returns the object to its unbound state. Unlike the public init it also zeros
   * servletinfoPtr and m_leftToRead, and it makes no native calls.
   */
  public void resetObject()
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "resetObject");
      
    connectionPtr = 0;
    OSEVersion = 0;
    isThreadSafe = true;
    logger = 0;
    
    // These sentinels (-1, null, false flags) make every lazy getter go back to native code, so no
    // value cached from the previous connection leaks into the next one.
    serverPort = -1;
    isSSL = false;
    gotIsSSL = false;
    m_ciphers = null;
    scheme = null;
    method = null;
    protocol = null;
    requestURI = null;
    remoteAddr = null;
    remoteHost = null;
    remoteUser = null;
    authType = null;
    queryString = null;
    serverName = null;
    SSLBase64Cert = null;
    contentLength = -1;
    contentType = null;
    gotReqHeaders = false;
    
    servletinfoPtr = 0;
    servletName = null;
    servletCode = null;
    servletCodeBase = null;
    gotExtraParams = false;
    gotInitProps = false;
    
    m_leftToRead = 0;
    
    servletExtraParams.clear();
    servletInitProps.clear();
    
    if (tc.isEntryEnabled())
      Tr.exit(tc, "resetObject");
  }
    
  /**
   * The four-argument init clears method and requestURI to null, so they must be assigned after it
   * returns or they would be lost.
   */
  void init(ServerEntry currentServer, long cservicePtr, 
            long cservletPtr, long logger, int version,
            String method, String URI)
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "init");
      
    init(cservicePtr, cservletPtr, logger, currentServer.isThreadSafe());
    OSEVersion = version;
    this.method = method;
    requestURI = URI;
    
    if (tc.isEntryEnabled())
      Tr.exit(tc, "init");
  }
  
  /**
   * Passing 0 as the servlet pointer makes isServletInvoke false, so the servlet getters return
   * null and the property tables stay empty.
   */
  void init(ServerEntry currentServer, long cservicePtr, long logger, int version,
            String method, String URI)
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "init");
      
    init(cservicePtr, 0, logger, currentServer.isThreadSafe());
    OSEVersion = version;
    this.method = method;
    requestURI = URI;
    
    if (tc.isEntryEnabled())
      Tr.exit(tc, "init");
  }

  // Sets up the native connection pointers and clears cached request data.
  public void init(long cservicePtr, long cservletPtr, long logger, boolean isThreadSafe)
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "init");
      
    // The pointers and logger must be stored before getContentLength runs at the end of this
    // method, because that call passes them to native code.
    connectionPtr = cservicePtr;
    servletinfoPtr = cservletPtr;
    
    this.isThreadSafe = isThreadSafe;
    this.logger = logger;
    serverPort = -1;
    isSSL = false;
    gotIsSSL = false;
    m_ciphers = null;
    scheme = null;
    method = null;
    protocol = null;
    requestURI = null;
    remoteAddr = null;
    remoteHost = null;
    remoteUser = null;
    authType = null;
    queryString = null;
    serverName = null;
    SSLBase64Cert = null;
    contentLength = -1;
    contentType = null;
    gotReqHeaders = false;
    
    servletName = null;
    servletCode = null;
    servletCodeBase = null;
    servletInitProps.clear();
    gotInitProps = false;
    servletExtraParams.clear();
    gotExtraParams = false;

    // contentLength was just reset to -1, so this call always queries native code. The result
    // becomes the read budget: with a content length of 100, all reads together return at most 100
    // bytes.
    m_leftToRead = getContentLength();
    
    if (tc.isEntryEnabled())
      Tr.exit(tc, "init");
  }

  /**
   * Indicates whether this connection is a servlet invoke.
   */
  public boolean isServletInvoke()
  {
    // Non-zero only when init received a non-zero servlet pointer.
    if (0 != servletinfoPtr)
    {
      return true;
    }
    return false;
  }

  public String getServletName()
  {
    // The value is cached only when it is non-null, so a null from native code is requested again
    // on the next call.
    if (0 != servletinfoPtr && servletName == null)
    {
      servletName = nativeGetServletName(logger, servletinfoPtr);
    }
    return servletName;
  }

  public String getServletCode()
  {
    if (0 != servletinfoPtr && servletCode == null)
    {
      servletCode = nativeGetServletCode(logger, servletinfoPtr);
    }
    return servletCode;
  }

  public String getServletCodeBase()
  {
    if (0 != servletinfoPtr && servletCodeBase == null)
    {
      servletCodeBase = nativeGetServletCodeBase(logger, servletinfoPtr);
    }
    return servletCodeBase;
  }
  
  public String getCookieValue(String name)
  {
    // Rejects a null name before it reaches native code. Cookie values are not cached, so each
    // call goes to the native layer.
    if (name == null) {
      throw new NullPointerException("Error: null cookie name.");
    }
    
    return nativeGetCookieValue(logger, connectionPtr, name);
  }
    
  public Properties getServletInitProperties()
  {
    if (0 != servletinfoPtr)
    {
      // The flag allows one fetch per connection even when the count is zero or the native fill
      // fails. In those cases the table stays empty until init or resetObject clears the flag.
      if (!gotInitProps)
      {
        int len = nativeGetNumInitProps(logger, servletinfoPtr);
        if (len > 0)
        {
          String[] names = new String[len];
          String[] values = new String[len];
            
          // The native call fills the two parallel arrays, which are sized from the count above.
          // Entries are copied only when it reports success.
          if (nativeGetInitProps(logger, servletinfoPtr, names, values))
          {
            for (int i = 0; i < len; i++)
            {
                servletInitProps.put(names[i], values[i]);
            }
          }
        }
        gotInitProps = true;
      }
    }
    return servletInitProps;
  }
    
  public Properties getServletExtraParameters()
  {
    if (0 != servletinfoPtr)
    {
      if (!gotExtraParams)
      {
        int len = nativeGetNumExtraParams(logger, servletinfoPtr);
        if (len > 0)
        {
          String[] names = new String[len];
          String[] values = new String[len];
            
          if (nativeGetExtraParams(logger, servletinfoPtr, names, values))
          {
            for (int i = 0; i < len; i++)
            {
                // Unlike init properties, entries with a null value are skipped, so those
                // parameters are absent from the table.
                if (values[i] != null)
                    servletExtraParams.put(names[i], values[i]);
            }
          }
        }
        gotExtraParams = true;
      }
    }
    return servletExtraParams;
  }
    

  // Reads in content data.
  public synchronized int read (byte[] buf, int offset, int length) throws java.io.IOException
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "read");

    if (buf == null) {
      Tr.error(tc, "null buffer", null);
      throw new NullPointerException("Error: null buffer.");
    }

    // Make sure that we won't read more data than is specified for this connection.
    if (m_leftToRead < length)
    {
      // The request is clamped to the remaining budget. For example, with 10 bytes left and length
      // 4096, only 10 bytes are requested; once the budget reaches 0, native code is asked for 0
      // bytes.
      length = m_leftToRead;
    }

    // Now (finally) do the native read operation.
    int rc = nativeRead(logger, connectionPtr, buf, offset, length);
    // A negative native code is reported as an IOException carrying that code, and the budget is
    // left unchanged.
    if (rc < 0)
    {
      throw new java.io.IOException("Error during native read operation! Status Code: " + rc);
    }
    
    m_leftToRead -= rc;
    // Zero bytes is mapped to -1, the InputStream end-of-stream value. The budget was already
    // reduced by rc before this mapping, so it is reduced by 0.
    if (rc == 0)
      rc = -1;
      
    if (tc.isEntryEnabled())
      Tr.exit(tc, "read");
      
    return rc;
  }

  public int read() throws java.io.IOException
  {
    byte buf[] = new byte[1];
    
    // Masking with 0xff returns the byte as 0..255; for example, byte 0xFF yields 255 rather than
    // -1, which keeps -1 free to mean end of stream.
    return read(buf, 0, 1) < 0 ? -1 : buf[0] & 0xff;
  }

  // Writes data back to the client.
  public synchronized void write (byte[] buf, int offset, int length) throws java.io.IOException
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "write");

    if (buf == null) {
      // The exit trace is written before throwing so that entry and exit stay paired in the trace.
      if (tc.isEntryEnabled()) {
        Tr.exit(tc, "write");
      }
      throw new NullPointerException("Error: null buffer.");
    }

    // This variable will hold any IOException we wish to throw.
    java.io.IOException writeException = null;

    // Now (finally) do the native write operation.
    int writeStatusCode = nativeWrite(logger, connectionPtr, buf, offset, length);
    
    if (writeStatusCode < 0)
    {
      // A status of -1 means the client closed the connection, and the resulting exception keeps
      // the code for getStatusCode. Any other negative status becomes a plain IOException. The
      // exception is thrown only after the exit trace below.
      if (writeStatusCode == WRITE_STATUS_CLIENT_CLOSED_CONNECTION)
      {
        // Special checking if client closed the connection.
        writeException = new ClientClosedConnectionException
                         ("Client terminated connection to server before entire " +
                          "response was sent.  Status Code: " + writeStatusCode, writeStatusCode);
      }
      else
      {
        writeException = new java.io.IOException("An error occurred while sending " +
                         "response to client.  Status Code: " + writeStatusCode);
      }
    }
      
    if (tc.isEntryEnabled())
      Tr.exit(tc, "write");
      
    // If an exception has been encountered, throw it here.
    if (writeException != null)
    {
      throw writeException;
    }
  }

  public void write(int b) throws java.io.IOException
  {
    byte buf[] = new byte[1];
    // The cast keeps the low 8 bits; for example, 0x1FF is sent as 0xFF.
    buf[0] = (byte)b;

    write(buf, 0, 1);
  }

  public int getContentLength()
  {
    // If native code itself returns -1, nothing is cached and the next call queries it again.
    if (contentLength == -1)
    {
      contentLength = nativeGetContentLength(logger, connectionPtr);
    } 
    return contentLength;
  }

  public String getContentType()
  {
    if (contentType == null)
    {
      contentType = nativeGetContentType(logger, connectionPtr);
    }
    return contentType;
  }

  public String getProtocol()
  {
    if (protocol == null)
    {
      protocol = nativeGetProtocol(logger, connectionPtr);
    }
    
    return protocol;
  }

  public String getServerName()
  {
    if (serverName == null)
    {
      serverName = nativeGetServerName(logger, connectionPtr);
    }
    
    return serverName;
  }

  public int getServerPort()
  {
    if (serverPort == -1)
    {
      serverPort = nativeGetServerPort(logger, connectionPtr);
    }
        
    return serverPort;
  }

  public String getRemoteHost()
  {
    if (remoteHost == null)
    {
      remoteHost = nativeGetRemoteHost(logger, connectionPtr);
    }
    
    return remoteHost;
  }

  public String getRemoteAddr()
  {
    if (remoteAddr == null)
    {
      remoteAddr = nativeGetRemoteAddr(logger, connectionPtr);
    }
        
    return remoteAddr;
  }

  public String getScheme()
  {
    if (scheme == null)
    {
      scheme = nativeGetScheme(logger, connectionPtr);
    }

    return scheme;
  }

  /**
   * Both methods ignore the connection: the path is returned unchanged, and every extension maps
   * to "text/html".
   */
  public String getRealPath(String path)
  {
    return path;
  }

  public String getMimeType(String ext)
  {
    return "text/html";
  }

  public Object getAttribute(String name)
  {
    // Only these two attribute names are recognized; any other name returns null. Calling equals
    // on a null name throws NullPointerException.
    if (name.equals("javax.net.ssl.cipher_suite")) 
    {
      return genCipherSuite();
    }
    else if (name.equals("javax.net.ssl.peer_certificates")) 
    {
      return genPeerCertificates();
    }
    else 
      return null;
  }
  
  public boolean isCredBufAvail()
  {
    // The credential buffer length is not cached, so this queries native code on every call.
    if (nativeGetCredBufLen(logger, connectionPtr) > 0)
      return true;
    else
      return false;
  }
  
  public byte[] getCredBuf()
  {    

    if (tc.isEntryEnabled())
      Tr.entry(tc, "getCredBuf");
      
    byte[] rc = null;
    
    if (isCredBufAvail())
    {
      // The length is queried again here to size the buffer. A zero return from the fill means
      // nothing was retrieved, so null is returned instead of a zero-filled array.
      rc = new byte[nativeGetCredBufLen(logger, connectionPtr)];
      if (nativeGetCredBuf(logger, connectionPtr, rc) == 0)
        return null;  // Return null if no buffer was actually retrieved.
    } 
    if (tc.isEntryEnabled())
      Tr.exit(tc, "getCredBuf");
      
    return rc;
  }
 
  public boolean isSSL()
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "isSSL");
      
    // The separate flag is needed because false is a valid cached answer and cannot also mean "not
    // fetched".
    if (!gotIsSSL)
    {
      isSSL = nativeGetIsSSL(logger, connectionPtr);
      gotIsSSL = true;
    } 
    if (tc.isEntryEnabled())
      Tr.exit(tc, "isSSL");
      
    return isSSL;
  }
 
    public boolean isThreadSafe()
  {
    return isThreadSafe;
  }

    public synchronized void prepareForWrite(int statusCode, String statusMessage,
                                             String[] respHeaderNames, String[] respHeaderValues,
                                             int numRespHeaders)
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "prepareForWrite");
    
    // Check parameter validity.
    for (int i = 0; i < numRespHeaders; i++)
    {
      // Only the first numRespHeaders entries are checked, and both arrays must hold at least that
      // many or indexing throws. statusMessage is not checked.
      if (respHeaderNames[i] == null || respHeaderValues[i] == null) {
        Tr.error(tc, "null input", null);
        throw new NullPointerException("Error: null header or value.");
      }
    }

    // Runs under the object lock, the same lock used by write and sendError, so header preparation
    // cannot interleave with a write on this connection.
    nativePrepareForWrite(logger, connectionPtr, statusCode, statusMessage,
                          respHeaderNames, respHeaderValues, numRespHeaders);

    if (tc.isEntryEnabled())
      Tr.exit(tc, "prepareForWrite");
  }
  
  public synchronized boolean sendError(int errorCode, String reason, String message) 
                             throws java.io.IOException
  {
    boolean rc = false;

    if (tc.isEntryEnabled())
      Tr.entry(tc, "sendError");

    // Check parameter validity.
    if (reason == null || message == null) {
      Tr.error(tc, "null input", null);
      throw new NullPointerException("Error: null reason or message.");
    }  
    
    // The boolean from native code is returned as-is. Null reason or message were rejected above
    // so they never reach native code.
    rc = nativeSendError(logger, connectionPtr, errorCode, reason, message);

    if (tc.isEntryEnabled())
      Tr.exit(tc, "sendError");
      
    return rc;
  }

  public String getMethod()
  {
    if (method == null)
      method = nativeGetMethod(logger, connectionPtr);

    return method;
  }
  
  public String getRequestURI()
  {
    if (requestURI == null)
      requestURI = nativeGetRequestURI(logger, connectionPtr);

    return requestURI;
  }
  
  public String getQueryString()
  {
    if (queryString == null)
      queryString = nativeGetQueryString(logger, connectionPtr);

    return queryString;
  }
  
  public String getRemoteUser()
  {
    if (remoteUser == null)
      remoteUser = nativeGetRemoteUser(logger, connectionPtr);

    return remoteUser;
  }
  
  public String getAuthType()
  {
    if (authType == null)
      authType = nativeGetAuthType(logger, connectionPtr);

    return authType;
  }
  
  public void getHeaders(String[][] nameValues)
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "getHeaders");
      
    // nameValues must have at least two slots: [0] receives the names and [1] the values, as
    // parallel arrays. Headers are not cached, so each call goes to native code.
    int numHeaders = nativeGetNumHeaders(logger, connectionPtr);
    
    if (numHeaders == 0)
    {
      // With no headers, empty arrays rather than nulls are stored, so callers can iterate without
      // a null check.
      nameValues[0] = new String[0];
      nameValues[1] = new String[0];
      return;
    }

    String[] headerNames = new String[numHeaders];
    String[] headerValues = new String[numHeaders];

    nativeGetHeaders(logger, connectionPtr, headerNames, headerValues);

    nameValues[0] = headerNames;
    nameValues[1] = headerValues;
    
    if (tc.isEntryEnabled())
      Tr.exit(tc, "getHeaders");
  }

  protected String genCipherSuite()
  {
    // The cipher is fetched only for SSL connections. An empty string is normalized to null, so a
    // missing cipher is requested again on each call, while isSSL stays cached.
    if (m_ciphers == null && isSSL())
    {
      m_ciphers = nativeGetSSLCipher(logger, connectionPtr);
      if (m_ciphers != null && m_ciphers.length() == 0)
          m_ciphers = null;
      
    } 
      
    return m_ciphers;
  }

 protected X509Certificate[] genPeerCertificates()
  {
    if (tc.isEntryEnabled())
      Tr.entry(tc, "genPeerCertificates");
      
    X509Certificate[] certs = null;

    if (isSSL())
    {
      // Peer certificates are not cached; each call asks native code for the length and bytes
      // again.
      int len = nativeGetSSLCertLen(logger, connectionPtr);
      if (len > 0)
      {
        byte[] certBuffer = new byte[len];
            
        if (nativeGetSSLCert(logger, connectionPtr, certBuffer))
        {
          try
          {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream inStream = new ByteArrayInputStream(certBuffer);
            
            // The buffer is parsed as a single X.509 certificate, so the result is a one-element
            // array. Any failure is logged and null is returned.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
            certs = new X509Certificate[1];
            certs[0] = cert;
          }
          catch (Throwable t)
          {
            Tr.error(tc, "No certificates", t);
            DebugSupport.logException(t);
            certs = null;
          }
        }
      }
    } 

    if (tc.isEntryEnabled())
      Tr.exit(tc, "genPeerCertificates");
    return certs;
  }

  // Native methods
  private native int     nativeRead(long logger, long connectionPtr, byte[] buf, int offset, int length);
  /**
   * Each native method takes the logger handle plus a connection or servlet-info pointer; after
   * resetObject those pointers are 0.
   */
  private native int     nativeWrite(long logger, long connectionPtr, byte[] buf, int offset, int length);
  private native int     nativeGetContentLength(long logger, long connectionPtr);
  private native String  nativeGetContentType(long logger, long connectionPtr);
  private native String  nativeGetProtocol(long logger, long connectionPtr);
  private native String  nativeGetServerName(long logger, long connectionPtr);
  private native int     nativeGetServerPort(long logger, long connectionPtr);
  private native String  nativeGetRemoteHost(long logger, long connectionPtr);
  private native String  nativeGetRemoteAddr(long logger, long connectionPtr);
  private native String  nativeGetScheme(long logger, long connectionPtr);
  private native String  nativeGetMethod(long logger, long connectionPtr);
  private native String  nativeGetRequestURI(long logger, long connectionPtr);
  private native String  nativeGetQueryString(long logger, long connectionPtr);
  private native String  nativeGetRemoteUser(long logger, long connectionPtr);
  private native String  nativeGetAuthType(long logger, long connectionPtr);
  private native boolean nativeSendError(long logger, long connectionPtr,
                                         int errorCode, String reason, String message);
  private native void    nativePrepareForWrite(long logger, long connectionPtr,
                                               int statusCode, String statusMessage,
                                               String[] respHeaderNames, String[] respHeaderValues,
                                               int numRespHeaders);
  private native int     nativeGetNumHeaders(long logger, long connectionPtr);
  private native void    nativeGetHeaders(long logger, long connectionPtr,
                                          String[] headerNames, String[] headerValues);

  private native String    nativeGetCookieValue(long logger, long connectionPtr, String name);
  
  private native boolean nativeGetIsSSL(long logger, long connectionPtr);
  private native boolean nativeGetSSLCert(long logger, long connectionPtr, byte[] certBuffer);
  private native int nativeGetSSLCertLen(long logger, long connectionPtr);
  private native String nativeGetSSLCipher(long logger, long connectionPtr);
  private native int nativeGetCredBufLen(long logger, long connectionPtr);
  private native int nativeGetCredBuf(long logger, long connectionPtr, byte[] buf);
  
  private native String  nativeGetServletName(long logger, long servletinfoPtr);
  private native String  nativeGetServletCode(long logger, long servletinfoPtr);
  private native String  nativeGetServletCodeBase(long logger, long servletinfoPtr);
  private native int nativeGetNumInitProps(long logger, long servletinfoPtr);
  private native boolean nativeGetInitProps(long logger, long servletinfoPtr, String[] names, String[] values);
  private native int nativeGetNumExtraParams(long logger, long servletinfoPtr);
  private native boolean nativeGetExtraParams(long logger, long servletinfoPtr, String[] names, String[] values);

  //
  // Protected members
  //

  protected long servletinfoPtr;
  
  protected String servletName;  
  protected String servletCode;  
  protected String servletCodeBase;  
  protected Properties servletInitProps;
  protected boolean gotInitProps;
  protected Properties servletExtraParams;
  protected boolean gotExtraParams;

  /**
   * Passed to every per-request native call; 0 until init binds a connection.
   */
  protected long connectionPtr;  
  protected int OSEVersion;
  protected boolean isThreadSafe;  // Set only by init() and resetObject().
  protected int serverPort;
  protected boolean isSSL;
  protected boolean gotIsSSL;
  protected String scheme;
  protected String method;
  protected String protocol;
  protected String requestURI;
  protected String remoteAddr;
  protected String remoteHost;
  protected String remoteUser;
  protected String authType;
  protected String queryString;
  protected String serverName;
  protected String SSLBase64Cert;
  protected boolean gotReqHeaders;
  protected int contentLength;
  protected String contentType;
  protected long  logger;
  
  protected String m_ciphers;
  
  /**
   * Bytes of request body that read may still return. It is set from the content length in init
   * and reduced by each successful read.
   */
  protected int m_leftToRead;

  //
  // Private members
  //

  // Write-return status code
  private static final int WRITE_STATUS_CLIENT_CLOSED_CONNECTION = -1;
  /**
   * write treats any non-negative native status as success; only negative values raise an
   * exception.
   */
  private static final int WRITE_STATUS_SUCCESS = 0;
    
}
