/*
 * Drives the microblog sign-in screens against the local test server. sohuLogin and sinaLogin each
 * walk one login as a user would, and the account-screen test reuses both. Each reads the
 * authorize URL the WebView loaded and fetches it over plain HTTP. It then takes the callback from
 * the page's link or the redirect and hands it to the WebView's client. Results are checked
 * against the server's oauth records and what PersonalPreference stores per service. @Before
 * resets the device, so no earlier account is stored.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.weibo.SinaWeiboConstParam;
import com.sohu.newsclientyouthdigest.weibo.SinaWeiboLoginActivity;
import com.sohu.newsclientyouthdigest.weibo.WeiboAccountActivity;
import com.sohu.newsclientyouthdigest.weibo.WeiboLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WeiboAccountTest {

	private Context app;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void setUp() throws Exception {
		AppHost.device();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the app until the activity finishes (or gives up after 30 s). */
	static void runUntilFinishing(Activity a) throws Exception {
		for (int i = 0; i < 600 && !a.isFinishing(); i++) {
			// Each round runs 50 ms of the app's work; 600 rounds make the 30 seconds.
			AppHost.run(50, false);
		}
	}

	/** What the WebView shows at that URL, fetched as the WebView would (redirects not followed). */
	static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The Location header is left for the caller to read, as sinaLogin does.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	/**
	 * Logs in on the WeiboLoginActivity that the intent starts, as a user does: the authorize page
	 * of the intent's service is loaded, the user taps its link and the page's client gets the callback.
	 */
	static void sohuLogin(Intent intent) throws Exception {
		Activity login = AppHost.start(intent);
		WebView web = login.findViewById(R.id.weibo_webview);
		// The first load may come from background work, so the loop polls until one is recorded.
		for (int i = 0; i < 600 && Shadows.shadowOf(web).getLastLoadedUrl() == null; i++) {
			AppHost.run(50, false);
		}
		String authorize = Shadows.shadowOf(web).getLastLoadedUrl();
		// A weibo163 type must load the 163 host; any other type is expected on the sohu host.
		String host = "weibo163".equals(intent.getStringExtra("weibotype")) ? "api.t.163.com" : "api.t.sohu.com";
		assertTrue(authorize, authorize.startsWith("http://" + host + "/oauth/authorize?"));
		String page;
		try (InputStream in = open(authorize).getInputStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The first href on the authorize page is the link a user would tap.
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		// HTML-escaped ampersands are undone so the callback's query reaches the client as real
		// parameters.
		String callback = m.group(1).replace("&amp;", "&");
		assertTrue(callback, callback.startsWith("sohunews://OAuth_weibologin?"));
		// Calling the client directly delivers the callback the way the WebView would on a link
		// tap.
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		// The access token is fetched off the UI thread: the screen closes once it is stored.
		assertFalse(login.isFinishing());
		runUntilFinishing(login);
		assertTrue(login.isFinishing());
	}

	/** Logs in on the SinaWeiboLoginActivity that the intent starts; the stand-in redirects at once. */
	static void sinaLogin(Intent intent) throws Exception {
		Activity login = AppHost.start(intent);
		WebView web = login.findViewById(R.id.weibo_webview);
		// No polling here: the authorize URL must already be loaded when start returns.
		String authorize = Shadows.shadowOf(web).getLastLoadedUrl();
		// the stand-in speaks plain HTTP
		String redirect = open(authorize.replaceFirst("^https:", "http:")).getHeaderField("Location");
		// The token comes in the fragment after the redirect URL.
		assertTrue(redirect, redirect.startsWith(SinaWeiboConstParam.REDIRECT_URL + "#"));
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		// Unlike the sohu path, this sign-in closes at once, with no background token fetch.
		assertTrue(login.isFinishing());
	}

	@Test
	public void sohuLoginStoresTheAccessTokenAsTheAccount() throws Exception {
		// The server keeps records from earlier tests, so the count before the login is taken;
		// exactly one new grant must follow.
		int before = AppHost.server().records("oauth").size();
		sohuLogin(new Intent(app, WeiboLoginActivity.class).putExtra("weibotype", "sohuweibo"));
		List<Map<String, String>> granted = AppHost.server().records("oauth");
		assertEquals(before + 1, granted.size());
		Map<String, String> last = granted.get(granted.size() - 1);
		assertEquals("api.t.sohu.com", last.get("host"));
		// The stored account holds user, token and a third value that must not be empty.
		String[] account = PersonalPreference.getInstance(app).getWeiboAccount(app, "sohuweibo");
		assertEquals(last.get("user"), account[0]);
		assertEquals(last.get("token"), account[1]);
		assertFalse(account[2].isEmpty());
	}

	@Test
	public void sohuCallbackWithoutVerifierSavesNothing() throws Exception {
		Activity login = AppHost.start(new Intent(app, WeiboLoginActivity.class).putExtra("weibotype", "sohuweibo"));
		WebView web = login.findViewById(R.id.weibo_webview);
		// The callback carries a token but no verifier, so the login must fail.
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sohunews://OAuth_weibologin?oauth_token=x");
		runUntilFinishing(login);
		assertEquals(app.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());
		// Index 1 is the token; an empty token means nothing was stored.
		assertEquals("", PersonalPreference.getInstance(app).getWeiboAccount(app, "sohuweibo")[1]);
	}

	@Test
	public void sinaLoginStoresTokenExpiryAndUid() throws Exception {
		sinaLogin(new Intent(app, SinaWeiboLoginActivity.class));
		List<Map<String, String>> granted = AppHost.server().records("oauth");
		Map<String, String> last = granted.get(granted.size() - 1);
		assertEquals("api.weibo.com", last.get("host"));
		PersonalPreference pp = PersonalPreference.getInstance(app);
		assertEquals(last.get("token"), pp.getToken(app));
		// The expiry is stored as the text the server granted, next to the token and uid.
		assertEquals("86400", pp.getExpires(app));
		assertEquals(last.get("user"), pp.getUid(app));
	}

	@Test
	public void accountScreenBindsAndUnbindsEachAccount() throws Exception {
		Activity accounts = AppHost.start(new Intent(app, WeiboAccountActivity.class));
		// The newest controller belongs to this screen and is kept to drive its lifecycle later.
		ActivityController<?> screen = AppHost.activities.get(AppHost.activities.size() - 1);
		// The application shadow records the login screens the buttons start, in order.
		ShadowApplication started = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		Button sohu = accounts.findViewById(R.id.weiboaccount_sohu_btn);
		Button sina = accounts.findViewById(R.id.weiboaccount_sina_btn);
		String add = app.getString(R.string.shareweibo_account_add), cancel = app.getString(R.string.shareweibo_account_cancel);
		assertEquals(add, sohu.getText().toString());
		assertEquals(add, sina.getText().toString());
		sohu.performClick();
		sohuLogin(started.getNextStartedActivity());
		sina.performClick();
		sinaLogin(started.getNextStartedActivity());
		// Cycling the screen through stop and restart makes it read the stored accounts again,
		// which turns both buttons to cancel.
		screen.pause().stop().restart().start().resume();
		assertEquals(cancel, sohu.getText().toString());
		assertEquals(cancel, sina.getText().toString());
		// A click on a bound account unbinds it without a login, so both buttons return to add and
		// both stored tokens are empty.
		sohu.performClick();
		sina.performClick();
		assertEquals(add, sohu.getText().toString());
		assertEquals(add, sina.getText().toString());
		assertEquals("", PersonalPreference.getInstance(app).getWeiboAccount(app, "sohuweibo")[1]);
		assertEquals("", PersonalPreference.getInstance(app).getToken(app));
	}
}
