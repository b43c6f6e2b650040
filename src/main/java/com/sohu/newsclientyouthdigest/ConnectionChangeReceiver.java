/*
 * Reacts to network change broadcasts while network features and push are both enabled in
 * CountManager. When the active network is connected and available, it starts NewsService with
 * type "netstate", at most once every two minutes, using the last start time kept in
 * PersonalPreference. When the active network is not connected, it cancels the CallAlarm alarm
 * with request code 801. It then records the current network type. When network or push is
 * disabled, it may instead end the whole process if the client is not open.
 */
package com.sohu.newsclientyouthdigest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.Log;

import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.util.CountManager;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

/**
 * 在运行服务的状态下，网络状态的广播接收器
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "SOHU_ConnChange";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both flags must be on; otherwise control goes to the process-kill branch at the end.
        if (CountManager.getInstance(context).isNetworkActived() && CountManager.getInstance(context).isPushOpened()) {
            ConnectivityManager connectManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
            NetworkInfo mobNetInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // 优先监听可用网络，无论是gprs还是wifi
            if (activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                if (activeNetInfo.isAvailable()) {
                    Log.i(TAG, "Network State is available");
                    // The returned user id is not used here.
                    CountManager.getInstance(context.getApplicationContext()).getUserId();

                    long lastStartTime =
                        PersonalPreference.getInstance(context).getLastStartServiceTime();
                    long currentTime = System.currentTimeMillis();
                    // Example: a last start at 100000 ms and now at 200000 ms gives 100000 <
                    // 120000, so the service is not started. A stored 0 means it was never
                    // started, so it always starts.
                    if (lastStartTime == 0 || currentTime - lastStartTime >= 2 * 60 * 1000) { // 每两分钟启动一次服务，防止network_state
                                                                                              // 不断的发广播，导致崩溃。
                        Intent i = new Intent(context, NewsService.class);
                        i.putExtra("type", "netstate");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(i);

                        // The time is saved only after a real start, so skipped broadcasts do
                        // not push the two-minute window forward.
                        PersonalPreference.getInstance(context).setLastStartServiceTime(
                            currentTime);// 更新服务启动时间
                    }
                }
            } else {
                // 关闭Alarm，防止断网时，不断的唤醒AlarmManager
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // The cancel matches an alarm only if this intent's target and request code
                // 801 equal those used when the alarm was set; extras are not part of the
                // match.
                Intent timeAlarmIntent = new Intent(context, CallAlarm.class);
                PendingIntent timeOperation =
                    PendingIntent.getBroadcast(context, NewsService.ALARM_CODE, timeAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(timeOperation);
            }
            // 检查wifi和mobile连接状态。
            if (wifiNetInfo != null && wifiNetInfo.isConnectedOrConnecting()) {
                Log.i(TAG, "WIFI Network State : Connected");
                LogManager.getInstance(context.getApplicationContext()).writeLogInfo(
                    "options", "12",
                    "Network type is wifi!");
                PersonalPreference.getInstance(context).setCurrentNetType("wifi");
            } else if (mobNetInfo != null && mobNetInfo.isConnectedOrConnecting()) {
                Log.i(TAG, "Mobile Network State : Connected" + mobNetInfo.getExtraInfo());
                // For mobile, the stored type is the network's extra info string rather than a
                // fixed label, and it may be null.
                PersonalPreference.getInstance(context).setCurrentNetType(mobNetInfo.getExtraInfo());
            }

        } else {
            // Reached when network or push is disabled. The process is killed only if the client
            // is not open and NewsApp allows it.
            if (!PersonalPreference.getClientOpenFlag(context) && NewsApp.getInstance().canKillProcess()) {
                Log.i(TAG, "ConnectionChangeReceiver is killed!!");
                Process.killProcess(Process.myPid());
            }
        }
    }

}
