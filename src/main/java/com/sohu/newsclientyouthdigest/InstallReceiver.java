/*
 * Handles package broadcasts. On a removal whose EXTRA_UID equals this app's own uid, unless it is
 * an update's (EXTRA_REPLACING), it resets the stop-receive values and notification data, then
 * broadcasts a launcher request to remove the home-screen shortcut. After any broadcast it kills its own process when the client is not open
 * and NewsApp permits it. A separate version check compares the installed version name with a
 * stored version.
 */
package com.sohu.newsclientyouthdigest;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.PaperNotiManager;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.Utility;

/**
 * 应用卸载时删除快捷方式并重置相关设置
 */
public class InstallReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdateManager";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Sohu_InstallReceiver_intent.getAction():" + intent.getAction());
        // Defaults to -1 when the broadcast carries no uid; -1 never equals a real app uid.
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        // An update removes the old package with EXTRA_REPLACING set; the app stays, so nothing is reset.
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            delShortCut(context, uid, intent.getAction());
        }

        if (!PersonalPreference.getClientOpenFlag(context) && NewsApp.getInstance().canKillProcess()) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Strips the dots from versionName and parses the rest, so "3.1.2" becomes 312. Returns true
     * when that number is at least PersonalPreference.getNewVersion. A missing package gives
     * false.
     */
    private boolean checkVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Log.i(TAG, "Sohu_InstallReceiver_pi.applicationInfo.uid:" + pi.applicationInfo.uid);
            int ver = Integer.valueOf(pi.versionName.replaceAll("\\.", ""));
            Log.i(TAG, "pPreference.getVersion() ===== " + PersonalPreference.getNewVersion(context) + " ver:" + ver);
            if (ver >= PersonalPreference.getNewVersion(context)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    private void delShortCut(Context context, int uid, String action) {
        // Only removals are handled; other actions pass through without effect.
        if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                // Compares against this package's own uid, so only its own removal triggers the
                // cleanup.
                if (uid == pi.applicationInfo.uid) {
                    Utility.resetStopRecValue(context);
                    PaperNotiManager.resetNotifyData(context);
                    // The shortcut name and the SplashActivity launch intent must match the ones
                    // the shortcut was created with, or the launcher cannot find it.
                    Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.old_app_name));
                    ComponentName comp = new ComponentName(context.getPackageName(),
                        "com.sohu.newsclientyouthdigest.SplashActivity");
                    Intent newIntent = new Intent(Intent.ACTION_MAIN);
                    newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    newIntent.setComponent(comp);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, newIntent);
                    context.sendBroadcast(intent);
                    Log.i(TAG, "context.getPackageName():" + context.getPackageName());
                }
                Log.i(TAG, pi.versionName + "_Intent.EXTRA_UID():" + uid + "  pi.applicationInfo.uid:"
                    + pi.applicationInfo.uid);
            } catch (Exception e) {
                // Any failure is only printed, so onReceive still goes on to the kill check.
                e.printStackTrace();
            }
        }
    }
}
