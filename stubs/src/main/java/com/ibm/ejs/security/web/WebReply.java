// Stand-in for the web security service's reply (com.ibm.ejs.security.web): the HTTP status
// (401, 403, ...) of a refused request.
package com.ibm.ejs.security.web;

public class WebReply {

	private int _statusCode;

	public WebReply(int statusCode) {
		_statusCode = statusCode;
	}

	public int getStatusCode() {
		return _statusCode;
	}
}
