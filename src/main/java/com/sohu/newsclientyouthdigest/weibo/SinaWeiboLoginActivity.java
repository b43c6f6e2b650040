/*
 * Runs the Sina microblog implicit-grant login inside a WebView. onCreate loads the authorize URL
 * with the app key and the encoded redirect URL. SinaClient watches each navigation, and one that
 * starts with the redirect URL goes to handleRedirect. handleRedirect parses the fragment or query
 * into a Bundle and calls one of onComplete, onCancel or onWeiboException. Each of those finishes
 * the activity, and the isFinishing check keeps a second callback for the same redirect from
 * acting again.
 */
package com.sohu.newsclientyouthdigest.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.weibo.net.WeiboException;

import java.net.URLDecoder;

/**
 * Sina microblog login: shows the OAuth2 authorize page (implicit grant) in a WebView and catches
 * the redirect to REDIRECT_URL, whose fragment carries access_token, expires_in, remind_in and
 * uid (or error). The values are stored in PersonalPreference and the screen finishes.
 */
public class SinaWeiboLoginActivity extends Activity implements ISinaWeiboClientListener {

	private static final String AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize";
	private WebView webView;
	private LinearLayout loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.sinaweibologin);
		((TextView) findViewById(R.id.txtTitle)).setText(R.string.blogLogin);
		loading = (LinearLayout) findViewById(R.id.fullscreen_loading);
		webView = (WebView) findViewById(R.id.weibo_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new SinaClient());
		// response_type=token asks for the token in the redirect itself, so no code exchange or
		// secret is needed here.
		webView.loadUrl(AUTHORIZE_URL + "?client_id=" + SinaWeiboConstParam.CONSUMER_KEY + "&redirect_uri="
				+ Uri.encode(SinaWeiboConstParam.REDIRECT_URL) + "&response_type=token&display=mobile");
	}

	class SinaClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(SinaWeiboConstParam.REDIRECT_URL)) {
				handleRedirect(url);
				// Returning true stops the WebView from loading the redirect address itself.
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A server redirect may not pass through shouldOverrideUrlLoading.
			if (url.startsWith(SinaWeiboConstParam.REDIRECT_URL)) {
				view.stopLoading();
				handleRedirect(url);
				return;
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The loading overlay hides after any page finishes, the first authorize page
			// included.
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the name=value pairs after '#' (or '?') of the redirect; "access_denied" is the user's
	 * cancel, any other error a failed login.
	 */
	private void handleRedirect(String url) {
		if (isFinishing()) {
			return;
		}
		Bundle values = new Bundle();
		// Whichever of '#' or '?' comes later wins: for "…/cb?x=1#access_token=T&uid=9" it is '#',
		// so access_token is "T", uid is "9", and x is skipped.
		int start = Math.max(url.indexOf('#'), url.indexOf('?'));
		if (start >= 0) {
			for (String pair : url.substring(start + 1).split("&")) {
				int eq = pair.indexOf('=');
				// Pairs without '=' or with an empty name are skipped, and a repeated name keeps
				// its last value.
				if (eq > 0) {
					values.putString(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1)));
				}
			}
		}
		String error = values.getString("error");
		if (error == null) {
			onComplete(values);
		} else if ("access_denied".equals(error)) {
			onCancel();
		} else {
			onWeiboException(new WeiboException(error, 0));
		}
	}

	@Override
	public void onComplete(Bundle values) {
		PersonalPreference pp = PersonalPreference.getInstance(this);
		// A value the redirect lacked is stored as null.
		pp.putToken(this, values.getString("access_token"));
		pp.putExpires(this, values.getString("expires_in"));
		pp.putRemind(this, values.getString("remind_in"));
		pp.putUid(this, values.getString("uid"));
		finish();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Toast.makeText(this, getString(R.string.loginFailed), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onCancel() {
		finish();
	}
}
