package com.ibm.websphere.servlet.filter;

import com.ibm.websphere.servlet.response.StoredResponse;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of one servlet in a MIME filter chain. Its output becomes the
 * input of the request handed to the next filter (getChainedRequest).
 */
public class ChainedResponse extends StoredResponse {

	private HttpServletRequest _request;
	private HttpServletResponse _response;
	private Hashtable _autoTransferringHeaders = new Hashtable();

	public ChainedResponse(HttpServletRequest req, HttpServletResponse resp) {
		_request = req;
		_response = resp;
	}

	/**
	 * Sets a header that is passed on to the chained request only, never to the
	 * client.
	 */
	public void setAutoTransferringHeader(String name, String value) {
		_autoTransferringHeaders.put(name.toLowerCase(), value);
	}

	Hashtable getAutoTransferringHeaders() {
		return _autoTransferringHeaders;
	}

	/**
	 * A request carrying this response's output as its body, its headers as
	 * request headers, for the next servlet of the chain.
	 */
	public HttpServletRequest getChainedRequest() throws IOException, ServletException {
		return new ChainedRequest(this, _request);
	}

	public String encodeURL(String url) {
		return _response.encodeURL(url);
	}

	public String encodeRedirectURL(String url) {
		return _response.encodeRedirectURL(url);
	}
}
