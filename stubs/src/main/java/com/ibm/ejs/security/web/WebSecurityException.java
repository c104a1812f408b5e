// Stand-in for the web security service's exception (com.ibm.ejs.security.web): a refused
// request, carrying the reply (status code) to send.
package com.ibm.ejs.security.web;

public class WebSecurityException extends Exception {

	private WebReply _reply;

	public WebSecurityException(String message, WebReply reply) {
		super(message);
		_reply = reply;
	}

	public WebReply getWebReply() {
		return _reply;
	}
}
