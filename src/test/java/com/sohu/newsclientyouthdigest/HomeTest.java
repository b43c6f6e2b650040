package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.sohu.newsclientyouthdigest.news.RssNewsActivity;
import com.sohu.newsclientyouthdigest.nui.AllSubscribeActivity;
import com.sohu.newsclientyouthdigest.nui.HomeActivity2;
import com.sohu.newsclientyouthdigest.nui.MySubscribe;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

/** The home screen (HomeActivity2) against the news server stand-in, and without it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	/** The preferences singleton outlives Robolectric's fresh app: drop it so each test starts as after install. */
	@Before
	public void freshPreferences() throws Exception {
		AppHost.device();
	}

	@Test
	public void homeShowsServerPagesAndRowsAndOpensThem() throws Exception {
		AppHost.server();
		Activity home = startHome();
		// The service started by the home delivers papers 9001 and 9002; the RSS count comes from the server.
		String screen = waitFor(home, "- 每日早晚报 2");
		assertTrue(screen, screen.contains("- 校园快讯 10+") && screen.contains("- 订阅管理"));
		assertTrue(screen, screen.contains("清晨的图书馆") && !screen.contains("夜跑的人"));
		assertEquals(2, pages(home));

		touch(home, 250, 50); // fling to the next page: the evening paper
		screen = AppHost.screen(home);
		assertTrue(screen, screen.contains("夜跑的人") && !screen.contains("清晨的图书馆"));
		touch(home, 160, 160);
		Intent paper = next(NewsActivity.class);
		assertEquals("9002", Uri.parse(paper.getStringExtra("rurl")).getQueryParameter("termId"));
		WebView web = AppHost.start(paper).findViewById(R.id.myWebView1);
		String loaded = Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(loaded, loaded.contains("9002_0.html"));

		ListView list = home.findViewById(R.id.listSubList);
		tapRow(list, "每日早晚报"); // its newest stored paper
		assertTrue(new File(next(NewsActivity.class).getStringExtra("lpath")).isFile());
		tapRow(list, "校园快讯");
		Intent rss = next(RssNewsActivity.class);
		assertEquals("201", rss.getStringExtra("newsSortId"));
		AppHost.start(rss); // reads the first 20 items, which the server then counts as read
		AppHost.settle();
		home.findViewById(R.id.menu_refresh).performClick();
		waitFor(home, "- 校园快讯 6");

		tapRow(list, "订阅管理");
		next(AllSubscribeActivity.class);
	}

	@Test
	public void homeFallsBackToDefaultPagesWhenServerIsDown() throws Exception {
		AppHost.stopServer();
		try {
			Activity home = startHome();
			AppHost.until(() -> pages(home) == 3 && AppHost.screen(home).contains("- 校园快讯"));
			assertEquals(3, pages(home));
			touch(home, 250, 50);
			touch(home, 160, 160);
			Intent paper = next(NewsActivity.class);
			assertEquals(home.getString(R.string.serverHost) + "/api/paper/lastTermLink.go?subId=171&pubId=2", paper.getStringExtra("rurl"));
			String screen = AppHost.screen(home); // the default subscriptions of the app's own list
			assertTrue(screen, screen.contains("- 每日早晚报") && screen.contains("- 校园快讯"));
		} finally {
			AppHost.server();
		}
	}

	@Test
	public void homeShowsItsCachedPagesWhenServerIsDown() throws Exception {
		AppHost.server();
		waitFor(startHome(), "清晨的图书馆");
		AppHost.stopServer();
		try {
			Activity home = startHome();
			AppHost.settle();
			String screen = AppHost.screen(home);
			assertTrue(screen, screen.contains("清晨的图书馆"));
			assertEquals(2, pages(home));
		} finally {
			AppHost.server();
		}
	}

	@Test
	public void aReloadWithFewerPagesThanThePageShownGoesBackToTheFirst() throws Exception {
		String client = "home" + System.nanoTime();
		PersonalPreference.getInstance(RuntimeEnvironment.getApplication()).setClientID(client);
		sync(client, "yes=172"); // 校园周报: its weekly paper is a third page
		Activity home = startHome();
		waitFor(home, "清晨的图书馆");
		assertEquals(3, pages(home));
		touch(home, 250, 50);
		touch(home, 250, 50); // to the third page

		sync(client, "no=172");
		home.findViewById(R.id.menu_refresh).performClick();
		AppHost.until(() -> pages(home) == 2);
		touch(home, 160, 160);
		assertEquals("9001", Uri.parse(next(NewsActivity.class).getStringExtra("rurl")).getQueryParameter("termId"));
	}

	/** Changes the client's subscriptions on the server, as the app's sync does. */
	private static void sync(String client, String change) throws Exception {
		String p1 = Base64.getEncoder().encodeToString(client.getBytes("UTF-8"));
		String host = RuntimeEnvironment.getApplication().getString(R.string.serverHost);
		new URL(host + "/api/subscribe/sync.go?p1=" + URLEncoder.encode(p1, "UTF-8") + "&" + change).openStream().close();
	}

	private static Activity startHome() throws Exception {
		AppHost.grantManifestPermissions();
		return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity2.class));
	}

	private static String waitFor(Activity home, String text) throws Exception {
		String screen = "";
		for (int i = 0; i < 120 && !screen.contains(text); i++) {
			AppHost.run(250, false);
			screen = AppHost.screen(home);
		}
		assertTrue(screen, screen.contains(text));
		return screen;
	}

	/** A finger from x1 to x2 across the background pages: a tap when they are equal, else a fling. */
	private static void touch(Activity home, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 150, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 150, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 150, 0));
	}

	/** The background pages, counted by their dots (a dot and a spacer each). */
	private static int pages(Activity home) {
		return ((ViewGroup) home.findViewById(R.id.layoutNextBg)).getChildCount() / 2;
	}

	private static void tapRow(ListView list, String name) {
		for (int i = 1; i < list.getCount(); i++) {
			if (name.equals(((MySubscribe) list.getItemAtPosition(i)).getPubName())) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static Intent next(Class<? extends Activity> expected) {
		Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}
}
