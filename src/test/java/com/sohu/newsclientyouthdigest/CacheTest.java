/*
 * Checks how the cache limit is enforced, working on the app's preferences and database directly.
 * fresh gives every test a device from AppHost and new PersonalPreference and NewsDbAdapter
 * handles, and the adapter is opened and closed around each use. A cache is made to count as full
 * by setting the recorded total size one byte above CacheManager.MEMORY_LIMIT. storedPaper plants
 * a paper folder plus its row as an old paper for eviction to find, and local reads a paper's
 * local path back, or null once its row is gone.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sohu.newsclientyouthdigest.bean.NewsMessage;
import com.sohu.newsclientyouthdigest.comm.CacheEntity;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PersonalPreference pref;
	private NewsDbAdapter db;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void fresh() throws Exception {
		AppHost.device();
		pref = PersonalPreference.getInstance(app);
		db = new NewsDbAdapter(app);
	}

	@Test
	public void aFullCacheMakesTheCheckEvictTheOldestPaperAndStillStoreTheNewOnes() throws Exception {
		Subscribe daily = new Subscribe();
		daily.setSubId("171");
		daily.setPubName("每日早晚报");
		daily.setSubType(MySubscribe.SUB_TYPE_PAPER);
		daily.setPubSubs(1);
		ArrayList<MySubscribe> subs = new ArrayList<MySubscribe>();
		subs.add(daily);
		db.open();
		db.saveMySubscribe(subs);
		db.close();
		File old = storedPaper("8901", "171");
		pref.setTotalCacheSize(CacheManager.MEMORY_LIMIT + 1);

		app.startService(new Intent(app, NewsService.class).putExtra("type", "startup"));
		// NewsService is only started here, so the test waits until the last new paper, 9002, is
		// stored before checking that 8901 lost its row and folder while 9001 was kept.
		AppHost.until(() -> local("9002") != null);
		assertNull(local("8901"));
		assertFalse(old.exists());
		assertNotNull(local("9001"));
	}

	@Test
	public void cachedFilesGoBeforeAnyPaper() throws Exception {
		File paper = storedPaper("8901", "171");
		File picture = new File(pref.getCacheLocation() + app.getString(R.string.CachePathFilePics), "a.png");
		picture.getParentFile().mkdirs();
		picture.createNewFile();
		// The picture is registered with CacheManager so delCache2 has a cached file to remove;
		// with the cache full it deletes that file and leaves the paper folder alone.
		CacheManager.saveCache(new CacheEntity("http://127.0.0.1/images/a.png", picture.getPath(), 1L, "3"), app);
		pref.setTotalCacheSize(CacheManager.MEMORY_LIMIT + 1);

		assertTrue(CacheManager.delCache2(app));
		assertFalse(picture.exists());
		assertTrue(paper.exists());
	}

	@Test
	public void aSubscriptionWithoutPapersHasNoOldestToRemove() {
		db.open();
		try {
			assertNull(db.rmOldestBySubId("172"));
		} finally {
			db.close();
		}
	}

	@Test
	public void theInternalLimitIsTwoMegabytesInclusive() {
		pref.setTotalCacheSize(CacheManager.MEMORY_LIMIT);
		// The check is inclusive: a recorded size equal to MEMORY_LIMIT still has room, and one
		// byte more does not.
		assertTrue(CacheManager.hasFreeSpace(app));
		pref.setTotalCacheSize(CacheManager.MEMORY_LIMIT + 1);
		assertFalse(CacheManager.hasFreeSpace(app));
	}

	/** A paper as NewsService leaves it: its folder under the cache and its row, dated long ago. */
	private File storedPaper(String termId, String subId) throws Exception {
		File page = new File(pref.getCacheLocation() + "/" + termId + "/" + termId + "_0.html");
		page.getParentFile().mkdirs();
		page.createNewFile();
		NewsMessage m = new NewsMessage();
		m.setSerialNum(termId);
		m.setSubId(subId);
		m.setPubId("1");
		m.setRemind(termId);
		m.setRurl("http://127.0.0.1/papers/" + termId + "/" + termId + "_0.html");
		m.setLocalHtmlPath(page.getPath());
		// Dated one second after the epoch so this row is the oldest one eviction can pick.
		m.setDate(new Date(1000L));
		db.open();
		db.save(m);
		db.close();
		// The folder, not the page, is returned so callers can check that the whole paper
		// directory is removed.
		return page.getParentFile();
	}

	private String local(String termId) {
		db.open();
		try {
			return db.getLocalNews(termId);
		} finally {
			db.close();
		}
	}
}
