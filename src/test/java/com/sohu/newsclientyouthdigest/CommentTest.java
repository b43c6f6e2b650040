/*
 * Exercises CommentActivity against the local comment server. open starts the screen with one
 * extra, newsId for an article or gid for a picture set, and settles pending work before
 * returning, so every assertion sees the loaded list. AppHost.screen renders the activity as text
 * in which each list row starts a line with "- "; rows counts such rows and firstRow reads the top
 * one. Results are checked through the latest toast and, for posts, through the server's stored
 * comment records.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sohu.newsclientyouthdigest.nui.CommentActivity;

import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	private static Activity open(String key, String value) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class);
		intent.putExtra(key, value);
		Activity a = AppHost.start(intent);
		AppHost.settle();
		return a;
	}

	private static int rows(String screen, String word) {
		// Each row line holding word adds one split point, and the limit -1 keeps trailing empty
		// pieces so a match at the very end still counts; for "\n- a条评论\n- b条评论" the split gives
		// three pieces, so 2. The lazy .*? cannot cross a line break, so one match stays within
		// one row.
		return screen.split("\n- .*?" + word, -1).length - 1;
	}

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void serve() throws Exception {
		AppHost.device();
	}

	@Test
	public void listsTwentyAPageAndMoreLoadsTheNext() throws Exception {
		Activity a = open("newsId", "1003");
		String screen = AppHost.screen(a);
		assertEquals(screen, 20, rows(screen, "条评论"));
		// For news 1003 the first page of twenty holds 第21条评论 but not 第1条评论; more brings in the
		// twenty-first row and then hides itself.
		assertTrue(screen, screen.contains("第21条评论") && !screen.contains("第1条评论"));
		View more = a.findViewById(R.id.show_more_btn);
		more.performClick();
		AppHost.settle();
		screen = AppHost.screen(a);
		assertEquals(screen, 21, rows(screen, "条评论"));
		assertTrue(screen, screen.contains("第1条评论"));
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void pullingDownFetchesNewComments() throws Exception {
		Activity a = open("newsId", "2001");
		String text = "另一位读者" + System.nanoTime();
		// Posts straight to the server, so the comment exists there but not yet on the open
		// screen.
		new URL("http://127.0.0.1/api/comment/post.go?newsId=2001&content=" + URLEncoder.encode(text, "UTF-8")).openStream().close();
		assertFalse(AppHost.screen(a).contains(text));
		View pull = a.findViewById(R.id.comment_updateview);
		// A press at y 10, dragged to 1000 and released there, is a long pull at x 100 that makes
		// the view fetch again.
		int[] ys = { 10, 60, 1000, 1000 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 100, ys[i], 0));
		}
		AppHost.settle();
		assertTrue(AppHost.screen(a).contains(text));
		assertEquals("评论已更新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureSetCommentsComeByGid() throws Exception {
		String screen = AppHost.screen(open("gid", "301"));
		assertTrue(screen, screen.contains("照片拍得很美"));
	}

	@Test
	public void postedCommentShowsOnTopAndIsKept() throws Exception {
		Activity a = open("newsId", "1002");
		String text = "评论测试" + System.nanoTime();
		((EditText) a.findViewById(R.id.comment_deliver_edit)).setText(text);
		a.findViewById(R.id.comment_deliver_btn).performClick();
		AppHost.settle();
		assertTrue(firstRow(a).startsWith("我 ") && firstRow(a).endsWith(text));
		assertEquals("", ((EditText) a.findViewById(R.id.comment_deliver_edit)).getText().toString());
		assertTrue(AppHost.server().records("comment").stream().anyMatch(r -> text.equals(r.get("content"))));
		// opened again, the stored comment goes above the server's page
		Activity again = open("newsId", "1002");
		assertTrue(firstRow(again).startsWith("我 ") && firstRow(again).endsWith(text));
	}

	private static String firstRow(Activity a) {
		// The piece after the first row marker, cut at its line end, is the top row's text.
		return AppHost.screen(a).split("\n- ")[1].split("\n")[0];
	}

	@Test
	public void emptyCommentIsRefused() throws Exception {
		Activity a = open("newsId", "1002");
		int before = AppHost.server().records("comment").size();
		((EditText) a.findViewById(R.id.comment_deliver_edit)).setText("   ");
		a.findViewById(R.id.comment_deliver_btn).performClick();
		AppHost.settle();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// Three spaces count as empty: no record reaches the server and the send button stays
		// enabled.
		assertEquals(before, AppHost.server().records("comment").size());
		assertTrue(a.findViewById(R.id.comment_deliver_btn).isEnabled());
	}

	@Test
	public void withoutServerLoadingFailsAndPostingKeepsTheText() throws Exception {
		AppHost.stopServer();
		try {
			Activity a = open("newsId", "1003");
			assertEquals("获取评论失败", ShadowToast.getTextOfLatestToast());
			View more = a.findViewById(R.id.show_more_btn);
			assertTrue(more.getVisibility() == View.VISIBLE && more.isEnabled());
			EditText edit = a.findViewById(R.id.comment_deliver_edit);
			edit.setText("发不出去");
			a.findViewById(R.id.comment_deliver_btn).performClick();
			AppHost.settle();
			assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
			assertTrue(edit.isEnabled() && "发不出去".equals(edit.getText().toString()));
		} finally {
			// In finally so it runs even when an assertion fails, asking AppHost for the server
			// again after stopServer.
			AppHost.server();
		}
	}
}
