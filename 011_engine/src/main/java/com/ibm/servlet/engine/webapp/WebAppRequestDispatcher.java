/*
 * Dispatches a request to another servlet or JSP in the same web application, for both forward and
 * include. forward clears the response buffer and runs the shared dispatch path. It then unwraps
 * proxy or chained response wrappers and closes the output of the innermost SRTServletResponse.
 * dispatch binds the reused dispatcher context to the caller's request and response, sets the
 * include attributes or rewrites the request paths, and brackets the call with the namespace and
 * security collaborators' preInvoke and postInvoke. handleWebAppDispatch switches to the web app
 * class loader, runs the target servlet and any MIME filter chain, and afterwards rolls back a
 * user transaction the servlet left open. The public entry points are synchronized on the
 * dispatcher because the context, included response and invocation event fields are reused across
 * calls.
 */
package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.jts.jta.UserTransactionImpl;
import com.ibm.ejs.jts.jts.Current;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceElement;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.servlet.dynacache.CacheManager;
import com.ibm.servlet.engine.srt.IExtendedResponse;
import com.ibm.servlet.engine.srt.SRTServletRequest;
import com.ibm.servlet.engine.srt.SRTServletResponse;
import com.ibm.servlet.engine.srt.WriteBeyondContentLengthException;
import com.ibm.websphere.product.WASProduct;
import com.ibm.websphere.servlet.error.ServletErrorReport;
import com.ibm.websphere.servlet.filter.ChainedResponse;
import com.ibm.websphere.servlet.response.StoredResponse;
import com.ibm.ws.security.web.WebReply;
import com.ibm.ws.security.web.WebSecurityException;

import java.io.IOException;
import java.net.SocketException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;

import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.CurrentOperations;

/**
 * This class supports a dispatch facility to other Web resources in a Web application
 */
public class WebAppRequestDispatcher
	implements RequestDispatcher, ServletReferenceListener
{
	private WebApp _webapp; 
	/**
	 * Reused for every dispatch: initForNextDispatch rebinds it to the caller's objects, and it
	 * keeps a stack of servlet references that is pushed and popped around each servlet call.
	 */
	private WebAppDispatcherContext _dispatcherContext;
	/**
	 * Only cleared by servletReferenceInvalidated; the servlet actually invoked is fetched from
	 * _dispatcherInfo at dispatch time.
	 */
	private ServletReference _targetServlet;
	private WebAppRequestDispatcherInfo _dispatcherInfo;
	private WebAppSecurityCollaborator _securityCollaborator;
	/**
	 * One wrapper shared by all includes; before each include it is pointed at that include's
	 * caller response, so the included servlet writes through it.
	 */
	private IncludedResponse _includedResponse;
	private WebAppNameSpaceCollaborator _webAppNameSpaceCollaborator;
	
	/**
	 * Holds the URI of the resource being served; dispatch sets it to the target URI without its
	 * query string and restores the caller's value in finally.
	 */
	private static final String ATTRIBUTE_CURRENT_URI			  = "com.ibm.websphere.current_uri";
	private static final String ERROR_REQUEST_URI = "javax.servlet.error.request_uri";
	private static final String ERROR_SERVLET_NAME = "javax.servlet.error.servlet_name";
		
	
	static private TraceComponent tc = Tr.register(WebAppRequestDispatcher.class.getName(), "WEBAPP");
	private static NLS nls = new NLS ("com.ibm.servlet.resources.ServletEngineNLS");

 	/**
 	 * When false, dispatch skips both the security preInvoke and the matching postInvoke; the
 	 * constructor sets it to true.
 	 */
 	public boolean doSecurityCheck;
 	/* ********************** WebAppRequestDispatcher ********************
	 * This class handles dispatching the request to web resources in a 
	 * web application for both forward and include access.
	 */
	private WebAppRequestDispatcherServletInvocationEvent _invocationEvent;


	/* ****************** WebAppRequestDispatcher ************************
	 * constructor
	 */
	WebAppRequestDispatcher(WebAppRequestDispatcherInfo info,
			       WebApp webapp)
	{
     	_dispatcherInfo = info;
	_webapp = webapp;

	_dispatcherContext = new WebAppDispatcherContext(_webapp);
	_includedResponse = new IncludedResponse();

	// The event is created once with the request and response the context returns at this point;
	// later dispatches only re-prepare it through prepareEvent.
	_invocationEvent = new
		WebAppRequestDispatcherServletInvocationEvent
		(this, _webapp,
		 _dispatcherContext.getRequest(),
		 _dispatcherContext.getResponse()); 


		_dispatcherInfo.getMatchedPath();
		_webAppNameSpaceCollaborator = _webapp.getWebAppNameSpaceCollaborator();
		_securityCollaborator = _webapp.getWebAppSecurityCollaborator();
		doSecurityCheck = true;
	}

	/*
	 * forward  -
	 * 	Used to forward a request from one servlet
	 *	to another. The new servlet is responsible for all
	 * response messages.  This method is not called directly by the servlet.
	 * It is called through the RequestDispatcher object.
	 *
	 */
	public final synchronized void forward (ServletRequest req,
						   ServletResponse resp)
		throws ServletException,
		       IOException,
		       RuntimeException
		       	{

		// Forwarding after commit is rejected; getMessageResponseCommitted names the committing
		// resource when the request records one.
		if (resp.isCommitted())
		  	throw new IllegalStateException (getMessageResponseCommitted(req));
			
		// An IExtendedResponse goes through resetBuffer, while any other response gets reset(),
		// which in the servlet API also clears status and headers.
		if (resp instanceof IExtendedResponse)
			{
			if (tc.isDebugEnabled()) {
                    			Tr.debug (tc, "WebAppRequestDispatcher.forward() invoke response.resetBuffer()");
	            		}
			((IExtendedResponse)resp).resetBuffer();

		   	}
		   	
		else
		   	{
		   	if (tc.isDebugEnabled()) {
                    		Tr.debug (tc, "WebAppRequestDispatcher.forward() invoke response.reset()");
	            		}
			resp.reset();
		   	}   
			
		// With isInclude false, the target runs with the request URI, servlet path and path info
		// rewritten to its own.
		dispatch(req, resp,false);
		// need to close the Output stream  here 	   
                
						if (resp instanceof HttpServletResponseProxy) {
						    HttpServletResponseProxy w = (HttpServletResponseProxy) resp;
                          
						    ServletResponse sr = w.getProxiedHttpServletResponse();
                          
						    // Each proxy layer is peeled off until a non-proxy or null is reached;
						    // for proxy, proxy, SRTServletResponse the loop stops on the third
						    // object.
						    for (; (sr!=null && (sr instanceof HttpServletResponseProxy)); ) {
								sr = ((HttpServletResponseProxy) sr).getProxiedHttpServletResponse();
								
						    } // endfor         	    
						    if ((sr!=null) && (sr instanceof SRTServletResponse)) {      
						    	((SRTServletResponse)sr).closeResponseOutput();
						    }
						} 
                        else {
			    
						    SRTServletResponse castResp = null;
                      
						    // ChainedResponse wrappers are unwound the same way; a bare
						    // SRTServletResponse is used directly, and any other response type is
						    // left open.
						    if (resp instanceof ChainedResponse) {
								ChainedResponse w = (ChainedResponse) resp;
                          
		    			    	ServletResponse sr = w.getProxiedHttpServletResponse();
                          
						    	for (; (sr!=null && (sr instanceof ChainedResponse)); ) {
				    				sr = ((ChainedResponse) sr).getProxiedHttpServletResponse();
							
						    	} // endfor         	    
						    	if ((sr!=null) && (sr instanceof SRTServletResponse)) {      
				        			castResp = (SRTServletResponse) sr;
						    	}
			      			} 
                            else
					 if (resp instanceof SRTServletResponse) {
					       castResp = (SRTServletResponse) resp;
	                        }
			    		if (castResp!=null) {		
					    	castResp.closeResponseOutput();
						}
						}	
		} //end _forward

	
	/*
	 * include    -
	 * 	Used to includes the requested resources
	 * 	in the response steam out.  This method is not called directly by the servlet
	 * 	It is called through the RequestDispatcher object.
	 *
	 */
	public final synchronized void include (ServletRequest req,
						   	ServletResponse resp)
	throws ServletException,
		IOException,
		RuntimeException
	{

		// The caller's response is not cleared for an include; dispatch wraps it in the shared
		// IncludedResponse instead.
		dispatch(req, resp,true);

	} //end _include

	
	/*
	 * dispatch    -
	 * 	This is a common dispatcher method that is called by include and forward
	 */
	private synchronized void dispatch (ServletRequest req,
						ServletResponse resp,
						boolean isInclude	)
	throws ServletException,
		IOException,
		RuntimeException
		
	{
	

		// castReq is set only when an additional query string was merged into an underlying
		// SRTServletRequest, so finally restores parameters on exactly that request.
		String originalQueryString = null;
		SRTServletRequest castReq = null;

		if  (tc.isEntryEnabled()) Tr.entry(tc, "WebAppRequestDispatcher.dispatch()"); 		

		// account for olt
		String currentResource = (String)req.getAttribute(ATTRIBUTE_CURRENT_URI);

		HttpServletRequest request;
		HttpServletResponse response;

		// Both objects must be HTTP; a cast failure becomes a ServletException carrying a
		// localized message.
		try {
			// check for HTTP requests / respnse	    
			request = (HttpServletRequest) req; 
			response = (HttpServletResponse) resp;
		} catch (ClassCastException e) {
			throw new ServletException (nls.getString("non-HTTP.request.or.response", "non-HTTP request or response"), e);
		}
		
		// The target's extra query string is merged only when the request is a proxy that wraps,
		// at some depth, an SRTServletRequest; the parameter context is saved first so finally can
		// restore the caller's parameters.
		if ((_dispatcherInfo.getAdditionalQueryString() != null) && 
			(request instanceof HttpServletRequestProxy))
		{    		
			HttpServletRequestProxy w = (HttpServletRequestProxy) request;
   				  
   			ServletRequest sr = w.getProxiedHttpServletRequest();
   			
   			for (; (sr!=null && (sr instanceof HttpServletRequestProxy)); ) {
				sr = ((HttpServletRequestProxy) sr).getProxiedHttpServletRequest();
			} // endfor         	    
			if ((sr!=null) && (sr instanceof SRTServletRequest)) {      
	        	castReq = (SRTServletRequest) sr;
	        	castReq.saveParameterContext();		
				castReq.setAdditionalQueryString ( _dispatcherInfo.getAdditionalQueryString() );	
			}		
		}
			
		// required for Dynamic Cache Usage 				
		if (CacheManager.cacheEnabled)
		   	{ 			    	          
		      	// With dynamic caching enabled, these attributes expose the target's relative URI,
		      	// full URI and whether this dispatch is an include.
		      	request.setAttribute ("com.ibm.servlet.dynacache.relativeURI",_dispatcherInfo.getRelativeURI());
		      	request.setAttribute ("com.ibm.servlet.dynacache.absoluteURI",_dispatcherInfo.getFullURI()); 
		      	request.setAttribute ("com.ibm.servlet.dynacache.isInclude",new Boolean(isInclude)); 
		   	}

			// An include sends the target's output through the shared IncludedResponse wrapped
			// around the caller's response; a forward gives the caller's response to the context
			// directly.
			if ( isInclude)
	   		{
			_includedResponse.setProxiedHttpServletResponse(response);
	  		   	_dispatcherContext.initForNextDispatch(request, _includedResponse);
			}

			else
	   		{
		   	_dispatcherContext.initForNextDispatch(request, response);
			}
		
		// From here on the context's request and response are what the target sees and where the
		// dispatch attributes are written.
		WebAppRequest wReq = _dispatcherContext.getRequest();
		HttpServletResponse wResp = _dispatcherContext.getResponse();

	    if (tc.isDebugEnabled()) {
	        Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  webapp request = " + wReq.getRequestURI());
	        Tr.debug (tc, "WebAppRequestDispatcherInfo.getTargetServlet().getServletName(): " + _dispatcherInfo.getTargetServlet().getServletName());
	    }

	    	
		// Only the first dispatch in a request records its target servlet name here; nested
		// dispatches find the attribute already set and keep it.
		if (wReq.getAttribute ("com.ibm.websphere.olt.forward.request") == null)
			{
		    	if (tc.isDebugEnabled()) {
	        		Tr.debug (tc, "WebAppRequestDispatcher.dispatch(): forward attrib null, setting to current servlet name");
	    			}
				wReq.setAttribute("com.ibm.websphere.olt.forward.request", _dispatcherInfo.getTargetServlet().getServletName());
			}
	 	
		if (isInclude)
		   wReq.setAttribute("com.ibm.websphere.olt.include.bool", java.lang.Boolean.TRUE);
		else 
		wReq.setAttribute("com.ibm.websphere.olt.include.bool", java.lang.Boolean.FALSE);
		// a forward must not expose include attributes
	
	if (!isInclude) {
	    // A forward strips include attributes that an enclosing include may have set, so the
	    // forwarded target does not see them.
	    wReq.removeAttribute ("javax.servlet.include.request_uri");
	    wReq.removeAttribute ("javax.servlet.include.servlet_path");
	    wReq.removeAttribute ("javax.servlet.include.path_info");
	    wReq.removeAttribute ("javax.servlet.include.context_path");		
	    wReq.removeAttribute ("javax.servlet.include.query_string");
	}
	
	String old_javax_request_uri =null; 
	String old_javax_servlet_path =null;
	String old_javax_path_info =null;  
	String old_javax_context_path = null; 
	String old_javax_query_string = null; 

	    // The caller's include attributes are saved before being overwritten so finally can
	    // restore them after a nested include. Each attribute is then set from the target, or
	    // removed when the target's value is null, so an outer include's value never leaks into
	    // the inner one.
	    if (isInclude) {
	    		// need to save these values before setting them
		old_javax_request_uri = (String) wReq.getAttribute("javax.servlet.include.request_uri");
		old_javax_servlet_path =  (String) wReq.getAttribute("javax.servlet.include.servlet_path");
		old_javax_path_info =  (String) wReq.getAttribute("javax.servlet.include.path_info");
		old_javax_context_path = (String) wReq.getAttribute("javax.servlet.include.context_path");
		old_javax_query_string = (String)wReq.getAttribute("javax.servlet.include.query_string");		
				
		if (_dispatcherInfo.getFullURI() != null)
		{
			wReq.setAttribute ("javax.servlet.include.request_uri",_dispatcherInfo.getFullURI() );
		}
		else 
		{
			wReq.removeAttribute ("javax.servlet.include.request_uri");
		}
		if (_dispatcherInfo.getServletPath() != null)
		{
			wReq.setAttribute ("javax.servlet.include.servlet_path", _dispatcherInfo.getServletPath());
		}
		else
		{
			wReq.removeAttribute ("javax.servlet.include.servlet_path");
		}
		
		if (_dispatcherInfo.getPathInfo() != null)
		{
			wReq.setAttribute ("javax.servlet.include.path_info",_dispatcherInfo.getPathInfo());
		}
		else
		{
			wReq.removeAttribute ("javax.servlet.include.path_info");
		}
		
		// The context path comes from the web app's root URI, not from the dispatcher info.
		if (_webapp.getRootURI() != null)
		{
			wReq.setAttribute ("javax.servlet.include.context_path", _webapp.getRootURI());
		}
		else
		{
			wReq.removeAttribute("javax.servlet.include.context_path");
		}
		
		if (_dispatcherInfo.getAdditionalQueryString() != null)
		{
	    		wReq.setAttribute("javax.servlet.include.query_string", _dispatcherInfo.getAdditionalQueryString());		
		}
		else
		{
	    		wReq.removeAttribute("javax.servlet.include.query_string");
		}
		
		// handleWebAppDispatch reads this attribute to decide whether to flush the response after
		// the servlet returns.
		wReq.setAttribute ("com.ibm.servlet.engine.webapp.dispatch_type", "include");
		
	    } // end_if_isInclude 
	    else {	  
		// A forward rewrites the request's own URI and paths to the target; finally leaves these
		// values in place when the call returns.
		wReq.setRequestURI(_dispatcherInfo.getFullURI());
		wReq.setPathInfo(_dispatcherInfo.getPathInfo());
		wReq.setServletPath(_dispatcherInfo.getServletPath());
		wReq.setAttribute ("com.ibm.servlet.engine.webapp.dispatch_type", "forward");
	    }
	
		// get PostInvoke Object
		Object secObject = null;
	
		// need to inform name space handlers
		_webAppNameSpaceCollaborator.preInvoke(getWebApp());

		// Everything after the namespace preInvoke runs inside this try so that finally always
		// pairs it with postInvoke. secObject carries the security preInvoke result to postInvoke
		// and stays null when the check is skipped or preInvoke throws.
		try {
			if (doSecurityCheck) {
    				// Notify security collaborator
		                if (tc.isDebugEnabled()) {
			                Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  preInvoke security collaborator");
	    		        }
	    			// The collaborator is also stored on the request so code running inside the
	    			// target can reach it.
	    			secObject = _securityCollaborator.preInvoke(wReq, wResp);
	    			wReq.setSecurityCollaborator(_securityCollaborator);
			} else {
			    if (tc.isDebugEnabled()) {
		                Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  skip preInvoke security collaborator");
	    		    }	
			}

			// account for olt 
			String targetResource = _dispatcherInfo.getFullURI();
			// Only the query string is dropped: "/app/page.jsp?x=1" becomes "/app/page.jsp", and a
			// null URI is stored as null.
			if (targetResource != null) {
			    int indexOfQueryString = targetResource.indexOf('?');
			    if (indexOfQueryString >= 0) {
				targetResource = targetResource.substring(0, indexOfQueryString);
			    }
			}
			// This is written to the caller's request object, which is the same one finally writes
			// the previous value back to.
			req.setAttribute (ATTRIBUTE_CURRENT_URI, targetResource);
			if (tc.isDebugEnabled()) {
				if (currentResource != null) {
					// This rewrites currentResource itself, so with debug tracing on, finally
					// restores the trimmed value with a trailing space, or "" in place of null.
					currentResource = currentResource.trim() + " ";
				} else {
					currentResource = "";
				}
				if (isInclude) {
					Tr.debug(tc, currentResource + "<<---(include)-- " + targetResource );
				} else {
					Tr.debug(tc, currentResource + "--(forward)--->> " + targetResource );
				}
			}

		
	       // Invoke the servlet  
		   handleWebAppDispatch(wReq, wResp);
		   

			}		
		catch(ServletErrorReport se) {
		    	// Servlet exceptions, including error reports, propagate to the caller unchanged.
		    	throw se;
		}
		catch(ServletException se) {
		    	throw se;
		}		        
		catch(WebSecurityException wse){
		    	// Retrieve a WebReply and extract the return code from this object
			WebReply reply = wse.getWebReply();			
			// The status code from the security reply chooses the handling. For 403, the
			// application's error page is used if one is defined, otherwise the security
			// collaborator responds. For 401, the collaborator always handles it first and the
			// application's error page is also sent if defined. Any other code goes to the
			// collaborator alone.
			int sc = reply.getStatusCode();

		    if (tc.isDebugEnabled()) {
		        Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  WebSecurityException thrown (" + wse.toString() + ").  HTTP status code: " + sc);
		        try {
			        Tr.debug (tc, "WebAppRequestDispatcherInfo.getTargetServlet().getServletName(): " + _dispatcherInfo.getTargetServlet().getServletName());
			    } catch (Exception ex) {}
		    }

            if (sc == 403) {
		        if (_webapp.isErrorPageDefined(sc)) {
		            if (tc.isDebugEnabled()) {
		                Tr.debug(tc, "Using user defined error page for HTTP status code " + sc);
		            }
		            WebAppErrorReport wErrorReport = new WebAppErrorReport(wse);
			        wErrorReport.setErrorCode(sc);
			    	_webapp.sendError(wReq, wResp, wErrorReport);	
		        } else {
		            // Let security collaborator handle response for this exception
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "Using default security error page for HTTP status code " + sc);
                    }
                    _securityCollaborator.handleException(wReq, wResp, wse);					
		        }
            } else if (sc == 401) {
			    // Let security collaborator handle response for this exception
                _securityCollaborator.handleException(wReq, wResp, wse);
                // For 401 the defined error page is sent after the collaborator has already acted
                // on the same response.
                if (_webapp.isErrorPageDefined(sc)) {
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "Using user defined error page for HTTP status code " + sc);
                    }
			        WebAppErrorReport wErrorReport = new WebAppErrorReport(wse);
			        wErrorReport.setErrorCode(sc);
			        _webapp.sendError(wReq, wResp, wErrorReport);	         
		        } else {
                    if (tc.isDebugEnabled()) {
        			    Tr.debug(tc, "Using default security error page for HTTP status code " + sc);
        		    }
        		}
		    } else { 	    
				if (tc.isDebugEnabled() && reply!=null)
				{
					Tr.debug(tc, "HTTP status code: " + sc + "  Type of WebReply: " + reply.getClass().getName());
				}
		    	// Let security collaborator handle response for this exception
	    		_securityCollaborator.handleException(wReq, wResp, wse);
		    }
	    } // end_catch_WebSecurityException    
		catch (IOException e) {
			// This is where no one will catch the exception, so we will throw it to the underlying server for normal servlet error processing. We won't attempt error recover here
		    throw e;     
		}
		catch(RuntimeException re) {	
			// A runtime exception whose message starts with "HTTP error code:" carries a status:
			// "HTTP error code: 404" parses to 404 and is sent as an error report. Both branches
			// send the same report and differ only in their trace text. The report goes to the
			// caller's request and response, not the context's wrappers. A non-numeric remainder
			// makes parseInt throw NumberFormatException out of this handler.
			String reMsg = re.getMessage();
			if (reMsg != null && reMsg.startsWith ("HTTP error code:"))
			{
				int sc = Integer.parseInt(reMsg.substring("HTTP error code:".length()).trim());
				if ((_webapp.isErrorPageDefined(sc)))
				{
					if (tc.isDebugEnabled()) {
						Tr.debug (tc, "Using user defined error page for HTTP status code " + sc);
					}
					WebAppErrorReport wErrorReport = new WebAppErrorReport (re);
					wErrorReport.setErrorCode(sc);
					_webapp.sendError(request, response, wErrorReport);
				}
				else
				{
					if (tc.isDebugEnabled()) {
						Tr.debug (tc, "Using default error page for HTTP status code " + sc);
					}
					WebAppErrorReport wErrorReport = new WebAppErrorReport (re);
					wErrorReport.setErrorCode(sc);
					_webapp.sendError(request, response, wErrorReport);
				}
			}
			
			else
			{
		    // This is where no one will catch the exception, so we will throw it to the underlying server for normal servlet error processing. We won't attempt error recover here
		    throw re;     
			}
		}
		catch(Throwable th){
		    // This is where no one will catch the exception, so we will throw it to the underlying server for normal servlet error
		    // processing.  We won't attempt error recover here	    
		    throw new ServletException(th);
		} 
		finally {
		
		
		// check if additional query string processing was performed
		if (_dispatcherInfo.getAdditionalQueryString() != null) {
			// Parameters are restored only when the merge actually happened on an unwrapped
			// SRTServletRequest.
			if (castReq != null) {
				castReq.restoreParameterContext();
			}
			castReq = null;
	   		originalQueryString=null;
		}
		
		// account for olt "currentResource" var is set at top
		req.setAttribute (ATTRIBUTE_CURRENT_URI, currentResource);
		
		// need to restore these values on return from include
		if (isInclude) {
		   // The saved values are written back even when they are null, so the caller sees exactly
		   // its own include attributes again.
		   wReq.setAttribute ("javax.servlet.include.request_uri",old_javax_request_uri);
		   wReq.setAttribute ("javax.servlet.include.servlet_path",old_javax_servlet_path);
		   wReq.setAttribute ("javax.servlet.include.path_info",old_javax_path_info); 
		   wReq.setAttribute ("javax.servlet.include.context_path",old_javax_context_path);
		   wReq.setAttribute ("javax.servlet.include.query_string",old_javax_query_string);
		}

	// postInvoke runs under the same doSecurityCheck test as preInvoke, so the two calls stay
	// paired.
	if (doSecurityCheck) {
    	// Notify security collaborator
        if (tc.isDebugEnabled()) {
            Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  postInvoke security collaborator");
        }
        _securityCollaborator.postInvoke (secObject);
	}
	else {
	    if (tc.isDebugEnabled()) {
	        Tr.debug (tc, "WebAppRequestDispatcher.dispatch():  skip postInvoke security collaborator");
	    }
        }
	// The namespace collaborator is notified last, on every exit path, matching the preInvoke made
	// before the try.
	_webAppNameSpaceCollaborator.postInvoke ();
		}
		// The exit trace is reached only on a normal return, because finally does not emit it.
		if (tc.isEntryEnabled()) Tr.exit(tc, "WebAppRequestDispatcher.dispatch()"); 
				
	}

    /*
     * handleWebAppDispatch    -
     *  If there is a mime filter, this routine sets up the necessary ChainedResponse objects and calls the 
     *  MimeFilter servlets (and eventually calls the main servlet).  If there is no mime filter then it
     *  just calls the main servlet.
     */
     
    protected synchronized void handleWebAppDispatch(WebAppRequest req, HttpServletResponse resp) 
    	throws ServletException, IOException
    {

       // Building the detailed message may throw, for example if the URI or app name lookup fails;
       // in that case a plain entry trace is written instead.
       if (tc.isEntryEnabled())
          try {
              Tr.entry (tc, "handleWebAppDispatch(): Begin servicing resource \"" + _dispatcherInfo.getFullURI() +
						   "\" on application \"" + _webapp.getWebAppName() + "\"");
            } catch (Exception ex) {
	      Tr.entry (tc, "handleWebAppDispatch()");
	    }
 
	// A dead or unavailable web app fails before any servlet lookup or JSP attributes are touched.
	if (! _webapp.isAlive()) {
	  throw new WebAppNotAliveException();
  	}
	// ask engine if we are available for service
	if (!isAvailableForService()) {
	// not ready for service
      throw new ApplicationUnavailableException(_webapp);
	}

	ServletReference ref = null;
	try {	
	    // Lookup and load failures record the current URI as the error request URI, unless an
	    // earlier failure already set it, and then rethrow.
	    ref = _dispatcherInfo.getTargetServlet();
	}
	catch (NoTargetForURIException e) {
	    if (req.getAttribute(ERROR_REQUEST_URI) == null) {
	    	String requestURI = (String)req.getAttribute(ATTRIBUTE_CURRENT_URI);
	    	req.setAttribute(ERROR_REQUEST_URI,requestURI);          	      
	    }
	    throw e;
	}	        
	catch (LoadTargetServletFailure e) {
	    if (req.getAttribute(ERROR_REQUEST_URI) == null) {
	    	String requestURI = (String)req.getAttribute(ATTRIBUTE_CURRENT_URI);
	    	req.setAttribute(ERROR_REQUEST_URI,requestURI);          	      
	    }
	    throw e;
	}
	// Use the registered servlet name, not the servlet class name.
	String servletName = ref.getServletName();

	if (tc.isEntryEnabled()) {
	    Tr.debug(tc, "WebAppRequestDispatcher.handleWebAppDispatch():  ref.servletname = " + servletName + "; ref.servletClassName " + ref.getServletClassName());
	}
	
	// JSP targets expose their file and registered name; for other targets these attributes are
	// cleared, so values from an earlier JSP dispatch in the same request are not seen.
	if(ref.isJspType()) {
	  req.setAttribute("javax.servlet.jsp_name", ref.getJspFileName());
	  req.setAttribute("javax.servlet.jsp_registered_name", servletName);
	} else {
	    req.removeAttribute("javax.servlet.jsp_name");
	    req.removeAttribute("javax.servlet.jsp_registered_name");
        }
	
	// origClassLoader also serves as a flag: it is non-null only when the context loader was
	// actually swapped, and finally restores it only in that case.
	ClassLoader origClassLoader = null;
	// The coordinator of any transaction active on entry is captured so that finally can tell
	// whether the servlet left a different transaction behind.
	Coordinator coordinator = null;
	try {
	    origClassLoader = Thread.currentThread().getContextClassLoader();
	    ClassLoader warClassLoader = getWebApp().getClassLoader();
	    if (warClassLoader != origClassLoader) {
	        Thread.currentThread().setContextClassLoader(warClassLoader);
	    } else {
		origClassLoader = null;
	    } // endif

            // Determine if we have a transaction scope.

            if (!WASProduct.isMicroEdition() && ((CurrentOperations) Current.getCurrent()).get_control() != null)
	       coordinator =
                 ((ControlOperations) ((CurrentOperations) Current.getCurrent()).get_control()).get_coordinator();

            // Check if we have any MimeFilters which should be invoked for this resource.
            //	Attempt to get a MimeFilter ref based on html/text mime type
            if (getWebApp().isMimeFilteringEnabled()) {
                // With MIME filtering enabled, the main servlet writes into a ChainedResponse
                // buffer whose content type defaults to text/html. All request headers except
                // content-* are copied onto it so chain filters can see them.
                HttpServletRequest hreq = (HttpServletRequest) req;
                ChainedResponse chainedResp = new ChainedResponse(hreq, resp);
                chainedResp.setContentType("text/html");
                
		// transfer all request headers to response so be available for chain filters
                Enumeration names = hreq.getHeaderNames();
                while (names.hasMoreElements())
                {
                	String name=(String)names.nextElement();
                	String value=hreq.getHeader(name);
		    // Headers such as "Content-Length" or "content-type" are skipped, and "Accept" is
		    // copied.
		    if(! name.toLowerCase().startsWith("content"))
                	{ 
                		chainedResp.setAutoTransferringHeader(name,value);
			}
		}

                // Invoke main servlet
                _dispatcherContext.pushServletReference(ref);
                // The reference is pushed for the duration of the call so that
                // getCurrentServletName reports the running servlet; it is popped once the call
                // returns.
                _invocationEvent.prepareEvent(servletName,ref.getServletClassName());
                ref.dispatch (hreq, chainedResp, _invocationEvent); 

                _dispatcherContext.popServletReference();
                // A redirect issued by the main servlet is reapplied to every filter's response as
                // a location header with status 302.
                String _redirectURI = null;

                // get URI to redirect to, if any
		        if (chainedResp.isRedirected()) {       		
        			_redirectURI = chainedResp.getRedirectURI();      		
        		}
                
                String mimeType = chainedResp.getHeader("content-type");
                // The content type the main servlet set selects the first filter; a null reference
                // means no filter applies and the loop is skipped.
                ref = getMimeFilterReference(mimeType);
			
                // Each filter reads the chained request derived from the previous response and
                // writes into a new ChainedResponse seeded with the previous headers and cookies.
                // The loop ends when no filter matches the new type, or when a filter leaves the
                // type unchanged, ignoring case and parameters: "text/html; charset=UTF-8" and
                // "TEXT/HTML" both reduce to "text/html". The last response is then transferred to
                // the real one.
                while (ref!=null) {
                    // Get the chained request
                    hreq = chainedResp.getChainedRequest();
					ChainedResponse prevChainedResp = chainedResp;
                    chainedResp = new ChainedResponse(req, resp);
                    chainedResp.setContentType(mimeType);
                    
					// Transfers headers from previous chained response to current one
                    transferHeadersFromPrevChainedResp(chainedResp, prevChainedResp);

                    if (_redirectURI != null) {                     
                     	chainedResp.setHeader("location",_redirectURI);
                     	chainedResp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);                     	                 
                    }
                    _dispatcherContext.pushServletReference(ref);
                    // Filters are announced with the main servlet's name and the filter's own
                    // class name.
                    _invocationEvent.prepareEvent(servletName,ref.getServletClassName());
                    ref.dispatch(hreq, chainedResp, _invocationEvent);
                    
                    _dispatcherContext.popServletReference();
                    // Each filter reference is released after its call; the main servlet's
                    // reference is not released here.
                    ref.releaseServletReference();
                        
                    String newMimeType = chainedResp.getHeader("content-type");
                    // Stop filtering once the mime type no longer changes
                    String nMime = newMimeType.toLowerCase();
                    String oMime = mimeType.toLowerCase();
                    // Conditionally strip off the character set
                    int icharset = nMime.indexOf(";");
                    if (icharset!=-1) {
                        nMime = nMime.substring(0,icharset);
					}
                    icharset = oMime.indexOf(";");
                    if (icharset!=-1) {
                        oMime = oMime.substring(0,icharset);
					}
                    if (nMime.equals(oMime)) {
                        ref = null;
						continue;
					} // endif (nMime.equals(oMime))
                    mimeType = newMimeType;
                    ref = getMimeFilterReference(mimeType);
                } // endwhile
                // Write the respones to the final destination
                chainedResp.transferResponse(resp);
            } else {
                // Invoke main servlet
                _dispatcherContext.pushServletReference(ref);
                _invocationEvent.prepareEvent(servletName,ref.getServletClassName());
                ref.dispatch(req, resp, _invocationEvent);
                
                _dispatcherContext.popServletReference();
   
	        // Only non-include dispatches flush, which leaves an including servlet free to keep
	        // writing to the buffered response.
	        if (!((String) req.getAttribute("com.ibm.servlet.engine.webapp.dispatch_type")).equals("include"))   
		{			
		resp.flushBuffer();
		}
            }

		} catch(WriteBeyondContentLengthException clex) {       	
        	if (req.getAttribute(ERROR_SERVLET_NAME) == null) {
        	    req.setAttribute(ERROR_SERVLET_NAME,servletName);
        	    String requestURI = (String)req.getAttribute(ATTRIBUTE_CURRENT_URI);
        	    req.setAttribute(ERROR_REQUEST_URI,requestURI);
        	}  
			_dispatcherContext.popServletReference();
			resp.flushBuffer();
			//don't treat this situation as exceptional. Just return
			return;
		} catch(IOException ioe) {
        	if (req.getAttribute(ERROR_SERVLET_NAME) == null) {
        	    req.setAttribute(ERROR_SERVLET_NAME,servletName);
        	    String requestURI = (String)req.getAttribute(ATTRIBUTE_CURRENT_URI);
        	    req.setAttribute(ERROR_REQUEST_URI,requestURI);
        	    
        	}	    
		    throw ioe;
		} catch(UnavailableException e) {
		    if (req.getAttribute(ERROR_SERVLET_NAME) == null) {
		        req.setAttribute(ERROR_SERVLET_NAME,servletName);
		        String requestURI = (String)req.getAttribute(ATTRIBUTE_CURRENT_URI);
			    req.setAttribute(ERROR_REQUEST_URI,requestURI);
	        }  
	          _dispatcherContext.popServletReference();
            throw new ServletUnavailableException(servletName, e);
        } catch(ServletException se) {
       		if (req.getAttribute(ERROR_SERVLET_NAME) == null) {
        	    req.setAttribute(ERROR_SERVLET_NAME,servletName);
        	    String requestURI = (String)req.getAttribute(ATTRIBUTE_CURRENT_URI);
         	   	req.setAttribute(ERROR_REQUEST_URI,requestURI);
       		}	   
        	_dispatcherContext.popServletReference();
			// socket exceptions are not treated as errors
			if ((se.getRootCause() instanceof SocketException)) {
			    if (tc.isDebugEnabled()) {
				Tr.debug (tc, "Socket Exception trapped in servlet", se);
			    }
			    return;
		        }
		else {
		    throw se;
		}
	    } catch(Throwable th) {
	      if (req.getAttribute(ERROR_SERVLET_NAME) == null) {
		req.setAttribute(ERROR_SERVLET_NAME,servletName);
		String requestURI = (String)req.getAttribute(ATTRIBUTE_CURRENT_URI);
			req.setAttribute(ERROR_REQUEST_URI,requestURI);
	      }
			_dispatcherContext.popServletReference();
			// Runtime exceptions propagate as they are; errors and other checked throwables are
			// wrapped with the servlet name.
			if (th instanceof RuntimeException) {
				 throw (RuntimeException) th;
			} else {
		         // Everything else is treated as UncaughtServletException
		         throw new UncaughtServletException(servletName, th);
			} // endif
		} finally {
                // Outside the micro edition, if a transaction was active on entry, a rollback
                // check runs only when a different transaction is now current. Otherwise any open
                // user transaction is rolled back.
                if (!WASProduct.isMicroEdition()) {
			if (coordinator != null) {
				checkCoordinator(coordinator);			
		 	} else {
				checkForRollback();
			}
                }
		// The original loader is restored on every exit path, including the early return for
		// content-length overruns.
		if (origClassLoader != null) {
	            Thread.currentThread().setContextClassLoader (origClassLoader);
	        }		

	        if (tc.isEntryEnabled()) {
			try {
			      Tr.exit(tc, "handleWebAppDispatch(): End servicing resource \"" + _dispatcherInfo.getFullURI() +
						       "\" on application \"" + _webapp.getWebAppName() + "\"");
			} catch (Exception ex) {
		          Tr.exit(tc, "handleWebAppDispatch()");
		    	}
		}   
		}
    } //end __handleWebAppDispatch
				
	/**
	 * Compares the coordinator of the current control with the one captured on entry and calls
	 * checkForRollback only when a different transaction is now active. When no transaction is
	 * current, or it is the same one, nothing happens. Any failure is logged rather than thrown,
	 * so it cannot mask the dispatch result.
	 */
	private void checkCoordinator(Coordinator coordinator) {
		try {
			ControlOperations ctrl = ((CurrentOperations) Current.getCurrent()).get_control();

			if (((ControlOperations) ctrl) != null &&
			    ((ControlOperations) ctrl).get_coordinator() != null &&
			    ! ((CoordinatorOperations) ((ControlOperations) ctrl).get_coordinator()).is_same_transaction (coordinator)) {
				checkForRollback();
			}
		} catch (Throwable e) {
			Tr.error(tc, "usertransaction.rollback.exception",e);
		}
	}

	/**
	 * Rolls back the web app's UserTransaction whenever its status is anything other than
	 * STATUS_NO_TRANSACTION, for example STATUS_ACTIVE after a servlet began a transaction without
	 * ending it. Failures are logged, not thrown.
	 */
	private void checkForRollback() {
		if(tc.isDebugEnabled()) {
			Tr.debug (tc, "Checking UserTransaction for Incomplete transactions ");
		}
     
		UserTransactionImpl userTransactionImpl = getWebApp().getUserTransactionImpl();
		try {
			if (userTransactionImpl.getStatus() != Status.STATUS_NO_TRANSACTION) {   
				if (tc.isDebugEnabled ()) {
					Tr.debug (tc, "Status is not STATUS_NO_TRANSACTION so rollback ");
				}
				Tr.uncondEvent (tc, "Rolling back UserTransaction");
				userTransactionImpl.rollback();
			}			
		} catch(Exception e) {		
			Tr.error (tc, "usertransaction.rollback.exception",e);
		}
	}

	/**
	 * Ask engine if we are available for service.
	 */
	protected boolean isAvailableForService() 
	{
		return _webapp.isAvailableForService();
	}
                 
	ServletReference getMimeFilterReference(String mimeType)
	{
	    try {
		// Parameters are stripped before the lookup: "text/html; charset=ISO-8859-1" becomes
		// "text/html". A load failure is logged and returns null, which ends the filter chain.
		if (mimeType.indexOf(";") != -1) {
		    mimeType = mimeType.substring(0,mimeType.indexOf(";"));
		}
		return getWebApp().getMimeFilterReference (mimeType,this);
	    } catch (ServletException e) {
		getWebApp().logError("Failed to load filter for mime-type: " + mimeType, e);
		return null;
	    }
	}

	/**
	 * Returns the web application of this dispatcher.
	 */
	protected WebApp getWebApp()
	{
	 return _webapp;    
	}
	
	String getCurrentServletName()
	{
		// This is the top of the context's reference stack, so it is null when no servlet is
		// currently being run through this dispatcher.
		ServletReference ref = _dispatcherContext.getCurrentServletReference();
		if (ref != null) {
			return ref.getServletName();
		}
		return null;	
	}

	/**
	 * Observer method for ServletReferenceEvent.
	 * There for the WebAppRequestDispatcher can release its reference to the
	 * WebAppServletReference.  
	 */
	public void servletReferenceInvalidated(ServletReferenceEvent evt)
	{
	   // Releases the cached reference once the referenced servlet becomes invalid.
	   _targetServlet = null;
	}
	
	public String toString() {
	return new StringBuffer().append("WebAppRequestDispatcher:").
	    append("{host=").append(_webapp.getWebAppContext().getServerName()).append("}").
	    append("{webapp=").append(_webapp.getWebAppName()).append("}").
	    append("{full URI=").append(_dispatcherInfo.getFullURI()).append("}").
	    append("{relative URI=").append(_dispatcherInfo.getRelativeURI()).append("}").
	    toString();
	}
	// preserves headers and cookies along a chain of responses
	private void transferHeadersFromPrevChainedResp(ChainedResponse current, ChainedResponse previous)
	{
		
         // Every header is copied with setHeader and every cookie with addCookie, so headers and
         // cookies a filter added survive into the next response in the chain.
         Enumeration headers = previous.getHeaderNames();
         
         while (headers.hasMoreElements())
	 {
	    String name = (String)headers.nextElement();
	    //This calls setHeader rather than setAutoTransferringHeader b/c we have no way to know which 
	    //type of header was used with original call to previous.setHeader()
	    String value = previous.getHeader(name);   
	    current.setHeader(name, value);
	 }

	 // Cookies are retrieved from previous response then sent to current response, 
	 // this way if a Cookie has been added to a response chain, it will be maintained
	 
	 Cookie[] theCookies = previous.getCookies();
	 
	 for (int i=0; i < theCookies.length; i++) {
	    Cookie currCookie = theCookies[i];
	    current.addCookie(currCookie);
	 }
	 
	}
	
	/**
	 * Returns the trimmed committing URI, or null when it is absent or when reading it fails, for
	 * example if the attribute is not a String.
	 */
	private String getCommittingResource (ServletRequest request) {
		String uri = null;
		try {
			uri = (String) request.getAttribute ("com.ibm.websphere.committing_uri");
			if (uri != null) {
				uri = uri.trim();
			} 
		} catch (Exception ex) {}
		return uri;
	}
	
	/**
	 * Same handling as getCommittingResource, applied to the current-URI attribute.
	 */
	private String getCurrentResource (ServletRequest request) {
		String uri = null;
		try {
			uri = (String) request.getAttribute (ATTRIBUTE_CURRENT_URI);
			if (uri != null) {
				uri = uri.trim();
			} 
		} catch (Exception ex) {}
		return uri;	
	}

	/**
	 * Chooses the most specific message available. A missing request or committing URI gives the
	 * generic text, and a committing URI equal to the current one blames the current resource.
	 * Otherwise the committing resource is named: committing "/a.jsp" with current "/b.jsp" names
	 * "/a.jsp".
	 */
	private String getMessageResponseCommitted (ServletRequest request) {
		if (request == null) {
			return "ERROR: Cannot forward. The response has already been committed.";
		}
		
		String committingResource = getCommittingResource(request);
		if ((committingResource == null) || (committingResource.length() < 1)) {
			return "ERROR: Cannot forward. The response has already been committed.";
		}
		
		String currentResource = getCurrentResource(request);
		if ((currentResource == null) || (currentResource.length() < 1)) {
			return "ERROR: Cannot forward. The resource \"" + committingResource + "\" has already committed the response.";
		}
		if (committingResource.equals(currentResource)) {
			return "ERROR: Cannot forward. The current resource (" + currentResource + ") has already committed the response.";
		}

		return "ERROR: Cannot forward. The resource \"" + committingResource + "\" has already committed the response.";
	}

} // end_WebAppRequestDispatcher
