/*
 * Opens the home screen before each test and shows its menu panel with the menu key. Each test
 * then checks what a panel item does: the activity it starts, the dialog it shows, back closing
 * the panel before the quit prompt, exit killing the process, and refresh sending queued
 * subscription changes. opened clears pending starts before clicking, so a null result means the
 * click started nothing. dialog returns the latest dialog shown, so each check made right after a
 * click sees that click's dialog.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.nui.AboutActivity;
import com.sohu.newsclientyouthdigest.nui.FeedbackActivity;
import com.sohu.newsclientyouthdigest.nui.HelpActivity;
import com.sohu.newsclientyouthdigest.nui.HomeActivity2;
import com.sohu.newsclientyouthdigest.nui.SystemSettingActivity;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

	/**
	 * The home screen started by openHome; the panel is open on it when each test begins.
	 */
	private Activity home;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void openHome() throws Exception {
		AppHost.device();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		home = AppHost.start(intent);
		AppHost.settle();
		// The assertion after this key press is the precondition every test relies on: the panel
		// is showing.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, home.findViewById(R.id.includeHomeMenu).getVisibility());
	}

	/**
	 * Clears earlier starts first, so an activity started before this click can't be taken for its
	 * result. Returns null when the click started nothing.
	 */
	private Class<?> opened(int item) {
		Shadows.shadowOf(home).clearNextStartedActivities();
		home.findViewById(item).performClick();
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		return next == null ? null : Shadows.shadowOf(next).getIntentClass();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void itemsOpenTheirScreensAndThePanelCloses() throws Exception {
		assertEquals(HelpActivity.class, opened(R.id.menu_userGuide));
		// Visibility is checked only after settling. The next three clicks go to items of a panel
		// that is already hidden.
		AppHost.settle();
		assertEquals(View.GONE, home.findViewById(R.id.includeHomeMenu).getVisibility());
		assertEquals(AboutActivity.class, opened(R.id.menu_about));
		assertEquals(SystemSettingActivity.class, opened(R.id.menu_setting));
		assertEquals(FeedbackActivity.class, opened(R.id.menu_message));
	}

	@Test
	public void backClosesTheOpenPanelBeforeAskingToQuit() throws Exception {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.settle();
		assertEquals(View.GONE, home.findViewById(R.id.includeHomeMenu).getVisibility());
		// The first back press only hides the panel, so no quit dialog exists yet; the second
		// press brings one up.
		assertNull(dialog());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.quit_desc), Shadows.shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void shareAndCheckUpdateOpenTheirDialogs() throws Exception {
		home.findViewById(R.id.menu_shareFriend).performClick();
		assertEquals("分享", Shadows.shadowOf(dialog()).getTitle().toString());
		home.findViewById(R.id.menu_checkUpdate).performClick();
		assertEquals(home.getString(R.string.appUpdate), Shadows.shadowOf(dialog()).getTitle().toString());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void exitAsksThenClosesTheApp() throws Exception {
		home.findViewById(R.id.menu_exit).performClick();
		assertEquals(home.getString(R.string.quit_desc), Shadows.shadowOf(dialog()).getMessage().toString());
		// The positive button confirms the quit that the dialog asks about.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// should the process outlive the exit, the app opened again is tracked and exits again
		Activity splash = AppHost.launch();
		// A splash screen relaunched after the kill is tracked by the app object, so
		// exitAllActivity finishes it.
		assertFalse(NewsApp.getInstance().canKillProcess());
		NewsApp.getInstance().exitAllActivity();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void refreshSendsQueuedSubscriptionChanges() throws Exception {
		// Queues a local change for id 202 with value 1. Refresh is expected to send it under
		// "yes" and then empty the queue.
		NewsDbAdapter db = new NewsDbAdapter(home);
		db.addSubscribeChange("202", 1);
		// The subList below skips records sent before the refresh, so the match must come from
		// this refresh.
		int before = AppHost.server().records("subscribe").size();
		home.findViewById(R.id.menu_refresh).performClick();
		AppHost.settle();
		var sent = AppHost.server().records("subscribe");
		assertTrue(sent.subList(before, sent.size()).stream().anyMatch(r -> "202".equals(r.get("yes"))));
		assertEquals(0, db.getSubscribeChange().size());
	}

	@Test
	public void helpShowsItsPagesAndCloses() throws Exception {
		home.findViewById(R.id.menu_userGuide).performClick();
		// Robolectric only records the started intent, so the help screen is started by hand from
		// it.
		Activity help = AppHost.start(Shadows.shadowOf(home).getNextStartedActivity());
		help.findViewById(R.id.help_btn).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		home.findViewById(R.id.menu_about).performClick();
		Activity about = AppHost.start(Shadows.shadowOf(home).getNextStartedActivity());
		// Looks for the version text anywhere in the about screen's text.
		assertTrue(AppHost.screen(about).contains("版本：1.0"));
	}
}
