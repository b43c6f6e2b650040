/*
 * Covers the subscription screens end to end; each test installs fresh and sets a client id of its
 * own. The screens are driven through their views and the home list. Tests then check three
 * places: the screen text, the NewsDbAdapter queue of pending subscribe changes, and the
 * "subscribe" records the server holds for this client. The subscriptions screen is opened either
 * directly by intent or from the home list's last row, and AppHost.settle runs queued work before
 * checks. Tests that stop the server start it again in finally, so the next test finds it running.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.sohu.newsclientyouthdigest.nui.AllSubscribeActivity;
import com.sohu.newsclientyouthdigest.nui.HomeActivity2;
import com.sohu.newsclientyouthdigest.nui.MySubscribe;
import com.sohu.newsclientyouthdigest.nui.Subscribe;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import newsserver.NewsServer;

/** All subscriptions (all and mine tabs, pull refresh, subscribe, unsubscribe) and the sync to the server. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	private NewsServer server;
	/**
	 * Unique per test; sent() keeps only server records carrying it.
	 */
	private String client;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void freshInstall() throws Exception {
		AppHost.device();
		server = AppHost.server();
		// A client id of its own, so that the server's answers depend on this test alone.
		client = "subs" + System.nanoTime();
		PersonalPreference.getInstance(RuntimeEnvironment.getApplication()).setClientID(client);
	}

	private AllSubscribeActivity openAll() throws Exception {
		Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AllSubscribeActivity.class));
		AppHost.settle();
		return (AllSubscribeActivity) a;
	}

	/** The row of that child, as the list shows it. */
	private static View row(AllSubscribeActivity a, int group, int child) {
		ExpandableListView list = a.getExpandableListView();
		// A null convertView makes the adapter build the row as the list would show it, with the
		// click listeners the adapter sets on it.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private static Subscribe child(AllSubscribeActivity a, int group, int child) {
		// The adapter's child is a Subscribe; in these tests getPubSubs reads 1 for subscribed and
		// 0 for not.
		return (Subscribe) a.getExpandableListView().getExpandableListAdapter().getChild(group, child);
	}

	/** Opens the all-subscriptions screen from the home list's last row, as the user does. */
	private static AllSubscribeActivity openFromHome(Activity home) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.listSubList);
		// The entry to all subscriptions is the last row, so its position is the count minus one;
		// the same value is passed as the id.
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(null, last, last);
		AppHost.settle(true);
		return (AllSubscribeActivity) AppHost.current();
	}

	private List<Map<String, String>> sent(String kind) {
		// Filters by this test's client so records from other tests on the same server are left
		// out.
		List<Map<String, String>> mine = new ArrayList<>();
		for (Map<String, String> r : server.records(kind)) {
			if (client.equals(r.get("client"))) {
				mine.add(r);
			}
		}
		return mine;
	}

	@Test
	public void allAndMineTabsLoadFromServerAndPullRefreshes() throws Exception {
		AllSubscribeActivity all = openAll();
		String screen = AppHost.screen(all);
		assertTrue(screen, screen.contains("每日早晚报") && screen.contains("校园周报"));
		// On the server's list, the second child of the first group starts unsubscribed.
		assertEquals(0, child(all, 0, 1).getPubSubs());

		all.findViewById(R.id.allSubscribe_txt_mysubscribe).performClick();
		screen = AppHost.screen(all);
		assertTrue(screen, screen.contains("每日早晚报") && screen.contains("校园快讯"));
		assertFalse(screen, screen.contains("校园周报"));

		// Back on the all tab, a pull past the bar's height fetches the list again.
		all.findViewById(R.id.allSubscribe_txt_addsubscribe).performClick();
		// A stale key lets the assertion below tell a completed reload, which overwrites the key,
		// from no reload at all.
		PersonalPreference.getInstance(all).setAllSubscribeXmlKey("stale");
		View pull = all.findViewById(R.id.allSubscribe_updateview);
		long t = SystemClock.uptimeMillis();
		// One press moves from y 10 to 900, well past the bar's height, and is released there;
		// every event shares one timestamp.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 500, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 900, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 900, 0));
		AppHost.settle();
		assertFalse(PersonalPreference.getInstance(all).getAllSubscribeXmlkey().equals("stale"));
	}

	@Test
	public void beforeFirstLoadTheListComesFromTheDefaultAsset() throws Exception {
		// With the server down, the lists can only come from the app's bundled default asset.
		AppHost.stopServer();
		try {
			Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity2.class));
			// The fallback list appears after background work, so the screen text is polled rather
			// than checked once.
			AppHost.until(() -> AppHost.screen(home).contains("- 校园快讯"));
			AllSubscribeActivity all = openFromHome(home);
			String screen = AppHost.screen(all);
			assertTrue(screen, screen.contains("每日早晚报") && screen.contains("校园周报"));
			// In the default asset the first child of the first group is already subscribed,
			// unlike the server's list.
			assertEquals(1, child(all, 0, 0).getPubSubs());
		} finally {
			AppHost.server();
		}
	}

	@Test
	public void subscribeAndUnsubscribeUpdateHomeAndSyncToServer() throws Exception {
		Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity2.class));
		AppHost.settle();
		AllSubscribeActivity all = openFromHome(home);
		row(all, 0, 1).findViewById(R.id.subscribe_child_btn).performClick(); // 校园周报
		row(all, 1, 0).findViewById(R.id.subscribe_child_btn).performClick(); // 校园快讯
		// Each tap toggles its child: the unsubscribed row becomes 1 and the subscribed one 0.
		// Both changes are queued, so the queue holds two.
		assertEquals(1, child(all, 0, 1).getPubSubs());
		assertEquals(0, child(all, 1, 0).getPubSubs());
		assertEquals(2, new NewsDbAdapter(all).getSubscribeChange().size());

		all.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The result is given to home directly so that home reloads its list from the queued
		// changes; the screen must then show the new subscription and not the dropped one.
		Shadows.shadowOf(home).receiveResult(new Intent(home, AllSubscribeActivity.class), Activity.RESULT_OK, null);
		String screen = AppHost.screen(home);
		assertTrue(screen, screen.contains("校园周报") && !screen.contains("校园快讯"));

		// Settling sends the queue: both changes go in one record, the subscribed id under yes and
		// the dropped id under no, and the queue is emptied.
		AppHost.settle();
		List<Map<String, String>> sent = sent("subscribe");
		assertEquals(1, sent.size());
		assertEquals("172", sent.get(0).get("yes"));
		assertEquals("201", sent.get(0).get("no"));
		assertEquals(0, new NewsDbAdapter(all).getSubscribeChange().size());

		// The server's next home answer holds the change.
		home.findViewById(R.id.menu_refresh).performClick();
		AppHost.settle();
		screen = AppHost.screen(home);
		assertTrue(screen, screen.contains("校园周报") && !screen.contains("校园快讯"));
	}

	@Test
	public void changeQueuedWhileServerWasDownIsSentBeforeTheHomeListIsRead() throws Exception {
		Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity2.class));
		AppHost.settle();
		AllSubscribeActivity all = openFromHome(home);
		// Stopping the server only after the screen is open makes the unsubscribe fail to send, so
		// it stays in the queue.
		AppHost.stopServer();
		try {
			row(all, 1, 0).findViewById(R.id.subscribe_child_btn).performClick(); // 校园快讯
			AppHost.settle();
			assertEquals(1, new NewsDbAdapter(all).getSubscribeChange().size());
		} finally {
			server = AppHost.server();
		}

		// The app is started again with the server up.
		AppHost.device();
		Activity again = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity2.class));
		AppHost.settle();
		// The queued drop is this client's first subscribe record, so it went out before the home
		// list was read; the list then lacks the dropped subscription on screen and in the
		// database.
		assertEquals("201", sent("subscribe").get(0).get("no"));
		String screen = AppHost.screen(again);
		assertTrue(screen, screen.contains("每日早晚报") && !screen.contains("校园快讯"));
		NewsDbAdapter db = new NewsDbAdapter(again);
		db.open();
		List<String> mine = new ArrayList<>();
		for (MySubscribe s : db.getMySubscribe()) {
			mine.add(s.getSubId());
		}
		db.close();
		assertFalse(mine.toString(), mine.contains("201"));
	}

	/** A list the database refuses (a subscription without a name) leaves it free for the next list. */
	@Test
	public void aRefusedListDoesNotLockTheDatabase() throws Exception {
		Subscribe nameless = new Subscribe();
		nameless.setSubId("173");
		Subscribe daily = new Subscribe();
		daily.setSubId("171");
		daily.setPubName("每日早晚报");
		daily.setPubSubs(1);
		NewsDbAdapter db = new NewsDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// The refused save returns false. Closing and reopening, then saving a valid list, shows
		// the database is still usable.
		assertFalse(db.saveMySubscribe(new ArrayList<MySubscribe>(List.of(nameless))));
		db.close();
		db.open();
		assertTrue(db.saveMySubscribe(new ArrayList<MySubscribe>(List.of(daily))));
		// Only the valid entry is stored afterwards.
		assertEquals(1, db.getMySubscribe().size());
		db.close();
	}

	@Test
	public void tapBesideTheButtonQueuesTheChangeToo() throws Exception {
		AllSubscribeActivity all = openAll();
		// The layout around the button is clicked, not the button; it toggles the same child and
		// queues the same change.
		row(all, 0, 1).findViewById(R.id.subscribe_child_btn_layout).performClick();
		assertEquals(1, child(all, 0, 1).getPubSubs());
		List<Subscribe> queued = new NewsDbAdapter(all).getSubscribeChange();
		assertEquals(1, queued.size());
		// The queued entry carries the new state: the row's id with pubSubs 1.
		assertEquals("172", queued.get(0).getSubId());
		assertEquals(1, queued.get(0).getPubSubs());
	}
}
