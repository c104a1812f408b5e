package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.web.WebSecurityException;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.servlet.classloader.PowerClassLoader;
import com.ibm.servlet.dynacache.CacheManager;
import com.ibm.servlet.engine.ServletEngine;
import com.ibm.servlet.engine.srt.IExtendedResponse;
import com.ibm.servlet.engine.srt.IResponseOutput;
import com.ibm.servlet.engine.srt.SRTServletRequest;
import com.ibm.websphere.servlet.error.ServletErrorReport;
import com.ibm.websphere.servlet.filter.ChainedResponse;
import com.ibm.websphere.servlet.response.StoredResponse;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is not thread-safe.
 * The methods provided by this class should be
 * synchronized.
 */
public class WebAppRequestDispatcher
	implements RequestDispatcher, ServletReferenceListener
{
  /** TRACE **/
  private static TraceComponent tc =
    Tr.register(WebAppRequestDispatcher.class.getName(), "WEBAPP");
  private WebAppDispatcherContext _dispatcherContext;
  private WebApp _webapp;
  private ServletReference _targetServlet;
  private WebAppRequestDispatcherInfo _dispatcherInfo;
  private WebAppSecurityCollaborator _securityCollaborator;
  /**
   * One included response per dispatcher, reused for every include through this dispatcher.
   */
  private IncludedResponse _includedResponse;
  private static NLS nls = new NLS ("com.ibm.servlet.resources.ServletEngineNLS");
  private WebAppRequestDispatcherServletInvocationEvent _invocationEvent;
  private static final String[] INCLUDE_ATTRIBUTES = { "javax.servlet.include.request_uri",
    "javax.servlet.include.servlet_path", "javax.servlet.include.path_info",
    "javax.servlet.include.context_path", "javax.servlet.include.query_string" };

  /**
   * WebAppRequestDispatcher constructor
   * @param dispatcherInfo Indicates which target Servlet
   *			   to dispatch to
   * @param webApp	   context of where the dispatch is
   *			   requested from
   */
  WebAppRequestDispatcher (
    WebAppRequestDispatcherInfo dispatcherInfo,
    WebApp webApp
  )
  {
    _dispatcherInfo = dispatcherInfo;
    _webapp = webApp;
    // One dispatcher context per dispatcher is reused by every dispatch. This is why the
    // dispatching methods are synchronized.
    _dispatcherContext = new WebAppDispatcherContext (_webapp);
    _includedResponse = new IncludedResponse();

               // A single invocation event is reused. It is prepared with the servlet name and
               // class name before each dispatch.
               _invocationEvent = new WebAppRequestDispatcherServletInvocationEvent(this, _webapp, _dispatcherContext.getRequest(), _dispatcherContext.getResponse());
            String path = _dispatcherInfo.getMatchedPath();

            if (System.getProperty("com.ibm.websphere.invoker.secured") != null) {

                String servletName = _webapp.getServletNameByServletPath(path);

                if (servletName != null) {

                    String descriptionTag = (_webapp.getWebAppInfo()).getServletInfoByName(servletName).getDescription();

                    if (descriptionTag != null && descriptionTag.startsWith("IBM_WAS_Invoker:")) {

                        descriptionTag=descriptionTag.substring(17);

                    }

                } // if a servlet name is found

            } // if invoker is secured

    if (tc.isDebugEnabled()) {
      Tr.debug (tc, "Exact Matched Path = " + _dispatcherInfo.getExactMatchedPath());
    }
		
    // Create a security collaborator
    _securityCollaborator = new WebAppSecurityCollaborator (
      _webapp.getWebAppContext().getServerName(),
      _dispatcherInfo.getExactMatchedPath(),
      _webapp.getRootURI()
	);
  }

  /**
   * Determines whether a previous invocation was an include.
   * A RequestDispatcher can be used for more than one invocation and
   * should always write back to the response and not to the included
   * response.  Therefore, if a previous include is detected, a forward
   * can be done as an include.
   *
   * @param request
   */
  private synchronized boolean checkPossibleIncludeAttributes (ServletRequest request)
  {
    // Any one of the five include attributes being non-null means the request is currently inside
    // an include. With none of them set, the result is false.
    Object obj = request.getAttribute("javax.servlet.include.request_uri");
    if (obj != null) {
      return true;
    }

    obj = request.getAttribute("javax.servlet.include.servlet_path");
    if (obj != null) {
      return true;
    }

    obj = request.getAttribute("javax.servlet.include.path_info");
    if (obj != null) {
      return true;
    }

    obj = request.getAttribute("javax.servlet.include.context_path");
    if (obj != null) {
      return true;
    }

    obj = request.getAttribute("javax.servlet.include.query_string");
    if (obj != null) {
      return true;
    }

    return false;
  }

  /**
   * This method is synchronized.
   *
   * controls the dispatch to the target servlet
   * @param request    HTTP request object
   * @param response   HTTP response object that will be used
   *		       to include or forward the target
   *		       Servlet's response
   * @param isInclude  Indicates whether this dispatch is
   *		       for forward semantics or for 
   *		       include semantics
   *
   * @exception ServletException
   * @exception IOException
   */
  private synchronized void dispatch (
    ServletRequest request,
    ServletResponse response,
    boolean isInclude
  ) throws ServletException, IOException
  {
    if (tc.isEntryEnabled()) {
      Tr.entry (tc,"WebAppRequestDispatcher.dispatch()");
    }
	
    HttpServletRequest httpServletRequest;
    HttpServletResponse httpServletResponse;
    SRTServletRequest srtRequest = null;
    try {
      // Non-HTTP requests or responses are rejected with a ServletException that carries the cast
      // failure as its cause.
      httpServletRequest = (HttpServletRequest) request;
      httpServletResponse = (HttpServletResponse) response;
    }
    catch (ClassCastException e) {
      throw new ServletException(nls.getString("non-HTTP.request.or.response",
						"non-HTTP request or response"), e);
    }

    if ( _dispatcherInfo.getAdditionalQueryString() != null ) {

	if (httpServletRequest instanceof WebAppDispatcherRequest) {

		// Walks the wrapper chain to its innermost WebAppDispatcherRequest, whatever the nesting
		// depth.
		WebAppDispatcherRequest wReq = (WebAppDispatcherRequest)httpServletRequest;

		// go to the end of the chain of dispatcher requests
		while (wReq.getProxiedHttpServletRequest() instanceof WebAppDispatcherRequest) {
			wReq = (WebAppDispatcherRequest)wReq.getProxiedHttpServletRequest();
		}

		// Only a chain that ends in an SRTServletRequest gets the extra parameters. Otherwise
		// srtRequest stays null, and the finally block skips the restore.
		if (wReq.getProxiedHttpServletRequest() instanceof SRTServletRequest) { 
			// The extra string is joined to the existing parameters with a leading ampersand; an
			// additional query string of "a=1" is applied as "&a=1".
			String myAdditionalQueryStr = "&" + _dispatcherInfo.getAdditionalQueryString();

			srtRequest = (SRTServletRequest)wReq.getProxiedHttpServletRequest();

			// The parameter context must be saved before the extra query string is applied, so
			// that restoreParameterContext in the finally block returns the parameters the caller
			// saw.
			srtRequest.saveParameterContext();
			srtRequest.setAdditionalQueryString(myAdditionalQueryStr);
		}
	}	
    }

    // The dynamic cache attributes are set on the caller's request before the dispatcher context
    // wraps it.
    if (CacheManager.cacheEnabled) {
	// Add in the relative and absolute URIs for the dynamic cache
	((ServletRequest)httpServletRequest).setAttribute("com.ibm.servlet.dynacache.relativeURI", _dispatcherInfo.getRelativeURI());
	((ServletRequest)httpServletRequest).setAttribute("com.ibm.servlet.dynacache.absoluteURI", _dispatcherInfo.getFullURI());
	((ServletRequest)httpServletRequest).setAttribute("com.ibm.servlet.dynacache.isInclude", new Boolean(isInclude));
    }

    // An include writes through the shared IncludedResponse, whose proxied response is replaced on
    // every include. A forward hands the caller's response straight to the dispatcher context.
    if (isInclude) {
      _includedResponse.setProxiedHttpServletResponse (httpServletResponse);
      _dispatcherContext.initForNextDispatch (httpServletRequest, _includedResponse);
    }
    else
      _dispatcherContext.initForNextDispatch (httpServletRequest, httpServletResponse);

    WebAppRequest webAppRequest = _dispatcherContext.getRequest();
    HttpServletResponse webAppResponse = _dispatcherContext.getResponse();

    if (tc.isDebugEnabled()) {
	Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  webapp request = " + 
			((HttpServletRequest)webAppRequest).getRequestURI());
	Tr.debug (tc, "WebAppRequestDispatcherInfo.getTargetServlet().getServletName(): " + 
			_dispatcherInfo.getTargetServlet().getServletName());
	}

    // Forward servlet name is added to the request if it is not already there.
    Object forwardAttrib = webAppRequest.getAttribute ("com.ibm.websphere.olt.forward.request");
    // Only the first dispatch on a request records the forward servlet name. Later dispatches keep
    // the original value.
    if (forwardAttrib == null)
	{
	if (tc.isDebugEnabled())
		Tr.debug (tc, "WebAppRequestDispatcher.dispatch(): forward attrib null, setting to current servlet name");
	webAppRequest.setAttribute ("com.ibm.websphere.olt.forward.request", _dispatcherInfo.getTargetServlet().getServletName());
	}

    // Record whether this dispatch is an include
    if (isInclude)
      webAppRequest.setAttribute ("com.ibm.websphere.olt.include.bool", Boolean.TRUE);
    else
      webAppRequest.setAttribute ("com.ibm.websphere.olt.include.bool", Boolean.FALSE);

    Object token = null;
    // The include attributes the caller sees are put back once this dispatch returns.
    Object[] savedIncludeAttributes = new Object[INCLUDE_ATTRIBUTES.length];
    for (int i = 0; i < INCLUDE_ATTRIBUTES.length; i++)
      savedIncludeAttributes[i] = httpServletRequest.getAttribute(INCLUDE_ATTRIBUTES[i]);
    try {
      // Perform the pre invoke (security check)
      token = _securityCollaborator.preInvoke (webAppRequest,
					       webAppResponse);

      handleWebAppDispatch (webAppRequest, webAppResponse, isInclude);
    }
    catch (ServletErrorReport servletErrorReport) {
      // Rethrown unchanged so that the Throwable branch below does not wrap them a second time.
      throw servletErrorReport;
    }
    catch (ServletException servletException) {
      throw servletException;
    }
    catch (WebSecurityException webSecurityException) {
      // Use the module's error page if one is defined
      int httpStatus = webSecurityException.getWebReply().getStatusCode();
      if (tc.isDebugEnabled()) {
	Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  WebSecurityException thrown.  HttpStatus code = " + httpStatus);
	Tr.debug (tc, "WebAppRequestDispatcherInfo.getTargetServlet().getServletName(): " + 
			_dispatcherInfo.getTargetServlet().getServletName());
      }
      // Only a 403 for which the web application defines an error page goes to that page. Every
      // other status, and a 403 without a page, goes to the collaborator, which is given the
      // caller's own request and response rather than the wrapped ones.
      if (httpStatus != HttpServletResponse.SC_FORBIDDEN ||
          !_webapp.isErrorPageDefined (httpStatus)) {
        if (httpStatus == HttpServletResponse.SC_FORBIDDEN && tc.isDebugEnabled())
          Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  Using default security error page");
        _securityCollaborator.handleException (
          httpServletRequest,
          httpServletResponse,
          webSecurityException
        );
      }
      else {
        if (tc.isDebugEnabled())
          Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  Using user defined error page");
        WebAppErrorReport errorReport = new WebAppErrorReport (webSecurityException);
	errorReport.setErrorCode(httpStatus);
        _webapp.sendError (
          	webAppRequest,
          	webAppResponse,
          	errorReport
        );
      }
    }
    catch (IOException ioException) {
      throw ioException;
    }
    catch (Throwable throwable) {
      // Any other failure is wrapped so that callers only see the declared ServletException or
      // IOException.
      throw new ServletException (throwable);
    }
    finally {
	for (int i = 0; i < INCLUDE_ATTRIBUTES.length; i++)
	  httpServletRequest.setAttribute(INCLUDE_ATTRIBUTES[i], savedIncludeAttributes[i]);
	// Restore the parameters and perform the post invoke (security check)
	try	{ 
		// Restore failures are swallowed so that postInvoke below always runs. The token is still
		// null if preInvoke threw.
		if (srtRequest !=null ) 
			srtRequest.restoreParameterContext(); 
		} 
	catch ( Exception e ) {} 
	_securityCollaborator.postInvoke (token); 
    } 			

    if (tc.isEntryEnabled()) {
      Tr.exit (tc,"WebAppRequestDispatcher.dispatch()");
    }
  }

  /**
   * This method is synchronized.
   *
   * @param request    HTTP request object
   * @param response   HTTP response object that will be used
   *		       to include or forward the target
   *		       Servlet's response
   *
   * @exception ServletException
   * @exception IOException
   */
  public final synchronized void forward (ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    if (tc.isEntryEnabled()) {
      Tr.entry (tc,"WebAppRequestDispatcher.forward()");
    }
    
    /*
     * Support for mixed dispatcher invocation.  Use attributes 
     * from prior dispatches to see if a prior include was performed.
     */
    checkPossibleIncludeAttributes (request);

    if ((response instanceof com.ibm.servlet.engine.srt.IResponseOutput)) {
	com.ibm.servlet.engine.srt.IResponseOutput ro = 
	(com.ibm.servlet.engine.srt.IResponseOutput) response;

	/*
	 * The check for an already obtained writer or stream is
	 * skipped when the "com.ibm.jsp.level" attribute is set.
	 */
	String jsp1 = (String)request.getAttribute("com.ibm.jsp.level");

   	// The reset is skipped when the "com.ibm.jsp.level" attribute is present, even if output was
   	// already obtained.
   	if (( ro.writerObtained() == true || ro.outputStreamObtained() == true ) && jsp1 == null) {
		/*
		 * The writer or outputstream has been obtained, so the
		 * response has to be reset (or an error sent) before
		 * forwarding.
		 */
		try {
          		ServletResponse webAppResponse = response;
			// In engine mode 1, a forward after the writer or stream was obtained is refused with
			// an error, and nothing is dispatched.
			if ( ServletEngine.getServletEngineMode() == 1 ) {
				/*
				 * forward illegal call since printerwriter or stream 
				 * has already been obtained
				 */
				handleOutputStreamPrinterWriterObtained(request, response);
				if (tc.isEntryEnabled()) {
				  Tr.exit (tc,"WebAppRequestDispatcher.forward()");
				}
				return;
			} else if (    (webAppResponse == null)
  					|| (webAppResponse.isCommitted())    ) {
		        		handleCommittedOutput (request, response);
          				if (tc.isEntryEnabled()) {
            					Tr.exit (tc,"WebAppRequestDispatcher.forward()");
          				}
          				return;
                		}
                  		else if (webAppResponse instanceof com.ibm.servlet.engine.srt.IExtendedResponse) {
                  			if (tc.isDebugEnabled()) {
                  				Tr.debug(tc,"WebAppRequestDispatcher.forward() invoke response.resetBuffer()");
		  			}
          		  		((com.ibm.servlet.engine.srt.IExtendedResponse) webAppResponse).resetBuffer();
          	    		} else {
                  			if (tc.isDebugEnabled()) {
                  				Tr.debug(tc,"WebAppRequestDispatcher.forward() invoke response.reset()");
		  			}
          		  		webAppResponse.reset();
          	    		}
		}
    		catch (ClassCastException e) {
          		// The casts in the error handlers fail on non-HTTP objects. This is reported with
          		// the same message that dispatch uses.
          		if (tc.isEntryEnabled()) {
           			Tr.exit (tc,"WebAppRequestDispatcher.forward()");
			}
	  		throw new ServletException(	
			       nls.getString("non-HTTP.request.or.response",
						"non-HTTP request or response"), e);
		}
	}
    }
    dispatch(request, response, false);
    if (tc.isEntryEnabled()) {
      Tr.exit (tc,"WebAppRequestDispatcher.forward()");
    }
  }

  /**
   * gets servlet name of current servlet to be called
   *
   */
  String getCurrentServletName ()
  {
	ServletReference ref = 
		_dispatcherContext.getCurrentServletReference();
	if(ref!=null)
		return ref.getServletName();
	else
		return null;
  }

  /**
   * Get reference to the filter servlet to process output for the specified mime type.
   *
   * @param mimeType Output mime type to transform.
   * @return Filter servlet reference or null if no filter found for the mime type.
   */
  ServletReference getMimeFilterReference(String mimeType) {

	try {
		if (mimeType == null)
			return null;
		// Remove any parameters from the mime type string before searching
		// for a mime filter match;  ie. "text/html; charset=EBCDIC.UTF-8" is converted to "text/html"
		if (mimeType.indexOf(";") != -1)
			mimeType = mimeType.substring(0, mimeType.indexOf(";"));
		return getWebApp().getMimeFilterReference(mimeType, this);
	} catch (ServletException e) {
		// A filter that fails to load is logged and treated as no filter, so the chain ends
		// instead of the dispatch failing.
		getWebApp().logError("Failed to load filter for mime-type: " + mimeType, e);
		return null;
	}
  }

  /**
   * Gets access to the web context
   *
   */
  protected WebApp getWebApp ()
  {
    return _webapp;
  }
  /**
   * This method is synchronized.
   * @param request	HTTP request object
   * @param response	HTTP response object that will be used
   *			to include or forward the target
   *			Servlet's response
   */
  private synchronized void handleCommittedOutput (
    ServletRequest request,
    ServletResponse response
  )
  {
    HttpServletRequest httpServletRequest =
      (HttpServletRequest) request;
    HttpServletResponse httpServletResponse =
      (HttpServletResponse) response;

    Throwable t = new IllegalStateException (
	"ERROR: Cannot forward. The response has already been committed.");
    
    _webapp.sendError (
      httpServletRequest,
      httpServletResponse,
      t
    );
  }

  /*
   * Sends an error when a forward is attempted after the writer
   * or stream has been obtained.
   */
  private synchronized void handleOutputStreamPrinterWriterObtained (
    ServletRequest request,
    ServletResponse response
  )
  {
    HttpServletRequest httpServletRequest =
      (HttpServletRequest) request;
    HttpServletResponse httpServletResponse =
      (HttpServletResponse) response;

    Throwable t = new IllegalStateException (
	"ERROR: Cannot forward. Writer or Stream already obtained.");
    
    _webapp.sendError (
      httpServletRequest,
      httpServletResponse,
      t
    );
  }

  /**
   * This method is synchronized.
   *
   * calls the destination servlet's service() method
   * @param request	HTTP request object
   * @param response	HTTP response object that will be used
   *			to include or forward the target
   *			Servlet's response
   * @param isInclude	Indicates whether this dispatch is
   *			for forward semantics or for 
   *			include semantics
   *
   * @exception ServletException
   * @exception IOException
   */
  protected synchronized void handleWebAppDispatch (
    WebAppRequest request,
    HttpServletResponse response,
    boolean isInclude
  ) throws ServletException, IOException
  {
    if (tc.isEntryEnabled()) {
      Tr.entry (tc,"WebAppRequestDispatcher.handleWebAppDispatch()");
    }
    // Fail the include if the web application is not available
    if (!_webapp.isAlive()) {
      throw new ServletException (nls.getString("WebApp.not.alive",
						"WebApp is not alive"));
    }

    // An unavailable application gets an error page and a normal return, while a web application
    // that is not alive fails with an exception above.
    if (!isAvailableForService()) {
      _webapp.sendError(
		request, 
		response,
                new ApplicationUnavailableException (_webapp));
      return;
    }

    String fullURI = _dispatcherInfo.getFullURI();
    String pathInfo = _dispatcherInfo.getPathInfo();
    String servletPath = _dispatcherInfo.getServletPath();
    String contextPath = ((HttpServletRequest)request).getContextPath();
    // The query string is read from the wrapped request before any attribute changes. For an
    // include, it becomes the include query_string attribute.
    String queryString = ((HttpServletRequest)request).getQueryString();

    /*
     * Support for mixed dispatcher invocation.  Use attributes 
     * from prior dispatches to see if a prior include was performed.
     */
    if (!isInclude) 
    {
	// A forward that arrives while any include attribute is still set on the request is handled as
	// an include. The outer request's URI and paths are then left untouched, and only the include
	// attributes are updated.
	isInclude = checkPossibleIncludeAttributes (request);
	if (isInclude) 
	{
	  if (tc.isDebugEnabled())
	    Tr.debug (tc, "WebAppRequestDispatcher.handleWebAppDispatch(): Forward detected after an Include in the same response.  Forward will be handled as an Include.");
	}
    }		


    // Check isInclude semantics
    if (!isInclude) {
      // Forward
      // Set the request attributes
      request.setRequestURI (fullURI);
      request.setPathInfo (pathInfo);
      request.setServletPath (servletPath);
      // Null out the include attributes, as 
      // specified by servlet spec.
      request.setAttribute ("javax.servlet.include.request_uri", null);
      request.setAttribute ("javax.servlet.include.servlet_path", null);
      request.setAttribute ("javax.servlet.include.path_info", null);
      request.setAttribute ("javax.servlet.include.context_path", null);
      request.setAttribute ("javax.servlet.include.query_string", null);
    }
    else {
      // Include
      // Set the request URI attribute
      if (fullURI != null) {
	request.setAttribute (
	  "javax.servlet.include.request_uri",
	  fullURI
	);
      }
      else {
	request.setAttribute (
	  "javax.servlet.include.request_uri",
	  null
	);
      }
      // Set the servlet path attribute
      if (servletPath != null) {
	request.setAttribute (
	  "javax.servlet.include.servlet_path",
	  servletPath
	);
      }
      else {
	request.setAttribute (
	  "javax.servlet.include.servlet_path",
	  null
	);
      }
      // Set the path info attribute
      if (pathInfo != null) {
	request.setAttribute (
	  "javax.servlet.include.path_info",
	  pathInfo
	);
      }
      else {
	request.setAttribute (
	  "javax.servlet.include.path_info",
	  null
	);
      }
      // Set the context path attribute
      if (contextPath != null) {
	request.setAttribute (
	  "javax.servlet.include.context_path",
	  contextPath
	);
      }
      else {
	request.setAttribute (
	  "javax.servlet.include.context_path",
	  null
	);
      }
      // Set query string attribute
      if (queryString != null) {
	request.setAttribute (
	  "javax.servlet.include.query_string",
	  queryString
	);
      }
      else {
	request.setAttribute (
	  "javax.servlet.include.query_string",
	  null
	);
      }
    }

    // Set the current servlet reference
    ServletReference ref;
    Object token = null;
    try {	
	// get servlet name
	ref = _dispatcherInfo.getTargetServlet();
    }
    catch (NoTargetForURIException e) {
      // These failures from target lookup are rethrown as they are, before any servlet reference
      // has been pushed.
      throw e;
    }
    catch (LoadTargetServletFailure e) {
      throw e;
    }

    if (tc.isEntryEnabled()) {
	Tr.debug(tc,"WebAppRequestDispatcher.handleWebAppDispatch():  ref.servletname = " + ref.getServletName() + "; ref.servletClassName " + ref.getServletClassName());
    }

    // Reset the context classloader based on the Servlet being called.
    ClassLoader prevLoader = null;

    try {
      // The context class loader is switched only when it differs. A null prevLoader tells the
      // finally block there is nothing to restore.
      prevLoader = Thread.currentThread().getContextClassLoader();
      PowerClassLoader webLoader = (PowerClassLoader)
	getWebApp().getClassLoader();   // WebSphere Server Specific
      ClassLoader cl = webLoader.getCurrentLoader();  
      if( !cl.equals(prevLoader) )
	Thread.currentThread().setContextClassLoader(cl);
      else {
	prevLoader = null;
      }

	if (getWebApp().isMimeFilteringEnabled()) {
		HttpServletRequest inboundRequest = (HttpServletRequest)request;
		ChainedResponse chainedResp = new ChainedResponse (inboundRequest, response);
		// The chain starts as text/html. The content type the target sets afterwards decides which
		// filter, if any, runs first.
		String chainContentType = "text/html";
		((StoredResponse)chainedResp).setContentType(chainContentType);

		// Add any headers (custom) to the available headers (via wrapped response)
		for (Enumeration e = inboundRequest.getHeaderNames(); e.hasMoreElements();) {
			String hdr = (String)e.nextElement();
			String val = inboundRequest.getHeader(hdr);
			// Headers whose names start with "content" in any case, such as "Content-Length", are
			// not copied. The chained response keeps its own content headers.
			if (!hdr.toLowerCase().startsWith ("content"))
				chainedResp.setAutoTransferringHeader (hdr, val);
		}

		String servletName = ref.getServletName();
		String classnameString = ref.getServletClassName();
		_invocationEvent.prepareEvent (
			servletName,
			classnameString);
		
		_dispatcherContext.pushServletReference(ref);
		_dispatcherContext.pushVisitedURI(servletPath);
		ref.dispatch (inboundRequest, 
						chainedResp, 
						_invocationEvent);
		_dispatcherContext.popServletReference();
		_dispatcherContext.popVisitedURI();
		// A redirect from the target servlet is captured once. It is then reapplied as a 302 with
		// a location header to every filter's fresh response, so it survives the chain.
		String redirectURI = null;
		if (((StoredResponse)chainedResp).isRedirected()) {
			redirectURI = ((StoredResponse)chainedResp).getRedirectURI();
		}

		chainContentType = ((StoredResponse)chainedResp).getHeader("content-type");

		ServletReference filterReference = getMimeFilterReference(chainContentType);
		// Filtering repeats until a filter leaves the content type unchanged, or until no filter
		// is registered for the new type. For example, text/xml goes to a filter that outputs
		// text/html, and the lookup then runs again for text/html.
		while (filterReference != null) {
				// get a new chainedresp
			HttpServletRequest chainedRequest = chainedResp.getChainedRequest();
			chainedResp = new ChainedResponse (request, response);
			((StoredResponse)chainedResp).setContentType("text/html");
				// chainedResp sendRedirect
			if (redirectURI != null) {
				((StoredResponse)chainedResp).setHeader(
					"location",
					redirectURI
				);
				((StoredResponse)chainedResp).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			}

				//set the service's returned response
				// then set the new Servlet name and contextpath
			_dispatcherContext.pushServletReference(filterReference);
			// The push and pop of the reference and the URI are paired around each filter
			// dispatch. If the dispatch throws, the catch blocks below do the pop instead.
			_dispatcherContext.pushVisitedURI(servletPath);

			servletName = filterReference.getServletName();
			classnameString = filterReference.getServletClassName();
			_invocationEvent.prepareEvent (
				servletName,
				classnameString);
		
			filterReference.dispatch (chainedRequest, 
						chainedResp, 
						_invocationEvent);

			_dispatcherContext.popServletReference();
			_dispatcherContext.popVisitedURI();
			// Each filter reference is released after its single pass, before the next filter is
			// looked up.
			filterReference.releaseServletReference();

			String newChainContentType = ((StoredResponse)chainedResp).getHeader("content-type");
			if (newChainContentType == null || newChainContentType.equals(chainContentType))
				filterReference = null;
			else {
				chainContentType = newChainContentType;
				filterReference = getMimeFilterReference(chainContentType);
			}
		} // end while filtering
		((StoredResponse)chainedResp).transferResponse(response);
	} // end mime filtering
	else
	{
		// This is pushed before the dispatch so that getCurrentServletName and the catch blocks
		// can find the target. It is popped here on success and in the catch blocks on failure.
		_dispatcherContext.pushServletReference(ref);
		_dispatcherContext.pushVisitedURI(servletPath);
		String servletName = ref.getServletName();
		String classnameString = ref.getServletClassName();
		_invocationEvent.prepareEvent (
				servletName,
				classnameString);

		ref.dispatch (request, response, _invocationEvent);
		_dispatcherContext.popServletReference();
		_dispatcherContext.popVisitedURI();
	}

      try {	
        // A failed flush after the servlet has completed is ignored, so it does not turn a
        // finished dispatch into an error.
        response.flushBuffer();
      }
      catch (IOException e) {
        // ignore flush error
      }
    }
    // When an error is thrown, pop the context
    catch (UnavailableException ue) {
	// The failing servlet's name is read before the pop, because it is the reference on top of the
	// context.
	ServletReference tRef = _dispatcherContext.getCurrentServletReference();
	String servletName = (tRef != null ? tRef : ref).getServletName();
	_dispatcherContext.popServletReference();
	_dispatcherContext.popVisitedURI();
	throw new ServletUnavailableException (servletName, ue);
    }
    catch (Throwable throwable) {
      // Pull the servlet name out of the context
      ServletReference tRef = _dispatcherContext.getCurrentServletReference();
      String servletName = (tRef != null ? tRef : ref).getServletName();
      _dispatcherContext.popServletReference();
      _dispatcherContext.popVisitedURI();
      // Throw a servlet exception
      throw new UncaughtServletException (servletName, throwable);
    }
    finally {
      // Restores the caller's loader on every exit path, including when an exception is thrown.
      if(prevLoader != null)
	Thread.currentThread().setContextClassLoader(prevLoader);
    }

    if (tc.isEntryEnabled()) {
      Tr.exit (tc,"WebAppRequestDispatcher.handleWebAppDispatch()");
    }
  }

  /**
   * This method is synchronized.
   *
   * @param request	HTTP request object
   * @param response	HTTP response object that will be used
   *			to include or forward the target
   *			Servlet's response
   *
   * @exception ServletException
   * @exception IOException
   */
  public final synchronized void include (ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    // Unlike forward, an include performs no check for an already obtained writer or stream, and
    // no reset.
    dispatch (request, response, true);
  }

  /**
   * Is this particular application available for service at the request time
   *
   */
  protected boolean isAvailableForService ()
  {
    // Availability is decided entirely by the web application.
    return _webapp.isAvailableForService ();
  }

  /**
   * Notification of servlet reference invalidation
   * Releases reference to the ServletReference
   *
   */
  public void servletReferenceInvalidated (
    ServletReferenceEvent servletReferenceEvent
  )
  {
    _targetServlet = null;
  }

  /**
   * For debugging purposes
   */
  public String toString ()
  {
  	return "WebAppRequestDispatcher:{host=" +
           	  _webapp.getWebAppContext().getServerName() + "}" +
           "{webapp=" + _webapp.getWebAppName () + "}" +
           "{full URI=" + _dispatcherInfo.getFullURI() + "}" +
           "{relative URI=" + _dispatcherInfo.getRelativeURI() + "}";
  }
    	
}
