package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.personalization.sessiontracking.IHttpSession;
import com.ibm.servlet.personalization.sessiontracking.IHttpSessionContext;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

class SRTSessionAPISupport {
    
    private static final String COOKIE_HEADER_NAME = "Cookie";

    private boolean _isRequestedSessionIdFromURL = false;
    private boolean _isRequestedSessionIdFromCookie = false;
    private String _requestedSessionId;
    private IHttpSession _session;

    private SRTConnectionContext _context;

    static Class classRef;

    private static TraceComponent tc = Tr.register(((classRef != null) ? classRef
            : (classRef = classForName("com.ibm.servlet.engine.srt.SRTSessionAPISupport"))).getName(),
            "Servlet_Engine");

    private static final String sessUrlRewritePrefix = ";$sessionid$";

    /**
     * The web group's session context is created here, before any method calls getSessionContext()
     * on it.
     */
    public SRTSessionAPISupport(SRTConnectionContext context) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "Constructor");
        }

        _context = context;

        _context.getWebGroup().createSessionContext();

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "Constructor");
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the static trace setup fails as a
     * linkage error rather than a checked exception.
     */
    static Class classForName(String name) {
    	try {
    		return Class.forName(name);
    	} catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
    
    String decodeURL(String url) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "decodeURL", url);
        // Strips the ";$sessionid$<id>" segment and keeps any query string that follows it, so
        // "/a/b;$sessionid$T?x=1" becomes "/a/b?x=1". If the "?" comes before the prefix, the
        // query is already inside the kept head. A URL without the prefix is returned unchanged.
        int startSessionPortion = url.indexOf(sessUrlRewritePrefix);
        int paramStart = url.indexOf("?");
        String tmpParamStr = null;

        // Only keep the query string when it follows the session portion
        if (paramStart != -1 && paramStart > startSessionPortion) {
            tmpParamStr = url.substring(paramStart);
        }

        if (startSessionPortion != -1) {
            url = url.substring(0, startSessionPortion);
            if (tmpParamStr != null)
                url += tmpParamStr;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "decodeURL");

        return url;
    }

    String encodeURL(String url) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "encodeURL", url);
            
        if (!_context.getWebGroup().getSessionContext().shouldEncodeURL(url, _context.getRequest())) {
            return url;
        }
        // This lookup uses getSession(false), so encoding never creates a session. With no current
        // session the URL is returned as given.
        String newId = getActualSessionId();
        if (newId != null) {
            StringBuffer newUrl;
            // The token goes before any query string, so "/a/b?x=1" with token T becomes
            // "/a/b;$sessionid$T?x=1". decodeURL reverses this.
            int tmp = url.indexOf("?");
            StringBuffer previousParameters = null;
            String previousStr = null;
            if (tmp != -1) {
                previousStr = url.substring(0, tmp);
                previousParameters = new StringBuffer(url.substring(tmp, url.length()));
                newUrl = new StringBuffer(previousStr);
            } else {
                newUrl = new StringBuffer(url);
            }
            newUrl.append(sessUrlRewritePrefix);
            newUrl.append(newId);
            if (tmp != -1) {
                newUrl.append(previousParameters);
            }
            url = newUrl.toString();
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "encodeURL, new ID is ", url);

        return url;
    }

    /**
     * Must run once per request so this object can serve the next request on the same connection
     * context without carrying over a session or a requested id.
     */
    void finish() throws ServletException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "finish");

        // At the end of each request, if the session was obtained for the request
        // we need to release it so it is not reused by the next request
        if (_session != null) {
            try {
                _session.releaseSession();
            } catch (Throwable t) {
                Tr.error(tc, "Session.releaseSession() threw an unexpected exception", t);
            }
            _session = null;
        }

        // Reset:
        //  - The boolean that tells us if the session
        //    Id we are looking for came from a URL
        //  - The boolean that tells us it came from a cookie
        //  - The session ID that may have come from the request
        _isRequestedSessionIdFromURL = false;
        _isRequestedSessionIdFromCookie = false;
        _requestedSessionId = null;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "finish");
    }

    /**
     * Returns the browser token of the current session, which may differ from its getId(). Returns
     * null when no session exists, and never creates one.
     */
    String getActualSessionId() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getActualSessionId");
        String sessionId = null;

        if (_session == null) {
            _session = (IHttpSession) getSession(false);
        }
        if (_session != null) {
            sessionId = _session.getBrowserToken();
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getActualSessionId");

        return sessionId;
    }

    private String getEncodedSessionIdFromRequestURI() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getEncodedSessionIdFromRequestURI");
        String orgRequestURI = _context.getEncodedRequestURI();
        String strdId = null;
        // Takes everything after the second "$", so "/a;$sessionid$XYZ" yields "XYZ". The
        // requested id is overwritten even when nothing is found. The flags change only when an id
        // is found.
        int indexOfSessPrefix = orgRequestURI.indexOf("$");

        int endOfSessPrefix = (indexOfSessPrefix == -1) ? -1 : orgRequestURI.indexOf("$", indexOfSessPrefix + 1);
        if (endOfSessPrefix != -1) {
            strdId = orgRequestURI.substring(endOfSessPrefix + 1);
            _isRequestedSessionIdFromCookie = false;
            _isRequestedSessionIdFromURL = true;
        }

        _requestedSessionId = strdId;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getEncodedSessionIdFromRequestURI");

        return _requestedSessionId;
    }

    /**
    * Returns the session ID specified by the client.
    * This session ID may not be a valid one, it may have expired.
    *
    * @return - the objects internal variable of _requestedSessionId
    */
    String getRequestedSessionId() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getRequestedSessionId");
        String sessionId;

        // The result is cached only while it is non-null. A request that carried no id is checked
        // again on every call. The cookie is checked before the URL, and the two flags always
        // record which source supplied the id.
        if (_requestedSessionId == null) {
            String scName = _context.getWebGroup().getSessionContext().getSessionCookieName();
            String cookieValue = _context.getSRPConnection().getCookieValue(scName);

            if (cookieValue == null) { // No SessionId from Cookies
                _isRequestedSessionIdFromCookie = false;
                cookieValue = getEncodedSessionIdFromRequestURI();
                if (cookieValue == null) {
                    _isRequestedSessionIdFromURL = false;
                } else {
                    _isRequestedSessionIdFromURL = true;
                }
            } else { // Found a session id in a cookie
                _isRequestedSessionIdFromCookie = true;
                _isRequestedSessionIdFromURL = false;
            }
            _requestedSessionId = cookieValue;
        }
        sessionId = _requestedSessionId;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getRequestedSessionId");

        return sessionId;
    }

    HttpSession getSession(boolean create) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getSession");
        String clientSessionId;
        HttpSession retSession;
            
        boolean isIdDifferent = false;        
        IHttpSessionContext sessionContext = _context.getWebGroup().getSessionContext(); // Returns one for this webgroup
        SRTServletRequest req = _context.getRequest(); // The request
        SRTServletResponse resp = _context.getResponse(); // The response        

        // First use the cached session if there is one and it is still valid
        if (_session != null) {
            if (_session.isValid()) {
                retSession = (HttpSession) _session;
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "getSession - cached session " + _session);
                return retSession;
            } else {
                _session.releaseSession();
                _session = null;
            }
        }
        // getRequestedSessionId() will check cookies first and then the URL
        clientSessionId = getRequestedSessionId();

        if (clientSessionId != null) {
            try {
                // Lookup failures are printed and treated as "no session", and the code falls
                // through to the next strategy.
                _session = sessionContext.getIHttpSession(clientSessionId, req);
            } catch (Throwable t) {
                t.printStackTrace();
            }
                
            if (_session != null) {
                /////////////////////////////////////////////////////
                // SessionId from Cookies or URL is VALID!!
                /////////////////////////////////////////////////////
                retSession = (HttpSession) _session;
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "getSession - valid session id");

                // The cookie is resent only when the token changed. An unchanged token is already
                // held by the client.
                if (_session.isBrowserTokenUpdated() && sessionContext.isUsingCookies()) {
                    // The browser token has been updated and cookies are being used,
                    // so send the new cookie back for the client to use next time.
                    setCookie(resp, _session.getBrowserToken());
                }

                return retSession;
            } else {
                ////////////////////////////////////////////////////////
                //  Go in here to figure out if another webapp group  //
                //  is currently using the session that was passed in //
                //  if so, just leave                                 //
                ////////////////////////////////////////////////////////
                if (tc.isEntryEnabled()) {
                    Tr.exit(tc, "getSession - getIhttpSession returned NULL");
                }
                // Ids longer than 23 characters carry a 4-character prefix; drop it
                if (clientSessionId.length() > 23)
               		clientSessionId = clientSessionId.substring(4);
                    	
                if (sessionContext.isSessionIdInUse(clientSessionId)) {
                    if (tc.isEntryEnabled())
                        Tr.exit(tc, "getSession - Session Id is shared");

                    // A new session created below then gets no cookie. Otherwise it would
                    // overwrite the id the client shares with the other group.
                    isIdDifferent = true; // Set the flag so that we do not resend the same ID out
		}
                else {
                    if (tc.isEntryEnabled()) {
                        Tr.exit(tc, "getSession - isSessionIdInUse returned FALSE");
                    }
                    ///////////////////////////////////////////////////////////////////////////
                    //  Go in here if the session id in the URL differs from the requested   //
                    //  session id.  Try to get a session using session id in URL            //
                    ///////////////////////////////////////////////////////////////////////////

                    String tmpSessId = getEncodedSessionIdFromRequestURI();

                    // A second lookup is tried only when the URL carries a different id from the
                    // one already tried. This covers a stale cookie next to a current URL id.
                    if ((tmpSessId != null) && (!clientSessionId.equals(tmpSessId))) {
                        try {
                            _session = sessionContext.getIHttpSession(tmpSessId, req);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        if (_session != null) {
                            retSession = (HttpSession) _session;
                            if (tc.isEntryEnabled())
                                Tr.exit(tc, "getSession");

                            if (_session.isBrowserTokenUpdated() && sessionContext.isUsingCookies()) {
                                setCookie(resp, _session.getBrowserToken());
                            }

                            return retSession;
                        }
		    }
                } // else
            } // else
        } // if
    
        // At this point we do not have a session, we do not have a requested session ID
        // or the session with the requested session ID has expired
        if (create) { // Create NEW session
            try {
                // If creation throws, the method returns null instead of propagating the
                // exception.
                _session = sessionContext.createSession(_context.getRequest());
            } catch (Exception ex) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "getSession - null");
                return null;
            }

            if ((sessionContext.isUsingCookies()) && (!isIdDifferent)) {
                if (tc.isEntryEnabled()) {
                    Tr.exit(tc, "getSession - sending new Cookie on create");
                }
                setCookie(resp, _session.getBrowserToken());
            }
        } else {
            _session = null;
        }
        if (tc.isEntryEnabled()) {
            if (_session == null) {
                Tr.exit(tc, "getSession - null");
            } else {
                Tr.exit(tc, "getSession", ((HttpSession) _session).getId());
            }
        }
        retSession = (HttpSession) _session;
        return retSession;
    }

    /**
     * Returns false when the request carried no id at all.
     */
    boolean isRequestedSessionIdFromCookie() {
        // Call this to make sure we've checked for a session id from a cookie or url...
        getRequestedSessionId();
        return _isRequestedSessionIdFromCookie;
    }

    boolean isRequestedSessionIdFromURL() {
        // Call this to make sure we've checked for a session id from a cookie or url...
        getRequestedSessionId();
        return _isRequestedSessionIdFromURL;
    }

    /**
     * The id is valid only when a session was found and its browser token equals the id the client
     * sent. The actual id is resolved first, and that may itself fill in the requested id.
     */
    boolean isRequestedSessionIdValid() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "isRequestedSessionIdValid");
        boolean result;
        String newId = getActualSessionId();
        String reqId = getRequestedSessionId();

        if ((newId == null) || (reqId == null)) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "isRequestedSessionIdValid - hard false");
            return false;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "isRequestedSessionIdValid");

        result = newId.equals(reqId);

        return result;
    }

    /**
     * The name, path, age, secure flag and comment all come from the session context. The domain
     * is set only when configured, otherwise the browser applies its default.
     */
    private void setCookie(HttpServletResponse resp, String token) {
        IHttpSessionContext sessionContext = _context.getWebGroup().getSessionContext();
        Cookie cookie = new Cookie(sessionContext.getSessionCookieName(), token);

        cookie.setComment(sessionContext.getSessionCookieComment());
        cookie.setPath(sessionContext.getSessionCookiePath());
        cookie.setMaxAge(sessionContext.getSessionCookieMaxAge());
        String cookieDomain = sessionContext.getSessionCookieDomain();
        if (null != cookieDomain) {
            cookie.setDomain(cookieDomain);
        }
        cookie.setSecure(sessionContext.getSessionCookieSecure());

        resp.addCookie(cookie);
    }
}
