/*
 * Holds the Sina app key, secret and redirect URL used by ShareWeibo and ShareWeiBoActivity.
 */
package com.sohu.newsclientyouthdigest.weibo;

public interface SinaWeiboConstParam {

	// 應用程式金鑰消息
	public static final String CONSUMER_KEY = "YOUR_SINA_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_SINA_CONSUMER_SECRET";
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
}
