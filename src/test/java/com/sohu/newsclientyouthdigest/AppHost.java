package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.comm.NewsApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

/**
 * Plays the device's part under Robolectric: the news server stand-in on this machine, the
 * permissions granted at install, and the activities and services the app starts, built from the
 * intents it recorded while the main looper runs.
 */
public final class AppHost {

	private static NewsServer server;
	/** Activities built so far, newest last. */
	public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	private AppHost() {
	}

	public static synchronized NewsServer server() throws Exception {
		if (server == null) {
			server = NewsServer.start(80, new File("stubs/data"));
		}
		return server;
	}

	/**
	 * The device as a test starts it: a newly started app process (the app's singletons, which
	 * keep the first Context they were given while Robolectric keeps one class loader for all
	 * tests, are dropped), the news server stand-in, the manifest's permissions and a media store.
	 */
	public static void device() throws Exception {
		quiet();
		String[][] singletons = {{"util.PersonalPreference", "instance"}, {"util.PersonalPreference", "log"},
				{"util.CountManager", "manager"}, {"util.LogManager", "logManager"}, {"util.UpdateManager", "manager"},
				{"util.SystemInfoUtil", "instance"}, {"weibo.SinaWeiboManager", "instance"}};
		for (String[] s : singletons) {
			Field f = Class.forName("com.sohu.newsclientyouthdigest." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		Field channel = NewsApp.class.getDeclaredField("mChannel");
		channel.setAccessible(true);
		channel.set(null, "");
		server();
		grantManifestPermissions();
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider());
	}

	/** Runs the app until done holds, for at most 60 s. */
	public static void until(BooleanSupplier done) throws Exception {
		until(false, done);
	}

	private static void until(boolean follow, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			run(100, follow);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Runs the app until it has done all that it set out to do: no thread is in its code, no looper
	 * has a message waiting and no started service is left to run, three looks in a row.
	 */
	public static void settle() throws Exception {
		settle(false);
	}

	/** As settle(), and when follow is true the activities that the app starts are built. */
	public static void settle(boolean follow) throws Exception {
		int[] idle = {0};
		until(follow, () -> {
			boolean now = busy() == null && Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()
					&& Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
			idle[0] = now ? idle[0] + 1 : 0;
			return idle[0] >= 3;
		});
	}

	/**
	 * Ends the app as its process ends: the activities built are closed and what its threads and
	 * background loopers still do is waited for, so nothing of one test runs on into the next.
	 */
	public static void quiet() throws Exception {
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.get(i).close();
		}
		activities.clear();
		for (int i = 0; i < 1200 && busy() != null; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNull(busy());
	}

	/**
	 * What of the app still works, or null: a thread other than this one that is starting or runs
	 * the app's code (the network pool's workers waiting for a task aside), or a background looper
	 * with a message due.
	 */
	static String busy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			StackTraceElement[] stack = e.getValue();
			ThreadGroup group = t.getThreadGroup();
			if (t == Thread.currentThread() || group == null || "system".equals(group.getName())) {
				continue;
			}
			if (stack.length <= 1 && t.getState() == Thread.State.RUNNABLE) {
				return t.getName() + " starting";
			}
			for (int i = 0; i < stack.length; i++) {
				String cls = stack[i].getClassName();
				if (cls.startsWith("com.sohu.newsclientyouthdigest.") || cls.startsWith("com.weibo.net.")) {
					boolean waiting = cls.endsWith("NetThreadPool$PoolWorker") && t.getState() == Thread.State.WAITING
							&& Arrays.stream(stack, 0, i).allMatch(f -> f.getClassName().equals("java.lang.Object"));
					if (!waiting) {
						return t.getName() + " at " + stack[i];
					}
					break;
				}
			}
		}
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && !Shadows.shadowOf(looper).isIdle()) {
				return looper.getThread().getName() + " has messages due";
			}
		}
		return null;
	}

	/** Takes the server down, as when the network or the server is gone; server() starts it again. */
	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Grants what the manifest asks for, as a device does for an app of its target SDK. */
	public static void grantManifestPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
		}
	}

	/** Launches the manifest's launcher activity as the home screen does. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		device();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	public static Activity start(Intent intent) throws Exception {
		ComponentName cn = intent.getComponent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		activities.add(c);
		return c.get();
	}

	/** The activity built last. */
	public static Activity current() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/**
	 * Runs the app for about the given time: the main looper's clock moves on with the real one so
	 * that network threads can answer, started services run, and, when follow is true, started
	 * activities are built.
	 */
	public static void run(long millis, boolean follow) throws Exception {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent service;
			while ((service = app.getNextStartedService()) != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(cls, service).create().startCommand(0, 1);
			}
			if (follow) {
				Intent next = app.getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					start(next);
				}
			}
		} while (System.currentTimeMillis() < end);
	}

	/** What the screen shows: its texts and list rows, one per line. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				StringBuilder r = new StringBuilder();
				collect(row, r);
				sb.append("- ").append(r.toString().trim().replace('\n', ' ')).append('\n');
			}
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** The device's media store for the notification sound, which Robolectric's fake lacks. */
	public static class MediaStoreProvider extends ContentProvider {
		private long rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, ++rows);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
