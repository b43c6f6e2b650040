/*
 * Tests the paper reader, NewsActivity, over the papers that DeliveryTest.deliver stores before
 * each test. openStored starts the reader with the same extras the inbox and history list pass.
 * tap feeds a URL to the web view's client as a link tap would and returns the activity that it
 * started. The tests cover offline loading with the unread badge, remote URLs that map to stored
 * copies, and link schemes that open other screens. They also check that only back leaves the
 * page, that notification clicks reach an open reader as new intents, and that the menu panel
 * opens settings and feedback.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.news.NewViewActivity;
import com.sohu.newsclientyouthdigest.nui.FeedbackActivity;
import com.sohu.newsclientyouthdigest.nui.PaperHistory;
import com.sohu.newsclientyouthdigest.nui.PaperHistoryActivity;
import com.sohu.newsclientyouthdigest.nui.SystemSettingActivity;
import com.sohu.newsclientyouthdigest.pics.PicViewActivity;
import com.sohu.newsclientyouthdigest.comm.SohuWebView;
import com.sohu.newsclientyouthdigest.util.Constants;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** The paper reader (NewsActivity): stored papers offline, remote ones by URL, its links, history button and menu. */
@RunWith(RobolectricTestRunner.class)
public class PaperReaderTest {

	/**
	 * Application context set in setUp.
	 */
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
		// Delivers papers 9001 and 9002 so every test has stored copies to open.
		DeliveryTest.deliver();
	}

	/** Opens the stored paper of the given termId as the inbox and the history list do. */
	static Activity openStored(String termId) throws Exception {
		// get throws when no paper with this termId was delivered, which fails the test at once.
		PaperHistory p = DeliveryTest.papers().stream().filter(h -> h.getTermId().equals(termId)).findFirst().get();
		return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("isLocalNews", true).putExtra("termId", termId)
				.putExtra("lpath", p.getLpath()).putExtra("rurl", p.getRurl()).putExtra("subId", p.getSubId()));
	}

	private static ShadowWebView web(Activity reader) {
		return Shadows.shadowOf((WebView) reader.findViewById(R.id.myWebView1));
	}

	/** The reader taps a link of the paper; returns the screen it starts. */
	static Intent tap(Activity reader, String url) {
		WebView wv = reader.findViewById(R.id.myWebView1);
		// Calls the client the way the web view would for a link, then reads the activity that was
		// started, or null if none was.
		Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		return Shadows.shadowOf(reader).getNextStartedActivity();
	}

	@Test
	public void storedPaperOpensOfflineWithTheHistoryBadge() throws Exception {
		Activity reader = openStored("9001");
		assertTrue(web(reader).getLastLoadedUrl().matches("file:///.*/9001/9001_0\\.html"));
		// 9001 is now read, the evening paper is not
		TextView badge = reader.findViewById(R.id.txtHistoryNum);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		reader.findViewById(R.id.btnHistory).performClick();
		Intent history = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(PaperHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("171", history.getStringExtra("subId"));
	}

	@Test
	public void paperByUrlLoadsRemotelyOrItsStoredCopy() throws Exception {
		// 8901 has no stored copy, so the reader loads the remote URL with a p1 value and a u
		// parameter appended. u is the productID resource.
		Activity remote = AppHost.start(new Intent(app, NewsActivity.class)
				.putExtra("rurl", "http://127.0.0.1/papers/8901/8901_0.html?termId=8901&subId=171").putExtra("subId", "171"));
		String url = web(remote).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1/papers/8901/8901_0.html?termId=8901&subId=171&p1="));
		assertTrue(url, url.endsWith("&u=" + app.getString(R.string.productID)));

		// 9002 is stored, so its remote URL is swapped for the local file.
		Activity stored = AppHost.start(new Intent(app, NewsActivity.class)
				.putExtra("rurl", "http://127.0.0.1/papers/9002/9002_0.html?termId=9002&subId=171").putExtra("subId", "171"));
		assertTrue(web(stored).getLastLoadedUrl().matches("file:///.*/9002/9002_0\\.html"));
	}

	@Test
	public void linksOpenArticlePictureSetAndBrowser() throws Exception {
		Activity reader = openStored("9001");
		Intent article = tap(reader, "news://9001_1001.xml");
		assertEquals(NewViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("9001", article.getStringExtra("termId"));
		assertEquals("1001", article.getStringExtra("newsId"));
		assertTrue(article.getStringExtra("localNewsPath").endsWith("/9001"));

		Intent photos = tap(reader, "photo://9001_1003.xml");
		assertEquals(PicViewActivity.class.getName(), photos.getComponent().getClassName());
		assertTrue(photos.getStringExtra("fileAbsPath").endsWith("/9001/9001_1003.xml"));

		// Any other http link opens the in-app web screen with the URL as rurl.
		Intent page = tap(reader, "http://127.0.0.1/images/g1.png");
		assertEquals(SohuWebView.class.getName(), page.getComponent().getClassName());
		assertEquals("http://127.0.0.1/images/g1.png", page.getStringExtra("rurl"));

		// An sms: link starts an ACTION_VIEW intent, which the system would handle.
		Intent sms = tap(reader, "sms:");
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// taps made before the page finished loading leave it usable once it has
		WebView wv = reader.findViewById(R.id.myWebView1);
		// Finishing the load after the taps must leave the web view enabled.
		web(reader).getWebViewClient().onPageFinished(wv, web(reader).getLastLoadedUrl());
		assertTrue(wv.isEnabled());
	}

	@Test
	public void onlyTheBackKeyLeavesThePage() throws Exception {
		Activity reader = openStored("9001");
		// The volume key is handled without leaving; only back finishes the reader.
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(reader.isFinishing());
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
	}

	/** A notification click (NotifyReceiver) while the reader is open opens the newly notified paper. */
	@Test
	public void notificationWhileReadingOpensTheNewPaper() throws Exception {
		// The client-open flag is set before the clicks, so the receiver handles them for an app
		// that is already open.
		PersonalPreference.setClientOpenFlag(app, true);
		Activity reader = AppHost.start(notifyClick("9001"));
		// The second click is delivered as a new intent to the last started activity, the reader,
		// which then loads paper 9002.
		AppHost.activities.get(AppHost.activities.size() - 1).newIntent(notifyClick("9002"));
		assertTrue(web(reader).getLastLoadedUrl().endsWith("/9002/9002_0.html"));
	}

	private Intent notifyClick(String termId) {
		PaperHistory p = DeliveryTest.papers().stream().filter(h -> h.getTermId().equals(termId)).findFirst().get();
		// Broadcasts the click as the notification would, drains the main looper so the receiver
		// runs, and returns the activity it started.
		app.sendBroadcast(new Intent(Constants.ACTION_NOTIFY_CLICK).putExtra("type", "noti").putExtra("lpath", p.getLpath()).putExtra("rurl", p.getRurl()));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return Shadows.shadowOf((Application) app).getNextStartedActivity();
	}

	@Test
	public void menuKeyShowsThePanelWithSettingsAndMessage() throws Exception {
		Activity reader = openStored("9001");
		View panel = reader.findViewById(R.id.includePaperHomeMenu);
		// The looper is drained after the key so the panel can finish showing before its
		// visibility is checked.
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, panel.getVisibility());
		reader.findViewById(R.id.menu_setting).performClick();
		assertEquals(SystemSettingActivity.class.getName(), Shadows.shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

		reader.findViewById(R.id.menu_message).performClick();
		Intent message = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), message.getComponent().getClassName());
		// The message item passes the userMessageUrl resource to the feedback screen as rurl.
		assertEquals(app.getString(R.string.userMessageUrl), message.getStringExtra("rurl"));
	}
}
