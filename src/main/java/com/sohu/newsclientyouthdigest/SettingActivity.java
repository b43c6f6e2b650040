/*
 * Preference screen for push settings, receive mode, pause-receive days, a statistics screen and
 * cache clearing. onCreate loads the layout and the default pause value, then initPreference binds
 * each preference and its listener. Pause settings are kept in the "SOHU_Info" shared preferences
 * as a day count and a re-receive time. calcRecvTime and the reset menu keep these in step with
 * the list, start NewsService through fetchPaper when receiving resumes, and set or delete the
 * pause-check alarms. Cache clearing runs on a worker thread and reports back through mHandler;
 * the back key returns result_code to the caller.
 */
package com.sohu.newsclientyouthdigest;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.nui.MyPushActivity;
import com.sohu.newsclientyouthdigest.util.Constants;
import com.sohu.newsclientyouthdigest.util.CountManager;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * SettingActivity for Preferences 设置主界面、包含一系列的设置选项
 */

public class SettingActivity extends PreferenceActivity {
    private static final String TAG = "SettingActivity";

    /**
     * Service type that fetchPaper sends, so NewsService fetches the latest issue right away.
     */
    public static final String TYPE_REOPEN_RECV = "reOpenPaperRecv"; // 类型－恢复自动接收报纸服务
    /**
     * Pause value that means "keep receiving". It is also written as the re-receive time when not
     * paused. It is static, reloaded from resources on each onCreate, and falls back to 0 if the
     * string is not a number.
     */
    public static int defStopRecvValue = 0;
    public static final String KEY_STOP_RECV_DAYS = "stopRecvDays";
    public static final String KEY_RECV_MODLE = "recvModle";
    public static final String KEY_RE_RECEIVE_TIME = "re_receiveTime";
    private Preference pushPreference = null;
    private Preference clearCachePref = null;
    private Preference statisticPref = null;
    private ListPreference recvModle = null;
    private ListPreference stopReceive = null;
    private static final int MENU_RESET = 0;
    /**
     * Becomes RESULT_OK once a cache clear has run, and is handed to setResult on the back key;
     * otherwise it stays 0.
     */
    private int result_code = 0;
    ProgressDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        try {
            // Must run before initPreference, which compares stored values against this default.
            defStopRecvValue = Integer.valueOf(getString(R.string.defaultRecvValue));
        } catch (Exception e) {
            e.printStackTrace();
            defStopRecvValue = 0;
        }
        initPreference();
    }

    private void initPreference() {
        pushPreference = findPreference(this.getString(R.string.keyPushSetting));
        pushPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getBaseContext(), MyPushActivity.class));
                // Returning false also leaves the click to the default preference handling.
                return false;
            }
        });
        recvModle = (ListPreference)findPreference(this.getString(R.string.keyRecvModle));
        // Selects the list entry whose value equals the stored mode. If none matches, the list
        // keeps its own value.
        String current = PersonalPreference.getRecvModle(this);
        String[] modles = this.getResources().getStringArray(R.array.recvModleList_value);
        for (int index = 0, size = modles.length; index < size; index++) {
            if (current.equals(modles[index])) {
                recvModle.setValueIndex(index);
                break;
            }
        }
        recvModle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // The listener always returns false, so the ListPreference never saves the value
                // itself. A matching value is stored through PersonalPreference, set on the list
                // by hand, and its description is shown. An unknown value changes nothing but is
                // still logged.
                String[] modles = getResources().getStringArray(R.array.recvModleList_value);
                String[] modlesDes = getResources().getStringArray(R.array.recvModleList_value_desc);
                for (int i = 0, size = modles.length; i < size; i++) {
                    if (String.valueOf(newValue).equals(modles[i])) {
                        PersonalPreference.setRecvModle(SettingActivity.this, (String)newValue);
                        Log.i(TAG, "recvModle_newValue:" + newValue);
                        ((ListPreference)preference).setValue((String)newValue);
                        showNotifyDialog(modlesDes[i]);
                        break;
                    }
                }
                LogManager.getInstance(getApplicationContext()).writeLogInfo("options", "18");
                return false;
            }
        });

        stopReceive = (ListPreference)findPreference(this.getString(R.string.keyStopRecv));
        stopReceive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.i(TAG, "stopReceive_newValue:" + newValue);
                // List values are numeric day strings. calcRecvTime stores them and updates the
                // re-receive time and alarms.
                calcRecvTime(Integer.valueOf((String)newValue));
                ((ListPreference)preference).setValue((String)newValue);
                LogManager.getInstance(getApplicationContext()).writeLogInfo("options", "19");
                return false;
            }
        });
        // Stored pause days, or the default when none were saved.
        int oldValue = getSharedPreferences("SOHU_Info", 0).getInt(KEY_STOP_RECV_DAYS, defStopRecvValue);
        // When Utility.isUpStopTimes returns true, any pause ends: the list shows the default, and
        // if a pause was stored, both keys go back to the default and a fetch starts.
        if (Utility.isUpStopTimes(this, "")) {
            if (oldValue == defStopRecvValue) {
                stopReceive.setValue(String.valueOf(oldValue));
            } else {
                stopReceive.setValue(String.valueOf(defStopRecvValue));
                getSharedPreferences("SOHU_Info", 0).edit()
                    .putInt(KEY_STOP_RECV_DAYS, defStopRecvValue).commit();
                getSharedPreferences("SOHU_Info", 0).edit()
                    .putLong(KEY_RE_RECEIVE_TIME, defStopRecvValue).commit();
                fetchPaper();
            }
        } else {
            stopReceive.setValue(String.valueOf(oldValue));
        }
        statisticPref = findPreference(this.getString(R.string.keyGprsStatistic));
        statisticPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingActivity.this, StatisticActivity.class));
                return true;
            }
        });

        // 工具－清除缓存
        clearCachePref = findPreference(this.getString(R.string.keyClearCache));
        // Shows "0kb" first. Message 1, posted next, recomputes the real size when the main thread
        // handles it after onCreate returns.
        clearCachePref.setSummary(getString(R.string.clearCacheSummary) + "0kb");
        mHandler.sendEmptyMessage(1);
        clearCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showConfirmDlg();
                return true;
            }
        });
    }

    /**
     * Example: 1572864 bytes gives "1.50M", 2048 gives "2.00K", and 0 or less stays "0kb".
     */
    private String getTotalCacheSize() {
        long cacheSize = CacheManager.getTotalCacheSize(SettingActivity.this);
        String dateSize = "0kb";
        if (cacheSize >= 1048576L) {
            dateSize = String.format("%.2fM", ((float)cacheSize / 1048576));
        } else if (cacheSize > 0) {
            dateSize = String.format("%.2fK", ((float)cacheSize / 1024));
        }
        return dateSize;
    }

    /**
     * On confirm, a progress dialog is shown and a worker thread deletes the cached files and all
     * database rows. It then sends message 0, so the dialog is dismissed and the summary reset on
     * the main thread. Cancel only closes the dialog.
     */
    private void showConfirmDlg() {
        AlertDialog.Builder dialog =
            new AlertDialog.Builder(this).setTitle(getString(R.string.clearCacheTitle)).setMessage(R.string.confirmClearCache)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        dialoginterface.dismiss();
                        mDialog =
                            Utility2_1.initProgressDlg(SettingActivity.this, getString(R.string.onClearingCache), false);
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                delAllCacheData();
                                NewsDbAdapter dbAdapter = new NewsDbAdapter(SettingActivity.this);
                                dbAdapter.open();
                                dbAdapter.rmAllDBData();
                                dbAdapter.close();
                                mHandler.sendEmptyMessage(0);
                                result_code = RESULT_OK;
                            }
                        }).start();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.show();
    }

    private void delAllCacheData() {
        try {
            String path;
            // The external copy is deleted only when Utility2_1.isSdcardExist reports a card.
            if (Utility2_1.isSdcardExist(false, -1)) { // 删除sd卡数据
                path =
                    Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + getString(R.string.CachePath);
                File file = new File(path);
                if (file.exists()) {
                    FileUtil.forceDelete(new File(path));
                }
            }
            // The internal files directory is checked next. An IOException from the external
            // delete skips this step, since both deletes share one try block.
            path = getFilesDir() + File.separator + getString(R.string.CachePath); // 默认位置的缓存数据
            File file = new File(path);
            if (file.exists()) {
                FileUtil.forceDelete(new File(path));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Message 0 ends a cache clear; message 1 refreshes the cache size summary. Both touch views,
     * so they run here on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Utility2_1.dismissDlg(mDialog);
                    clearCachePref.setSummary(getString(R.string.clearCacheSummary) + "0kb");
                    break;
                case 1:
                    clearCachePref.setSummary(getString(R.string.clearCacheSummary) + getTotalCacheSize());
                    break;
            }
        }
    };

    private void showNotifyDialog(String msg) {
        new AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
    }

    /**
     * Stores the new pause days and derives KEY_RE_RECEIVE_TIME from them: the default value
     * itself when not paused, the stopRecvPaper resource value for a permanent stop, or now plus
     * the days in milliseconds. Leaving a pause starts a fetch and deletes alarms through
     * Utility.delIntervalAlarm. Entering a pause from the default sets the morning and evening
     * pause-check alarms with codes 26 and 27, when network features are on.
     */
    private void calcRecvTime(int newValue) {
        int oldValue = getSharedPreferences("SOHU_Info", 0).getInt(KEY_STOP_RECV_DAYS, defStopRecvValue);
        getSharedPreferences("SOHU_Info", 0).edit().putInt(KEY_STOP_RECV_DAYS, newValue).commit();
        // Only a real change from a pause back to the default triggers the fetch, so choosing the
        // default twice does nothing extra.
        if (newValue == defStopRecvValue) {
            getSharedPreferences("SOHU_Info", 0).edit().putLong(KEY_RE_RECEIVE_TIME, newValue).commit();
            if (oldValue != newValue) {
                fetchPaper();
                Utility.delIntervalAlarm(this, -1);
            }
        } else {
            int stopForever = Integer.valueOf(getString(R.string.stopRecvPaper));
            if (newValue == stopForever) { // 永远不再接收
                getSharedPreferences("SOHU_Info", 0).edit().putLong(KEY_RE_RECEIVE_TIME, stopForever).commit();
            } else {
                long current = System.currentTimeMillis();
                // 24L makes the product long. Example: 3 days gives 259200000 ms, while int
                // arithmetic would overflow past about 24 days.
                long offset = newValue * 24L * 60 * 60 * 1000;
                getSharedPreferences("SOHU_Info", 0).edit().putLong(KEY_RE_RECEIVE_TIME, (current + offset)).commit();
            }
            // Alarms are set only on the step from not paused to paused; switching between two
            // pause lengths keeps the existing alarms.
            if ((oldValue == defStopRecvValue)
                && (CountManager.getInstance(getApplicationContext()).isNetworkActived())) {
                Utility.setIntervalAlarm(this, "pausecheck",
                    Integer.valueOf(getString(R.string.morningTime)), Constants.ID_STOP_ALARM_CODE);
                Utility.setIntervalAlarm(this, "pausecheck",
                    Integer.valueOf(getString(R.string.eveningTime)), 27);
            }
        }
    }

    private void fetchPaper() {
        // The Handler is created on the calling main thread. The 500 ms delay places the service
        // start after the current UI work.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(SettingActivity.this, NewsService.class);
                i.putExtra("type", TYPE_REOPEN_RECV); // 立即抓取最新一期
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(i);
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RESET, Menu.NONE, getString(R.string.resumeDefSetting));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reset restores the default pause and receive mode by writing both pause keys and updating
     * both lists. If a pause had been active, it also starts a fetch and deletes the pause alarms.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RESET:
                int oldValue = getSharedPreferences("SOHU_Info", 0).getInt(KEY_STOP_RECV_DAYS, defStopRecvValue);
                getSharedPreferences("SOHU_Info", 0).edit().putInt(KEY_STOP_RECV_DAYS, defStopRecvValue).commit();
                getSharedPreferences("SOHU_Info", 0).edit().putLong(KEY_RE_RECEIVE_TIME, defStopRecvValue).commit();
                stopReceive.setValue(String.valueOf(defStopRecvValue));
                if (oldValue != defStopRecvValue) {
                    fetchPaper();
                    Utility.delIntervalAlarm(this, -1);
                }
                String defRecModel = getString(R.string.defaultRecvModle);
                PersonalPreference.setRecvModle(this, defRecModel);
                recvModle.setValue(defRecModel);

                Log.i(TAG, "oldValue:" + oldValue + " defStopRecvValue:" + defStopRecvValue);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Schedules a daily RTC_WAKEUP CallAlarm at the given hour. Example: at 20:00 with time 7, the
     * hour is set to 31, which the lenient Calendar rolls to 07:00 the next day. canRun is true,
     * so CallAlarm starts the service without the three-minute check.
     */
    private void setIntervalAlarm(String type, int time, int code) {
        Calendar calendar = Calendar.getInstance();
        long alarmInterval = 24 * 60 * 60 * 1000;
        if (calendar.get(Calendar.HOUR_OF_DAY) >= time) {
            calendar.set(Calendar.HOUR_OF_DAY, time + 24);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, time);
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTime = calendar.getTimeInMillis(); // 开始时间

        Intent intent = new Intent(this, CallAlarm.class);
        intent.putExtra("type", type);
        intent.putExtra("setTime", String.valueOf(System.currentTimeMillis()));
        intent.putExtra("canRun", true);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so setting the alarm again updates it rather than adding another.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, alarmInterval,
            PendingIntent.getBroadcast(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Log.i(TAG, "SetStopRecAlarm finished_code:" + code + "  alarm hour:" + calendar.get(Calendar.HOUR_OF_DAY));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hands result_code back before the default back handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(result_code);
        }
        return super.onKeyDown(keyCode, event);
    }
}
