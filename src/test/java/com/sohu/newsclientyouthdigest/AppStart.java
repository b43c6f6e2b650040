package com.sohu.newsclientyouthdigest;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app as a device runs it after install, against the news server stand-in on this
 * machine. It launches the launcher activity, lets the splash hand over to the home screen and
 * prints what each screen shows. Run by the README's start command, apart from the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.server();
		Activity splash = AppHost.launch();
		System.out.println("== " + splash.getClass().getSimpleName() + "\n" + AppHost.screen(splash));
		AppHost.run(Long.getLong("start.millis", 10000), true);
		Activity home = AppHost.current();
		System.out.println("== " + home.getClass().getSimpleName() + "\n" + AppHost.screen(home));
	}
}
