/*
 * Robolectric tests of the subscription list for subscription 201. They cover rows served from
 * cache while the server is down, paging with the "more" button until a short page,
 * pull-to-refresh, and what each row type opens. They also check that rows turn read once their
 * screen returns. openRss starts the list as the home screen does, open taps a row and builds the
 * activity Robolectric recorded as started, and back delivers the finished screen's result to the
 * list through receiveResult. The list's reaction to a result is therefore only seen after back.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sohu.newsclientyouthdigest.comm.SohuWebView;
import com.sohu.newsclientyouthdigest.news.NewViewActivity;
import com.sohu.newsclientyouthdigest.news.RssNews;
import com.sohu.newsclientyouthdigest.news.RssNewsActivity;
import com.sohu.newsclientyouthdigest.pics.PicViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RssTest {

	/** Opens subscription 201 as the home screen does. */
	static ListActivity openRss() throws Exception {
		// Permissions and mounted storage are set before the activity starts, so the list can read
		// and write its cache from the first load on.
		AppHost.grantManifestPermissions();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RssNewsActivity.class);
		ListActivity a = (ListActivity) AppHost.start(i.putExtra("newsSortId", "201").putExtra("extraName", "校园快讯"));
		AppHost.settle();
		return a;
	}

	static RssNews row(ListActivity a, int position) {
		return (RssNews) a.getListAdapter().getItem(position);
	}

	/** Taps the row and builds the screen it starts. */
	static Activity open(ListActivity list, int position) throws Exception {
		// Position and id are both the row index, and no row view is passed.
		list.getListView().performItemClick(null, position, position);
		Activity screen = AppHost.start(Shadows.shadowOf(list).getNextStartedActivity());
		AppHost.settle();
		return screen;
	}

	/** The reader goes back: the screen finishes and the list gets its result. */
	static void back(ListActivity list, Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// finish() follows the key press so the screen is finished whatever its back handling did.
		// The list then receives the screen's own intent with its result code and data.
		screen.finish();
		ShadowActivity s = Shadows.shadowOf(screen);
		Shadows.shadowOf(list).receiveResult(screen.getIntent(), s.getResultCode(), s.getResultIntent());
	}

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Test
	public void cachedRowsShowWhileTheServerIsAway() throws Exception {
		AppHost.server();
		ListActivity a = openRss();
		assertEquals(20, a.getListAdapter().getCount());
		// The first run, with the server up, fills the cache that the offline run reads back.
		back(a, open(a, 3)); // the picture set's row stays in the offline list
		AppHost.stopServer();
		try {
			ListActivity again = openRss();
			// With the server stopped, the same 20 cached rows show, with titles prefixed by "- ",
			// and the load failure is still reported by toast.
			assertEquals(20, again.getListAdapter().getCount());
			assertTrue(AppHost.screen(again).contains("- 图书馆延长开放时间"));
			assertEquals("获取新闻失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		} finally {
			AppHost.server();
		}
	}

	@Test
	public void nextPagesLoadUntilAShortPageAndPullingRefreshesPageOne() throws Exception {
		AppHost.server();
		ListActivity a = openRss();
		assertEquals(20, a.getListAdapter().getCount());
		assertFalse("no picture row raises the empty-list notice", AppHost.screen(a).contains("暂无内容"));
		// Page two holds 6 rows, making 26. Because it is shorter than the first page of 20, the
		// "more" footer is removed and no footer remains.
		a.findViewById(R.id.btnShowMore).performClick();
		AppHost.settle();
		assertEquals(26, a.getListAdapter().getCount());
		assertEquals("新学期选课提醒", row(a, 25).getTitle());
		assertEquals(0, a.getListView().getFooterViewsCount());

		View pull = a.findViewById(R.id.rssNewsUpdateView);
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 600 (590 px) over 90 ms, released at the bottom, refreshes. Only
		// page one is reloaded, so the count drops from 26 back to 20.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 100, 60, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 100, 600, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 100, 600, 0));
		AppHost.settle();
		assertEquals(20, a.getListAdapter().getCount());
	}

	@Test
	public void rowsOpenWhatTheirTypeNamesAndTurnRead() throws Exception {
		AppHost.server();
		ListActivity a = openRss();
		Activity first = open(a, 0);
		// Row 0's result is checked on the screen itself after back has passed it to the list.
		back(a, first); // straight back from the article: its result stays RESULT_OK with the row's index
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(first).getResultCode());
		Activity article = open(a, 1);
		assertEquals(NewViewActivity.class, article.getClass());
		assertTrue(ArticleTest.page(article).contains("<h1>春季运动会报名开始</h1>"));
		// The page is reported loaded before the fling that swipes to the next article.
		ArticleTest.pageFinished(article);
		// The reader swipes on to the next article before going back.
		ArticleTest.fling(ArticleTest.web(article), 300, 50);
		back(a, article);
		// Row 1 turns read even though the reader had swiped on to another article before going
		// back.
		assertEquals(1, row(a, 1).getIsRead());

		Activity pictures = open(a, 3);
		assertEquals(PicViewActivity.class, pictures.getClass());
		assertTrue(AppHost.screen(pictures).contains("志愿者在行动"));
		back(a, pictures);
		// Only the opened picture-set row turns read; its neighbour at row 4 stays unread.
		assertEquals(1, row(a, 3).getIsRead());
		assertEquals(0, row(a, 4).getIsRead());

		// Row 6 is a web-page row: only the started intent is checked, and it carries the page
		// address in "rurl" instead of opening an in-app article.
		a.getListView().performItemClick(null, 6, 6);
		Intent web = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(SohuWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1/papers/9002/9002_0.html", web.getStringExtra("rurl"));
	}
}
