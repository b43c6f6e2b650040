/*
 * Tests the paper history list for subscription 171 and the saved-papers screen, both fed by the
 * two papers DeliveryTest.deliver stores before each test. The list is driven through row clicks,
 * the mark-all and clear buttons, and a context-menu delete that delete fakes. confirm accepts the
 * latest alert and drains the main looper, so the database can be checked right after a confirmed
 * action. The tests also return results to the reader to clear its page history, and open the
 * online history whose links to stored papers load local files. The saved-papers screen is checked
 * for its open, clear-all and menu paths.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.sohu.newsclientyouthdigest.nui.PaperHistory;
import com.sohu.newsclientyouthdigest.nui.PaperHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The paper history list (PaperHistoryActivity) and the saved papers screen (SubscribedActivity). */
@RunWith(RobolectricTestRunner.class)
public class PaperHistoryTest {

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
		// Every test starts with papers 9001 and 9002 of subscription 171 stored.
		DeliveryTest.deliver();
	}

	/**
	 * Opens the list for subId 171, the subscription the delivered papers belong to.
	 */
	private PaperHistoryActivity history() throws Exception {
		return (PaperHistoryActivity) AppHost.start(new Intent(app, PaperHistoryActivity.class).putExtra("subId", "171"));
	}

	/**
	 * Drains the main looper after the click, so the confirmed delete or clear has run before the
	 * caller checks the database.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calls onContextItemSelected with item id 3. The anonymous RoboMenuItem returns an
	 * AdapterContextMenuInfo whose position and id are both the row, so the activity picks its
	 * paper by that position.
	 */
	private static void delete(PaperHistoryActivity history, int position) {
		history.onContextItemSelected(new RoboMenuItem(3) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void historyOpensMarksReadDeletesOneAndClears() throws Exception {
		PaperHistoryActivity history = history();
		String screen = AppHost.screen(history);
		assertTrue(screen, screen.contains("每日早晚报\n") && screen.contains("晚报已送达") && screen.contains("早报已送达"));

		// Opening row 1 (paper 9001) starts the reader in local mode and marks that paper read.
		Shadows.shadowOf(history.getListView()).performItemClick(1);
		Intent open = Shadows.shadowOf(history).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("isLocalNews", false));
		assertTrue(open.getStringExtra("lpath").endsWith("9001/9001_0.html"));
		assertTrue(DeliveryTest.papers().stream().anyMatch(p -> p.getTermId().equals("9001") && p.isRead()));

		history.findViewById(R.id.paperhistory_button_markall).performClick();
		assertTrue(DeliveryTest.papers().stream().allMatch(PaperHistory::isRead));

		// long press on a row, then its delete item: the "more" row below the two papers deletes nothing
		delete(history, 2);
		assertEquals(2, DeliveryTest.papers().size());
		delete(history, 0);
		// Without the confirm, the delete of row 0 would not run.
		confirm();
		List<PaperHistory> left = DeliveryTest.papers();
		assertEquals(1, left.size());
		// Row 0 held 9002, so only 9001 remains.
		assertEquals("9001", left.get(0).getTermId());

		history.findViewById(R.id.paperhistory_button_clear).performClick();
		confirm();
		assertTrue(DeliveryTest.papers().isEmpty());
		assertEquals(View.VISIBLE, history.findViewById(R.id.paperhistory_none).getVisibility());
	}

	@Test
	public void clearingTheHistoryFromTheReaderClearsItsPageHistory() throws Exception {
		Activity reader = PaperReaderTest.openStored("9001");
		reader.findViewById(R.id.btnHistory).performClick();
		Intent opened = Shadows.shadowOf(reader).getNextStartedActivity();
		PaperHistoryActivity history = (PaperHistoryActivity) AppHost.start(opened);
		history.findViewById(R.id.paperhistory_button_clear).performClick();
		confirm();
		// Back sets the history screen's result. receiveResult passes that code and intent to the
		// reader as a real return would, and the reader then clears its web view history.
		history.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Shadows.shadowOf(reader).receiveResult(opened, Shadows.shadowOf(history).getResultCode(), Shadows.shadowOf(history).getResultIntent());
		WebView wv = reader.findViewById(R.id.myWebView1);
		assertTrue(Shadows.shadowOf(wv).wasClearHistoryCalled());
	}

	@Test
	public void moreOpensTheOnlineHistoryWhoseStoredPapersOpenOffline() throws Exception {
		PaperHistoryActivity history = history();
		history.findViewById(R.id.paperhistory_more_btn).performClick();
		Activity online = AppHost.start(Shadows.shadowOf(history).getNextStartedActivity());
		WebView wv = online.findViewById(R.id.myWebView1);
		String url = Shadows.shadowOf(wv).getLastLoadedUrl();
		// Only the prefix is checked: the history address from resources, then the pub ids 1, 2
		// and 13. The p1 value after it varies with the client.
		assertTrue(url, url.startsWith(app.getString(R.string.getHistoryPaperUrl) + "&pubIds=1,2,13&p1="));

		// A term link whose paper 9001 is stored loads the local file instead of following the
		// remote redirect in the URL.
		Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
				"http://127.0.0.1/api/paper/term.go?termId=9001&redirect=http%3A%2F%2F127.0.0.1%2Fpapers%2F9001%2F9001_0.html");
		assertTrue(Shadows.shadowOf(wv).getLastLoadedUrl().matches("file:///.*/9001/9001_0\\.html"));
	}

	@Test
	public void savedPapersOpenAndClear() throws Exception {
		SubscribedActivity saved = (SubscribedActivity) AppHost.start(new Intent(app, SubscribedActivity.class));
		String screen = AppHost.screen(saved);
		// Saved papers are listed by name and date, and the clear-all button is enabled because
		// papers exist.
		assertTrue(screen, screen.contains("每日早报 5月20日") && screen.contains("每日晚报 5月20日"));
		assertTrue(saved.findViewById(R.id.btnClearAll).isEnabled());

		Shadows.shadowOf(saved.getListView()).performItemClick(0);
		// Tapping row 0 returns that paper's path in the result intent, finishes the screen and
		// marks the paper read.
		Intent result = Shadows.shadowOf(saved).getResultIntent();
		String lpath = result.getStringExtra("lpath");
		assertTrue(saved.isFinishing());
		assertTrue(DeliveryTest.papers().stream().anyMatch(p -> p.getLpath().equals(lpath) && p.isRead()));

		SubscribedActivity again = (SubscribedActivity) AppHost.start(new Intent(app, SubscribedActivity.class));
		again.findViewById(R.id.btnClearAll).performClick();
		confirm();
		// Clear-all reports TYPE_DEL_ALL under KEY_TYPE, so the caller knows every paper is gone.
		assertEquals(SubscribedActivity.TYPE_DEL_ALL, Shadows.shadowOf(again).getResultIntent().getIntExtra(SubscribedActivity.KEY_TYPE, -1));
		assertTrue(DeliveryTest.papers().isEmpty());
		assertTrue(again.isFinishing());

		// the menu key offers share, my subscriptions, help, about and quit; quit returns to the caller
		SubscribedActivity menuShown = (SubscribedActivity) AppHost.start(new Intent(app, SubscribedActivity.class));
		// A RoboMenu stands in for the options menu, so onCreateOptionsMenu can be called and its
		// items counted.
		RoboMenu menu = new RoboMenu(menuShown);
		assertTrue(menuShown.onCreateOptionsMenu(menu));
		assertEquals(5, menu.size());
		// Item 4, the last of the five, is quit; it sets the ACTIVITY_THIS result code and
		// finishes.
		menuShown.onOptionsItemSelected(menu.getItem(4));
		assertEquals(SubscribedActivity.ACTIVITY_THIS, Shadows.shadowOf(menuShown).getResultCode());
		assertTrue(menuShown.isFinishing());
	}
}
