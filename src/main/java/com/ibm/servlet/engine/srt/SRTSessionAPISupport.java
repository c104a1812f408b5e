/*
 * Tracks the HTTP session for one request: it finds the session id the client sent, first from the
 * session cookie and then from a "$"-marked segment of the encoded request URI, and caches the
 * session looked up or created through the web group's session context. When a session's browser
 * token is new or changed and cookies are in use, it adds a fresh cookie to the response.
 * getRequestedSessionId fills the from-cookie and from-URL flags lazily, so the flag queries call
 * it first. encodeURL and decodeURL insert and strip the ";$sessionid$" marker, and finish
 * releases the session and clears the per-request fields.
 */
package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.personalization.sessiontracking.IHttpSession;
import com.ibm.servlet.personalization.sessiontracking.IHttpSessionContext;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class provides encapsulated implementation of the c.i.s.h.HttpSession
 * methods currently implemented using support from the SessionContext.
 * 
 */
class SRTSessionAPISupport {

    private static final String COOKIE_HEADER_NAME = "Cookie";

    /**
     * Assigned in the static block at the end of the class; every trace call is guarded by
     * isEntryEnabled.
     */
    private static TraceComponent tc;

    // URL rewriting -----------------------------------------------------
    private static final String sessUrlRewritePrefix = ";$sessionid$";

    /**
     * Meaningful only after getRequestedSessionId has run; finish resets it to false.
     */
    private boolean _isRequestedSessionIdFromURL = false;

    private boolean _isRequestedSessionIdFromCookie = false;

    /**
     * Null means either not yet looked up or nothing found, so a request without any id repeats
     * the cookie and URI lookup on each call.
     */
    private String _requestedSessionId;

    /**
     * Released and cleared in finish, or in getSession when it is found invalid.
     */
    private IHttpSession _session;

    private SRTConnectionContext _context;

    /**
     * The lookup is forced first so the flag describes the current request rather than a stale
     * default.
     */
    boolean isRequestedSessionIdFromURL() {
        getRequestedSessionId();
        return _isRequestedSessionIdFromURL;
    }

    boolean isRequestedSessionIdFromCookie() {
        getRequestedSessionId();
        return _isRequestedSessionIdFromCookie;
    }

    boolean isRequestedSessionIdValid() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "isRequestedSessionIdValid");

        // Looks up the session without creating one and yields its browser token, not its session
        // id.
        String actualSessionId = getActualSessionId();
        String requestedSessionId = getRequestedSessionId();
        if (actualSessionId == null || requestedSessionId == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "isRequestedSessionIdValid - hard false");
            return false; // hard false!
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "isRequestedSessionIdValid");

        // A stale id for an invalidated and replaced session gives false because the tokens
        // differ.
        return actualSessionId.equals(requestedSessionId);
    }

    /**
     * Retrieves the session id provided by the Request. This id could be coming
     * from a cookie or a URL.
     * 
     * @return String
     */
    String getRequestedSessionId() {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getRequestedSessionId");

        // Cookie lookup runs first, so an id in a cookie wins over one encoded in the URI.
        if (_requestedSessionId == null) {

            String cookieName = _context.getWebGroup().getSessionContext().getSessionCookieName();
            String sid = _context.getSRPConnection().getCookieValue(cookieName);
            if (sid == null) // attempt to extract session id from the URL
            {
                _isRequestedSessionIdFromCookie = false;
                // This call also stores its result in _requestedSessionId and sets the flags; the
                // lines below set the same values again.
                sid = getEncodedSessionIdFromRequestURI();
                if (sid == null)
                    _isRequestedSessionIdFromURL = false;
                else
                    _isRequestedSessionIdFromURL = true;
            } else {
                _isRequestedSessionIdFromCookie = true;
                _isRequestedSessionIdFromURL = false;
            }
            _requestedSessionId = sid;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getRequestedSessionId");
        return _requestedSessionId;
    }

    /**
     * Returns the session id associated with the session. This id is the
     * sessionId that was put in the cookie OR could be a different previous
     * session (in case the session was invalidated). This method doesn't cause
     * a session to be created.
     * 
     * @return String
     */
    String getActualSessionId() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getActualSessionId");

        String token = null;

        // getSession(false) never creates a session, so this stays null when the client has none.
        if (_session == null) {
            _session = (IHttpSession) getSession(false);
        }
        if (_session != null) {
            token = _session.getBrowserToken();
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getActualSessionId");

        return token;
    }

    /**
     * @param original
     *            java.lang.String
     * @return java.lang.String
     */
    String encodeURL(String original) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "encodeURL", original);

        // Returns early without the exit trace when the session context declines encoding for this
        // URL.
        if (!_context.getWebGroup().getSessionContext().shouldEncodeURL(original, _context.getRequest())) {
            return original;
        }

        String sid = getActualSessionId();
        // With no session, the URL is returned unchanged.
        if (sid != null) {
            // The id goes before the query, or before a fragment only if there is no query: with
            // token "abc", "/app/p?x=1" becomes "/app/p;$sessionid$abc?x=1" and "/a#top" becomes
            // "/a;$sessionid$abc#top".
            int index = original.indexOf("?");
            if (index == -1) {
                index = original.indexOf("#");
            }
            StringBuffer rewrite = null;
            String fragReference = null;

            if (index != -1) {
                String tmp = original.substring(0, index);
                fragReference = original.substring(index, original.length());
                rewrite = new StringBuffer(tmp);
            } else {
                rewrite = new StringBuffer(original);
            }

            // Construct the encoded url
            rewrite.append(sessUrlRewritePrefix).append(sid);
            if (index != -1) {
                rewrite.append(fragReference);
            }
            original = rewrite.toString();
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "encodeURL, new ID is ", original);

        return original;
    }

    /**
     * Removes the encoded session id from the URL, keeping any query string.
     */
    String decodeURL(String original) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "decodeURL", original);

        String frag = null;
        // Example: in "/a;$sessionid$abc?x=1", cc is 2 and index is 17, so the query "?x=1" is
        // kept and the result is "/a?x=1"; a URL without the marker is returned unchanged.
        int cc = original.indexOf(sessUrlRewritePrefix);
        int index = original.indexOf("?");

        // A query that comes before the marker is not saved separately; it survives only because
        // it lies within the prefix kept before cc.
        if (index != -1 && index > cc) {
            frag = original.substring(index);
        }

        if (cc != -1) {
            original = original.substring(0, cc);
            if (frag != null) {
                original = original + frag;
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "decodeURL");

        return original;
    }

    /**
     * Retrieves the session id encoded in the request URI. The session id is
     * encoded at the end of the request URI.
     * 
     * @return String
     */
    private String getEncodedSessionIdFromRequestURI() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getEncodedSessionIdFromRequestURI");

        String sessionId = null;
        String requestURI = _context.getEncodedRequestURI();
        // Everything after the second "$" is taken as the id, so "/a;$sessionid$abc" yields "abc";
        // fewer than two "$" yields null.
        int i = requestURI.indexOf("$");
        if (i != -1) {
            // sessionID's start after the second $
            i = requestURI.indexOf("$", i + 1);
            if (i != -1) {
                sessionId = requestURI.substring(i + 1);
                _isRequestedSessionIdFromCookie = false;
                _isRequestedSessionIdFromURL = true;
            }
        }

        // Overwrites the cached requested id even with null, which in getSession's fallback
        // replaces the cookie id.
        _requestedSessionId = sessionId;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getEncodedSessionIdFromRequestURI");

        return _requestedSessionId;
    }

    /**
     * Responsible for cleaning up the c.i.s.h.HttpSession object at the end of
     * the request processing, if any.
     */
    void finish() throws ServletException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "finish");

        // Errors from releaseSession are logged, not thrown, so the fields below are still reset.
        if (_session != null) {
            try {
                _session.releaseSession();
            } catch (Throwable t) {
                Tr.error(tc, "Session.releaseSession() threw an unexpected exception", t);
            }
            _session = null; // clear the reference
        }
        _isRequestedSessionIdFromURL = false;
        _isRequestedSessionIdFromCookie = false;
        _requestedSessionId = null;
        if (tc.isEntryEnabled())
            Tr.exit(tc, "finish");
    }

    /**
     * Cookie attributes all come from the session context; the domain is set only when one is
     * configured.
     */
    private void setCookie(HttpServletResponse resp, String sessionID) {
        //** Reset the cookie to be sent back
        IHttpSessionContext sessionCtx = _context.getWebGroup().getSessionContext();
        Cookie cookie = new Cookie(sessionCtx.getSessionCookieName(), sessionID);
        cookie.setComment(sessionCtx.getSessionCookieComment());
        cookie.setPath(sessionCtx.getSessionCookiePath());
        cookie.setMaxAge(sessionCtx.getSessionCookieMaxAge());
        String domain = sessionCtx.getSessionCookieDomain();
        if (domain != null)
            cookie.setDomain(domain);
        cookie.setSecure(sessionCtx.getSessionCookieSecure());
        resp.addCookie(cookie);
    }

    HttpSession getSession(boolean create) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getSession");

        IHttpSessionContext sessionContext = _context.getWebGroup().getSessionContext();
        SRTServletRequest req = _context.getRequest();
        SRTServletResponse resp = _context.getResponse();

        // check if there is a session already cached
        if (_session != null && _session.isValid()) {

            if (tc.isEntryEnabled())
                Tr.exit(tc, "getSession - cached session " + _session);

            return _session;
        }

        // An invalid cached session is released before a new lookup so it is not returned or
        // leaked.
        if (_session != null && !_session.isValid()) {
            _session.releaseSession();
            _session = null;
        }

        /* Attempt to retrieve session id provided by the request */
        String requestedSID = getRequestedSessionId();
        // Lookup failures are printed and treated as no session found.
        if (requestedSID != null) {
            try {
                _session = sessionContext.getIHttpSession(requestedSID, req);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (_session != null) // return the retrieved session
            {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "getSession - valid session id");

                // The cookie is re-sent only when the token changed and the context uses cookies.
                if (_session.isBrowserTokenUpdated() && sessionContext.isUsingCookies()) {
                    setCookie(resp, _session.getBrowserToken());
                }

                return _session;
            } else { // requestedSID was invalid? try to extract from URI
                // Fallback runs only when the URI id differs from the requested one, i.e. when the
                // cookie id failed and the URI holds another.
                String sessionID = getEncodedSessionIdFromRequestURI();
                if (sessionID != null && !requestedSID.equals(sessionID)) {
                    try {
                        _session = sessionContext.getIHttpSession(sessionID, req);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (_session != null) {

                        if (tc.isEntryEnabled())
                            Tr.exit(tc, "getSession");

                        if (_session.isBrowserTokenUpdated() && sessionContext.isUsingCookies()) {
                            setCookie(resp, _session.getBrowserToken());
                        }

                        return _session;
                    }
                }
            } // requestedSID was invalid try URI for valid
        }

        // There is no valid HttpSession, so return a newly created
        // HttpSession if
        // requested.
        if (create) {
            // A failure while creating returns null; _session is already null at this point.
            try {
                _session = sessionContext.createSession(_context.getRequest());
            } catch (Exception ex) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "getSession - null");
                return null;
            }

            // A newly created session always gets a cookie when the context uses cookies.
            if (sessionContext.isUsingCookies())
                setCookie(resp, _session.getBrowserToken());
        } else
            _session = null;

        if (tc.isEntryEnabled()) {
            if (_session == null) {
                Tr.exit(tc, "getSession - null");
            } else {
                Tr.exit(tc, "getSession", _session.getId());
            }
        }

        return _session;
    }

    /**
     * The web group's session context is created here, before any method calls getSessionContext
     * on it.
     */
    public SRTSessionAPISupport(SRTConnectionContext context) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "Constructor");
        _context = context;
        _context.getWebGroup().createSessionContext();
        if (tc.isEntryEnabled())
            Tr.exit(tc, "Constructor");
    }

    // Setup ras component
    static private Class srtSessionAPISupportClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError carrying the original message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // The class field starts null, so the first pass resolves the class by name and registers
        // the trace component under the "Servlet_Engine" group.
        tc = Tr.register((srtSessionAPISupportClass != null ? srtSessionAPISupportClass
                : (srtSessionAPISupportClass = classForName("com.ibm.servlet.engine.srt.SRTSessionAPISupport")))
                .getName(), "Servlet_Engine");
    }
}
