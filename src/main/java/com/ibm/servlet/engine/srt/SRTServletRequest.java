package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceElement;
import com.ibm.ejs.security.SecurityContext;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.servlet.engine.srp.ISRPConnection;
import com.ibm.servlet.engine.srp.SRPConnection;
import com.ibm.servlet.engine.srt.http.HttpHeader;
import com.ibm.servlet.engine.srt.http.HttpInputStream;
import com.ibm.servlet.engine.srt.http.IProtocolHeader;
import com.ibm.servlet.engine.webapp.RequestUtils;
import com.ibm.servlet.util.ArrayEnumeration;
import com.ibm.servlet.util.IteratorEnumerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SRTServletRequest implements HttpServletRequest, IPrivateRequestAttributes, IExtendedRequest {

    private static NLS nls = new NLS("com.ibm.servlet.resources.ServletEngineNLS");

    private static final String COOKIE_HEADER_NAME = "cookie";

    /**
     * This lock only guards creation of _reader.
     */
    private Object _createReader = new Object();
    private IProtocolHeader _header = new HttpHeader();
    private Hashtable _parameters = null;
    private String _method = null;
    private SRTInputStream _srtIn;
    private HttpInputStream _in;
    private BufferedReader _reader;
    private boolean _headerPrepared;
    private WebGroup _webgroup;

    static Class srtRequestClass;

    /**
     * The Class object is looked up once and kept in srtRequestClass for the trace registration.
     */
    private static TraceComponent tc = Tr.register((srtRequestClass == null ? (srtRequestClass = classForName("com.ibm.servlet.engine.srt.SRTServletRequest")) : srtRequestClass).getName(),
            "Servlet_Engine");

    // connection variables
    private SRTConnectionContext _connContext;

    // private attributes unique to this classloader
    private Hashtable _privateAttributes = null;

    private Cookie[] cookies = null;
    private boolean cookiesParsed = false;

    private HashMap _attributes;
    private Vector _locales;

    private String _characterEncoding = null;

    private String _queryString = null;

    // Saved parameter contexts for nested includes
    private Stack parameterContext = new Stack();

    private boolean _gotReader = false;
    private boolean _gotInputStream = false;
    private String _readerEncoding = null;

    private boolean _readInputStreamInFinishMethod = true;

    // Stands in for attributes that were set to null
    private static final Object NULL_ATTRIBUTE_VALUE = new Object();

    /**
     * Create a servlet request
     * 
     * @param context the connection context of this request
     */
    public SRTServletRequest(SRTConnectionContext context) {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "Constructor");

        _srtIn = new SRTInputStream();
        _in = new HttpInputStream();

        _privateAttributes = new Hashtable();
        _attributes = new HashMap();

        _connContext = context;
        _webgroup = context.getWebGroup();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "Constructor");
    }

    /**
     * Returns true if the browser supports cookies.
     * 
     * @return boolean true if the request carries a cookie header.
     */
    private boolean cookiesSupported() {
        return (getHeader(COOKIE_HEADER_NAME) != null);
    }

    /**
     * Get a private attribute off the request object - PRIVATE
     * 
     * @param attr java.lang.String Name of private attribute
     * 
     * @return Object Value of private attribute
     */
    public Object getPrivateAttribute(String attr) {
        return _privateAttributes.get(attr);
    }

    /**
     * Get a list of private attribute names. - PRIVATE
     * 
     * @return java.util.Enumeration
     */
    public Enumeration getPrivateAttributeNames() {
        return _privateAttributes.keys();
    }

    /**
     * Set a private attribute on the request object - PRIVATE
     * 
     * @param key java.lang.String
     * @param value java.lang.Object
     */
    public void setPrivateAttribute(String key, Object value) {
        // Hashtable rejects null keys and values with a NullPointerException.
        _privateAttributes.put(key, value);
    }

    /**
     * This returns the authentication type used to access this servlet (e.g. the mechanism which will check the identity of the client)
     * 
     * @return java.lang.String - the name of the authentication scheme used
     */
    public String getAuthType() {
        // Get the object from the servlet engine's private area
        if (SecurityContext.isSecurityEnabled()) {
            // With security enabled, the value comes from private attributes, which finish()
            // clears for each request.
            return (String) getPrivateAttribute("AUTH_TYPE");
        } else {
            return getSRPConnection().getAuthType();
        }
    }

    /**
     * Returns the encoding declared in the incoming request
     * 
     * Returns null if the encoding wasn't specified in the request, and no
     * default value has been given via setCharacterEncoding()
     */
    public String getCharacterEncoding() {
        /*
         * Only the content-type header is checked for a charset. If it's there, characterEncoding is set to that value. If not, the reader encoding is returned.
         */

        if (_characterEncoding != null) {
            return _characterEncoding;
        }

        String ctype = getContentType();
        if (ctype != null && ctype.indexOf("charset=") > -1)
        {
            // The text after "charset=" up to the next ';' is taken. For example, "text/html;
            // charset=UTF-8" yields "UTF-8". The value is cached, and a later setCharacterEncoding
            // replaces it because the cache is checked first.
            _characterEncoding = ctype.substring(ctype.indexOf("charset=") + 8).split(";")[0].trim();
            return _characterEncoding;
        }
        // This is reached only when no charset is cached or declared. getReaderEncoding calls this
        // method only while _readerEncoding is still null, so the two methods do not recurse.
        if (_readerEncoding != null) {
            return _readerEncoding;
        }
        return null;
    }

    /**
     * public String getReaderEncoding () - Returns the javaEncoding which will be used to construct the Reader.
     * 
     * Figures out the readerEncoding as follows: - If the system property "client.encoding.override" is set, use it Else - if getCharacterEncoding != null, use it Else -
     * look in "accept-language" header for the first desired encoding Else - look in system property "default.client.encoding" Else - use ISO-8859-1 for want of any other information.
     * - translate the resulting desired encoding into java encoding
     */
    public String getReaderEncoding() {
        // The encoding is computed once and kept until finish(). A later setCharacterEncoding
        // therefore no longer changes the reader encoding.
        if (_readerEncoding != null) {
            return _readerEncoding;
        }

        // check for system property override
        String overrideEncoding = System.getProperty("client.encoding.override");
        // The system property takes precedence over the request's charset, its headers, and the
        // configured default.
        if (overrideEncoding != null)
            _readerEncoding = SRTRequestUtils.getJvmConverter(overrideEncoding);
        else {
            // The characterEncoding is my best indication of desired
            // character encoding, so use it when possible.
            String encoding = getCharacterEncoding();
            if (encoding == null) {
                // no characterEncoding specified in header, check the
                // "accept-language" header for a good guess.
                String acceptLanguage = getHeader("Accept-Language");
                // A wildcard Accept-Language gives no locale hint, so it is skipped.
                if (acceptLanguage != null && !acceptLanguage.equals("*")) {
                    encoding = SRTRequestUtils.getEncodingFromLocale(getLocale());
                }
            }
            if (encoding == null) {
                // no hints from the headers, use the configured default
                encoding = System.getProperty("default.client.encoding");
            }
            if (encoding == null) {
                encoding = "ISO-8859-1";
            }
            // need to translate this to javaEncoding
            _readerEncoding = SRTRequestUtils.getJvmConverter(encoding);
        }
        return _readerEncoding;
    }

    /*
     * public void setCharacterEncoding (String characterEncoding)
     * 
     * Sets a default Character Encoding for the request.
     */
    public void setCharacterEncoding(String characterEncoding) {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "setCharacterEncoding: " + characterEncoding);

        _characterEncoding = characterEncoding;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "setCharacterEncoding");

    }

    public int getContentLength() {
        return getSRPConnection().getContentLength();
    }

    public String getContentType() {
        return getSRPConnection().getContentType();
    }

    /**
     * Get an array of cookies set in the request.
     * 
     * @return array of cookies
     */
    public Cookie[] getCookies() {
        if (!_headerPrepared)
            prepareHeader();

        // cookies are parsed only once per request
        if (!cookiesParsed) {
            // A separate flag records that parsing happened, so a null result is not parsed again
            // on every call.
            cookies = CookieHandler.getCookies(_header);
            cookiesParsed = true;
        }

        return cookies;
    }

    /**
     * Get a date header value as a long
     * 
     * @param name java.lang.String - name of header
     * 
     * @return long value of header
     */
    public long getDateHeader(String name) {
        if (!_headerPrepared)
            prepareHeader();

        return _header.getDateField(name);
    }

    /**
     * Get a header value
     * 
     * @param name java.lang.String
     * 
     * @return java.lang.String
     */
    public String getHeader(String name) {
        if (!_headerPrepared)
            prepareHeader();

        return _header.getField(name);
    }

    /**
     * Fetch a header value directly from the connection when possible, without setting up the header.
     * 
     * @param name java.lang.String
     * @return java.lang.String
     * 
     */
    public String getHeaderDirect(String name) {
        // For an SRPConnection, the value comes from the connection, so fields changed through
        // setHeader are not seen here.
        ISRPConnection conn = getSRPConnection();
        if (conn instanceof SRPConnection)
            return ((SRPConnection) conn).getHeaderDirect(name, this);
        else
            return getHeader(name);
    }

    /**
     * Get all the header names
     * 
     * @return java.util.Enumeration containing header names
     */
    public Enumeration getHeaderNames() {
        if (!_headerPrepared)
            prepareHeader();
        return _header.getFieldNames();
    }

    /**
     * Get an integer header value
     * 
     * @param name java.lang.String
     * 
     * @return int
     */
    public int getIntHeader(String name) {
        if (!_headerPrepared)
            prepareHeader();
        return _header.getIntField(name);
    }

    public String getMethod() {
        // The method is cached until finish(), so a value given to setMethod persists for the rest
        // of the request.
        if (_method == null)
            _method = getSRPConnection().getMethod();
        return _method;
    }

    /**
     * Set the method.
     * 
     * @param method java.lang.String - method to be used
     */
    public void setMethod(String method) {
        _method = method;
    }

    /**
     * Set the parameters.
     * 
     * @param params java.util.Hashtable - parameters to be used
     */
    public void setRawParameters(Hashtable params) {
        _parameters = params;
    }

    /**
     * Get the current parameter hashtable
     * 
     * @return java.util.Hashtable
     */
    public Hashtable getRawParameters() {
        if (_parameters == null)
            parseParameters();
        return _parameters;
    }

    public String getParameter(String name) {
        if (_parameters == null)
            parseParameters();

        // Only the first value is returned. A missing name or an empty array gives null.
        String values[] = (String[]) _parameters.get(name);
        if (values != null && values.length > 0)
            return values[0];
        else
            return null;
    }

    public Enumeration getParameterNames() {
        if (_parameters == null)
            parseParameters();

        return _parameters.keys();
    }

    public String[] getParameterValues(String name) {
        if (_parameters == null)
            parseParameters();

        // The stored array itself is returned, so a caller writing into it changes the request's
        // values.
        return (String[]) _parameters.get(name);
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        // getPathInfo returns null in this class, so this also returns null unless a subclass
        // overrides it.
        String pathInfo = getPathInfo();
        if (pathInfo == null)
            return null;
        else
            return _webgroup.getRealPath(pathInfo);
    }

    public String getProtocol() {
        return getSRPConnection().getProtocol();
    }

    /**
     * Get the query string of the request
     * 
     * @return java.lang.String
     */
    public String getQueryString() {
        // The query string is cached per request and cleared in finish().
        if (_queryString == null) {
            _queryString = getSRPConnection().getQueryString();
        }

        return _queryString;
    }

    /**
     * Returns true if the reader was obtained successfully
     * 
     * @return boolean
     */
    public boolean readerObtained() {
        return _gotReader;
    }

    /**
     * Returns true if the Input Stream was obtained successfully
     * 
     * @return boolean
     */
    public boolean inputStreamObtained() {
        return _gotInputStream;
    }

    /*
     * Get the Input Stream PRE : A Reader hasn't already been obtained POST: Returns an InputStream corresponding to the raw input.
     */
    public ServletInputStream getInputStream() throws IOException {
        // The stream and the reader are mutually exclusive until the matching release method
        // clears the flag.
        if (_gotReader)
            throw new IllegalStateException(nls.getString("Reader.already.obtained", "Reader already obtained"));

        _gotInputStream = true;
        return _in;
    }

    /*
     * Get the Reader PRE : An InputStream hasn't already been obtained POST: Returns a Reader corresponding to the raw input.
     */
    public BufferedReader getReader() throws UnsupportedEncodingException, IOException {
        if (_gotInputStream)
            throw new IllegalStateException(nls.getString("InputStream.already.obtained", "Input Stream already obtained"));

        synchronized (_createReader) {
            _gotReader = true;
            if (_reader == null) {
                // The reader is created once under the lock. Its encoding is fixed at creation, so
                // later encoding changes do not affect it.
                _reader = new BufferedReader(new InputStreamReader(_in, getReaderEncoding()));
            }
        }

        return _reader;
    }

    /*
     * Marks the InputStream as no longer obtained.
     */
    public void releaseInputStream() {
        if (_gotInputStream == true)
            _gotInputStream = false;
    }

    public void releaseReader() {
        // The existing reader is kept. A later getReader returns the same instance instead of
        // creating a new one.
        if (_gotReader == true)
            _gotReader = false;
    }

    public String getRealPath(String path) {
        return _webgroup.getRealPath(path);
    }

    public String getRemoteAddr() {
        return getSRPConnection().getRemoteAddr();
    }

    public String getRemoteHost() {
        return getSRPConnection().getRemoteHost();
    }

    public String getRemoteUser() {
        if (SecurityContext.isSecurityEnabled()) {
            return SecurityContext.getName();
        } else {
            return getSRPConnection().getRemoteUser();
        }
    }

    public String getRequestedSessionId() {
        return _connContext.getSessionAPISupport().getRequestedSessionId();
    }

    public String getRequestURI() {
        return _connContext.getRequestURI();
    }

    public String getScheme() {
        return getSRPConnection().getScheme();
    }

    public String getServerName() {
        return getSRPConnection().getServerName();
    }

    public int getServerPort() {
        return getSRPConnection().getServerPort();
    }

    public String getServletPath() {
        return null;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public HttpSession getSession(boolean create) {
        return _connContext.getSessionAPISupport().getSession(create);
    }

    public boolean isRequestedSessionIdFromCookie() {
        return _connContext.getSessionAPISupport().isRequestedSessionIdFromCookie();
    }

    /**
     * @deprecated
     */
    public boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdFromURL() {
        return _connContext.getSessionAPISupport().isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid() {
        return _connContext.getSessionAPISupport().isRequestedSessionIdValid();
    }

    /**
     * private synchronized void parseParameters()
     * 
     * Parses the parameters sent to the servlet Properly initializes _parameters
     * 
     * POST: _parameters contains any parameters properly encoded in the request
     **/
    private synchronized void parseParameters() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "parseParameters");

        // This is checked again under the lock, so two threads cannot both parse and consume the
        // body.
        if (_parameters == null) {
            try {
                // parse the query string for parameters,
                // then the post data for POST requests
                String query = getQueryString();
                // The method is compared in lower case, so "POST" and "post" both lead to body
                // parsing.
                String method = getMethod().toLowerCase();
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Access method: \"" + method + "\"");
                }
                // A query string without '=' is not parsed at all, so "?foo" yields no parameters.
                if (query != null && query.indexOf("=") != -1) {
                    _parameters = RequestUtils.parseQueryString(getQueryString(), getReaderEncoding());
                    if (tc.isDebugEnabled()) {
                        String outputString = null;
                        if (_parameters != null) {
                            outputString = "Number of parameters read: " + _parameters.size();
                        } else {
                            outputString = "No parameters in query string.";
                        }
                        Tr.debug(tc, "Query string parsed.  " + outputString);
                    }
                } else {
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "Request has no query string");
                    }
                }
                if (method.equals("post")) {
                    String contentType = getContentType();
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "Content-Type: \"" + contentType + "\"");
                    }
                    // startsWith also accepts a content type with parameters, such as
                    // "application/x-www-form-urlencoded; charset=UTF-8". A body the servlet
                    // reads through getReader is left to it; only the query string counts then.
                    if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded") && !_gotReader) {
                        Hashtable paramsFromPostData = null;
                        paramsFromPostData = RequestUtils.parsePostData(getContentLength(), getInputStream(), getReaderEncoding());
                        // A null result is replaced by an empty table, so the merge below always
                        // receives a table.
                        if (paramsFromPostData == null) {
                            _readInputStreamInFinishMethod = false;
                            paramsFromPostData = new Hashtable();
                        } else {
                            _readInputStreamInFinishMethod = true;
                            if (tc.isDebugEnabled()) {
                                String outputString = null;
                                if (paramsFromPostData != null) {
                                    outputString = "Number of parameters read: " + paramsFromPostData.size();
                                } else {
                                    outputString = "No parameters in post data.";
                                }
                                Tr.debug(tc, "Post data parsed.  " + outputString);
                            }
                        }

                        // Query-string values come first and body values are appended for shared
                        // names. For example, query a=1 and body a=2 give a = {"1", "2"}.
                        if (_parameters == null) {
                            _parameters = paramsFromPostData;
                        } else {
                            mergeParameters(_parameters, paramsFromPostData);
                        }
                        if (tc.isDebugEnabled()) {
                            String outputString = "Parameters from query string and post data merged. ";
                            if (_parameters != null) {
                                outputString += "Size of merged parameter set: " + _parameters.size();
                            } else {
                                outputString += "Merged parameter set is null";
                            }
                            Tr.debug(tc, outputString);
                        }
                    } else {
                        if (tc.isDebugEnabled()) {
                            Tr.debug(tc, "Access method is \"POST\" but data was not parsed " + " because Content-Type is \"" + contentType + "\" and not "
                                    + "\"application/x-www-form-urlencoded\"");
                        }
                    }
                }
            } catch (IOException e) {
                Tr.error(tc, "Error.Parsing.Parameters", e);
                if (e instanceof InterruptedIOException) {
                    // A read timeout becomes a RuntimeException whose message names status 408.
                    // Other IO errors keep only their message.
                    throw new RuntimeException("HTTP error code: 408");
                } else {
                    throw new RuntimeException(e.getMessage());
                }
            } finally {
                // The stream flag is released even on failure. This lets a servlet still call
                // getReader after form data was parsed from the body.
                releaseInputStream();
            }
            // After parsing, _parameters is never null. Callers use null to mean "not parsed yet".
            if (_parameters == null) {
                _parameters = new Hashtable();
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "parseParameters");
    }

    /**
     * Set a header name/value pair
     * 
     * @param key java.lang.String - name of header
     * @param value java.lang.String - value of header
     * 
     */
    public void setHeader(String key, String value) {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "setHeader", key);

        if (!_headerPrepared)
            prepareHeader();

        _header.setField(key, value);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "setHeader");

    }

    /**
     * public void prepareHeader()
     * 
     * Sets up the request Header from the connection's header names and values, once.
     * 
     * POST: A HTTP header has been constructed
     */
    public void prepareHeader() {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "prepareHeader");

        if (!_headerPrepared) {
            synchronized (_header) {

                String[] headerNames = getSRPConnection().getHeaderNames();
                String[] headerValues = getSRPConnection().getHeaderValues();
                // Names and values are read as parallel arrays. Each value must sit at the same
                // index as its name.
                for (int i = 0; i < headerNames.length; i++)
                    _header.setField(headerNames[i], headerValues[i]);
            }
        }
        // The flag is set after the fields are copied, so later calls skip the copy.
        _headerPrepared = true;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "prepareHeader");

    }

    /**
     * private com.ibm.servlet.engine.srp.ISRPConnection getSRPConnection()
     * 
     * Gets the ISRPConnection
     * 
     */
    private ISRPConnection getSRPConnection() {
        return _connContext.getSRPConnection();
    }

    /**
     * public void initForNextRequest()
     * 
     * POST: SRTServletRequest ready to service another request (a specific connection)
     */
    public void initForNextRequest() {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "initForNextRequest");

        // init input
        _srtIn.init(getSRPConnection());

        try {
            // init input
            _in.init(_srtIn);
        } catch (IOException e) {
            Tr.error(tc, "Error.Initializing.for.Next.Request", e);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "initForNextRequest");

    }

    /**
     * public void finish()
     * 
     * Does whatever needs to be done after the servlet has serviced a request
     * 
     * PRE : The servlet has finished serving a request, and a response has been sent POST: This instance of ServletRequest has been prepared to be reused
     * 
     * @exception ServletException
     */
    public void finish() throws ServletException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "finish");

        ServletException se = null;
        try {
            // Unread body bytes are drained only when a positive content length is declared. The
            // stream and reader flags are released first, because getInputStream would throw
            // IllegalStateException if the servlet had taken the reader.
            int length = getContentLength();
            if (length > 0) {
                releaseInputStream();
                releaseReader();
                // drain any unread request body
                if (_readInputStreamInFinishMethod != false) {
                    boolean done = false;
                    int numRead;
                    // The drained bytes are discarded. The buffer size only sets how much is read
                    // per call.
                    byte[] buf = new byte[32768];
                    InputStream in = getInputStream();

                    while (!done) {
                        numRead = in.read(buf);
                        if (numRead == -1) {
                            done = true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Tr.error(tc, "IO.Error", e);
            se = new ServletException(nls.getString("Error.occured.while.finishing.request", "Error occurred while finishing request"), e);
        } finally {
            try {
                // Close errors are only logged, so the reset below always runs even when draining
                // failed.
                _in.close();
            } catch (Exception ex) {
                Tr.error(tc, ex.getMessage());
            }
            // Reset all residual contents so that a recycled request
            // does not carry forward old information.
            _readInputStreamInFinishMethod = true;
            // This clears the header object in place. If setRawHeaders installed an object shared
            // with other requests, it is emptied for them too.
            _header.clear();
            _parameters = null;
            _method = null;
            _srtIn.reset();
            _reader = null;
            _headerPrepared = false;
            _privateAttributes.clear();
            _attributes.clear();
            _locales = null;
            _gotInputStream = false;
            _gotReader = false;
            _characterEncoding = null;
            cookies = null;
            cookiesParsed = false;
            _queryString = null;
            _readerEncoding = null;

        }

        // The ServletException is thrown only after the reset above, so the instance is reusable
        // even when finishing fails.
        if (se != null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "finish");
            throw se;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "finish");

    }

    /**
     * Returns the value of the named attribute as an Object, or null if no attribute of the given name exists.
     * 
     * @param name java.lang.String name of the attribute
     * 
     */
    public Object getAttribute(String name) {
        Object obj;
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getAttribute", name);

        obj = _attributes.get(name);
        if (obj == null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Getting Attribute From SRP Connection");
            obj = _connContext.getAttribute(name);
        }
        // An attribute set to null is stored as NULL_ATTRIBUTE_VALUE, so it is found in
        // _attributes and reads back as null here. Such a name therefore hides any attribute of
        // the same name held by the connection context.
        if (obj != null && obj.equals(NULL_ATTRIBUTE_VALUE))
            obj = null;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getAttribute");
        return obj;
    }

    /**
     * Returns an Enumeration containing the names of the attributes available to this request.
     * 
     * @return java.util.Enumeration an enumeration of strings containing the names of the request's attributes.
     */
    public Enumeration getAttributeNames() {
        // Only request-local names are listed, including names set to null. Attributes that
        // getAttribute finds through the connection context are not listed.
        return new IteratorEnumerator(_attributes.keySet().iterator());
    }

    /**
     * Stores an attribute in this request.
     * 
     * @param key java.lang.String name of the attribute
     * @param obj java.lang.Object value of the attribute
     */
    public void setAttribute(String key, Object obj) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "setAttribute", key);

        // A plain null would make getAttribute fall through to the connection context. The marker
        // keeps the name present locally and keeps it listed by getAttributeNames.
        if (obj == null)
            obj = NULL_ATTRIBUTE_VALUE;
        _attributes.put(key, obj);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "setAttribute");
    }

    public void removeAttribute(String name) {

        // Only request-local attributes are removed. After removal, an attribute of the same name
        // in the connection context becomes visible again through getAttribute.
        if (_attributes.containsKey(name)) {
            _attributes.remove(name);
        }

    }

    public Locale getLocale() {
        if (_locales == null)
            processLocales();

        // This assumes getLocales always yields at least one element. An empty vector would throw
        // here.
        return (Locale) _locales.elementAt(0);
    }

    public Enumeration getLocales() {
        if (_locales == null)
            processLocales();

        return _locales.elements();
    }

    /*
     * (Non JavaDoc)
     * 
     * PRE : The _locales instance variable has not yet been set. POST: This object's internal _locales vector is set from the request.
     */
    protected void processLocales() {
        _locales = SRTRequestUtils.getLocales(this);
    }

    /**
     * Returns a boolean indicating whether this request was made using a secure channel, such as HTTPS.
     * 
     * @return boolean
     */
    public boolean isSecure() {
        // The scheme is compared without regard to case, so "HTTPS" also counts as secure.
        if (getScheme().equalsIgnoreCase("https"))
            return true;
        return false;
    }

    /**
     * Get a RequestDispatcher
     * 
     * @return RequestDispatcher
     * 
     * path java.lang.String - name of servlet to be dispatched to.
     */
    public RequestDispatcher getRequestDispatcher(String relPath) {
        return null;
    }

    /*
     * Lets the SRT package get at the IProtocolHeader object.
     */
    public IProtocolHeader getRawHeaders() {
        if (!_headerPrepared)
            prepareHeader();

        return _header;
    }

    /*
     * Allow the _header to be altered, so the _header object itself can be shared across request objects.
     */
    public void setRawHeaders(IProtocolHeader header) {
        // Subsequent header reads and writes use the installed object, and finish() clears it in
        // place.
        _header = header;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)
     */
    @Override
    public Enumeration getHeaders(String name) {
        if (!_headerPrepared)
            prepareHeader();

        String[] headers = _header.getFields(name);
        return new ArrayEnumeration(headers);
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getContextPath()
     */
    public String getContextPath() {
        return "";
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#isUserInRole(java.lang.String)
     */
    public boolean isUserInRole(String role) {
        return false;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getUserPrincipal()
     */
    public Principal getUserPrincipal() {
        return null;
    }

    /*
     * Adds the parameters of an additional query string to those already parsed from the request.
     */
    public void setAdditionalQueryString(String addedLast) {

        // added check for parameters being null
        if (_parameters == null)
            parseParameters();

        Hashtable moreParameters, theSetWeNeed;

        // The added query string's values are put before the existing ones. For example, existing
        // a=1 plus added "a=2" gives a = {"2", "1"}. An empty or unparsable string leaves the
        // parameters unchanged. If no parameters exist yet, the parsed table is used as is.
        moreParameters = theSetWeNeed = RequestUtils.parseQueryString(addedLast, getReaderEncoding());

        if (theSetWeNeed == null || theSetWeNeed.isEmpty()) {
            return;
        } else if (_parameters == null || _parameters.isEmpty()) {
            _parameters = moreParameters;
            return;
        } else {
            // This will prepend the newly added query string to the existing
            // query string in _parameters.
            _parameters = joinParameters(moreParameters, _parameters);
            return;
        }
    }

    /*
     * Merges the parameters of the second table into the first, combining the values of names present in both.
     */
    protected synchronized void mergeParameters(Hashtable originals, Hashtable newOnes) {
        String[] newValues;
        int combinedValuesIndex = 0;
        int oldValuesIndex = 0;
        int newValuesIndex = 0;
        int combinedValuesListSize;
        int oldValuesParameterListSize;
        int newValuesParameterListSize;
        String currentParameterName = null;
        String[] combinedValues = null;
        String[] oldValues = null;

        if (tc.isEntryEnabled())
            Tr.entry(tc, "mergeParameters");

        if (newOnes == null || newOnes.isEmpty()) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Secondary is null or empty");
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, "mergeParameters");
            return;
        }

        Enumeration listOfParameterNames = newOnes.keys();

        if (listOfParameterNames == null) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Secondary contained no parameters");
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, "mergeParameters");
            return;
        }

        while (listOfParameterNames.hasMoreElements()) {
            currentParameterName = (String) listOfParameterNames.nextElement();

            // skip null parameter names
            if (currentParameterName == null) {
                continue;
            }

            if (!originals.containsKey(currentParameterName)) {
                // The parameter from secondary does not exist in primary, so add
                // a clone of its values to originals.
                String[] newValues2 = (String[]) newOnes.get(currentParameterName);
                if (newValues2 != null) {
                    // The array is cloned so that originals and newOnes do not share the same
                    // String[] instance.
                    originals.put(currentParameterName, newValues2.clone());
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "The parameter \"" + currentParameterName + "\" from secondary was added to primary");
                    }
                }
                continue;
            }
            // The parameter from the newOnes hashtable already exists in originals
            // hashtable, so combine the values.
            // oldValues is a String[], that can have 1 to many values in it...
            oldValues = (String[]) originals.get(currentParameterName);
            newValues = (String[]) newOnes.get(currentParameterName);

            if (newValues == null) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "The parameter \"" + currentParameterName + "\" found in secondary was null");
                }
                continue;
            }

            if (oldValues == null) {
                originals.put(currentParameterName, newValues.clone());
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "The parameter \"" + currentParameterName + "\" from secondary replaced null value in primary");
                }
                continue;
            }

            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "The parameter \"" + currentParameterName + "\" found in both primary and secondary");
            }

            oldValuesParameterListSize = oldValues.length;
            newValuesParameterListSize = newValues.length;
            // Old values come first, then new ones. For example, old {"x"} and new {"y","z"} give
            // {"x","y","z"} of size 3.
            combinedValuesListSize = oldValuesParameterListSize + newValuesParameterListSize;

            // Create a new combined list.
            combinedValues = new String[combinedValuesListSize];

            // Reset the current combinedValuesIndex to 0.
            combinedValuesIndex = 0;

            // Process the old data.
            for (oldValuesIndex = 0; oldValuesIndex < oldValuesParameterListSize; oldValuesIndex++) {
                combinedValues[combinedValuesIndex++] = oldValues[oldValuesIndex];
            }

            // Process the new data.
            for (newValuesIndex = 0; newValuesIndex < newValuesParameterListSize; newValuesIndex++) {
                combinedValues[combinedValuesIndex++] = newValues[newValuesIndex];
            }

            // A new array replaces the old one. Arrays already stored are never written into,
            // which keeps table clones made elsewhere unchanged.
            originals.put(currentParameterName, combinedValues);
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "The parameter \"" + currentParameterName + "\" now has " + combinedValuesListSize + " values");
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "mergeParameters");
    }

    /*
     * Joins two parameter tables into a new one, the first table's values coming first.
     */
    protected synchronized Hashtable joinParameters(Hashtable prepended, Hashtable appended) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "joinParameters");

        if (prepended == null && appended == null) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Both primary and secondary are null");
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, "joinParameters");
            return null;
        }

        // If I'm here, then something has to get returned. So instantiate
        // a Hashtable to work on and then return when done. Also to make sure
        // that the two Hashtables that are passed in are left unchanged.
        Hashtable aggregated = new Hashtable();

        // This will add the prepended _parameters.
        mergeParameters(aggregated, prepended);

        // This will add the appended _parameters.
        mergeParameters(aggregated, appended);

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Parameters have been joined.  Size of new parameter set: " + aggregated.size());
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "joinParameters");
        return aggregated;
    }

    /**
     * Use previously nested parameter context
     **/
    public synchronized void restoreParameterContext()
    {
        // With nothing saved, the current table is emptied in place, which also affects any holder
        // of the same table. The next access then parses again.
        if (parameterContext.isEmpty()) {
            // If the context is empty, then this is a top
            // level call. Just clear the parameters
            if (_parameters != null) {
                _parameters.clear();
                _parameters = null;
            }
        } else {
            _parameters = (Hashtable) parameterContext.pop();
        }
    }

    /**
     * Nest parameter context.
     **/
    public synchronized void saveParameterContext()
    {
        // For an include dispatch, remember current values of:
        // parameters (and ...)
        // because you can't tell if the new ones will be added or
        // replaced with the previous values.
        if (_parameters == null) {
            // Parameters are parsed first, so the saved snapshot is the full set rather than an
            // empty one.
            parseParameters();
        }

        // Only the table is copied; the value arrays are shared. This code never writes into those
        // arrays, only replaces them, so later merges or joins leave the saved snapshot intact.
        parameterContext.push((Hashtable) _parameters.clone());
    }

    public SRTSessionAPISupport getSRTSession() {
        return _connContext.getSessionAPISupport();
    }

    static Class classForName(String rcName) {
        try {
            return Class.forName(rcName);
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an error so this can be called from a static
            // initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
