/*
 * Keeps per-device activation and push state in the "CountManager" SharedPreferences and in
 * PersonalPreference, gated by the app's channel string. For channels starting with "5",
 * startActiveCounter schedules a repeating CountAlarm broadcast every 15 minutes. Each
 * updateCountTime call adds 15 minutes to a stored counter while a SIM is ready; once the counter
 * reaches its limit, the alarm is cancelled and the network-active flag is set. getUserId fetches
 * a user id on a background thread and stores it as the client id. Push permission is read from
 * PersonalPreference only for channels starting with "6"; other channels report push allowed.
 */
package com.sohu.newsclientyouthdigest.util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sohu.newsclientyouthdigest.CountAlarm;
import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.NewsApp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tracks network activation time, user id and push settings per channel
 */
public class CountManager {

    public static final String TYPE_NOTIFY = "activeNotify";
    public static final String TYPE_ACTIVED = "typeActived";
    public static final String CHANNEL_ACTIVED = "5";
    public static final String CHANNEL_SIX = "6";
    private static final String KEY_IS_ACTIVE = "isNetworkActived";
    private static final String KEY_PREVIOUS_ALARM = "previousAlarmTime";
    private static final String KEY_SEC_PREVIOUS_ALARM = "secPreviousAlarmTime";
    private static final String KEY_COUNT_PREF = "CountManager";
    private static final String KEY_TIME_COUNTER = "timeCounter";
    private static final String KEY_COUNT_FINISHED = "countFinished";
    private static final String KEY_SEC_COUNT_FINISHED = "secCountFinished";
    private static final String KEY_SEC_TIME_COUNTER = "secTimeCounter";
    public static final String KEY_ALARM_INTENT = "keyAlarmIntent";
    public static final int TYPE_COUNTER = 0;
    public static final int TYPE_NEXT_ALARM = 1;
    /**
     * Twelve hours in milliseconds (43200000); at 15 minutes per tick that is 48 counted ticks.
     */
    private static final long LIMIT_COUNT_HOURS = 12 * 60 * 60 * 1000;
    /**
     * Thirty minutes, used instead of twelve hours when the channel number starts with "6".
     */
    private static final long LIMIT_COUNT_HOURS_SIX = 30 * 60 * 1000;
    public static final int PUSH_DISP_TIMES = 5;
    /**
     * Interval between counter alarms, and also the amount added to the counter on each counted
     * tick.
     */
    private static final long DETECT_INTERVAL = 15 * 60 * 1000;
    private static final long DETECT_INTERVAL_SIX = 5 * 60 * 1000;
    private static final String TAG = "SOHU_CountManager";
    private static final long SEC_DETECT_INTERVAL = 60 * 1000;
    private static final long SE_NOTIFY_INTERVAL = 120 * 1000;

    private static final String KEY_LAST_CANCEL_TIME = "lastCancelTime";
    private static final int FIRST_NOTIFY_ID = 1019;
    private static final int SECOND_NOTIFY_ID = 1079;

    public static final int TYPE_NOTIFY_ENTER = 1;
    public static final int TYPE_SHOTCUT_ENTER = 0;

    /**
     * pushAllowd, pushWait and pushRefused are the values stored by setPushSwitcher and read back
     * by isPushOpened and getPushStatus.
     */
    public static final int pushAllowd = 0;//Allow Ads push
    public static final int pushWait = 1;//Wait to make decision
    public static final int pushRefused = 2;//refuse Ads push

    private SharedPreferences sharedPref;

    private static CountManager manager = null;// Singleton

    private AlertDialog alertDialog = null;// Notification dialog

    private Context context;

    private TelephonyManager telephony = null;

    private CountManager(Context context) {
        this.context = context;
        sharedPref = context.getSharedPreferences(KEY_COUNT_PREF, Context.MODE_PRIVATE);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The first caller's context is kept for the life of the process; contexts passed in later
     * calls are ignored.
     */
    public static CountManager getInstance(Context context) {
        if (manager == null) {
            manager = new CountManager(context);
        }
        return manager;
    }

    /**
     * Only channels starting with "5" fetch an id. The request runs on a new thread, so the caller
     * never waits for the network.
     */
    public void getUserId() {
        if (NewsApp.loadChannel().startsWith(CHANNEL_ACTIVED)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    exeGetUserId();
                }
            });
            thread.start();
        }
    }

    /**
     * Synchronized so that overlapping threads run one at a time; a later thread finds the id
     * already stored and does nothing. Up to five requests are made. After each failure it polls
     * connectivity every 200 ms for at most 120000 ms (two minutes). If every request fails,
     * sohuNews stays null and nothing is stored.
     */
    private synchronized void exeGetUserId() {
        if (!isUserIdOk()) {
            try {
                // The request URL is a string resource with the current time in milliseconds
                // appended as m101.
                String strPostUrl = context.getString(R.string.capture) + "m101=" + new Date().getTime();
                String sohuNews = null;
                String sCookie = PersonalPreference.getInstance(context).getSCookieVal();
                for (int sTime = 0; sTime < 5; sTime++) {
                    try {
                        sohuNews = ConnectionUtil.getMethod(strPostUrl, sCookie, context);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            long tmpWaitTime = System.currentTimeMillis() + 120000;
                            while (System.currentTimeMillis() < tmpWaitTime) {
                                if (ConnectionUtil.isConnected(context)){
                                    break;
                                }
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } catch (Exception errorWait) {
                            errorWait.printStackTrace();
                        }
                    }
                }
                setUserId(sohuNews);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i(TAG, "GetUserId exception:" + ex.getMessage());
            }
        }
    }

    /**
     * Set the use id from xml string
     *
     * @param sohuNews The string
     * @return true if successfully set the userid, false otherwise
     */
    private boolean setUserId(String sohuNews) {
        // A parse result of 0 is taken as success. Ids of "" or "0" are rejected, matching the
        // values isUserIdOk treats as missing.
        if (sohuNews != null && !"".equals(sohuNews)) {
            XMLParser parse = new XMLParser(sohuNews);
            int result = parse.newMessageParse();
            if (result == 0) {
                String userId = parse.getUid();
                if (!"".equals(userId) && !"0".equals(userId)) {
                    PersonalPreference.getInstance(context).setClientID(userId);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * If user id is obtained
     *
     * @return true if yes and false otherwise
     */
    private boolean isUserIdOk() {
        String clientId = PersonalPreference.getInstance(context).getClientID();
        if (clientId == null || "".equals(clientId) || "0".equals(clientId)) {
            return false;
        }
        return true;
    }

    /**
     * Compares the accumulated counter with 30 minutes for channels starting with "6" and with 12
     * hours otherwise. A missing counter reads as 0, so the line is not yet reached.
     */
    private boolean isUpTimeLine() {
        boolean upToLine = true;
        String channel = Utility.getChannelNum(context);
        if (channel.startsWith(CHANNEL_SIX)) {
            if (sharedPref.getLong(KEY_TIME_COUNTER, 0) < LIMIT_COUNT_HOURS_SIX) {
                upToLine = false;
            }
        } else {
            if (sharedPref.getLong(KEY_TIME_COUNTER, 0) < LIMIT_COUNT_HOURS) {
                upToLine = false;
            }
        }
        return upToLine;
    }

    //<editor-fold desc="alarm control">
    /**
     * start the network active counter
     */
    public void startActiveCounter() {
        String channel = NewsApp.loadChannel();
        if (!channel.startsWith(CHANNEL_ACTIVED)) return;
        // Once counting has finished, no alarm is scheduled again; the method only restores the
        // active flag if it was cleared.
        if (sharedPref.getBoolean(KEY_COUNT_FINISHED, false)) {
            if (!isNetworkActived()) {
                setNetworkActived(true);
            }
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarm = new Intent(context, CountAlarm.class);
            alarm.putExtra(KEY_ALARM_INTENT, TYPE_COUNTER);

            // The first firing is timed from the last recorded tick, so restarting the app keeps
            // the 15-minute spacing instead of waiting a full fresh interval.
            long triggerAtTime = getTriggerTime(KEY_PREVIOUS_ALARM, DETECT_INTERVAL);
            // The repeating alarm uses request code 1020; updateCountTime cancels it with the
            // same code and target, so the two must stay in step.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, DETECT_INTERVAL,
                    PendingIntent.getBroadcast(context, 1020, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }


    /**
     * update count after minutes
     */
    public void updateCountTime() {
        // Ticks without a ready SIM are not counted, and the previous-alarm time is then left
        // unchanged as well.
        if (isSimCardOk()) {
            long nowValue = sharedPref.getLong(KEY_TIME_COUNTER, 0);
            sharedPref.edit().putLong(KEY_TIME_COUNTER, nowValue + DETECT_INTERVAL).commit();
            sharedPref.edit().putLong(KEY_PREVIOUS_ALARM, System.currentTimeMillis()).commit();
            Log.i(TAG, "updateCountTime_nowValue:" + nowValue);
        }
        // Example: after 48 counted ticks the counter is 43200000 ms and reaches the 12-hour line.
        // The finished flag then stops startActiveCounter from scheduling again.
        if (isUpTimeLine()) {
            sharedPref.edit().putBoolean(KEY_COUNT_FINISHED, true).commit();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarm = new Intent(context, CountAlarm.class);
            // The cancel intent carries no extra, but PendingIntent matching ignores extras, so it
            // still matches the repeating alarm.
            alarmManager.cancel(PendingIntent.getBroadcast(context, 1020, alarm, PendingIntent.FLAG_CANCEL_CURRENT));
            setNetworkActived(true);
        }
    }

    /**
     * Returns when the next alarm should fire, given the time stored under preKey. Example with a
     * 15-minute interval: nothing stored gives now + 15 min and stores now; a tick 10 minutes ago
     * gives now + 5 min; a tick 20 minutes ago gives now + 15 min and stores now.
     */
    private long getTriggerTime(String preKey, long detectInterval) {
        long current = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.i(TAG, "current:" + sdf.format(new Date(current)));
        long triggerTime = current;
        long oldAlarm = sharedPref.getLong(preKey, 0);
        long elapsedTime = current - oldAlarm;
        if (oldAlarm == 0) {
            triggerTime += detectInterval;
            sharedPref.edit().putLong(preKey, current).commit();
        } else {
            long tmpTime = detectInterval - elapsedTime;
            // elapsedTime is negative when the stored time is in the future; tmpTime then exceeds
            // detectInterval, neither branch applies, and the alarm fires immediately.
            if (tmpTime >= 0 && tmpTime <= detectInterval) {
                triggerTime += tmpTime;
            } else if (tmpTime < 0) {
                triggerTime += detectInterval;
                sharedPref.edit().putLong(preKey, current).commit();
            }
        }
        return triggerTime;
    }
    //</editor-fold>

    /**
     * return the actived status
     *
     * @return true for actived, false otherwise
     */
    public boolean isNetworkActived() {
        // Channels not starting with "5" are always treated as active; for "5", the stored flag
        // defaults to false.
        String channel = Utility.getChannelNum(context);
        if (channel.startsWith(CHANNEL_ACTIVED)) {
            return sharedPref.getBoolean(KEY_IS_ACTIVE, false);
        }
        return true;
    }

    /**
     * set the actived status
     *
     * @param isActived true for actived and false otherwise
     */
    public void setNetworkActived(boolean isActived) {
        // Channel "6" writes the flag unconditionally, channel "5" writes it only with a ready
        // SIM, and any other channel leaves it untouched.
        if (NewsApp.loadChannel().startsWith(CHANNEL_SIX)) {
            sharedPref.edit().putBoolean(KEY_IS_ACTIVE, isActived).commit();
        } else if (NewsApp.loadChannel().startsWith(CHANNEL_ACTIVED)) {
            if (isSimCardOk()) {
                sharedPref.edit().putBoolean(KEY_IS_ACTIVE, isActived).commit();
            }
        }

    }

    /**
     * Whether push is allowed; only channel six reads the stored setting, others default to allowed
     *
     * @return true for push open, false otherwise
     */
    public boolean isPushOpened() {
        // Only pushAllowd counts as open; both pushWait and pushRefused make this return false.
        boolean toPush = true;
        if (NewsApp.loadChannel().startsWith(CHANNEL_SIX)) {
            int switcher = PersonalPreference.getInstance(context).getPushAllowed();
            if (switcher != pushAllowd) {
                toPush = false;
            }
        }
        return toPush;
    }

    public int getPushStatus() {
        int refuseStatus = pushAllowd;
        if (NewsApp.loadChannel().startsWith(CHANNEL_SIX)) {
            refuseStatus = PersonalPreference.getInstance(context).getPushAllowed();
        }
        return refuseStatus;
    }


    public void setPushSwitcher(int allowStatus) {
        PersonalPreference.getInstance(context).setPushAllowed(allowStatus);
    }


    /**
     * Puts the push flag into the given values.
     *
     * @param value
     * @param isPush
     */
    public void setPushValue(ContentValues value, int isPush) {
        value.put("isPush", isPush);
    }


    /**
     * Any exception from the telephony service is treated as no ready SIM.
     */
    private boolean isSimCardOk() {
        boolean isSimOk = false;
        try {
            int simState = telephony.getSimState();
            if (simState == TelephonyManager.SIM_STATE_READY) {
                isSimOk = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSimOk;
    }

    /**
     * Keeps the most recent signal strength, in asu units, from the legacy callback; getLastAsu
     * returns 0 until the first callback arrives. getListener creates one shared instance lazily.
     */
    private static class MyPhoneStateListener extends PhoneStateListener {
        private int asuValue = 0;
        private static MyPhoneStateListener listener = null;

        public static MyPhoneStateListener getListener() {
            if (null == listener) {
                listener = new MyPhoneStateListener();
            }
            return listener;
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            asuValue = asu;
            Log.d("bruce:", ">>>StrengthChanged_asu>>>:" + asu);
            super.onSignalStrengthChanged(asu);
        }

        public int getLastAsu() {
            return asuValue;
        }
    }

}
