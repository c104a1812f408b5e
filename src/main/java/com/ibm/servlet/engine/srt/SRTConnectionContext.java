package com.ibm.servlet.engine.srt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.servlet.engine.srp.ISRPConnection;

/**
 * The per-connection state of one invoker: the request, the response and
 * the session support, bound to one connection at a time.
 */
public class SRTConnectionContext {
	private static TraceComponent tc = Tr.register(SRTConnectionContext.class.getName(), "Servlet_Engine");
	private WebGroup _webgroup;
	private SRTServletRequest _request;
	private SRTServletResponse _response;
	private SRTSessionAPISupport _sessionAPISupport;
	private ISRPConnection _conn;
	private String _encodedRequestURI;
	private String _requestURI;

	public SRTConnectionContext(WebGroup webgroup) {
		// the request's constructor reads the web group, so it is stored first
		_webgroup = webgroup;
		_request = new SRTServletRequest(this);
		_response = new SRTServletResponse(this);
		_sessionAPISupport = new SRTSessionAPISupport(this);
	}

	public WebGroup getWebGroup() {
		return _webgroup;
	}

	public SRTServletRequest getRequest() {
		return _request;
	}

	public SRTServletResponse getResponse() {
		return _response;
	}

	public SRTSessionAPISupport getSessionAPISupport() {
		return _sessionAPISupport;
	}

	public ISRPConnection getSRPConnection() {
		return _conn;
	}

	/** The request URI without an encoded session id. */
	public String getRequestURI() {
		return _requestURI;
	}

	/** The request URI as received, with any encoded session id. */
	public String getEncodedRequestURI() {
		return _encodedRequestURI;
	}

	/** Attributes the connection provides, such as the SSL ones. */
	public Object getAttribute(String name) {
		return (_conn == null) ? null : _conn.getAttribute(name);
	}

	public void prepareForNextConnection(ISRPConnection conn) {
		_conn = conn;
		_encodedRequestURI = conn.getRequestURI();
		_requestURI = (_encodedRequestURI == null) ? null : _sessionAPISupport.decodeURL(_encodedRequestURI);
		_request.initForNextRequest();
		_response.initForNextResponse(conn);
	}

	/**
	 * Completes the request: sends what remains of the response, drains the
	 * request body and releases the session. Never throws; a second call for the
	 * same connection does nothing.
	 */
	public void finishConnection() {
		if (_conn == null)
			return;
		try {
			_response.closeResponseOutput();
		} catch (Throwable th) {
			if (tc.isDebugEnabled()) Tr.debug(tc, "Error finishing response", th);
		}
		try {
			_request.finish();
		} catch (Throwable th) {
			if (tc.isDebugEnabled()) Tr.debug(tc, "Error finishing request", th);
		}
		try {
			_sessionAPISupport.finish();
		} catch (Throwable th) {
			Tr.error(tc, "Error releasing session", th);
		}
		_response.initForNextResponse(null);
		_conn = null;
		_encodedRequestURI = null;
		_requestURI = null;
	}
}
