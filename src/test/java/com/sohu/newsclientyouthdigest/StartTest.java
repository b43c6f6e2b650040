/*
 * Starts the app from its launcher entry and checks where start-up ends, driving everything
 * through AppHost. The first test starts the local server and lets the splash run to the end. It
 * expects home to replace the splash and show a subscription from the server. The second test
 * makes the activity manager report a running task based on the reader screen. It expects the
 * splash to finish at once and start that screen, with nothing else started after it.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.sohu.newsclientyouthdigest.nui.HomeActivity2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Test
	public void launcherEndsOnHomeWithServerSubscriptions() throws Exception {
		AppHost.server();
		Activity splash = AppHost.launch();
		assertEquals(SplashActivity.class, splash.getClass());
		// settle(true) runs the app's queued work until the splash has handed over, so current()
		// returns the screen that replaced it.
		AppHost.settle(true);
		Activity home = AppHost.current();
		assertEquals(HomeActivity2.class, home.getClass());
		assertTrue(splash.isFinishing());
		String screen = AppHost.screen(home);
		assertTrue(screen, screen.contains("清晨的图书馆"));
	}

	@Test
	public void launcherBringsBackARunningReaderTask() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo reader = new ActivityManager.RunningTaskInfo();
		reader.baseActivity = new ComponentName(app, NewsActivity.class);
		// The shadow ActivityManager now reports only this task, so the app sees the reader
		// already open when it asks for running tasks.
		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(reader));
		Activity splash = AppHost.launch();
		assertTrue(splash.isFinishing());
		assertEquals(NewsActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		AppHost.settle();
		// After settling, no second activity may be queued: the hand-off to the reader is the only
		// start.
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
	}
}
