package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.util.StringMatchResult;
import com.ibm.servlet.util.StringMatcher;

import javax.servlet.ServletException;

/**
 * WebAppRequestDispatcherInfo locates and returns the target servlet
 * and related information for a single request dispatcher URI.  It
 * also handles any errors encountered in finding the target servlet.
 * The information is calculated when the object is constructed and
 * saved for later retrieval; the other methods use the stored
 * information.  getTargetServlet() calculates the information again
 * if the ServletReference for the target servlet has been
 * invalidated.
 */

public class WebAppRequestDispatcherInfo 
    implements ServletReferenceListener
{
    private static TraceComponent tc =
        Tr.register (WebAppRequestDispatcherInfo.class.getName(), "WEBAPP");

    private WebApp _webapp;
    private String _relativeURI; // the URI relative to the web app
    private String _fullURI;     // the full URI, including the root
    private String _pathInfo;
    private String _servletPath;
    private String _matchedPath;
    private String _exactMatchedPath;
    private String _additionalQueryString = null;

    private ServletReference _targetServlet;

    // Set when an exception occurs:
    private ServletException _error;


    /**
     * Constructs request dispatcher information for the specified web
     * application and relative URI.
     */
    WebAppRequestDispatcherInfo(WebApp webapp, String relativeURI)
    {
        _webapp = webapp;
        _relativeURI = relativeURI;

        // Create full uri (relative to the root of the server), without the query string.
        _fullURI = _webapp.getFullURI(relativeURI);
        if (_fullURI.indexOf('?') != -1)
            _fullURI = _fullURI.substring(0, _fullURI.indexOf('?'));
        // The servlet path starts as the full URI and keeps that value when calculateInfo() finds
        // no match or no servlet name.
        _servletPath = _fullURI;
        calculateInfo();
    }


    /**
     * Returns the relative URI (relative to the application root) for
     * this request dispatcher.
     */
    String getRelativeURI()
    {
        return _relativeURI;
    }


    /**
     * Returns the full URI (relative to the server root) for this
     * request dispatcher.
     */
    String getFullURI()
    {
        return _fullURI;
    }


    /**
     * Returns the servlet path for this request dispatcher.
     */
    String getServletPath()
    {
        return _servletPath;
    }


    /**
     * Returns the path info for this request dispatcher.
     */    
    String getPathInfo()
    {
        return _pathInfo;
    }


    /**
     * Returns the matched path for this request dispatcher.
     */
    String getMatchedPath()
    {
        return _matchedPath;
    }


    /**
     * Returns the exact matched path for this request dispatcher.
     */
    String getExactMatchedPath()
    {
        return _exactMatchedPath;
    }

    /**
     * Returns the query string for this request. May be null if a query string
     * was not encoded in the RequestDispatcher path
     */
    String getAdditionalQueryString()
    {
        return _additionalQueryString;
    }


    /**
     * Returns a ServletReference for the target servlet for this
     * request dispatcher.  If an exception occurred trying to get the
     * target servlet, either in this call or a previous call, the same
     * exception is thrown.
     * 
     * @throws ServletException
     */
    ServletReference getTargetServlet()
        throws ServletException
    {
        // A stored error is never cleared, so once a load has failed every later call throws that
        // same exception.
        if(_error != null)
            // If an error or exception has occurred, throw it.
            throw _error;
        
        // This check is outside the lock. Only a null reference, set at construction failure or by
        // servletReferenceInvalidated(), leads into the locked recomputation.
        if(_targetServlet != null)
            // If there is a target servlet, return it.
            return _targetServlet;

        // Otherwise, we don't know what the target servlet is without
        // further processing.
        synchronized(this)
        {
            // Try to get a target servlet for the specified URI.
            calculateInfo();
            if(_targetServlet != null)
                // If there is a target servlet, return it.
                return _targetServlet;

            // Otherwise, if there was an exception, throw it.
            if(_error != null)
                throw _error;

            // Otherwise, there is no target servlet.
            throw new NoTargetForURIException(getFullURI());
        }
    }


    /**
     * Calculates the target servlet and related information for this
     * request dispatcher.  Any failure to load the target servlet is
     * stored and thrown later by getTargetServlet().
     */
    void calculateInfo()
    {
        if(tc.isEntryEnabled())
            Tr.entry(tc, "WebAppRequestDispatcherInfo.calculateInfo()");

        // Find the servlet name to use.  If no servlet is found, just
        // return.
        String servletName;

        getFullURI();

        // Get the servlet name given the relative URI.
        StringMatcher matcher = _webapp.getURIToServletNameTable();

        if(tc.isDebugEnabled())
            matcher.debug();

        String tempURI = getRelativeURI();
        // The query string is split off before matching, so "/x?a=1" is matched as "/x" and "a=1"
        // becomes the additional query string.
        if( tempURI.indexOf( '?' ) != -1 )
        {
        	_additionalQueryString = tempURI.substring( tempURI.indexOf( '?' )+1 );
        	tempURI = tempURI.substring( 0, tempURI.indexOf( '?' ) );
        }
        StringMatchResult result = matcher.match( decodeURL( tempURI ));

        // If no match was found, just return.
        if(result == null)
        {
            if(tc.isEntryEnabled())
                Tr.exit(tc, "WebAppRequestDispatcherInfo.calculateInfo()");
            return;
        }

        servletName = (String) result.getTarget();

        // Make sure there is an servlet name in order to get the
        // servlet.
        if(servletName == null)
        {
            if(tc.isEntryEnabled())
                Tr.exit(tc, "WebAppRequestDispatcherInfo.calculateInfo()");
            return;
        }

        // Load the servlet with the specified servlet name.  Any
        // error or exception is stored as a LoadTargetServletFailure.
        try
        {
            _targetServlet = _webapp.getServletReference(servletName, this);
            _matchedPath = result.getMatchedPath();
            _exactMatchedPath = result.getExactMatchedPath();
            // An empty exact matched path falls back to the matched path.
            if (_exactMatchedPath.equals(""))
            	_exactMatchedPath = _matchedPath;
            // A "/" match maps everything to the path info and leaves no servlet path. If
            // getRest() returns "a/b", the path info is "/a/b".
            if (_matchedPath.equals("/")) {
            	
            	_servletPath = "";
            	_pathInfo = "/" + result.getRest();
                
            } else if(_matchedPath.startsWith("*")) {
            	
                // For an extension match, the servlet path is the rest plus the extension. A
                // pattern "*.jsp" with a rest of "/a/b" gives "/a/b.jsp".
                _servletPath = result.getRest() + _matchedPath.substring(1);
                _pathInfo = null;
                
            } else {
            	
                _servletPath = _matchedPath;
                _pathInfo = result.getRest();
            }
            
            // An empty path info is reported as null, never as "".
            if(_pathInfo != null && _pathInfo.equals(""))
                _pathInfo = null;

            _servletPath = RequestUtils.resolveURI(_servletPath);
        }
        catch(Throwable t)
        {
            // Any Throwable, including one from the path calculation after the reference was
            // obtained, is stored rather than thrown. getTargetServlet() rethrows it.
            _error = new LoadTargetServletFailure(servletName, t);
        }

        if(tc.isEntryEnabled())
            Tr.exit(tc, "WebAppRequestDispatcherInfo.calculateInfo()");
    }

    /**
     * Remove the jsession id as this cannot be processed.
     * 
     * @param URI
     * @return String
     */
    String decodeURL(String URI) 
    {
        if(tc.isEntryEnabled())
        	Tr.entry(tc, "decodeURL", URI);
        // Only the ";$sessionid$" segment the session support writes is removed, and a query after
        // it is kept. "/a;$sessionid$abc?b=1" becomes "/a?b=1". With no session id the URI is
        // returned unchanged.
        int jsessionStart = URI.indexOf(";$sessionid$");
        int queryStart = URI.indexOf("?");
        String queryString = null;
        if( queryStart != -1 && queryStart > jsessionStart )
        	queryString = URI.substring( queryStart );
        if (jsessionStart != -1) 
        {
        	URI = URI.substring(0,jsessionStart);
        	if( queryString != null )
        		URI = URI+queryString;
        }
        if(tc.isEntryEnabled())
        	Tr.exit(tc, "decodeURL");
        return URI;
    }
    
    /**
     * Notifies this request dispatcher that the target servlet that it
     * has loaded has been invalidated.  This will cause it to try to
     * get a new instance of the servlet.
     *
     * @param event The event that caused this notification.
     */
    public void servletReferenceInvalidated(ServletReferenceEvent event)
    {
        // Clearing the reference makes the next getTargetServlet() call run calculateInfo() again
        // under the lock.
        _targetServlet = null;
    }
}
