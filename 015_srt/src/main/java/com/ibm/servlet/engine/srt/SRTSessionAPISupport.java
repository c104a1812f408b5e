/*
 * Works out, for one request, which session id the client sent and whether it came from the SSL
 * session, a cookie or the URL, then finds, creates, URL-encodes and releases the HttpSession
 * through the web group's session context. getRequestedSessionId resolves the id once and caches
 * it with three source flags; the isRequestedSessionIdFrom* methods and getSession call it first
 * so the flags are set. getSession keeps the found or created session in _session, falls back to
 * an id encoded in the URL, and writes either a session cookie or, for SSL ids, an affinity cookie
 * carrying a cache id and a clone list. finish releases the session and clears every per-request
 * field.
 */
package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.personalization.sessiontracking.IHttpSession;
import com.ibm.servlet.personalization.sessiontracking.IHttpSessionContext;
import com.ibm.servlet.personalization.sessiontracking.SessionContext;
import com.ibm.websphere.servlet.session.UnauthorizedSessionRequestException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

class SRTSessionAPISupport
{
  private static final String COOKIE_HEADER_NAME = "Cookie";
  
  /**
   * The three source flags are set by getRequestedSessionId and getEncodedSessionIdFromRequestURI;
   * after resolution at most one of them is true, and finish resets all three.
   */
  private boolean _isRequestedSessionIdFromURL;
  private boolean _isRequestedSessionIdFromCookie;
  private boolean _isRequestedSessionIdFromSSL;
  /**
   * Cached requested id; null means either not yet resolved or no id found, so resolution is
   * retried on each call while the request carries no id.
   */
  private String _requestedSessionId;
  /**
   * Session found or created for this request; getSession hands it back while it stays valid, and
   * finish releases it.
   */
  private IHttpSession _session;
  
  private SRTConnectionContext _context; 
  
  private static TraceComponent tc = Tr.register
  (SRTSessionAPISupport.class.getName(),
   "Servlet_Engine"
   );

  /**
   * When true, getSession creates the new session under the requested id if that id is at least 27
   * characters long and contains none of unSecStrs.
   */
  static boolean idReuse = false;
  static {
     String idReuseStr = System.getProperty("HttpSessionIdReuse");

     if(idReuseStr != null) {
         try {
             // The Boolean constructor yields true only for "true" in any letter case; any other
             // value leaves idReuse false.
             Boolean bTmp = new Boolean(idReuseStr);
             idReuse = bTmp.booleanValue();
         }
         catch(Exception e) {
             e.printStackTrace();
         }
     }
  }

  private static final String sessUrlRewritePrefix = ";jsessionid=";

  
  public SRTSessionAPISupport(SRTConnectionContext context)
  {
    if (tc.isEntryEnabled()){
   	Tr.entry(tc, "Constructor");
    }

    _isRequestedSessionIdFromURL = false;
	_isRequestedSessionIdFromCookie = false;
	_isRequestedSessionIdFromSSL = false;
    _requestedSessionId = null;
    _session = null;
    _context = context;
    // Every later method reads this context back through getWebGroup().getSessionContext().
    _context.getWebGroup().createSessionContext();
    
    if (tc.isEntryEnabled()){
   	Tr.exit(tc, "Constructor");
    }
  }
  
  boolean isRequestedSessionIdFromURL()
  {
    // Called only to resolve the id and set the flags; its return value is ignored.
    getRequestedSessionId();
    return _isRequestedSessionIdFromURL;  
  }

  boolean isRequestedSessionIdFromSSL()
  {
    getRequestedSessionId();
    return _isRequestedSessionIdFromSSL;  
  }
  
  boolean isRequestedSessionIdFromCookie()
  {
    getRequestedSessionId();
    return _isRequestedSessionIdFromCookie;  
  }

  boolean isRequestedSessionIdValid()
  {
      if (tc.isEntryEnabled()){
	Tr.entry(tc, "isRequestedSessionIdValid");
      }

      // May call getSession(false), so this check can look up the session and cache it in
      // _session.
      String sessionIdFromSession = getActualSessionId();
      String sessionIDFromRequest = getRequestedSessionId();
      
	  if (sessionIdFromSession == null || sessionIDFromRequest == null) {
		if (tc.isEntryEnabled()){
			Tr.exit(tc, "isRequestedSessionIdValid - hard false");
		}
		return false;
	  } else {
		if (tc.isEntryEnabled()){
			Tr.exit(tc, "isRequestedSessionIdValid");
		}
		return sessionIdFromSession.equals(sessionIDFromRequest);
	  }
  }
  
  String getRequestedSessionId()
  {
    if (tc.isEntryEnabled()){
	Tr.entry(tc, "getRequestedSessionId");
    }
    
    // Resolution runs only while no id is cached.
    if(_requestedSessionId == null)
    {
      String requestedSessionId = null;
      
      IHttpSessionContext httpSessionContext =
        _context.getWebGroup().getSessionContext();
           
	// With SSL sessions enabled, the SSL session id wins over any cookie or URL id.
	if (httpSessionContext.isSSLSessions()) {
		requestedSessionId = getSSLId(); 

		if (requestedSessionId != null) {
				_isRequestedSessionIdFromSSL = true;
		}
	}


	// Non-SSL order is cookie first, then the URL path parameter.
	if (!_isRequestedSessionIdFromSSL) {

      String cookieName = httpSessionContext.getSessionCookieName();

      requestedSessionId =
        _context.getSRPConnection().getCookieValue(cookieName);

	  if(requestedSessionId == null) {

		requestedSessionId = getEncodedSessionIdFromRequestURI();

		_isRequestedSessionIdFromCookie = false;
		if (requestedSessionId == null) {
			_isRequestedSessionIdFromURL = false;			 
		} else {
			_isRequestedSessionIdFromURL = true;			 
		}
      }
	  else
	  {
		  _isRequestedSessionIdFromCookie = true;
		  _isRequestedSessionIdFromURL = false;
	  }
	}

      _requestedSessionId = requestedSessionId;
    }
    
    if (tc.isEntryEnabled()){
	Tr.exit(tc, "getRequestedSessionId");
    }
    return _requestedSessionId;
  }
  
  String getActualSessionId()
  {
    if (tc.isEntryEnabled()){
	Tr.entry(tc, "getActualSessionId");
    }
    
	String sid = null;
    if(_session == null) {
      _session = (IHttpSession)getSession(false);
	}
    if(_session != null) { 
		// SSL-based sessions are compared by their plain id, others by browser token, matching the
		// form each kind of request carries.
		if (_isRequestedSessionIdFromSSL) {
			// use sessionid
			sid = ((HttpSession)_session).getId(); 
		} else {
	      sid = _session.getBrowserToken();
		}
	}
    if (tc.isEntryEnabled()){
   	Tr.exit(tc, "getActualSessionId");
    }
    return sid;
  }
  
  String encodeURL(
    String initialURL)
  {
      if (tc.isEntryEnabled()){
   	Tr.entry(tc, "encodeURL", initialURL);
      }
      IHttpSessionContext httpSessionContext =_context.getWebGroup()
		                                      .getSessionContext();
      IHttpSession session;
	  // The context decides per URL and request whether rewriting applies; when it declines, the
	  // URL comes back untouched.
	  if (!httpSessionContext.shouldEncodeURL(initialURL, _context.getRequest())) {
		  return initialURL;
	  }

	  session = (IHttpSession)getSession(false);
	  boolean usingSSL = false;
	  if (session != null)
		  usingSSL = session.usingSSL();


	  String sessionId = null;

	// An SSL session is encoded with its affinity id (cache id, marker and clone list) rather than
	// its real id.
	if (usingSSL) {
  		// URL should explicitly have dummyid included....
		sessionId = getDummySessionId(httpSessionContext, session);
	} else {
  		sessionId = getActualSessionId();
	}

      if(sessionId != null)
      {
		// An id containing any character from unSecStrs is never written into a URL.
		if (!isSafe(sessionId)){
			return initialURL;
		}

		// The parameter must go before the query string, e.g. "/app/page?x=1" with id "ABC"
		// becomes "/app/page;jsessionid=ABC?x=1".
		int questionMarkIndex = initialURL.indexOf("?");
		StringBuffer buffer = null;
		String baseURL = null;
		String queryString = null;

		
		if (questionMarkIndex != -1) {
			baseURL = initialURL.substring(0, questionMarkIndex);
			queryString = initialURL.substring(questionMarkIndex, initialURL.length());
			buffer = new StringBuffer(baseURL);
		} else {
			buffer = new StringBuffer(initialURL);
		}
			
		buffer.append(sessUrlRewritePrefix);
		buffer.append(sessionId);

		if (questionMarkIndex != -1) {
		  buffer.append(queryString);
		}
		
		initialURL = buffer.toString();
      }

      if (tc.isEntryEnabled()){
   	Tr.exit(tc, "encodeURL, new ID is ", initialURL);
      }
      return initialURL;
  }

  /**
   * Removes the ";jsessionid=" parameter and keeps any query string after it, e.g.
   * "/a;jsessionid=XYZ?q=1" gives "/a?q=1"; if the '?' comes before the parameter, everything from
   * the parameter on is cut, e.g. "/a?x;jsessionid=1" gives "/a?x".
   */
  String decodeURL(
    String initialURL)
  {
      if (tc.isEntryEnabled()){
   	Tr.entry(tc, "decodeURL", initialURL);
      }

      int pos = initialURL.indexOf(sessUrlRewritePrefix);
      int qpos = initialURL.indexOf("?"); // after any url rewriting
      String queryPart = null;
      // When no parameter exists, queryPart may still be set but the URL is returned as it was.
      if (qpos!=-1 && qpos>pos) 
            queryPart = initialURL.substring(qpos);
      if(pos != -1) {
            initialURL = initialURL.substring(0,pos);
            if (queryPart != null)
              initialURL = initialURL+queryPart;
      }
      if (tc.isEntryEnabled()){
   	Tr.exit(tc, "decodeURL");
      }
      return initialURL;
  }
  
  private String getEncodedSessionIdFromRequestURI()
  {
    if (tc.isEntryEnabled()){
	Tr.entry(tc, "getEncodedSessionIdFromRequestURI");
    }
	// SSL requests never take their id from the URL.
	if (_isRequestedSessionIdFromSSL) return null;


	String urlStr = _context.getEncodedRequestURI();

    String requestedSessionId = null;

    int offset = urlStr.indexOf("jsessionid=");
    if(offset != -1)
    {
      // The second indexOf finds the '=' of "jsessionid=" itself, so the id is the whole rest of
      // the URI, e.g. "/app;jsessionid=ABC" yields "ABC".
      requestedSessionId =
        urlStr.substring(urlStr.indexOf("=", offset + 1) + 1);

      _isRequestedSessionIdFromCookie = false;
      _isRequestedSessionIdFromURL = true;
    }

    _requestedSessionId = requestedSessionId;
	if (tc.isEntryEnabled()){
		Tr.exit(tc, "getEncodedSessionIdFromRequestURI");
	}
    return _requestedSessionId;
  }

  /**
   * Same extraction as getEncodedSessionIdFromRequestURI but with no flag or cache updates, so
   * getSession and the affinity helpers can read the URL id without changing the resolved source.
   */
  private String getDummyEncodedSessionIdFromRequestURI()
  {
    if (tc.isEntryEnabled()){
	Tr.entry(tc, "getDummyEncodedSessionIdFromRequestURI");
    }
	String urlStr = _context.getEncodedRequestURI();

    String requestedSessionId = null;

    int offset = urlStr.indexOf("jsessionid=");
    if(offset != -1)
    {
      requestedSessionId =
        urlStr.substring(urlStr.indexOf("=", offset + 1) + 1);

      return requestedSessionId;
    }

	if (tc.isEntryEnabled()){
		Tr.exit(tc, "getDummyEncodedSessionIdFromRequestURI");
	}
    return null;
  }

  void finish()
    throws ServletException
  {
    if (tc.isEntryEnabled()){
	Tr.entry(tc, "finish");
    }
    if(_session != null)
    {
      try{
        // Any failure in releasing is logged and not rethrown, so the fields below are always
        // reset.
        _session.releaseSession();
      }
      catch(Throwable exception){
        Tr.error(tc,
		 "Session.releaseSession() threw an unexpected exception",
        exception);
      }
      _session = null;
    }
    
    _isRequestedSessionIdFromURL = false;
    _isRequestedSessionIdFromCookie = false;
    _isRequestedSessionIdFromSSL = false;
    _requestedSessionId = null;
    if (tc.isEntryEnabled()){
	Tr.exit(tc, "finish");
    }
  }

  /**
   * Cookie name, comment, path, max age, secure flag and optional domain all come from the session
   * context; domain is set only when one is configured.
   */
  private void setCookie(HttpServletResponse response, String sessionId) {
		 IHttpSessionContext httpSessionContext = _context.getWebGroup().getSessionContext();
        Cookie cookie = new Cookie(httpSessionContext.getSessionCookieName(),
                sessionId);

        cookie.setComment(httpSessionContext.getSessionCookieComment());
        cookie.setPath(httpSessionContext.getSessionCookiePath());
        cookie.setMaxAge(httpSessionContext.getSessionCookieMaxAge());

        String tmpString = httpSessionContext.getSessionCookieDomain();
        if(tmpString != null)
          cookie.setDomain(tmpString);

        cookie.setSecure(httpSessionContext.getSessionCookieSecure());
        response.addCookie(cookie);
  }

  HttpSession getSession(boolean create)
  {
    if (tc.isEntryEnabled()){
	Tr.entry(tc, "getSession");
    }
  boolean sessionIdShared = false;
  boolean unAuthorised = false;

  String testId = null;
  String nullStringId = null;

	  IHttpSessionContext httpSessionContext =
		  _context.getWebGroup().getSessionContext();
	  SRTServletRequest srtServletRequest = _context.getRequest();
	  SRTServletResponse srtServletResponse = _context.getResponse();

	  String ssID = null;

	// checks cached sessions now...
	 if(_session != null && _session.isValid()) {
		if (tc.isEntryEnabled()){
			Tr.exit(tc, "getSession - cached session " + _session);
		}
		return _session;
	  } else {
		if(_session != null && (!_session.isValid()))
		{
		_session.releaseSession();
		_session = null;
		}
	  }
      String sessionId = getRequestedSessionId();
	  // For SSL ids the raw SSL id is kept in ssID and the lookup uses it prefixed with a
	  // 4-character cache id from getWithCacheId.
	  if (_isRequestedSessionIdFromSSL && (sessionId != null)) {
		  // add a cacheid to temporarily get the session
		  ssID = sessionId;
		  sessionId = getWithCacheId(sessionId);
	  }

      if(sessionId != null)
      {
      try {
     	// An UnauthorizedSessionRequestException propagates to the caller; any other failure is
     	// printed and treated as session not found.
     	_session = httpSessionContext.getIHttpSession(sessionId, 
	                srtServletRequest, _isRequestedSessionIdFromSSL);
      } catch (UnauthorizedSessionRequestException ue) {
		  throw ue;
	  } catch (Throwable t1) {t1.printStackTrace();}

	  if(_session != null)
	  {
		if (tc.isEntryEnabled()){
			Tr.exit(tc, "getSession - valid session id");
		}

		// For cookie or URL ids, a changed browser token is sent back in a new session cookie when
		// cookies are in use.
		if(!_isRequestedSessionIdFromSSL)
		{
			if(_session.isBrowserTokenUpdated()) {
			  if(httpSessionContext.isUsingCookies()) {
				setCookie(srtServletResponse, _session.getBrowserToken());
			  }
			}
		}
		else
		{
			// the session moved to another clone: resend the dummy cookie
			if(_session.isBrowserTokenUpdated() && !isSameClone(httpSessionContext)) {
                if(httpSessionContext.isUsingCookies()) {
                    if(tc.isEntryEnabled())
                    {
                        Tr.exit(tc,"getSession - sending new Dummy Cookie on retrieval");
                    }

                    // create new cookie to include new dummy id
                    setDummyCookie(httpSessionContext,_session,srtServletResponse);
                }
              }
		}

	    return _session;
	  } else { // could not find session by getIHttpSession
		if (tc.isEntryEnabled()){
			Tr.exit(tc, "getSession - getIhttpSession returned NULL");
		}

		// For non-SSL ids of 27 or more characters, the in-use check uses characters 4 to 26, e.g.
		// a 30-character id gives a 23-character testId; SSL lookups fall back to the raw ssID.
		int vmc = 4;
		int idlen;

		// short form of the id, without the leading cache id
		testId = sessionId;
		if (!_isRequestedSessionIdFromSSL) {
                idlen = sessionId.length();
            if(idlen >= 27) 
                testId = sessionId.substring(vmc,27);
		} else {
            testId = ssID;
			sessionId = ssID;
		}

          if(tc.isDebugEnabled())
          {
            Tr.debug(tc, "getSession - long session id is now " + sessionId);
          }

		// If the short id is already in use, sessionIdShared makes the create step below reuse
		// this id instead of generating one.
		if(!unAuthorised && (httpSessionContext.isSessionIdInUse(testId)))
		{
			if (tc.isEntryEnabled()){
		 		Tr.exit(tc, "getSession - Session Id is shared");
			}
			sessionIdShared = true;
		} else { 
			if (tc.isEntryEnabled()){
				Tr.exit(tc, "getSession - isSessionIdInUse returned FALSE");
			}

            // no id is encoded in the URL for SSL sessions
            if(!_isRequestedSessionIdFromSSL){
               
                // Only a cookie id can differ from the URL id, so this retry runs when the cookie
                // id failed and the URL carries another id.
                String urlSessionId = getDummyEncodedSessionIdFromRequestURI();
               
                if (urlSessionId != null && !(sessionId.equals(urlSessionId))) {
                try {
	                _session = httpSessionContext.getIHttpSession(urlSessionId,
                                srtServletRequest);
                } catch (UnauthorizedSessionRequestException ue) {
				     ue.printStackTrace();
                     unAuthorised = true;;
                } catch (Throwable t2) { t2.printStackTrace(); }
	            if(_session != null) 
				{
					if (tc.isEntryEnabled()){
		                Tr.exit(tc,"getSession");
		            }

				  if(_session.isBrowserTokenUpdated()) {
                        if(httpSessionContext.isUsingCookies()) {
                                // create new cookie to include new id
                            setCookie(srtServletResponse, _session.getBrowserToken());
                        }

                  }
				  return _session;
				} else {
                    // the id from the URL may be in use in its short form
                    if(urlSessionId.length() >= 27) 
                        nullStringId = urlSessionId.substring(vmc,27);

                    if(!unAuthorised && nullStringId != null 
                            && (httpSessionContext.isSessionIdInUse(nullStringId)))
                    {
						if (tc.isEntryEnabled()){
							Tr.exit(tc, "getSession - Session Id is shared");
						}
                        sessionIdShared = true;
                        sessionId = urlSessionId;
                    }
                }
                }
            }
		}
	}
      }

      if(create)
      {
        try {
          // With idReuse on, an unshared requested id is still reused provided it has no character
          // from unSecStrs.
          if(idReuse && !sessionIdShared && sessionId != null && sessionId.length() >= 27) {
                sessionIdShared = isSafe(sessionId);
          }
          // Id passed to createSession: the shared or reused id, else the raw SSL id, else null so
          // the context supplies one.
          if(sessionIdShared) 
                _session = httpSessionContext.createSession(_context.getRequest(),
                    sessionId, _isRequestedSessionIdFromSSL);
          else if(_isRequestedSessionIdFromSSL)
		_session = httpSessionContext.createSession(_context.getRequest(),
			ssID,
			_isRequestedSessionIdFromSSL);
	  else
            _session =httpSessionContext.createSession(_context.getRequest(),
                null, false);
        }
        catch(Exception e)
        {
            if (tc.isEntryEnabled()){
                Tr.exit(tc, "getSession - null");
            }
            e.printStackTrace();
            // A creation failure returns null instead of throwing.
            return null;
        }

      // New non-SSL sessions get a session cookie; new SSL sessions get the affinity cookie
      // instead.
      if(httpSessionContext.isUsingCookies() && !_isRequestedSessionIdFromSSL) {
		 if (tc.isEntryEnabled()){
			Tr.exit(tc, "getSession - sending new Cookie on create");
		}
	    // create new cookie
		setCookie(srtServletResponse, _session.getBrowserToken());
	  } else if (_isRequestedSessionIdFromSSL && httpSessionContext.isUsingCookies()) {
		  if (tc.isEntryEnabled()){
			Tr.exit(tc, "getSession - sending new Dummy Cookie on create");
		}

		// create new cookie to include dummy id
		setDummyCookie(httpSessionContext, _session,srtServletResponse);
	  }
      }
      else
          _session = null;

    if (tc.isEntryEnabled()){
	if(_session == null) {
	   Tr.exit(tc, "getSession - null");
	}else{
	    Tr.exit(tc, "getSession", ((HttpSession)_session).getId());
	}
    }
    return _session;
  }

  private String getSSLId()
  {
	byte[] sslSessionId = _context.getSRPConnection()._getSSLSessionID();
	if(sslSessionId != null)
	{
		// The SSL session id bytes are turned into a string id by SessionContext.getIDFromBytes;
		// null when the connection reports no SSL session id.
		return SessionContext.getIDFromBytes(sslSessionId);
	}
	else return null;

  }


  /**
   * Builds the affinity cookie with the same attributes as setCookie, named dcookieName and
   * holding the value from getDummySessionId.
   */
  private final void setDummyCookie(IHttpSessionContext httpSessionContext,
	IHttpSession session, HttpServletResponse srtServletResponse) {
	String cookieValue = getDummySessionId(httpSessionContext, session);

	// create new dummy cookie 
	Cookie cookie =
	  new Cookie(dcookieName,
		cookieValue);

	cookie.setComment(httpSessionContext.getSessionCookieComment());
	cookie.setPath(httpSessionContext.getSessionCookiePath());
	cookie.setMaxAge(httpSessionContext.getSessionCookieMaxAge());

	  String tmpString = httpSessionContext.getSessionCookieDomain();
	if(tmpString != null)
  	  cookie.setDomain(tmpString);

	cookie.setSecure(httpSessionContext.getSessionCookieSecure());
	srtServletResponse.addCookie(cookie);
  }

  final static String dcookieName = "SSLJSESSION"; // needs to be unique

  /**
   * Marker placed after the cache id in affinity ids; with the 4-character cache id that
   * getWithCacheId reads, the clone list starts at index 27, where getPreviousClones and
   * isSameClone begin reading.
   */
  static final StringBuffer dummyId = new StringBuffer("SESSIONMANAGEMENTAFFINI");


  /**
   * Builds cache id + dummyId + clone list, appending ":" and the current clone only when it is
   * not already listed, e.g. previous ":c1" and current "c2" give cacheId + dummyId + ":c1:c2";
   * returns null for a missing or invalid session, or when there is neither a previous list nor a
   * current clone.
   */
  private final String getDummySessionId(IHttpSessionContext httpSessionContext,
	IHttpSession session) {
	String dummySessionId = null;

  	String currentClone = httpSessionContext.getCloneId();

	if ((session != null) && (session.isValid()) ) {
  	   String ldid = session.getCacheId();
	   String prev = getPreviousClones();

       if(prev != null && prev.indexOf(currentClone)==-1)
       {
  		dummySessionId = ldid + dummyId + getPreviousClones() + ":" + currentClone;
       }
	   else if (prev != null && prev.indexOf(currentClone)!=-1)
		 dummySessionId = ldid + dummyId + getPreviousClones();
       else if (prev == null && currentClone != null) 
	         dummySessionId = ldid + dummyId + ":"+ currentClone;
			else return null;
	} else {
		return null;
	}
	return dummySessionId;
  }

  /**
   * True only when the affinity cookie is at least 27 characters long and its part from index 27
   * contains this server's clone id.
   */
  private final boolean isSameClone(IHttpSessionContext httpSessionContext) {
	String cookie = _context.getSRPConnection().getCookieValue(dcookieName);
    if (cookie != null && cookie.length() >= 27) {
       return (cookie.substring(27).indexOf(httpSessionContext.getCloneId()) == -1 ? false : true);
    }
    return false;
  }

  /**
   * Prefixes the first 4 characters of the affinity cookie, or else of the URL-encoded id; with no
   * URL id the prefix is "0001", and a URL id shorter than 4 characters leaves the id unprefixed.
   */
  private final String getWithCacheId(String sessionId) {
 	String cookie = null;
	String dummySessionId = null;
	int offSet = 4;

	cookie = _context.getSRPConnection().getCookieValue(dcookieName);
	if (cookie != null && cookie.length() >= offSet) {
	   return cookie.substring(0,offSet) + sessionId;
	} else { // get cacheid from requestURI
	   dummySessionId = getDummyEncodedSessionIdFromRequestURI();
		     if (dummySessionId != null && dummySessionId.length() >= offSet)
				return dummySessionId.substring(0,offSet) + sessionId;
	 		   if (dummySessionId == null) return "0001" + sessionId;
				 return sessionId;
	}
  }

  /**
   * Returns the clone list from index 27 of the affinity cookie, or else of the URL-encoded id;
   * null when neither is long enough.
   */
  private final String getPreviousClones() {
	String cookie = null;
	int offSet = 27;

	cookie = _context.getSRPConnection().getCookieValue(dcookieName);
	if (cookie == null) cookie = getDummyEncodedSessionIdFromRequestURI();
	if (cookie != null && cookie.length() >= offSet) return cookie.substring(offSet);
	else return null;
  }


  // Checking unsecure cases here

  final static String [] unSecStrs = {"<", ">", "&", "!", "\"", "'"};

  /**
   * Returns false on the first listed character found in id and true otherwise, including for an
   * empty id.
   */
  private boolean isSafe(String id) {
	for (int i=0; i<unSecStrs.length; i++) {
		if (id.indexOf(unSecStrs[i]) != -1) return false;
	}
	return true;
  }

}
