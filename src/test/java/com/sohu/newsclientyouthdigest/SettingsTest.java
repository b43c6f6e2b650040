/*
 * Robolectric tests of the system settings rows: account binding, push switches, notification
 * sound, receive mode, stopping and resuming delivery, cache clearing and traffic statistics. Each
 * test sets a fresh client id taken from System.nanoTime, so push records on the shared server can
 * be matched to this run. Helpers open the screen a row starts, pick an item in a row's list
 * dialog, read the SOHU_Info preferences, and list scheduled alarms as sorted "type@requestCode"
 * strings. runNewsService runs a service start synchronously on the test thread.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.bean.NewsMessage;
import com.sohu.newsclientyouthdigest.comm.PaperNotiManager;
import com.sohu.newsclientyouthdigest.nui.AllSubscribeActivity;
import com.sohu.newsclientyouthdigest.nui.MyPushActivity;
import com.sohu.newsclientyouthdigest.nui.Subscribe;
import com.sohu.newsclientyouthdigest.nui.SystemSettingActivity;
import com.sohu.newsclientyouthdigest.util.ContinueDownload;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.Utility;
import com.sohu.newsclientyouthdigest.weibo.WeiboAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import newsserver.NewsServer;

/** System settings: account, push, sound, receive mode, stop receiving, cache and traffic. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Application app;
	private String client;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void freshInstall() throws Exception {
		AppHost.device();
		app = RuntimeEnvironment.getApplication();
		client = "settings" + System.nanoTime();
		PersonalPreference.getInstance(app).setClientID(client);
	}

	private SystemSettingActivity openSettings() throws Exception {
		return (SystemSettingActivity) AppHost.start(new Intent(app, SystemSettingActivity.class));
	}

	/** Taps a row of the settings screen and builds the screen it opens. */
	private Activity open(Activity settings, int row) throws Exception {
		settings.findViewById(row).performClick();
		// The row's started activity is built while settling, and current() returns it.
		AppHost.settle(true);
		return AppHost.current();
	}

	/** Picks the item at that position in the list dialog the row opened. */
	private void choose(Activity settings, int row, int position) {
		settings.findViewById(row).performClick();
		// The list of the most recent alert dialog is the one the row click just opened.
		ListView list = (ListView) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		list.getAdapter().getView(position, null, list).performClick();
	}

	private SharedPreferences info() {
		return app.getSharedPreferences("SOHU_Info", Context.MODE_PRIVATE);
	}

	/** The pause-check (codes 26, 27) and delivery alarms set, by their "type" extra. */
	private List<String> alarms() {
		List<String> types = new ArrayList<>();
		ShadowAlarmManager am = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			Intent i = Shadows.shadowOf(a.operation).getSavedIntent();
			// Each alarm is keyed by its PendingIntent's "type" extra and request code, for
			// example "pausecheck@26".
			types.add(i.getStringExtra("type") + "@" + Shadows.shadowOf(a.operation).getRequestCode());
		}
		// Sorting makes the comparison independent of the order in which the alarms were set.
		Collections.sort(types);
		return types;
	}

	private void runNewsService(Intent start) {
		// The service is created and its onHandleIntent is called directly, so its work finishes
		// before the next assertion.
		Robolectric.buildService(NewsService.class, start).create().get().onHandleIntent(start);
	}

	@Test
	public void accountRowOpensAccountBinding() throws Exception {
		assertEquals(WeiboAccountActivity.class, open(openSettings(), R.id.systemsetting_accountBind).getClass());
	}

	@Test
	public void pushSwitchesAreSentWhenTheScreenIsLeft() throws Exception {
		NewsServer server = AppHost.server();
		// The all-subscriptions screen is loaded first, which fills the subscriptions the push
		// screen lists, row 0 included.
		AppHost.start(new Intent(app, AllSubscribeActivity.class));
		AppHost.settle();
		Activity push = open(openSettings(), R.id.systemsetting_pushsetting);
		assertEquals(MyPushActivity.class, push.getClass());
		ListView list = (ListView) push.findViewById(android.R.id.list);
		CheckBox box = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.pushsetting_child_checkbox);
		assertTrue(box.isChecked());
		box.performClick(); // 每日早晚报 off
		// Finishing stands in for back: the switches are sent only when the push screen is left.
		push.finish(); // back
		AppHost.settle();
		Map<String, String> sent = null;
		// Scanning every push record and keeping the last one from this client picks this test's
		// request.
		for (Map<String, String> r : server.records("push")) {
			if (client.equals(r.get("client"))) {
				sent = r;
			}
		}
		assertNotNull(sent);
		assertEquals("", sent.get("yes"));
		// With the only switch turned off, "yes" is empty and "no" holds that subscription's id,
		// 171.
		assertEquals("171", sent.get("no"));
	}

	@Test
	public void soundRowSilencesThePaperNotification() throws Exception {
		Activity settings = openSettings();
		CheckBox ring = (CheckBox) settings.findViewById(R.id.chxPushSettingRing);
		assertTrue(ring.isChecked());
		settings.findViewById(R.id.systemsetting_pushRing).performClick();
		assertFalse(ring.isChecked());
		NewsMessage m = new NewsMessage();
		m.setTitle("每日早报");
		m.setRemind("每日早晚报 早报已送达");
		PaperNotiManager.getInstance().showNotification(app, m, 1, true);
		Notification n = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertNull(n.sound);
		// The paper notification must have no sound set and no DEFAULT_SOUND bit in its defaults.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void receiveModeTravelsInTheRequestCookie() throws Exception {
		choose(openSettings(), R.id.systemsetting_recvModle, 1); // 仅Wi-Fi下接收
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(app.getString(R.string.AESKey).getBytes("UTF-8"), "AES"));
		// The stored cookie is Base64 of AES/ECB text under the app's AESKey string. Decrypting it
		// shows t=1 for the second item, which is Wi-Fi only.
		String cookie = new String(aes.doFinal(Base64.getDecoder().decode(PersonalPreference.getInstance(app).getSCookieVal())), "UTF-8");
		assertTrue(cookie, cookie.contains("&t=1&"));
	}

	@Test
	public void stopForDaysHoldsDeliveryAndSetsPauseChecks() throws Exception {
		AppHost.server();
		long before = System.currentTimeMillis();
		// Item 2 of the dialog stops delivery for 3 days.
		choose(openSettings(), R.id.systemsetting_stopReceive, 2); // 停止接收3天
		assertEquals(3, info().getInt(SystemSettingActivity.KEY_STOP_RECV_DAYS, 0));
		long until = info().getLong(SystemSettingActivity.KEY_RE_RECEIVE_TIME, 0);
		// The resume time must fall between 3 days after the pick started and 3 days after it
		// ended. This brackets the clock reading taken inside the click.
		assertTrue(until >= before + 3 * DAY && until <= System.currentTimeMillis() + 3 * DAY);
		assertEquals(List.of("pausecheck@26", "pausecheck@27"), alarms());
		// A plain service start while paused adds no delivery alarm; only the two pause checks
		// remain.
		runNewsService(new Intent(app, NewsService.class));
		assertEquals(List.of("pausecheck@26", "pausecheck@27"), alarms());
	}

	@Test
	public void stopForeverHoldsDeliveryWhateverTheTime() throws Exception {
		AppHost.server();
		choose(openSettings(), R.id.systemsetting_stopReceive, 4); // 永久停止接收
		// A resume time of -1 marks stopping for good.
		assertEquals(-1L, info().getLong(SystemSettingActivity.KEY_RE_RECEIVE_TIME, 0));
		assertTrue(Utility.ifStopForever(app));
		// Firing a pause check must leave the -1 in place and the checks scheduled.
		runPauseCheck();
		assertEquals(-1L, info().getLong(SystemSettingActivity.KEY_RE_RECEIVE_TIME, 0));
		assertEquals(List.of("pausecheck@26", "pausecheck@27"), alarms());
	}

	@Test
	public void resumeRestartsDeliveryAndCancelsPauseChecks() throws Exception {
		Activity settings = openSettings();
		choose(settings, R.id.systemsetting_stopReceive, 2);
		choose(settings, R.id.systemsetting_stopReceive, 0); // 正常接收
		// Picking item 0 resets the resume time to 0 and cancels both pause checks.
		assertEquals(0L, info().getLong(SystemSettingActivity.KEY_RE_RECEIVE_TIME, -1));
		assertEquals(List.of(), alarms());
		// The restart of delivery is posted with a delay, so the main looper is advanced 600 ms
		// before the started service is read.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(NewsService.class.getName(), started.getComponent().getClassName());
		assertEquals(SystemSettingActivity.TYPE_REOPEN_RECV, started.getStringExtra("type"));
	}

	/** Fires the morning pause-check alarm and runs the service start it makes. */
	private void runPauseCheck() {
		ShadowAlarmManager am = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		am.fireAlarm(am.getScheduledAlarms().get(0));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The alarm's broadcast starts the service; that recorded start is then run.
		runNewsService(Shadows.shadowOf(app).getNextStartedService());
	}

	@Test
	public void cacheSizeShowsAndClearingDropsPapersButKeepsSubscriptions() throws Exception {
		File page = new File(PersonalPreference.getInstance(app).getCacheLocation(), "9001/9001_0.html");
		page.getParentFile().mkdirs();
		// A 2048-byte page, a saved message pointing to it and subscription 171 are seeded so
		// clearing can be checked on all three.
		Files.write(page.toPath(), new byte[2048]);
		NewsMessage m = new NewsMessage("每日早晚报 早报已送达", "http://127.0.0.1/papers/9001/9001_0.html");
		m.setSerialNum("9001");
		m.setSubId("171");
		m.setLocalHtmlPath(page.getPath());
		NewsDbAdapter db = new NewsDbAdapter(app);
		db.open();
		db.save(m);
		db.close();
		Subscribe sub = new Subscribe();
		sub.setSubId("171");
		sub.setPubName("每日早晚报");
		sub.setPubSubs(1);
		db.saveSubscribe(new ArrayList<>(List.of(sub)));

		Activity settings = openSettings();
		NotificationManager notes = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		// A shown notification lets the test confirm that clearing also cancels it.
		PaperNotiManager.getInstance().showNotification(settings, m, 1, false);
		TextView size = (TextView) settings.findViewById(R.id.txtCacheSize);
		// The size is filled in after a delay; 2048 bytes read as "2.00K".
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("缓存大小：2.00K", size.getText().toString());
		settings.findViewById(R.id.systemsetting_clearCache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// After clearing, the page file and all messages are gone, the subscription stays, and no
		// notification is left.
		assertEquals("缓存大小：0kb", size.getText().toString());
		assertFalse(page.exists());
		db.open();
		assertEquals(0, db.getCount());
		db.close();
		assertTrue(db.hasSubScribe(false));
		assertEquals(0, Shadows.shadowOf(notes).size());
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from settings after a clear returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(settings).getResultCode());
	}

	@Test
	public void trafficOfADownloadShowsAsTodayAndThisMonth() throws Exception {
		AppHost.server();
		PersonalPreference pref = PersonalPreference.getInstance(app);
		String cache = pref.getCacheLocation();
		// Downloading paper 9001's zip records its traffic for the statistics screen.
		assertTrue(new ContinueDownload(pref.getCurrentNetType(), "http://127.0.0.1/api/paper/zip.go?termId=9001", cache, app).download());
		long zip = new File(cache, "newstemp.zip").length();
		Activity stats = open(openSettings(), R.id.systemsetting_gprsStatistic);
		assertEquals(StatisticActivity.class, stats.getClass());
		String today = ((TextView) stats.findViewById(R.id.statistic_today)).getText().toString();
		// Today's figure is the zip length in KB to two decimals; for example, 3072 bytes shows as
		// "3.00kb".
		assertEquals(String.format("%.2fkb", zip / 1024f), today);
		// The instant figure equals today's, since this download is the only traffic.
		assertEquals(today, ((TextView) stats.findViewById(R.id.statistic_instant)).getText().toString());
	}
}
