/*
 * Follows paper delivery from a stored subscription through a NewsService run to what it leaves
 * behind: rows and cache files, new-paper broadcasts, one notification, alarms and a statistics
 * post to the local server. The static helpers build on one another: subscribe stores the
 * subscription, runService drives the service to completion, deliver combines them for
 * subscription 171, and papers reads the stored rows back. Around that, tests drive
 * ContinueDownload against partial files and a stopped server, and exercise the settings pause and
 * its alarms, the connectivity, boot, count, click and install receivers, and network type
 * reporting. setUp gives each test a device from AppHost and a shadow of the application; the
 * tests read that shadow's recorded broadcasts, started services and started activities.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.sohu.newsclientyouthdigest.nui.PaperHistory;
import com.sohu.newsclientyouthdigest.nui.PaperUnreadActivity;
import com.sohu.newsclientyouthdigest.nui.Subscribe;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.Constants;
import com.sohu.newsclientyouthdigest.util.ContinueDownload;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import newsserver.NewsServer;

/** Paper delivery by NewsService and the receivers that start it or act on what it posts. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

	private Application app;
	private ShadowApplication shadowApp;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void setUp() throws Exception {
		AppHost.device();
		app = RuntimeEnvironment.getApplication();
		shadowApp = Shadows.shadowOf(app);
	}

	/** Stores a paper subscription as the home screen does with the server's list. */
	static void subscribe(String subId, String pubIds) {
		Subscribe s = new Subscribe();
		s.setSubId(subId);
		s.setPubId(pubIds);
		s.setPubName("每日早晚报");
		s.setSubType("1");
		s.setPubSubs(1);
		// List.of is copied into an ArrayList because saveSubscribe takes that type.
		new NewsDbAdapter(RuntimeEnvironment.getApplication()).saveSubscribe(new ArrayList<>(List.of(s)));
	}

	/** Runs NewsService for the intent until it stops itself; the main looper runs meanwhile. */
	static void runService(Intent intent) throws Exception {
		// Creates the service and hands it the intent once, with flags 0 and start id 1.
		ServiceController<NewsService> c = Robolectric.buildService(NewsService.class, intent).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 60000;
		// The loop ends when the service calls stopSelf or after 60 seconds; each 20 ms pause is
		// followed by idling the main looper, so work the service posts there runs while it is
		// still going.
		while (!Shadows.shadowOf(c.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs anything posted just before the service stopped, before the caller
		// checks results.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue("NewsService did not finish", Shadows.shadowOf(c.get()).isStoppedBySelf());
	}

	static void runService(String type) throws Exception {
		runService(new Intent(RuntimeEnvironment.getApplication(), NewsService.class).putExtra("type", type));
	}

	/** Subscribes to 171 (pubs 1, 2 and 13) and lets the startup check deliver its two papers. */
	static void deliver() throws Exception {
		subscribe("171", "1,2,13");
		runService("startup");
	}

	static List<PaperHistory> papers() {
		return new NewsDbAdapter(RuntimeEnvironment.getApplication()).getAllPaper();
	}

	private long newPaperBroadcasts() {
		// Counts only new-paper broadcasts, so a run that stores nothing leaves the number
		// unchanged.
		return shadowApp.getBroadcastIntents().stream().filter(i -> "android.action.sohu.REC_NEW_PAPER".equals(i.getAction())).count();
	}

	private ShadowAlarmManager alarms() {
		return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startupDeliversStoresNotifiesAndSchedulesTheNextCheck() throws Exception {
		NewsServer server = AppHost.server();
		// The statistics count before delivery, used to detect the new post later.
		int posts = server.records("statistics").size();
		deliver();

		List<PaperHistory> papers = papers();
		// Subscription 171 yields two papers, each stored at a path ending termId/termId_0.html.
		assertEquals(2, papers.size());
		for (PaperHistory p : papers) {
			assertTrue(p.getLpath(), new File(p.getLpath()).isFile());
			assertTrue(p.getLpath().endsWith(p.getTermId() + "/" + p.getTermId() + "_0.html"));
		}
		// One broadcast per paper, but a single notification whose number counts both.
		assertEquals(2, newPaperBroadcasts());
		List<Notification> shown = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(2, shown.get(0).number);
		Intent tap = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(PaperUnreadActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("noti", tap.getStringExtra("type"));

		ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
		assertEquals(CallAlarm.class.getName(), Shadows.shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		// The next check is a CallAlarm about thirty minutes ahead, allowing a minute either way
		// for the time the run took.
		assertEquals(30 * 60000L, next.getTriggerAtMs() - System.currentTimeMillis(), 60000L);

		PersonalPreference pref = PersonalPreference.getInstance(app);
		assertNotEquals("0", pref.getClientID());
		// The statistics post is awaited by polling the server's records for up to 30 seconds,
		// instead of being assumed done when the service stopped.
		for (long end = System.currentTimeMillis() + 30000; server.records("statistics").size() == posts && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertTrue(server.records("statistics").size() > posts);

		// Clearing the notification (its delete intent reaches BroadcastManager) resets its count.
		shown.get(0).deleteIntent.send();
		// The broadcast sent by the delete intent is delivered only when the main looper idles.
		idle();
		assertEquals(0, pref.getPaperNotifyNum());
	}

	/** A media store that refuses the notification sound still lets the notification show. */
	@Test
	public void notificationShowsWhenTheSoundIsNotStored() throws Exception {
		// Registers a media provider whose insert returns null, so storing the sound fails.
		ShadowContentResolver.registerProviderInternal("media", new AppHost.MediaStoreProvider() {
			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}
		});
		deliver();
		assertEquals(2, notifications().getAllNotifications().get(0).number);
	}

	/** Reading the only paper that the notification holds resets it, so the next papers count afresh. */
	@Test
	public void readingTheOnlyNotifiedPaperResetsTheCount() throws Exception {
		// Subscription 172 with pub 21 gives the single paper 9101, which the reader then opens.
		subscribe("172", "21");
		runService("startup");
		PaperReaderTest.openStored("9101");
		assertTrue(notifications().getAllNotifications().isEmpty());
		deliver();
		// The count restarts at 2 for the new papers rather than adding them to the earlier one.
		assertEquals(2, notifications().getAllNotifications().get(0).number);
	}

	@Test
	public void storedPaperIsNotFetchedAgain() throws Exception {
		deliver();
		File page = new File(papers().get(0).getLpath());
		// The stored page is overwritten with a marker; if the second startup fetched the paper
		// again, the marker would be lost and the row and broadcast counts would grow.
		Files.writeString(page.toPath(), "kept");
		runService("startup");
		assertEquals("kept", Files.readString(page.toPath()));
		assertEquals(2, papers().size());
		assertEquals(2, newPaperBroadcasts());
	}

	@Test
	public void downloadResumesFromPartialFile() throws Exception {
		String url = "http://127.0.0.1/api/paper/zip.go?termId=9001";
		byte[] zip;
		// The full zip is read straight from the server to compare against.
		try (InputStream in = new URL(url).openStream()) {
			zip = in.readAllBytes();
		}
		PersonalPreference pref = PersonalPreference.getInstance(app);
		File part = new File(pref.getCacheLocation(), "newstemp.zip");
		part.getParentFile().mkdirs();
		// A partial newstemp.zip of 100 X bytes is left in the cache for the download to resume.
		byte[] head = new byte[100];
		Arrays.fill(head, (byte) 'X');
		Files.write(part.toPath(), head);

		assertTrue(new ContinueDownload(pref.getCurrentNetType(), url, pref.getCacheLocation(), app).download());
		byte[] got = Files.readAllBytes(part.toPath());
		// Resuming appends from byte 100: for a zip of n bytes the file ends at n, byte 99 is
		// still X, and bytes 100 to n-1 match the zip's, which shows the first 100 were not
		// fetched again.
		assertEquals(zip.length, got.length);
		assertEquals('X', got[99]);
		assertArrayEquals(Arrays.copyOfRange(zip, 100, zip.length), Arrays.copyOfRange(got, 100, got.length));

		// A server that ignores Range (plain files) sends the whole file again, which replaces the part.
		String page = app.getString(R.string.serverHost) + "/papers/9001/9001_0.html";
		// The same 100 bytes are written again before a plain page is fetched; the result must
		// equal the page itself, with no X bytes left in front.
		Files.write(part.toPath(), head);
		assertTrue(new ContinueDownload(pref.getCurrentNetType(), page, pref.getCacheLocation(), app).download());
		try (InputStream in = new URL(page).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(part.toPath()));
		}
	}

	/** A zip sent without a length is read to its end; a connect that fails is tried again. */
	@Test
	public void downloadWithoutLengthAndAfterAFailedConnect() throws Exception {
		String url = app.getString(R.string.serverHost) + "/api/paper/zip.go?termId=9001";
		byte[] zip;
		try (InputStream in = new URL(url).openStream()) {
			zip = in.readAllBytes();
		}
		PersonalPreference pref = PersonalPreference.getInstance(app);
		File file = new File(pref.getCacheLocation(), "newstemp.zip");
		// With stream=1 the saved file must still equal the zip byte for byte.
		assertTrue(new ContinueDownload(pref.getCurrentNetType(), url + "&stream=1", pref.getCacheLocation(), app).download());
		assertArrayEquals(zip, Files.readAllBytes(file.toPath()));

		// The old file is deleted so this download starts from nothing.
		file.delete();
		AppHost.stopServer();
		// The download runs on its own thread so the test can bring the server back while the
		// download is retrying.
		FutureTask<Boolean> download = new FutureTask<>(new ContinueDownload(pref.getCurrentNetType(), url, pref.getCacheLocation(), app)::download);
		new Thread(download).start();
		// Waits until the download ends or logs under SOHU_DOWNLOAD that an attempt failed; only
		// then is the server asked for again.
		AppHost.until(() -> download.isDone() || ShadowLog.getLogsForTag("SOHU_DOWNLOAD").stream().anyMatch(l -> l.msg.startsWith("download failed count")));
		AppHost.server();
		// The retry must succeed within 60 seconds and leave the complete zip.
		assertTrue(download.get(60, TimeUnit.SECONDS));
		assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
	}

	/** SettingActivity's stop-receiving list: a pause fetches nothing, choosing to receive again fetches. */
	@Test
	public void settingsPauseStopsReceivingAndResumeFetches() throws Exception {
		subscribe("171", "1,2,13");
		PreferenceActivity settings = (PreferenceActivity) AppHost.start(new Intent(app, SettingActivity.class));
		ListPreference stop = (ListPreference) settings.findPreference(app.getString(R.string.keyStopRecv));
		// The preference listener is called directly with "3", as if that entry were chosen; two
		// alarms are scheduled afterwards.
		stop.getOnPreferenceChangeListener().onPreferenceChange(stop, "3");
		assertEquals(2, alarms().getScheduledAlarms().size());

		runService("startup");
		runService(Constants.KEY_TYPE_PAUSE_CHECK);
		// While paused, neither the startup run nor the pause check stores a paper.
		assertEquals(0, papers().size());

		stop.getOnPreferenceChangeListener().onPreferenceChange(stop, "0");
		// Advances main-looper time by 600 ms before looking for the started service, which
		// appears with type reOpenPaperRecv.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent resume = shadowApp.getNextStartedService();
		assertEquals("reOpenPaperRecv", resume.getStringExtra("type"));
		runService(resume);
		assertEquals(2, papers().size());
	}

	/** The daily pause check (CallAlarm) resumes receiving once the pause has run out. */
	@Test
	public void pauseCheckAlarmResumesReceivingWhenThePauseEnds() throws Exception {
		subscribe("171", "1,2,13");
		PreferenceActivity settings = (PreferenceActivity) AppHost.start(new Intent(app, SettingActivity.class));
		ListPreference stop = (ListPreference) settings.findPreference(app.getString(R.string.keyStopRecv));
		stop.getOnPreferenceChangeListener().onPreferenceChange(stop, "1");
		// the day has passed
		app.getSharedPreferences("SOHU_Info", 0).edit().putLong("re_receiveTime", System.currentTimeMillis() - 1000).commit();

		// Fires the earliest alarm, whose receiver starts NewsService with the pause-check type.
		alarms().peekNextScheduledAlarm().operation.send();
		idle();
		Intent check = shadowApp.getNextStartedService();
		assertEquals(Constants.KEY_TYPE_PAUSE_CHECK, check.getStringExtra("type"));
		runService(check);
		assertEquals(2, papers().size());
		// The default of -5 tells a missing key from a stored 0; the pause days are reset to 0
		// once receiving resumes.
		assertEquals(0, app.getSharedPreferences("SOHU_Info", 0).getInt("stopRecvDays", -5));
	}

	/** NewsService's interval alarm starts it three minutes or more after it was set, and is dropped offline. */
	@Test
	public void intervalAlarmRunsTheCheckAndIsCancelledOffline() throws Exception {
		runService("startup");
		PendingIntent alarm = alarms().peekNextScheduledAlarm().operation;
		// Fired as scheduled, right after startup, the alarm starts nothing.
		alarm.send();
		idle();
		assertNull(shadowApp.getNextStartedService());

		Intent due = new Intent(Shadows.shadowOf(alarm).getSavedIntent());
		// A copy with setTime four minutes back, given in milliseconds as a string, is old enough
		// to start the check.
		due.putExtra("setTime", String.valueOf(System.currentTimeMillis() - 4 * 60000));
		app.sendBroadcast(due);
		idle();
		Intent check = shadowApp.getNextStartedService();
		assertEquals(NewsService.class.getName(), check.getComponent().getClassName());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network becomes a disconnected Wi-Fi link before the connectivity broadcast.
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// Offline, the receiver leaves no alarm scheduled and starts no service.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(shadowApp.getNextStartedService());
	}

	/** On mobile data alone the network type is the access point's name; with no link it is unknown. */
	@Test
	public void mobileDataIsReportedByItsAccessPointName() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// cmnet is set as the mobile network's extra info, and Wi-Fi is marked disconnected so
		// mobile is the only link.
		Shadows.shadowOf(mobile).setExtraInfo("cmnet");
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("cmnet", ConnectionUtil.getNetType(app));
		assertEquals("cmnet", ConnectionUtil.getConnectState(app));

		// With mobile down too, the connect state falls back to UNKNOWN.
		Shadows.shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		assertEquals(ConnectionUtil.CONNECTION_STATE.UNKNOWN, ConnectionUtil.getConnectState(app));
	}

	/** Boot and a network that comes up start the check; a second network change within two minutes does not. */
	@Test
	public void bootAndNetworkChangeStartTheCheck() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Boot starts the service with the combined type "startup boot".
		assertEquals("startup boot", shadowApp.getNextStartedService().getStringExtra("type"));

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("netstate", shadowApp.getNextStartedService().getStringExtra("type"));
		// Sent straight after the first, this change falls within the two minutes and starts
		// nothing.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertNull(shadowApp.getNextStartedService());
	}

	/** The activation counter's alarm (CountAlarm) adds one 15-minute tick of online time. */
	@Test
	public void countAlarmCountsOnlineTime() {
		// One broadcast moves timeCounter in the CountManager preferences from 0 to 15 minutes in
		// milliseconds.
		app.sendBroadcast(new Intent(app, CountAlarm.class).putExtra("keyAlarmIntent", 0));
		idle();
		assertEquals(15 * 60000L, app.getSharedPreferences("CountManager", 0).getLong("timeCounter", 0));
	}

	/** A notification click broadcast opens the splash screen, or the reader once the client is open. */
	@Test
	public void notifyClickOpensSplashOrReader() {
		Intent click = new Intent("com.sohu.newsclientyouthdigest.ACTION_NOTIFY_CLICK").putExtra("type", "noti").putExtra("lpath", "/p.html");
		app.sendBroadcast(click);
		idle();
		// With the client-open flag unset, the splash screen opens and carries lpath through.
		Intent open = shadowApp.getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("/p.html", open.getStringExtra("lpath"));

		// Once the flag is set, the same click goes straight to NewsActivity.
		PersonalPreference.setClientOpenFlag(app, true);
		app.sendBroadcast(click);
		idle();
		assertEquals(NewsActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		// a click without extras opens it too
		app.sendBroadcast(new Intent(click.getAction()));
		idle();
		assertEquals(NewsActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
	}

	/** The app's own removal resets the receive pause and the notification data and removes the shortcut; its update does not. */
	@Test
	public void installReceiverCleansUpOnRemoval() {
		app.getSharedPreferences("SOHU_Info", 0).edit().putInt("stopRecvDays", 3).commit();
		PersonalPreference.getInstance(app).setPaperNotifyNum(2);
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName()));
		removed.putExtra(Intent.EXTRA_UID, app.getApplicationInfo().uid);
		// An update removal, with EXTRA_REPLACING true, leaves the pause days and notify count as
		// they were and broadcasts nothing.
		new InstallReceiver().onReceive(app, new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
		assertEquals(3, app.getSharedPreferences("SOHU_Info", 0).getInt("stopRecvDays", -5));
		assertEquals(2, PersonalPreference.getInstance(app).getPaperNotifyNum());
		assertTrue(shadowApp.getBroadcastIntents().isEmpty());

		// A true removal zeroes both values, and its last broadcast removes the launcher shortcut
		// by a non-empty name.
		new InstallReceiver().onReceive(app, removed);
		assertEquals(0, app.getSharedPreferences("SOHU_Info", 0).getInt("stopRecvDays", -5));
		assertEquals(0, PersonalPreference.getInstance(app).getPaperNotifyNum());
		Intent last = shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", last.getAction());
		assertFalse(last.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).isEmpty());
	}

	/** Another app's removal ends the idle process, but not while the reader opened from a notification is open. */
	@Test
	public void packageBroadcastEndsTheProcessOnceTheReaderIsClosed() throws Exception {
		deliver();
		PaperHistory p = papers().get(0);
		// The reader opens as it would from a notification, with type noti and the first paper's
		// paths.
		ActivityController<NewsActivity> reader = Robolectric.buildActivity(NewsActivity.class, new Intent(app, NewsActivity.class)
				.putExtra("type", "noti").putExtra("lpath", p.getLpath()).putExtra("rurl", p.getRurl())).setup();
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:other.app"));
		// While the reader is open, another package's removal leaves the process running.
		new InstallReceiver().onReceive(app, removed);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		reader.pause().stop().destroy();
		// After the reader is destroyed, the same broadcast kills the process.
		new InstallReceiver().onReceive(app, removed);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
