package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.news.NewsImgActivity;
import com.sohu.newsclientyouthdigest.nui.CommentActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void device() throws Exception {
		AppHost.device();
	}

	/** Article 1001 of the morning paper 9001, delivered by NewsService and opened from its link in the reader. */
	static Activity paperArticle() throws Exception {
		DeliveryTest.deliver();
		// tap returns the Intent the reader started for the link, and open builds that screen from
		// it.
		return open(PaperReaderTest.tap(PaperReaderTest.openStored("9001"), "news://9001_1001.xml"));
	}

	static Activity open(Intent intent) throws Exception {
		Activity a = AppHost.start(intent);
		// settle waits until no app thread, looper message or started service is left, so the page
		// has been handed over before any assertion.
		AppHost.settle();
		return a;
	}

	static WebView web(Activity a) {
		return a.findViewById(R.id.newsWebView);
	}

	static String page(Activity a) {
		// If the screen never called loadDataWithBaseURL, this throws NullPointerException instead
		// of returning empty text.
		return Shadows.shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
	}

	/** The WebView tells the screen that the page it was handed has finished loading. */
	static void pageFinished(Activity a) throws Exception {
		// Robolectric's WebView never finishes a page by itself, so the screen's own WebViewClient
		// is called directly.
		Shadows.shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), "about:blank");
		AppHost.settle();
	}

	static void fling(View v, float fromX, float toX) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Down, move and up 20 ms apart along y 300; going from x 300 to 50 shows the next article
		// and from 50 to 300 the previous one, as the tests below use.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
		AppHost.settle();
	}

	/** Picks SMS in the share dialog that is showing and returns the message it prepares. */
	static String shareBySms(Activity a) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ListView list = find(d.getWindow().getDecorView());
		// The SMS row is taken to be position 2, passed as both position and id with no row view.
		list.performItemClick(null, 2, 2);
		// getNextStartedActivity also consumes the intent, so a second call would not see it.
		return Shadows.shadowOf(a).getNextStartedActivity().getStringExtra("sms_body");
	}

	private static ListView find(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		// Depth-first, so the first ListView found wins; with none, shareBySms fails on a null
		// list.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = find(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	@Test
	public void storedPaperArticleIsRenderedWithTheServersCommentCount() throws Exception {
		Activity a = paperArticle();
		String page = page(a);
		assertTrue(page, page.contains("<h1>清晨的图书馆</h1>") && page.contains("六点半，图书馆的灯已经亮了") && page.contains("class=\"font2\""));
		TextView count = a.findViewById(R.id.txtCommentNum);
		// The comment count shows only after the page, so the test waits up to 60 s for the
		// counter to become visible.
		AppHost.until(() -> count.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("2", count.getText().toString());
	}

	@Test
	public void storedArticleLeftBeforeItShowsLeavesNothingToRun() throws Exception {
		DeliveryTest.deliver();
		AppHost.start(PaperReaderTest.tap(PaperReaderTest.openStored("9001"), "news://9001_1001.xml"));
		// Pause, stop and destroy right after start, without settling first; settle then fails if
		// work the screen started keeps running.
		AppHost.activities.get(AppHost.activities.size() - 1).pause().stop().destroy();
		AppHost.settle();
	}

	@Test
	public void cutShortArticleOfAStoredPaperOpensWithoutItsText() throws Exception {
		DeliveryTest.deliver();
		Intent intent = PaperReaderTest.tap(PaperReaderTest.openStored("9001"), "news://9001_1001.xml");
		File xml = new File(intent.getStringExtra("localNewsPath"), "9001_1001.xml");
		try (RandomAccessFile f = new RandomAccessFile(xml, "rw")) {
			// Halving the stored XML leaves a truncated document; the screen must stay open and
			// show none of the article's text.
			f.setLength(f.length() / 2);
		}
		Activity a = open(intent);
		assertFalse(a.isFinishing());
		assertFalse(page(a).contains("清晨的图书馆"));
	}

	@Test
	public void serverArticleSwipesToTheNextAndPreviousArticle() throws Exception {
		Activity a = RssTest.open(RssTest.openRss(), 1);
		assertTrue(page(a).contains("<h1>春季运动会报名开始</h1>"));
		pageFinished(a);
		// A leftward fling moves to the next article in the RSS list, and the rightward one below
		// comes back.
		fling(web(a), 300, 50);
		assertTrue(page(a).contains("<h1>食堂推出新菜品</h1>"));
		pageFinished(a);
		fling(web(a), 50, 300);
		assertTrue(page(a).contains("<h1>春季运动会报名开始</h1>"));
	}

	@Test
	public void firstAndLastArticleOfThePaperStayAndSaySo() throws Exception {
		Activity a = paperArticle();
		pageFinished(a);
		fling(web(a), 50, 300);
		// On the first article a rightward fling only shows the toast, and article 1001 stays.
		assertEquals("已经是第一篇了", ShadowToast.getTextOfLatestToast());
		assertTrue(page(a).contains("<h1>清晨的图书馆</h1>"));
		fling(web(a), 300, 50);
		// A single leftward fling reaches the last article, so the next leftward fling is refused
		// with its own toast.
		assertTrue(page(a).contains("<h1>一碗热腾腾的早餐</h1>"));
		pageFinished(a);
		fling(web(a), 300, 50);
		assertEquals("已经是最后一篇了", ShadowToast.getTextOfLatestToast());
		assertTrue(page(a).contains("<h1>一碗热腾腾的早餐</h1>"));
	}

	@Test
	public void tapTogglesFullScreenAndTheMenuSetsTheFontSize() throws Exception {
		ListActivity list = RssTest.openRss();
		Activity a = RssTest.open(list, 0);
		pageFinished(a);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart is a tap, which hides the toolbar;
		// closefullscreen brings it back.
		web(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		web(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
		AppHost.settle();
		assertEquals(View.GONE, a.findViewById(R.id.layout_toolbar).getVisibility());
		a.findViewById(R.id.closefullscreen).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_toolbar).getVisibility());

		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.findViewById(R.id.menu_fontZoomOut).performClick();
		// Zooming out switches the live page's class to font3 through a javascript: URL, and the
		// chosen size carries over to the next article opened from the list.
		assertEquals("javascript:setFontSizeClass('font3')", Shadows.shadowOf(web(a)).getLastLoadedUrl());
		assertEquals(View.GONE, a.findViewById(R.id.menu_fontZoomOut).getVisibility());
		assertTrue(page(RssTest.open(list, 1)).contains("class=\"font3\""));
	}

	@Test
	public void tappedImageOpensTheViewerWhichSavesItToTheGallery() throws Exception {
		Activity a = paperArticle();
		pageFinished(a);
		// The page's bridge is registered as SohuNews; calling zoomImage with an image URL and
		// caption by reflection acts as the page would.
		Object js = Shadows.shadowOf(web(a)).getJavascriptInterface("SohuNews");
		Method zoom = js.getClass().getMethod("zoomImage", String.class, String.class);
		zoom.setAccessible(true);
		zoom.invoke(js, "http://127.0.0.1/papers/9001/a1.png", "晨光");
		AppHost.settle();
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(NewsImgActivity.class.getName(), next.getComponent().getClassName());

		// Saving needs mounted external storage; the picture lands in the directory named by
		// picSaveAs, which must then hold exactly one file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity img = open(next);
		assertTrue(AppHost.screen(img).contains("晨光"));
		assertEquals(View.VISIBLE, img.findViewById(R.id.imgZoom).getVisibility());
		img.findViewById(R.id.btnDownload).performClick();
		assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
		assertFalse(img.findViewById(R.id.btnDownload).isEnabled());
		File saved = new File(Environment.getExternalStorageDirectory() + img.getString(R.string.picSaveAs));
		assertEquals(1, saved.list().length);
	}

	@Test
	public void commentAndShareButtonsOpenTheirScreens() throws Exception {
		Activity a = paperArticle();
		pageFinished(a);
		a.findViewById(R.id.btnComment).performClick();
		Intent comment = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		// The newsId extra carries 1001, taken from the tapped link 9001_1001.xml.
		assertEquals("1001", comment.getStringExtra("newsId"));
		a.findViewById(R.id.btnShare).performClick();
		assertEquals("清晨的图书馆 http://127.0.0.1/papers/9001/9001_0.html", shareBySms(a));
	}
}
