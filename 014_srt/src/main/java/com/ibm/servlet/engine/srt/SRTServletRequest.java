package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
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
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * One instance serves many requests in turn. initForNextRequest() binds it to the current
 * connection, and finish() clears every cached field so the next request starts clean.
 */
public class SRTServletRequest 
	implements HttpServletRequest, IPrivateRequestAttributes, IExtendedRequest
{
	private static NLS nls = new NLS("com.ibm.servlet.resources.ServletEngineNLS");
	private static final String COOKIE_HEADER_NAME ="cookie";
	private Object _createReader = new Object();
    private IProtocolHeader _header = new HttpHeader();
    private Hashtable _parameters = null;
    private String _method = null;
    private SRTInputStream _srtIn = new SRTInputStream();
    private HttpInputStream _in = new HttpInputStream();
    private BufferedReader _reader;    
    private boolean _headerPrepared;
    private WebGroup _webgroup;
    private static TraceComponent tc = 
        Tr.register(SRTServletRequest.class.getName(), "Servlet_Engine");
    private SRTConnectionContext _connContext;
    private Hashtable _privateAttributes = null;
    private Cookie[] cookies= null;
    private boolean cookiesParsed = false;
    private HashMap _attributes = new HashMap();
    private Vector _locales;
    private String _characterEncoding = null;
    private String _queryString = null;
    private boolean _gotReader = false;
    private boolean _gotInputStream = false;
    private static final Object NULL_ATTRIBUTE_VALUE = new Object();


    public SRTServletRequest(SRTConnectionContext connContext)
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "Constructor");
        _privateAttributes = new Hashtable();
        _connContext = connContext;
        // The web group is captured once and kept for every request this instance serves.
        _webgroup = connContext.getWebGroup();
        if (tc.isEntryEnabled())
            Tr.exit(tc, "Constructor");
    }

    // Do we support cookies, as determined by whether a cookie was provided in the header
    private boolean cookiesSupported() {
    	return (getHeader(COOKIE_HEADER_NAME) != null);
    }

    
    public Object getPrivateAttribute(String name)
    {
        return _privateAttributes.get(name);
    }

    public Enumeration getPrivateAttributeNames()
    {
        return _privateAttributes.keys();
    }

    public void setPrivateAttribute(String name, Object value)
    {
        _privateAttributes.put(name, value);
    }

    //
    // HttpServletRequest interface
    //
    public String getAuthType()
    {
    	// With security enabled, the value comes from the "AUTH_TYPE" private attribute. It is
    	// null unless something has set that attribute.
    	if (SecurityContext.isSecurityEnabled())
    		return (String) getPrivateAttribute("AUTH_TYPE");
    	else
    		return getSRPConnection().getAuthType();
    }
    
    public String getCharacterEncoding() {
    	if(_characterEncoding != null) {
    		return _characterEncoding;
    	}
    	String cType = getContentType();
    	if(cType != null && cType.indexOf("charset=") > -1) {
    		// The text after "charset=" up to the next ';' is taken, e.g. "text/html;
    		// charset=UTF-8" gives "UTF-8". Any parameters that follow charset are dropped.
    		// The result is cached until finish() or setCharacterEncoding().
    		String cs = cType.substring(cType.indexOf("charset=")+8);
    		int semi = cs.indexOf(';');
    		if (semi > -1)
    			cs = cs.substring(0, semi);
    		_characterEncoding = cs.trim();
    		return _characterEncoding;
    	}
    	return null;
    }
    /**
     *  Determines the appropriate encoding to use for the request
     *  This method will never return a null string.  In the event
     *  that one cannot be determined, it will default to ISO-8859-1
     *  
     *  First checks System property client.encoding.override for a value, 
     *  this will override all other encodings.
     *  
     *  If not found, checks for charset= value in Content-Type header
     *  
     * 	If nothing in content-type, checks accept-language if not *.  Gets appropriate
     *  encoding for the request locale
     *   
     * 	If still nothing, uses System property default.client.encoding
     *  
     *  defaults to ISO-8859-1
     */
    public String getReaderEncoding() {
    	String inputEnc = null;
    	
    	// check to see if an encoding was set otherwise
		inputEnc = System.getProperty("client.encoding.override");
		//If not, check if we have a="charset=" in the Content-Type request header
		if (inputEnc == null)
			inputEnc = getCharacterEncoding();
		//If not, if we have an "Accept-Language" request header with something other than "*", 
		//get the encoding based on the request locale
		if (inputEnc == null) {
			String locale = getHeader("Accept-Language");
			// A bare "*" is skipped. Otherwise the encoding comes from getLocale(), the first
			// parsed locale, not from the raw header text.
			if (locale != null && !locale.equals("*"))
				inputEnc = SRTRequestUtils.getEncodingFromLocale(getLocale());
		}
		
		//If we STILL don't have an encoding, default to the one used for the server if set
		if (inputEnc == null)
			inputEnc = System.getProperty("default.client.encoding");
		
		//If not, default to ISO-8859-1
		if (inputEnc == null)
			inputEnc = "ISO-8859-1";
		
		return SRTRequestUtils.getJvmConverter(inputEnc);

    }
    
    public void setCharacterEncoding(String s) {
		 if (tc.isEntryEnabled()) Tr.entry(tc, "setCharacterEncoding: " +s); 
    	_characterEncoding = s;
    	 if (tc.isEntryEnabled()) Tr.exit(tc, "setCharacterEncoding");
    }
    
    public int getContentLength()
    {
        return getSRPConnection().getContentLength();
    }

    public String getContentType()
    {
        return getSRPConnection().getContentType();
    }

    /**
     * Parse the cookie header into an array of cookies and return it.
     * Any cookies are cached in local fields for future use.
     *
     * @return Array of parsed cookies, or <code>null</code> if no
     * 	       cookies were specified in the request.
     */
    public Cookie[] getCookies()
    {
        // If we haven't yet prepared the headers ...
        if (!_headerPrepared)
            prepareHeader();

        // If we have already parsed the cookies, return whatever we got the
        // last time.
        if (!cookiesParsed)
        {
            // Parsed by CookieHandler
            cookies = CookieHandler.getCookies(_header);

            // The flag caches a null result too, so a request without cookies is parsed only once.
            cookiesParsed = true;
        }

        return cookies;
    }

    public long getDateHeader(String name)
    {
        if (!_headerPrepared)
            prepareHeader();
        return _header.getDateField(name);
    }

    public String getHeader(String name)
    {
        if (!_headerPrepared)
            prepareHeader();
        return _header.getField(name);
    }

    public String getHeaderDirect(String name)
    {
        ISRPConnection conn = getSRPConnection();
        // Only an SRPConnection can read the header straight from the connection. Any other
        // connection falls back to the prepared copy.
        if (conn instanceof SRPConnection)
            return ((SRPConnection)conn).getHeaderDirect(name, this);
        return getHeader(name);
    }

    public Enumeration getHeaderNames()
    {
        if (!_headerPrepared)
            prepareHeader();
        return _header.getFieldNames();
    }

    public int getIntHeader(String name)
    {
        if (!_headerPrepared)
            prepareHeader();
        return _header.getIntField(name);
    }

    /**
     * Get the method for this HTTP request. 
     *
     * @return the method defined in the HTTP request
     */
    public String getMethod()
    {
        // The method is cached until finish(). setMethod() overrides what the connection reports.
        if (_method == null)
        {
            _method = getSRPConnection().getMethod();
        }
        return _method;
    }

    /**
     * Set the method for the request.
     */
    public void setMethod(String method)
    {
        _method = method;
    }

    public void setRawParameters(Hashtable parameters) {
    	_parameters = parameters;
    }
    
    public Hashtable getRawParameters() {
    	if(_parameters == null) 
    		parseParameters();
    	return _parameters;
    }
    
    public String getParameter(String name)
    {
        if (_parameters == null)
            parseParameters();
               
     
        String [] values = (String []) _parameters.get(name);
        if (values != null && values.length > 0)
        {
            return values[0];
        }
        return null;
    }

    public Enumeration getParameterNames()
    {
        if (_parameters == null)
            parseParameters();
        return _parameters.keys();
    }

    public String[] getParameterValues(String name)
    {
        if (_parameters == null)
            parseParameters();
        return (String []) _parameters.get(name);
    }

    public String getPathInfo()
    {
        return null;
    }

    public String getPathTranslated()
    {
        String pathInfo = getPathInfo();
        if (pathInfo == null)
            return null;
        // getPathInfo() always returns null here, so this always returns null.
        return _webgroup.getRealPath(pathInfo);
    }

    public String getProtocol()
    {
        return getSRPConnection().getProtocol();
    }

    public String getQueryString()
    {
        // This caches the connection's value until finish(). setAdditionalQueryString() replaces
        // it rather than appending.
        if (_queryString == null)
            _queryString = getSRPConnection().getQueryString();
        return _queryString;
    }

    
    public boolean readerObtained() {
    	return _gotReader;
    }
    
    /**
     * Query if getInputStream() method has been called against this request.
     * <p>
     * @return true if getInputStream() method has been called or else return false.
     */
    public boolean inputStreamObtained() {
    	return _gotInputStream;
    }
    
    public ServletInputStream getInputStream() throws IOException
    {
        // Repeated calls are allowed and always return the same stream. Only a prior getReader()
        // makes this throw.
        if (_gotReader)
        	throw new IllegalStateException(nls.getString("Reader.already.obtained", "Reader already obtained"));
        _gotInputStream = true;
        return _in; 
    }

    
    public BufferedReader getReader() throws UnsupportedEncodingException, IOException
    {
        // Cannot use both getReader and getInputStream.
        if (_gotInputStream)
        	throw new IllegalStateException(nls.getString("InputStream.already.obtained", "Input Stream already obtained"));
    

        synchronized(_createReader)
        {
            if (_reader == null)
            { 	
            	_gotReader = true; 	
            	// The encoding is fixed when the reader is first built. setCharacterEncoding()
            	// after this does not change it. _gotReader is set only here; later calls return
            	// the cached reader and leave the flag unchanged.
            	_reader = new BufferedReader(new InputStreamReader(_in, getReaderEncoding()));   		
            }

        }
        return _reader;
    }
    
    public void releaseInputStream() {   	
    	// Only the flag is cleared. The stream itself stays bound to the request.
    	if( _gotInputStream ) _gotInputStream = false;

    }
    
    public void releaseReader() {   	
    	// The reader object is kept, so a later getReader() returns the same reader with its
    	// original encoding.
    	if( _gotReader ) _gotReader = false;
    	
    }
    public String getRealPath(String name)
    {
        return _webgroup.getRealPath(name);
    }

    public String getRemoteAddr()
    {
        return getSRPConnection().getRemoteAddr();
    }
    public String getRemoteHost()
    {
        return getSRPConnection().getRemoteHost();
    }
    public String getRemoteUser()
    {
    	if (SecurityContext.isSecurityEnabled())
    		return SecurityContext.getName();
    	else
    		return getSRPConnection().getRemoteUser();
    }

    public String getRequestedSessionId()
    {
        return _connContext.getSessionAPISupport().getRequestedSessionId();
    }

    public String getRequestURI()
    {
        return _connContext.getRequestURI();
    }

    public String getScheme()
    {
        return getSRPConnection().getScheme();
    }

    public String getServerName()
    {
        return getSRPConnection().getServerName();
    }

    public int getServerPort()
    {
        return getSRPConnection().getServerPort();
    }

    public String getServletPath()
    {
        return null;
    }

    public HttpSession getSession()
    {
        return getSession(true);
    }

    public HttpSession getSession(boolean create)
    {
        return _connContext.getSessionAPISupport().getSession(create);
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        return _connContext.getSessionAPISupport().isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromUrl()
    {
        return isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdFromURL()
    {
        return _connContext.getSessionAPISupport().isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid()
    {
        return _connContext.getSessionAPISupport().isRequestedSessionIdValid();
    }



    /**
     * This is synchronized and rechecks _parameters, so concurrent first accesses parse the body
     * only once. Only GET and POST are parsed; any other method ends with an empty table.
     */
    private synchronized void parseParameters()
    {
    if (tc.isEntryEnabled())
        Tr.entry(tc, "parseParameters");
    if (_parameters == null)
        {
	    try
		{
		    String method = getMethod().toLowerCase();
		    
		    //store query string parms
		    if( method.equals("get") ) {
		    	String queryString = getQueryString();
		    	// A query string with no '=' is not parsed at all, so "?flag" alone yields no
		    	// parameters.
		    	if( queryString != null &&
		    			queryString.indexOf("=") != -1 ){		    		
		    			_parameters = RequestUtils.parseQueryString(getQueryString(), getReaderEncoding());
		    	}
		    }
		    else if ( method.equals("post") ) {
		    	String ct = getContentType();
		    	Hashtable hash3 = null;
		    	if( (getQueryString() != null) && (getQueryString().indexOf("=") != -1) )
		    		hash3 = RequestUtils.parseQueryString(getQueryString(), getReaderEncoding());
			// The body is parsed only for form-urlencoded POSTs whose reader the servlet has
			// not taken; after getReader() only the query string counts.
			if ((ct != null) && (ct.startsWith("application/x-www-form-urlencoded")) && !_gotReader) {
				try {
					_parameters = RequestUtils.parsePostData(getContentLength(), getInputStream(), getReaderEncoding());
				}finally {
					// The stream flag is cleared even if parsing fails, so the servlet can still
					// call getReader() afterwards. The body bytes parsing consumed are not
					// restored.
					releaseInputStream();
				}
					
				if( ( _parameters != null ) && ( hash3 != null ) ) {
					//add query strings to post parms.
					//if a parameter name in the post overlaps with a query string parm,
					//the query string parm becomes the first element in the array					
					Enumeration enum1 = hash3.keys();
					while( enum1.hasMoreElements() ) {
						Object obj = enum1.nextElement();
						if ( _parameters.containsKey(obj) ) {
							String[] p1 = (String[]) _parameters.get(obj);
							String[] p2 = (String[]) hash3.get(obj);
							// Query-string values come first in the merged array, then the body
							// values. For example, query a=1 with body a=2&a=3 gives
							// {"1","2","3"}, so getParameter("a") returns "1".
							int totLen = p1.length + p2.length;
                                                        String[] p3 = new String[ totLen ];
                                                        int aryIdx = 0;
							for( int idx = 0; idx < p2.length; idx++ ) {
								p3[ aryIdx++ ] = p2[ idx ];
							}
							for( int idx = 0; idx < p1.length; idx++ ) {
								p3[ aryIdx++ ] = p1[ idx ];
							}
							_parameters.put( obj , p3 );
						}
						else {
							_parameters.put(obj, hash3.get(obj) );
						}
					}
		    		}
		    	}
                    //If no '_parameters' from queryString, or postData, store the secondary hashtable
                    //if not null.....this way we don't have to recreate the hashtable. 
                    if( _parameters == null && hash3 != null ) {
                        // When only the query string had parameters, that table is used directly
                        // instead of being copied.
                        _parameters = hash3;

                    }
		    }
		    	
			
		}
	    catch (IOException ioex)
		{
		    Tr.error(tc, "Error.Parsing.Parameters", ioex);
		}
		// An empty table replaces null after an IOException or when nothing was found.
		// getParameter and the other accessors rely on _parameters never being null after parsing.
		if (_parameters == null)
		    _parameters = new Hashtable();
        }
    if (tc.isEntryEnabled())
        Tr.exit(tc, "parseParameters");
    }

    /**
     * Method setHeader.
     * @param name
     * @param headerLine
     */
    public void setHeader(String name, String headerLine)
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "setHeader", name);
        if (!_headerPrepared)
            prepareHeader();
        // Headers are prepared before the override. Otherwise a later prepareHeader() would copy
        // the connection's value over this one.
        _header.setField(name, headerLine);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "setHeader");
    }

    public void prepareHeader()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "prepareHeader");
        if (!_headerPrepared)
        {
            synchronized(_header)
            {
                // The names and values arrays are parallel: values[i] belongs to names[i]. The
                // connection headers are copied once, and later reads use the copy.
                String[] names = getSRPConnection().getHeaderNames();
                String[] values = getSRPConnection().getHeaderValues();

              for (int i = 0; i < names.length; i++)
                    _header.setField(names[i], values[i]);
            }
        }
        _headerPrepared = true;
        if (tc.isEntryEnabled())
            Tr.exit(tc, "prepareHeader");
    }
    
    private ISRPConnection getSRPConnection()
    {
        return _connContext.getSRPConnection();
    }

    public void initForNextRequest()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initForNextRequest");
        // This must run before the body is read for each request. It rebinds both streams to the
        // current connection.
        _srtIn.init(getSRPConnection());
        try
	    {
        	_in.init(_srtIn);
	    }
        catch (IOException ioe)
	    {
        	Tr.error(tc, "Error.Initializing.for.Next.Request", ioe);
	    }        
        if (tc.isEntryEnabled())
            Tr.exit(tc, "initForNextRequest");
    }

    public void finish() throws ServletException
    {
        if (tc.isEntryEnabled())
	    Tr.entry(tc, "finish");

	ServletException ex = null;

	try
	    {
	        // The unread body is drained only when a positive length was declared. The flags are
	        // cleared first so getInputStream() does not throw after the servlet used getReader().
	        if(getContentLength() > 0) {
	        	releaseInputStream();
	        	releaseReader();
	        	//drain any unread request body.
	        	 byte[] arr = new byte[32*1024];
	         	InputStream inS = getInputStream();
	        	 int i = inS.read(arr);
	        		while(i != -1)
	        			i = inS.read(arr);
	        	_in.close();
	        }
        	
	    }
	catch(IOException e)
	    {
		Tr.error(tc, "IO.Error", e);
		ex = new ServletException(nls.getString("Error.occured.while.finishing.request", "Error occurred while finishing request"), e);
	    }

	// State is reset even when draining failed. The ServletException is thrown only after the
	// reset, so the instance can still be reused.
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
	_queryString = null; //Allows for SRTServletRequest to be reused

	if (ex != null)
	    {
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "finish");
		throw ex;
	    }
	else
	    {
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "finish");
	    }
    }


    public Object getAttribute(String name) {
		if (tc.isEntryEnabled())
		    Tr.entry(tc, "getAttribute", name);

        Object value = _attributes.get(name);
        if(value == null) {
        	if (tc.isDebugEnabled())  Tr.debug(tc, "Getting Attribute From SRP Connection");
			// The connection context is consulted only when there is no local entry, including the
			// sentinel case above.
			value = _connContext.getAttribute(name);
        }
        
        if(value != null && value.equals(NULL_ATTRIBUTE_VALUE))
            value = null;
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "getAttribute");

		return value;
    }

    public Enumeration getAttributeNames() {
        // Only locally set names are listed, including those set to null. Attributes supplied by
        // the connection context are not listed.
        return new IteratorEnumerator(_attributes.keySet().iterator());
    }

    public void setAttribute(String name, Object value) {
		if (tc.isEntryEnabled())
		    Tr.entry(tc, "setAttribute", name);
		// Null is stored as a sentinel. An explicit null then shadows any connection-context
		// attribute of the same name instead of falling through to it.
		if (value == null)
		    value = NULL_ATTRIBUTE_VALUE;
        _attributes.put(name, value);       
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "setAttribute");
    }

    public void removeAttribute(String name) {
        if (_attributes.containsKey(name))
            _attributes.remove(name);
	}

    public Locale getLocale()
    {
        if (_locales == null) 
            processLocales();
        
        // This assumes SRTRequestUtils.getLocales returned at least one locale. Element 0 is the
        // preferred one.
        return (Locale)_locales.elementAt(0);
    }

    public Enumeration getLocales()
    {
        if (_locales == null)
            processLocales();
        
        return _locales.elements();
    }
    
    /**
     * Method processLocales.
     * Delegates to SRTRequestUtils.
     */
    protected void processLocales()
    {
        _locales = SRTRequestUtils.getLocales((HttpServletRequest)this);
    }
    
    
    public boolean isSecure()
    {
        // getScheme() must not return null here. The comparison ignores case, so "HTTPS" also
        // counts as secure.
        if (getScheme().equalsIgnoreCase("https")){
            return true;
        }else {
            return false;
        }
    }
    
    /* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isUserInRole(java.lang.String)
	 */
	public boolean isUserInRole(String arg0) {
		return false;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		// Not implemented
		return null;
	}
   
//  -------------------------------------------------------------------
//   IExtendedRequest Methods
//  -------------------------------------------------------------------
    
    /* (non-Javadoc)
     * @see com.ibm.servlet.engine.srt.IExtendedRequest#getRawHeaders()
     */
    public IProtocolHeader getRawHeaders()
    {
        if(!_headerPrepared) prepareHeader();
        return _header;
    }

	/* (non-Javadoc)
	 * @see com.ibm.servlet.engine.srt.IExtendedRequest#setRawHeaders(com.ibm.servlet.engine.srt.http.IProtocolHeader)
	 */
	public void setRawHeaders(IProtocolHeader headers) {
		// A replacement header object is not filled from the connection if headers were already
		// prepared. If they were not, the next access fills it.
		_header = headers;		
	}

	public Enumeration getHeaders(String name) {
		if(!_headerPrepared) prepareHeader();
		 String [] headerVals = _header.getFields(name);
		 return new ArrayEnumeration(headerVals);
	}
	//-------------------------------------------------------------------
    
	public String getContextPath()
	{

		return "";
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getUserPrincipal()
	 */
	public Principal getUserPrincipal() {
		// Not implemented
		return null;
	}

    //-------------------------------------------------------------------

    public void setAdditionalQueryString(String qs) {
    	// Parsed parameters are dropped so the next access reparses with the new query string.
    	_parameters = null;
    	_queryString = qs;
    }
}
