/*
 * Checks the update flow. The delivery service's startup run stores the offered version, APK
 * address and size in PersonalPreference. UpdateManager then shows an offer on home, downloads the
 * APK into the app's files and starts an install intent. Other tests cover the Later and forced
 * offers, the menu check when nothing is stored, and version comparison. Downloads are tested for
 * resuming a partial file, an answer without a length and a connect that first fails. Before each
 * test the expected APK bytes are read from a fixture file, and downloads are compared with them
 * byte for byte.
 */
package com.sohu.newsclientyouthdigest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.sohu.newsclientyouthdigest.nui.HomeActivity2;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.UpdateManager;
import com.sohu.newsclientyouthdigest.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private static final String TEXT = "新版本：阅读更流畅，修正了若干问题。";
	private static final String APK_URL = "http://update.example/apk/NewsReader-2.1.0.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	private byte[] apk;

	/** The app's work ends with the test, as its process would. */
	@After
	public void quiet() throws Exception {
		AppHost.quiet();
	}

	@Before
	public void fresh() throws Exception {
		AppHost.device();
		apk = Files.readAllBytes(new File("stubs/data/apk/NewsReader-2.1.0.apk").toPath());
	}

	@Test
	public void paperCheckStoresTheUpdateAndHomeOffersTheDownloadedApk() throws Exception {
		DeliveryTest.runService("startup");
		PersonalPreference pref = PersonalPreference.getInstance(app);
		assertEquals(210, pref.getVersion());
		assertEquals(APK_URL, pref.getUpdateUrl());
		// The stored size must match the fixture's length, which ties the stored offer to the file
		// the server sends.
		assertEquals(apk.length, pref.getApkSize());

		HomeActivity2 home = (HomeActivity2) AppHost.start(new Intent(app, HomeActivity2.class));
		AlertDialog first = dialog(TEXT);
		// Coming back to home asks again: the one update manager replaces its offer, not stacks another.
		AppHost.activities.get(AppHost.activities.size() - 1).pause().resume();
		// A different latest dialog means the offer was shown again after the resume.
		AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		AlertDialog offer = dialog(TEXT);
		assertFalse(first.isShowing());
		assertEquals("以后再说", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(0, false);
		Intent install = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data path points at the downloaded file, whose bytes must equal the
		// fixture's.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void laterHidesAnOptionalOfferTillTomorrowButAForcedOneHasNoLater() throws Exception {
		DeliveryTest.runService("startup");
		HomeActivity2 home = (HomeActivity2) AppHost.start(new Intent(app, HomeActivity2.class));
		// The negative button is Later; after it, a new check shows no dialog at all.
		dialog(TEXT).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.run(0, false);
		// reset clears the latest dialog so the null check only sees dialogs made after this
		// point.
		ShadowAlertDialog.reset();
		UpdateManager.getInstance(home).startDownload(true, false);
		AppHost.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Marking the stored update as forced brings the offer back despite the earlier Later.
		PersonalPreference.getInstance(app).setUpdateType(UpdateManager.updateType.TYPE_FORCE);
		UpdateManager.getInstance(home).startDownload(true, false);
		AlertDialog forced = dialog(TEXT);
		// A forced offer hides Later and cannot be cancelled, so the user must accept it.
		assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(Shadows.shadowOf(forced).isCancelable());
	}

	@Test
	public void menuCheckSaysNoNewVersionWhenNoneIsStored() throws Exception {
		HomeActivity2 home = (HomeActivity2) AppHost.start(new Intent(app, HomeActivity2.class));
		home.findViewById(R.id.menu_checkUpdate).performClick();
		assertEquals("当前已是最新版本", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void versionNamesCompareDigitByDigitWithTheInstalledOne() {
		PersonalPreference pref = PersonalPreference.getInstance(app);
		pref.setVersion("1.0.0");
		// checkVersion compares the stored name with the installed one: 1.0.0 gives false, 1.0.1
		// gives true.
		assertFalse(Utility.checkVersion(app));
		pref.setVersion("1.0.1");
		assertTrue(Utility.checkVersion(app));
	}

	@Test
	public void downloadResumesAPartialApk() throws Exception {
		DeliveryTest.runService("startup");
		// Forty bytes of 'x' under the file name UpdateManager uses act as an earlier partial
		// download.
		byte[] part = new byte[40];
		Arrays.fill(part, (byte) 'x');
		File file = new File(app.getFilesDir(), "NewsReader-2.1.0.apk");
		Files.write(file.toPath(), part);
		// startDownload returns 0 when the download completes.
		assertEquals(0, UpdateManager.getInstance(app).startDownload(false, false));
		byte[] got = Files.readAllBytes(file.toPath());
		// The first 40 bytes are kept, and the rest equals the fixture from offset 40 on, so only
		// the remainder was fetched.
		assertArrayEquals(part, Arrays.copyOf(got, part.length));
		assertArrayEquals(Arrays.copyOfRange(apk, part.length, apk.length), Arrays.copyOfRange(got, part.length, got.length));

		// A server that ignores Range (plain files) sends the whole APK again, which replaces the part.
		PersonalPreference.getInstance(app).setUpdateUrl(app.getString(R.string.serverHost) + "/apk/NewsReader-2.1.0.apk");
		Files.write(file.toPath(), part);
		assertEquals(0, UpdateManager.getInstance(app).startDownload(false, false));
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	/** An APK sent without a length is read to its end; a first connect that fails is tried again. */
	@Test
	public void downloadWithoutLengthAndAfterAFailedConnect() throws Exception {
		PersonalPreference.getInstance(app).setUpdateUrl(APK_URL + "?stream=1");
		assertEquals(0, UpdateManager.getInstance(app).startDownload(false, false));
		// The saved APK's location is read from the update preferences under KEY_APK_PATH.
		String path = app.getSharedPreferences(UpdateManager.KEY_UPDATE_PREF, 0).getString(UpdateManager.KEY_APK_PATH, null);
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));

		PersonalPreference.getInstance(app).setUpdateUrl(APK_URL);
		AppHost.stopServer();
		// The download runs on its own thread because it keeps retrying while the server is down.
		// The test waits until a retry is logged ("Down continue") or the task ends, then starts
		// the server.
		FutureTask<Integer> download = new FutureTask<>(() -> UpdateManager.getInstance(app).startDownload(false, false));
		new Thread(download).start();
		AppHost.until(() -> download.isDone() || ShadowLog.getLogsForTag("UpdateManager").stream().anyMatch(l -> l.msg.startsWith("Down continue")));
		AppHost.server();
		// The download must succeed once the server is back; the 60-second bound keeps a hang from
		// blocking the run.
		assertEquals(0, (int) download.get(60, TimeUnit.SECONDS));
		assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "NewsReader-2.1.0.apk").toPath()));
	}

	/**
	 * Waits until the latest dialog is showing with exactly that message and returns it;
	 * String.valueOf keeps a null message from throwing.
	 */
	private static AlertDialog dialog(String message) throws Exception {
		AppHost.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(Shadows.shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
