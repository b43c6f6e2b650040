/*
 * Runs the in-app browser screen, SohuWebView, under Robolectric with the extras a list row
 * passes, then follows two links and works its toolbar. After each navigation, loaded pushes the
 * current URL into the shadow's history, and only those pushed entries give the back and forward
 * buttons somewhere to go. Pages on the local paper host get a query string added, while an
 * outside page loads exactly as given.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.sohu.newsclientyouthdigest.comm.SohuWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/** The page the WebView was handed has loaded and joins its history. */
	static String loaded(WebView w) {
		// Recording each page here is what lets btnPrevious and btnNext move through the three
		// pages the test visits.
		Shadows.shadowOf(w).pushEntryToHistory(w.getUrl());
		return w.getUrl();
	}

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Test
	public void loadsItsUrlThenGoesBackForwardRefreshesAndShares() throws Exception {
		AppHost.grantManifestPermissions();
		String start = "http://127.0.0.1/papers/9002/9002_0.html";
		// The intent RssNewsActivity builds for a web-page row.
		Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SohuWebView.class).putExtra("rurl", start)
				.putExtra("newsId", "5020").putExtra("rollNewsIndex", 6));
		WebView w = a.findViewById(R.id.webViewComponent);
		ShadowWebView web = Shadows.shadowOf(w);
		String first = loaded(w);
		// The start URL comes back with a query added: it begins with p, carries p2= and ends with
		// u= followed by the productID string.
		assertTrue(first, first.startsWith(start + "?p") && first.contains("p2=") && first.endsWith("&u=" + a.getString(R.string.productID)));

		String link = "http://127.0.0.1/papers/9001/9001_0.html";
		web.getWebViewClient().shouldOverrideUrlLoading(w, link);
		assertTrue(loaded(w).startsWith(link + "?p"));
		web.getWebViewClient().shouldOverrideUrlLoading(w, "http://example.org/x.html");
		assertEquals("http://example.org/x.html", loaded(w));

		a.findViewById(R.id.btnPrevious).performClick();
		assertEquals(link, w.getUrl().substring(0, link.length()));
		a.findViewById(R.id.btnNext).performClick();
		assertEquals("http://example.org/x.html", w.getUrl());
		a.findViewById(R.id.btnPageRefresh).performClick();
		assertEquals(1, web.getReloadInvocations());
		a.findViewById(R.id.btnShareFriend).performClick();
		assertEquals(a.getString(R.string.sms_content_wap), ArticleTest.shareBySms(a));

		a.findViewById(R.id.btnPrevious).performClick();
		a.findViewById(R.id.btnPrevious).performClick();
		assertFalse(a.isFinishing());
		// History holds start, link and outside page, with the outside page current, so two backs
		// reach the start page and the third has nothing behind it.
		a.findViewById(R.id.btnPrevious).performClick();
		assertTrue(a.isFinishing());
	}
}
