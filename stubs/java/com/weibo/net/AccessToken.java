/*
 * Stand-in for the com.weibo.net library (no registry serves it): the OAuth2 access token that
 * AsyncWeiboRunner sends with each request. Own code, written from this project's callers.
 */
package com.weibo.net;

public class AccessToken {

	private String token;

	public AccessToken(String token, String secret) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
