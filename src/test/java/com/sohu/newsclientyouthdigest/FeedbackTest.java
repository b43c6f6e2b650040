/*
 * Drives the feedback screen under Robolectric. Each test calls send to type into the content and
 * phone fields, click commit and settle. It then checks three things: the newest record the server
 * holds under "feedback", the latest toast, and whether the screen is finishing. open starts a new
 * FeedbackActivity before every test and quiet runs after it, so no two tests share a screen.
 * Server records pile up across tests and are read newest-last, so each test adds a
 * System.nanoTime suffix to its text to tell its own record from older ones.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sohu.newsclientyouthdigest.nui.FeedbackActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	/**
	 * The screen under test, replaced by open before every test.
	 */
	private Activity feedback;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void open() throws Exception {
		AppHost.device();
		feedback = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
	}

	/**
	 * Sets both fields before the click, so the screen reads them on commit. The settle afterwards
	 * lets callers read server records and toasts right away.
	 */
	private void send(String content, String phone) throws Exception {
		((EditText) feedback.findViewById(R.id.feedback_content)).setText(content);
		((EditText) feedback.findViewById(R.id.feedback_phonenum)).setText(phone);
		feedback.findViewById(R.id.feedback_commit).performClick();
		AppHost.settle();
	}

	/**
	 * Returns an empty map when nothing has been recorded, so callers get null from get instead of
	 * an index error on an empty list.
	 */
	private Map<String, String> last() throws Exception {
		var all = AppHost.server().records("feedback");
		return all.isEmpty() ? Map.of() : all.get(all.size() - 1);
	}

	@Test
	public void contentAndPhoneAreRecordedAndTheScreenCloses() throws Exception {
		String text = "反馈测试" + System.nanoTime();
		send(text, "13800138000");
		Map<String, String> r = last();
		assertEquals(text, r.get("content"));
		assertEquals("13800138000", r.get("phone"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.productID), r.get("productId"));
		assertTrue(feedback.isFinishing());
		assertEquals("感谢您的反馈，我们会尽快处理", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutPhoneOnlyTheContentGoes() throws Exception {
		String text = "无号码" + System.nanoTime();
		send(text, "");
		assertEquals(text, last().get("content"));
		assertFalse(last().containsKey("phone"));
	}

	@Test
	public void badPhoneNumberIsRefused() throws Exception {
		String text = "坏号码" + System.nanoTime();
		send(text, "12345");
		// The check compares against this test's unique text, because an older test's record may
		// still be the newest one.
		assertFalse(text.equals(last().get("content")));
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.findViewById(R.id.feedback_commit).isEnabled());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void aReplyWithAnErrorStatusKeepsTheScreen() throws Exception {
		send("\u3000\u3000", ""); // full-width spaces: the server answers 400, no content
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertTrue(feedback.findViewById(R.id.feedback_commit).isEnabled());
	}

	@Test
	public void emptyContentIsRefused() throws Exception {
		// Counting the records before and after proves that nothing was sent. Comparing with
		// last() could not show that once older records exist.
		int before = AppHost.server().records("feedback").size();
		send("  ", "13800138000");
		assertEquals(before, AppHost.server().records("feedback").size());
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
	}
}
