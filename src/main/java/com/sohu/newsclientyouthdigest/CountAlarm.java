/*
 * Dispatches count alarms by the int extra "keyAlarmIntent". Value 0 calls
 * CountManager.updateCountTime on the application context; a missing extra or any other value
 * does nothing.
 */
package com.sohu.newsclientyouthdigest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.util.CountManager;

/**
 * 包含一些Alarm到时间时应该做的动作
 */
public class CountAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra("keyAlarmIntent", -1);
        ExpressLog.out("CountAlarm", "CountAlarm_type = " + type);
        // -1 is the getIntExtra default, returned when the extra is absent.
        if (type != -1) {
            switch (type) {
                case 0:
                    CountManager.getInstance(context.getApplicationContext()).updateCountTime();
                    break;
                default:
                	break;
            }
        }
    }
}
