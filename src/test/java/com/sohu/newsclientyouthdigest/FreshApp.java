package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * A device starts each run of the app in a new process, while Robolectric keeps one class loader
 * for all tests: reset() drops the app's singletons that hold an earlier test's Context, so a test
 * starts as a freshly started app does.
 */
final class FreshApp {

	private FreshApp() {
	}

	static void reset() throws Exception {
		set("util.PersonalPreference", "instance", null);
		set("util.LogManager", "logManager", null);
		set("util.CountManager", "manager", null);
		set("util.UpdateManager", "manager", null);
		set("comm.NewsApp", "mChannel", "");
	}

	static void set(String cls, String field, Object value) throws Exception {
		Field f = Class.forName("com.sohu.newsclientyouthdigest." + cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the app until done holds, for at most 15 s. */
	static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			AppHost.run(100, false);
		}
		assertTrue(done.getAsBoolean());
	}
}
