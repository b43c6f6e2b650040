package com.sohu.newsclientyouthdigest.weibo;

import android.content.Context;

import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the Sina microblog app key and the logged-in user's OAuth2 token, and posts statuses with
 * them. One instance per process: getInstance() is null until the keyed getInstance made it.
 */
public class SinaWeiboManager {

	private static final String UPDATE_URL = "http://api.weibo.com/2/statuses/update.json";
	private static SinaWeiboManager instance = null;

	private String appKey;
	private AccessToken accessToken = null;

	private SinaWeiboManager(String appKey) {
		this.appKey = appKey;
	}

	public static SinaWeiboManager getInstance() {
		return instance;
	}

	public static synchronized SinaWeiboManager getInstance(String appKey, String appSecret, String redirectUrl) {
		if (instance == null) {
			instance = new SinaWeiboManager(appKey);
		}
		return instance;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.getToken() != null && !"".equals(accessToken.getToken());
	}

	/**
	 * Posts status as the logged-in user; the listener gets the answer on a background thread.
	 */
	public void update(Context context, String status, AsyncWeiboRunner.RequestListener listener)
			throws MalformedURLException, IOException, WeiboException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("source", appKey);
		params.put("status", status);
		new AsyncWeiboRunner(accessToken).request(UPDATE_URL, params, "POST", listener);
	}
}
