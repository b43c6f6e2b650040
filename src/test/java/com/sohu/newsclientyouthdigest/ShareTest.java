/*
 * Robolectric tests of the microblog share screen and the browser's share list. They cover the
 * 140-character counter, refusing empty text, and logging in when the chosen account is unbound.
 * They also check the success, repeat and failure messages, the host and token of each post, and
 * sharing after unbinding. share starts the screen with a type and preset content. send types the
 * status, taps send and polls until the screen finishes, another activity starts, or the result
 * line gets text. Posts are read back from the server's "status" records.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.comm.SohuWebView;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.weibo.ShareWeiBoActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private Context app;
	/**
	 * Records the activities the app starts, for peeking and taking in order.
	 */
	private ShadowApplication started;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void setUp() throws Exception {
		AppHost.device();
		app = RuntimeEnvironment.getApplication();
		started = Shadows.shadowOf(RuntimeEnvironment.getApplication());
	}

	private Activity share(String type, String content) throws Exception {
		return AppHost.start(new Intent(app, ShareWeiBoActivity.class).putExtra("weibotype", type)
				.putExtra("weibocontent", content));
	}

	/** Types the status and taps send; returns what the result line shows once the answer is in. */
	private String send(Activity share, String status) throws Exception {
		((EditText) share.findViewById(R.id.shareweibo_edit)).setText(status);
		share.findViewById(R.id.shareweibo_btn).performClick();
		// Polling stops after at most 600 rounds of AppHost.run(50, false) even if none of the
		// three end conditions occurs.
		for (int i = 0; i < 600 && !share.isFinishing() && started.peekNextStartedActivity() == null
				&& text(share, R.id.shareweibo_result_tip).isEmpty(); i++) {
			AppHost.run(50, false);
		}
		// This is empty when the loop ended by finishing or by starting another activity.
		return text(share, R.id.shareweibo_result_tip);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Map<String, String> lastStatus() throws Exception {
		List<Map<String, String>> posted = AppHost.server().records("status");
		// Null when nothing has been posted yet; otherwise the newest record.
		return posted.isEmpty() ? null : posted.get(posted.size() - 1);
	}

	@Test
	public void browserShareListOffersBothMicroblogsAndSms() throws Exception {
		Activity browser = AppHost.start(new Intent(app, SohuWebView.class)
				.putExtra("rurl", "http://127.0.0.1/papers/9001/9001_0.html"));
		String[] types = { "sohuweibo", "sinaweibo" };
		// Each of the three items is picked in turn. Items 0 and 1 open the share screen with
		// their type, and item 2 opens an SMS composer.
		for (int i = 0; i < 3; i++) {
			browser.findViewById(R.id.btnShareFriend).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListView list = (ListView) Shadows.shadowOf(dialog).getView();
			assertEquals(3, list.getAdapter().getCount());
			Shadows.shadowOf(list).performItemClick(i);
			assertFalse(dialog.isShowing());
			Intent next = started.getNextStartedActivity();
			if (i < 2) {
				assertEquals(ShareWeiBoActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(types[i], next.getStringExtra("weibotype"));
			} else {
				assertEquals(Intent.ACTION_SENDTO, next.getAction());
				assertEquals("smsto:", next.getDataString());
			}
			// All three carry the same text, under "weibocontent" for the share screen and
			// "sms_body" for SMS.
			assertEquals(app.getString(R.string.sms_content_wap), next.getStringExtra(i < 2 ? "weibocontent" : "sms_body"));
		}
	}

	@Test
	public void countsDownTheCharactersAndRefusesMoreThan140() throws Exception {
		// A stored key and secret mark this type as bound, so sending goes to the counter check
		// instead of the login.
		HashMap<String, String> account = new HashMap<String, String>();
		account.put("sohuweibo_userKey", "k");
		account.put("sohuweibo_userSecret", "s");
		PersonalPreference.getInstance(app).setWeiboAccount(app, account);
		Activity share = share("sohuweibo", "abc");
		// Preset content "abc" leaves 140 − 3 = 137 characters.
		assertEquals("137", text(share, R.id.shareweibo_editinfo_2));
		String tooLong = new String(new char[141]).replace('\0', '字');
		int before = AppHost.server().records("status").size();
		// At 141 characters send is refused: the line switches to the over-limit text, the count
		// shows 1 and nothing is posted.
		assertEquals(app.getString(R.string.shareweibo_num_info), send(share, tooLong));
		assertEquals(app.getString(R.string.shareweibo_num_out), text(share, R.id.shareweibo_editinfo_1));
		assertEquals("1", text(share, R.id.shareweibo_editinfo_2));
		assertEquals(before, AppHost.server().records("status").size());
	}

	@Test
	public void emptyStatusIsRefused() throws Exception {
		Activity share = share("sinaweibo", "");
		int before = AppHost.server().records("status").size();
		((EditText) share.findViewById(R.id.shareweibo_edit)).setText("   ");
		share.findViewById(R.id.shareweibo_btn).performClick();
		AppHost.settle();
		assertEquals("", text(share, R.id.shareweibo_result_tip));
		assertEquals(app.getString(R.string.weiboContentIsEmpty),
				((EditText) share.findViewById(R.id.shareweibo_edit)).getHint().toString());
		assertNull(started.getNextStartedActivity());
		assertEquals(before, AppHost.server().records("status").size());
	}

	/** Starts the share screen unbound; sending opens the login, which the helper completes. */
	private Activity shareAfterLogin(String type, Class<?> login) throws Exception {
		Activity share = share(type, "x");
		assertEquals(app.getString(R.string.shareweibo_account_unbind), text(share, R.id.shareweibo_info));
		// While unbound, send ends by starting the login screen rather than posting.
		send(share, "未登录的分享");
		Intent next = started.getNextStartedActivity();
		assertEquals(login.getName(), next.getComponent().getClassName());
		// Only this login screen receives the type extra; both logins are then completed by the
		// account test's helpers.
		if (login == WeiboLoginActivity.class) {
			assertEquals(type, next.getStringExtra("weibotype"));
			WeiboAccountTest.sohuLogin(next);
		} else {
			WeiboAccountTest.sinaLogin(next);
		}
		// The share screen sits second from the end of the activity list. Pausing and resuming it
		// makes it read the new binding.
		AppHost.activities.get(AppHost.activities.size() - 2).pause().resume();
		assertEquals(app.getString(R.string.shareweibo_account_bind), text(share, R.id.shareweibo_info));
		return share;
	}

	@Test
	public void sohuShareLogsInThenShowsSuccessRepeatAndFailure() throws Exception {
		int before = AppHost.server().records("status").size();
		Activity share = shareAfterLogin("sohuweibo", WeiboLoginActivity.class);
		// The send that led to the login posted nothing.
		assertEquals(before, AppHost.server().records("status").size());
		String status = "搜狐分享 " + System.nanoTime();
		send(share, status);
		assertTrue(share.isFinishing());
		assertEquals(app.getString(R.string.shareweibo_success), ShadowToast.getTextOfLatestToast());
		assertEquals(status, lastStatus().get("status"));
		assertEquals("api.t.sohu.com", lastStatus().get("host"));
		// The token sent is element 1 of the stored account for this type.
		assertEquals(PersonalPreference.getInstance(app).getWeiboAccount(app, "sohuweibo")[1], lastStatus().get("token"));
		// The same text from a new share screen gets the repeat message.
		assertEquals(app.getString(R.string.shareweibo_repeat), send(share("sohuweibo", "x"), status));
		HashMap<String, String> revoked = new HashMap<String, String>();
		revoked.put("sohuweibo_userKey", "revoked");
		// The account is replaced by one whose key the server rejects, so the next post shows the
		// failure message.
		PersonalPreference.getInstance(app).setWeiboAccount(app, revoked);
		assertEquals(app.getString(R.string.shareweibo_failure), send(share("sohuweibo", "x"), status + "!"));
	}

	@Test
	public void weibo163SharePostsToThe163Host() throws Exception {
		Activity share = shareAfterLogin("weibo163", WeiboLoginActivity.class);
		String status = "网易分享 " + System.nanoTime();
		send(share, status);
		assertTrue(share.isFinishing());
		assertEquals(status, lastStatus().get("status"));
		assertEquals("api.t.163.com", lastStatus().get("host"));
	}

	@Test
	public void sinaShareLogsInThenPostsWithTheStoredToken() throws Exception {
		Activity share = shareAfterLogin("sinaweibo", SinaWeiboLoginActivity.class);
		String status = "新浪分享 " + System.nanoTime();
		send(share, status);
		assertTrue(share.isFinishing());
		assertEquals(app.getString(R.string.shareweibo_success), ShadowToast.getTextOfLatestToast());
		assertEquals(status, lastStatus().get("status"));
		assertEquals("api.weibo.com", lastStatus().get("host"));
		assertEquals(PersonalPreference.getInstance(app).getToken(app), lastStatus().get("token"));
	}

	@Test
	public void afterUnbindingSinaSharingOpensTheLogin() throws Exception {
		// The account is bound directly, so the first share posts without a login.
		WeiboAccountTest.sinaLogin(new Intent(app, SinaWeiboLoginActivity.class));
		Activity bound = share("sinaweibo", "x");
		send(bound, "解绑前 " + System.nanoTime());
		assertTrue(bound.isFinishing());
		Activity accounts = AppHost.start(new Intent(app, WeiboAccountActivity.class));
		// This button unbinds the bound account.
		accounts.findViewById(R.id.weiboaccount_sina_btn).performClick();
		Map<String, String> before = lastStatus();
		send(share("sinaweibo", "x"), "解绑后 " + System.nanoTime());
		assertEquals(SinaWeiboLoginActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());
		// After unbinding, sending opens the login again and the newest post is still the one from
		// before.
		assertEquals(before, lastStatus());
	}
}
