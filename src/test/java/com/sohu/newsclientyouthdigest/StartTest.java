package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sohu.newsclientyouthdigest.nui.HomeActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherEndsOnHomeWithServerSubscriptions() throws Exception {
		AppHost.server();
		Activity splash = AppHost.launch();
		assertEquals(SplashActivity.class, splash.getClass());
		AppHost.run(3000, true);
		Activity home = AppHost.current();
		assertEquals(HomeActivity2.class, home.getClass());
		assertTrue(splash.isFinishing());
		String screen = AppHost.screen(home);
		assertTrue(screen, screen.contains("清晨的图书馆"));
	}
}
