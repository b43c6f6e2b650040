/*
 * Handles OAuth 1.0a login and status posting for three microblog services, chosen by the type
 * passed to the constructor, using signpost for signing and Apache HttpClient for transport. The
 * constructor picks the consumer key, secret and endpoints. requestAccount then saveAccount must
 * run on the same instance in that order, because the consumer and provider built by the first are
 * reused by the second to exchange the verifier for an access token, which is stored through
 * PersonalPreference. updateContent posts a status signed with a stored token pair and maps the
 * reply to a status code; it replaces httpOauthConsumer with a new consumer.
 */
package com.sohu.newsclientyouthdigest.weibo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ShareWeibo {
	private final String[] key_secret_sina = { SinaWeiboConstParam.CONSUMER_KEY, SinaWeiboConstParam.CONSUMER_SECRET };
	/**
	 * Endpoint order is request token, access token, authorize, which is the argument order
	 * DefaultOAuthProvider receives in requestAccount.
	 */
	private final String[] url_sina = { "http://api.t.sina.com.cn/oauth/request_token",
			"http://api.t.sina.com.cn/oauth/access_token", "http://api.t.sina.com.cn/oauth/authorize" };
	private final String url_update_sina = "http://api.t.sina.com.cn/statuses/update.json";
	private final String url_end_session_sina = "http://api.t.sina.com.cn/account/end_session.json";

	private final String[] key_secret_sohu = { "YOUR_SOHU_CONSUMER_KEY", "YOUR_SOHU_CONSUMER_SECRET" };
	private final String[] url_sohu = { "http://api.t.sohu.com/oauth/request_token",
			"http://api.t.sohu.com/oauth/access_token",
			"http://api.t.sohu.com/oauth/authorize?hd=default&clientType=phone" };
	private final String url_update_sohu = "http://api.t.sohu.com/statuses/update.json";

	private final String[] key_secret_163 = { "YOUR_163_CONSUMER_KEY", "YOUR_163_CONSUMER_SECRET" };
	private final String[] url_163 = { "http://api.t.163.com/oauth/request_token",
			"http://api.t.163.com/oauth/access_token", "http://api.t.163.com/oauth/authorize" };
	private final String url_update_163 = "http://api.t.163.com/statuses/update.json";

	/**
	 * Callback sent with the request-token call; the URL the service redirects to carries the
	 * verifier that saveAccount reads.
	 */
	public final String callBack = "sohunews://OAuth_weibologin";
	/**
	 * Shared state: requestAccount creates both objects, saveAccount reuses them, and SignRequest
	 * overwrites the consumer.
	 */
	CommonsHttpOAuthConsumer httpOauthConsumer = null;
	OAuthProvider httpOauthprovider = null;

	private String key = "", secret = "";
	private String[] url = null;
	private String url_update = "", type = "", url_end_session = "";

	/**
	 * An unknown type leaves key and secret empty and url null, so requestAccount fails inside its
	 * try and returns "".
	 */
	public ShareWeibo(String type) {
		this.type = type;
		if ("sohuweibo".equals(type)) {
			key = key_secret_sohu[0];
			secret = key_secret_sohu[1];
			url = url_sohu;
			url_update = url_update_sohu;
		} else if ("sinaweibo".equals(type)) {
			key = key_secret_sina[0];
			secret = key_secret_sina[1];
			url = url_sina;
			url_update = url_update_sina;
		} else if ("weibo163".equals(type)) {
			url_end_session = url_end_session_sina;
			key = key_secret_163[0];
			secret = key_secret_163[1];
			url = url_163;
			url_update = url_update_163;
		}
	}

	/**
	 * Returns the authorization URL carrying a fresh request token, or "" when any step fails.
	 */
	public String requestAccount() {
		String url_request = "";

		try {
			httpOauthConsumer = new CommonsHttpOAuthConsumer(key, secret);
			ExpressLog.out("ShareWeibo", "key:" + key);
			httpOauthprovider = new DefaultOAuthProvider(url[0], url[1], url[2]);
			url_request = httpOauthprovider.retrieveRequestToken(httpOauthConsumer, callBack);
		} catch (Exception e) {
			if (e instanceof OAuthCommunicationException) {
				ExpressLog.out("ShareWeibo", "requestAccount url exception:"
						+ ((OAuthCommunicationException) e).getResponseBody());
			}
			ExpressLog.out("ShareWeibo", "requestAccount url exception:" + e.getMessage());
			e.printStackTrace();
		}

		return url_request;
	}

	public void saveAccount(Context context, String url) {
		try {
			// url is the callback URL the service redirected to; the verifier is read from its
			// query string.
			String verificationCode = Uri.parse(url).getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
			// A missing parameter or the literal text "null" is treated as a failed login and only
			// shows a toast.
			if (verificationCode != null && !"null".equals(verificationCode)) {
				// OAuth 1.0a mode makes the provider send the verifier with the access-token
				// request.
				httpOauthprovider.setOAuth10a(true);
				httpOauthprovider.retrieveAccessToken(httpOauthConsumer, verificationCode.trim());
				// When the reply has no user_id, an empty id is stored.
				SortedSet<String> user_id = httpOauthprovider.getResponseParameters().get("user_id");
				HashMap<String, String> account = new HashMap<String, String>();
				// Keys are prefixed with the type, for example "sohuweibo_userKey", so each
				// service keeps its own account.
				account.put(type + "_userId", user_id == null ? "" : user_id.first());
				account.put(type + "_userKey", httpOauthConsumer.getToken());
				account.put(type + "_userSecret", httpOauthConsumer.getTokenSecret());

				PersonalPreference.getInstance(context).setWeiboAccount(context, account);
			} else {
				// saveAccount runs off the UI thread: the toast is shown on it
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(context, context.getString(R.string.loginFailed), Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			// Any failure is only printed: nothing is stored and no toast is shown.
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 with no response, 200 on success, 400 on a bad request, another HTTP status, or
	 * 489 as traced in the branch below.
	 */
	public int updateContent(String userKey, String userSecret, String content) {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		// The "source" field carries the consumer key.
		nameValuePairs.add(new BasicNameValuePair("source", key));
		nameValuePairs.add(new BasicNameValuePair("status", content));

		HttpResponse response = null;
		try {
			response = SignRequest(userKey, userSecret, url_update, nameValuePairs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int result = -1;
		if (response == null) {
			return result;
		}

		StringBuffer response_ret = new StringBuffer();
		HttpEntity httpEntity = null;
		InputStream is = null;
		// The whole body is read into response_ret so it can be searched for "error" below.
		byte[] b = new byte[1024];
		int len = 0;
		try {
			httpEntity = response.getEntity();
			is = httpEntity.getContent();
			while ((len = is.read(b)) != -1) {
				response_ret.append(new String(b, 0, len));
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Example traces: 200 with no "error" in the body gives 200, and 200 with "error" gives
		// 489. A 400 always gives 400. A 500 with no "error" gives 500, and a 500 with "error"
		// gives 489.
		if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()
				&& response_ret.indexOf("error") == -1) {
			result = HttpStatus.SC_OK;
		} else if (HttpStatus.SC_BAD_REQUEST == response.getStatusLine().getStatusCode()) {
			result = HttpStatus.SC_BAD_REQUEST;
		} else if (response_ret.indexOf("error") == -1) {
			result = response.getStatusLine().getStatusCode();
		} else {
			result = 489;
		}
		return result;
	}

	/**
	 * Sends the params as a UTF-8 form body. expect-continue is off so the POST does not wait for
	 * a 100 Continue reply.
	 */
	private HttpResponse SignRequest(String userKey, String userSecret, String url, List<BasicNameValuePair> params) {
		HttpPost request = new HttpPost(url);
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		return SignRequest(userKey, userSecret, request);
	}

	private HttpResponse SignRequest(String userKey, String userSecret, HttpPost request) {

		// A fresh consumer is built for each request from the app key and the user's stored token
		// pair.
		httpOauthConsumer = new CommonsHttpOAuthConsumer(key, secret);
		httpOauthConsumer.setTokenWithSecret(userKey, userSecret);
		HttpResponse resp = null;
		try {
			// A signing failure is only printed, and the request is still sent.
			httpOauthConsumer.sign(request);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}

		try {
			resp = new DefaultHttpClient().execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null when the request failed to execute, which updateContent returns as -1.
		return resp;
	}

	public void endSession(WebView webview) {
		// The source parameter is added to the field itself before the WebView loads it.
		url_end_session += "?source=" + key;
		webview.loadUrl(url_end_session);
	}
}
