/*
 * Checks the inbox of delivered papers, reached through the paper notification or opened directly.
 * setUp resets the device and clears the init-client flag so the help pages don't come first.
 * DeliveryTest then delivers papers and posts a notification, and tapNotification returns the
 * saved content intent for the test to start. The tests cover three paths. One goes from the
 * notification to the list and then to a paper. One has a single paper opened straight in the
 * reader. One runs an open inbox through its empty, filled, mark-all-read and cleared states while
 * papers arrive.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sohu.newsclientyouthdigest.nui.PaperHistory;
import com.sohu.newsclientyouthdigest.nui.PaperUnreadActivity;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.List;

/** The inbox (PaperUnreadActivity), as the paper notification and the home screen open it. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	/**
	 * Application context set in setUp, used for services and intents.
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
		// past the first start, which shows the help pages first
		PersonalPreference.getInstance(app).setIsInitClient(false);
	}

	private ShadowNotificationManager notifications() {
		return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Intent tapNotification() throws Exception {
		// Takes the first posted notification, which the tests expect to be the one for delivered
		// papers.
		Notification n = notifications().getAllNotifications().get(0);
		return Shadows.shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void notificationTapListsThePapersAndOpensOne() throws Exception {
		DeliveryTest.deliver();
		PaperUnreadActivity inbox = (PaperUnreadActivity) AppHost.start(tapNotification());
		String screen = AppHost.screen(inbox);
		assertTrue(screen, screen.contains("晚报已送达") && screen.contains("早报已送达"));
		// Opening the inbox from the notification removes it.
		assertTrue(notifications().getAllNotifications().isEmpty());

		// Row 1 is expected to be paper 9001, as the lpath check below shows.
		Shadows.shadowOf(inbox.getListView()).performItemClick(1);
		Intent open = Shadows.shadowOf(inbox).getNextStartedActivity();
		Activity reader = AppHost.start(open);
		String lpath = open.getStringExtra("lpath");
		assertTrue(lpath, lpath.endsWith("9001/9001_0.html"));
		assertEquals("file://" + lpath, Shadows.shadowOf((WebView) reader.findViewById(R.id.myWebView1)).getLastLoadedUrl());
	}

	@Test
	public void notificationOfASinglePaperOpensItDirectly() throws Exception {
		// With only subscription 172, one paper (9101) arrives, so the inbox forwards to the
		// reader and finishes itself.
		DeliveryTest.subscribe("172", "21");
		DeliveryTest.runService("startup");
		Activity inbox = AppHost.start(tapNotification());
		Intent open = Shadows.shadowOf(inbox).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("lpath").endsWith("9101/9101_0.html"));
		assertTrue(inbox.isFinishing());
	}

	@Test
	public void openInboxShowsArrivingPapersMarksThemReadAndClears() throws Exception {
		// Started before delivery, so the test sees an open inbox refresh as papers arrive.
		PaperUnreadActivity inbox = (PaperUnreadActivity) AppHost.start(new Intent(app, PaperUnreadActivity.class));
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.no_paper_message).getVisibility());
		DeliveryTest.deliver();
		assertEquals(View.GONE, inbox.findViewById(R.id.no_paper_message).getVisibility());
		// Two delivered papers plus one footer row make three items.
		assertEquals(2 + 1, inbox.getListView().getCount()); // and the footer

		inbox.findViewById(R.id.paperhistory_button_markall).performClick();
		assertTrue(new NewsDbAdapter(app).getUnreadPaper().isEmpty());

		// The stored papers are captured before clearing, so their file paths can be checked
		// afterwards.
		List<PaperHistory> papers = DeliveryTest.papers();
		inbox.findViewById(R.id.badge_text).performClick();
		// The badge click asks for confirmation; the positive button starts the clear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View empty = inbox.findViewById(R.id.no_paper_message);
		// The clear finishes off the main thread. This loop sleeps and drains the main looper
		// until the empty message shows or 30 seconds pass, and the assertion after it fails on a
		// timeout.
		for (long end = System.currentTimeMillis() + 30000; empty.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertTrue(DeliveryTest.papers().isEmpty());
		// Clearing also deletes the paper's file from disk, not just its database row.
		assertFalse(new File(papers.get(0).getLpath()).exists());
	}
}
