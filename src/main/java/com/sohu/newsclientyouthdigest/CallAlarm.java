/*
 * Forwards an alarm broadcast to NewsService, copying its "type" extra, and decides whether to
 * start the service now. Alarms flagged canRun always start it. Others start it only when no
 * setTime is given or at least three minutes have passed since setTime.
 */
package com.sohu.newsclientyouthdigest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 包含一些Alarm到时间时应该做的动作
 */
public class CallAlarm extends BroadcastReceiver {
    private static final String TAG = "SOHU_Alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        Intent i = new Intent(context, NewsService.class);
        if (type != null) {
            i.putExtra("type", type);
        }
        Log.i(TAG, "CallAlarm_onReceive_type:" + type);
        // Example: a setTime of "1000000" runs only once the clock reaches 1180000 ms (1000000 +
        // 180000). A missing setTime always runs.
        String setTime = intent.getStringExtra("setTime");
        boolean canRun = intent.getBooleanExtra("canRun", false);
        if (canRun) { // 允许立即运行，直接运行
            Log.i(TAG, "Alarm is called : " + type);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startService(i);
        } else if (setTime == null || (Long.valueOf(setTime) + 1000 * 60 * 3 <= System.currentTimeMillis())) {
            // 不是立即运行且超过3分钟时间，也要运行。
            Log.i(TAG, "Alarm is called : " + type);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startService(i);
        } // 不是立即运行，又在3分钟以内不运行
    }
}
