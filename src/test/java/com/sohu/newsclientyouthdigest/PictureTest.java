/*
 * Robolectric tests of the picture-set screen, reached from row 3 of subscription 201 or from a
 * stored paper's photo link. They check the thumbnail list, the full-screen pager opened by
 * tapping a picture and moved by flinging, and the recommendations panel after the last picture.
 * They also check the order in which back leaves the screen, re-fetching of a cached image that no
 * longer decodes, offline viewing and saving, and the reload a recommendation triggers. Every test
 * starts from AppHost.device() with external storage mounted and ends with AppHost.quiet().
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.nui.CommentActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void device() throws Exception {
		AppHost.device();
		// Storage must read as mounted before any screen opens, because the picture cache checked
		// below lives under the app's cache root.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The picture set of row 3 of subscription 201, opened from the RSS list. */
	static Activity openRssSet() throws Exception {
		return RssTest.open(RssTest.openRss(), 3);
	}

	/** Taps a picture of the list: the full-screen pager opens on it. */
	static void tapPicture(Activity a, int p) throws Exception {
		ListView list = a.findViewById(R.id.list_pic);
		// The row for picture p is built at adapter position p + 1, one past the first row. The
		// click goes to the image inside that freshly built row view, and settling lets the pager
		// open.
		list.getAdapter().getView(p + 1, null, list).findViewById(R.id.picList_image).performClick();
		AppHost.settle();
	}

	/**
	 * The pager shows one of two zoom views at a time, so the fling goes to zoomView1 when it is
	 * visible and to zoomView2 otherwise. A fling from x 300 to x 50 runs right to left and moves
	 * to the next picture.
	 */
	static void flingPager(Activity a, float fromX, float toX) throws Exception {
		View z1 = a.findViewById(R.id.zoomView1);
		ArticleTest.fling(z1.getVisibility() == View.VISIBLE ? z1 : a.findViewById(R.id.zoomView2), fromX, toX);
	}

	@Test
	public void serverSetShowsItsListAndTheFullScreenPagerEndsOnRecommendations() throws Exception {
		Activity a = openRssSet();
		String screen = AppHost.screen(a);
		// The set title, the first picture's caption and the "more sets" footer naming the other
		// set must all be on the list screen.
		assertTrue(screen, screen.contains("志愿者在行动") && screen.contains("志愿者们在图书馆整理归还的图书。") && screen.contains("更多图集 社团文化节"));
		tapPicture(a, 0);
		assertTrue(AppHost.screen(a).contains("1 / 2"));
		flingPager(a, 300, 50);
		assertTrue(AppHost.screen(a).contains("2 / 2\n周末的清扫活动吸引了许多同学。"));
		// A second forward fling past the last of the two pictures shows the recommendations panel
		// in place of a picture.
		flingPager(a, 300, 50);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pic_view_advice_detail).getVisibility());
		// Back unwinds one level at a time: the first press returns from the panel to the list,
		// and the second press finishes the screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pic_view_list).getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// The result tells the list which row (3) the set was opened from.
		assertEquals(3, Shadows.shadowOf(a).getResultIntent().getIntExtra("rollNewsIndex", -1));
	}

	@Test
	public void cachedPictureThatNoLongerDecodesIsFetchedAgain() throws Exception {
		Activity first = openRssSet();
		File cached = new File(CacheManager.getRootPath(first, false) + "/newspaper/grouppic/g1.png");
		AppHost.until(cached::exists);
		// Three bytes that are not an image replace the cached first picture, so decoding it
		// yields no bitmap.
		Files.write(cached.toPath(), new byte[] {1, 2, 3});
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a device does: broken bytes give no bitmap
		// A second screen is opened on the same set. Comparing against the reference image bytes
		// fails the test if the broken file were kept rather than fetched again.
		tapPicture(openRssSet(), 0);
		AppHost.until(cached::exists);
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/images/g1.png").toPath()), Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void storedPaperSetShowsAndDownloadsWithoutTheServer() throws Exception {
		DeliveryTest.deliver();
		// The stored paper's photo link yields the intent. The server is stopped before that
		// intent is built into a screen, so the set and its pictures must come from what the
		// delivery stored.
		Intent i = PaperReaderTest.tap(PaperReaderTest.openStored("9001"), "photo://9001_1003.xml");
		AppHost.stopServer();
		try {
			Activity a = ArticleTest.open(i);
			assertTrue(AppHost.screen(a).contains("图集：校园五月"));
			// Tapping picture 1 opens the pager directly on the second of two pictures.
			tapPicture(a, 1);
			assertTrue(AppHost.screen(a).contains("2 / 2\n老教学楼在阳光下格外温暖。"));
			a.findViewById(R.id.pic_view_detail_menu_downloadBtn).performClick();
			AppHost.settle();
			assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
		} finally {
			// The server is restarted even when an assertion fails, so later tests still find it
			// running.
			AppHost.server();
		}
	}

	@Test
	public void recommendationReloadsTheScreenWhoseCommentsAndShareFollowIt() throws Exception {
		Activity a = openRssSet();
		((View) a.findViewById(R.id.pic_view_list_footer_advice_grid_item_title).getParent()).performClick();
		AppHost.settle();
		String screen = AppHost.screen(a);
		// After the reload the screen shows the recommended set, its footer points back to the
		// first set, and the first set's caption is gone.
		assertTrue(screen, screen.contains("社团文化节") && screen.contains("更多图集 志愿者在行动") && !screen.contains("整理归还"));
		a.findViewById(R.id.pic_view_button_comments).performClick();
		Intent comments = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		// The comments screen gets the gid of the reloaded set, 302, not that of the set first
		// opened.
		assertEquals("302", comments.getStringExtra("gid"));
		a.findViewById(R.id.pic_view_share_btn).performClick();
		// The SMS share text likewise follows the reloaded set's title.
		assertEquals("社团文化节", ArticleTest.shareBySms(a));
	}
}
