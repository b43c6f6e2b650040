/*
 * Drives the app's statistics paths against the local NewsServer and reads back what it recorded,
 * by kind. The kinds checked are client-id issue, visit beacons, uploaded log bundles and download
 * beacons. Before each test, @Before gives a fresh device and server. Each test then calls
 * LogManager or CountManager and polls with AppHost.until, because the sends happen in the
 * background. Records are matched by a nanoTime mark or by the client id, so records left by other
 * calls on the same server cannot satisfy an assertion.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.util.CountManager;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import newsserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private NewsServer server;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void fresh() throws Exception {
		AppHost.device();
		server = AppHost.server();
	}

	@Test
	public void clientIdFromTheServerGoesOutAsP1() throws Exception {
		// channel 5 builds ask for their id themselves (the first line of assets/channel.txt)
		Field channel = NewsApp.class.getDeclaredField("mChannel");
		channel.setAccessible(true);
		channel.set(null, "5001");
		CountManager.getInstance(app).getUserId();
		// The stored client id reads "0" until an id is issued; the wait ends when the server's
		// answer has replaced it.
		AppHost.until(() -> !"0".equals(PersonalPreference.getInstance(app).getClientID()));
		String id = PersonalPreference.getInstance(app).getClientID();
		// The newest client record is the one this request made; its via field says how the id was
		// issued.
		Map<String, String> issued = last("client");
		assertEquals("capture", issued.get("via"));
		assertEquals(id, issued.get("client"));

		LogManager.getInstance(app).upVisitClientInfo(LogManager.TYPE_OPEN_CLIENT_FROM_NOTIFY);
		// The beacon is sent asynchronously, so the wait also requires it to carry the newly
		// issued id rather than an older beacon's.
		AppHost.until(() -> !server.records("beacon").isEmpty() && id.equals(last("beacon").get("client")));
		// b is the beacon type the server recorded for the open-from-notification visit.
		assertEquals("2", last("beacon").get("b"));
	}

	@Test
	public void bufferedLogsAreUploadedToTheStatisticsUrlAndThenCleared() throws Exception {
		// The mark makes this test's lines findable among uploads from other tests, since the
		// server keeps every record.
		String mark = "T" + System.nanoTime();
		LogManager logs = LogManager.getInstance(app);
		logs.writeLogInfo(LogManager.TYPE_RECEIVE, mark);
		logs.writeLogInfo(LogManager.TYPE_PAGE_CLICK, mark, "3");
		// The four writes put one line in each of the four log types, and each line is checked
		// below by its tab-separated fields.
		logs.writeLogInfo(LogManager.TYPE_OPTIONS, LogManager.ID_MANUL_UPDATE);
		logs.writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_NETWORK_ERR, "lost " + mark);
		logs.sendLogInfo();
		AppHost.until(() -> uploaded(mark) != null);
		Map<String, String> sent = uploaded(mark);
		assertTrue(sent.get("receive"), sent.get("receive").contains(mark + "\t"));
		assertTrue(sent.get("clicks"), sent.get("clicks").contains(mark + "\t3\t"));
		assertTrue(sent.get("options"), sent.get("options").contains(LogManager.ID_MANUL_UPDATE + "\t"));
		assertTrue(sent.get("error"), sent.get("error").contains("\t" + LogManager.ID_NETWORK_ERR + "\tlost " + mark));
		// Files are cleared only after the upload succeeds, so the removal is polled too.
		AppHost.until(() -> !app.getFileStreamPath(LogManager.LOG_NAME_RECEIVE).exists());
	}

	@Test
	public void logsThatFailToUploadAreKeptForTheRetry() throws Exception {
		String mark = "K" + System.nanoTime();
		// With the server down, the post fails and LogManager logs "Post log exception" under its
		// tag; the test waits for that line, then checks the receive file was kept.
		AppHost.stopServer();
		try {
			LogManager.getInstance(app).writeLogInfo(LogManager.TYPE_RECEIVE, mark);
			LogManager.getInstance(app).sendLogInfo();
			AppHost.until(() -> ShadowLog.getLogsForTag(LogManager.TAG).stream().anyMatch(l -> l.msg.contains("Post log exception")));
			assertTrue(app.getFileStreamPath(LogManager.LOG_NAME_RECEIVE).exists());
		} finally {
			// Restarting the server in finally keeps later tests working even when an assertion
			// fails; the kept log is then uploaded without a new send call, which the last wait
			// checks.
			server = AppHost.server();
		}
		AppHost.until(() -> uploaded(mark) != null);
	}

	@Test
	public void downloadBeaconNamesThePicture() throws Exception {
		String pic = "P" + System.nanoTime() + ".jpg";
		LogManager.getInstance(app).upDownloadInfo(pic);
		AppHost.until(() -> server.records("download").stream().anyMatch(r -> pic.equals(r.get("picName"))));
	}

	/**
	 * Returns the first statistics upload whose receive field holds the mark, or null so that
	 * until keeps waiting. String.valueOf turns a missing field into the text "null" instead of
	 * throwing.
	 */
	private Map<String, String> uploaded(String mark) {
		for (Map<String, String> r : server.records("statistics")) {
			if (String.valueOf(r.get("receive")).contains(mark)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Newest record of that kind; throws when the server has none, so callers wait for one first.
	 */
	private Map<String, String> last(String kind) {
		List<Map<String, String>> r = server.records(kind);
		return r.get(r.size() - 1);
	}

}
