/*
 * Stand-in for the com.weibo.net library (no registry serves it): a failed microblog request or
 * login, with the HTTP status (or 0) and the server's message. Own code, written from this
 * project's callers.
 */
package com.weibo.net;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;
	private int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
