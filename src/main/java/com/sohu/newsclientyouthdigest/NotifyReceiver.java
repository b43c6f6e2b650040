/*
 * Handles notification clicks carrying the ACTION_NOTIFY_CLICK action. It opens NewsActivity if
 * the client is already open, or SplashActivity otherwise, and forwards the click's extras.
 */
package com.sohu.newsclientyouthdigest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.newsclientyouthdigest.util.PersonalPreference;

/**
 * 通知栏点击处理类
 */
public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.sohu.newsclientyouthdigest.ACTION_NOTIFY_CLICK".equals(action)) {
            startActivity(context, intent);
        }
    }

    private void startActivity(Context context, Intent intent) {
        boolean isStarted = PersonalPreference.getClientOpenFlag(context);
        System.out.println("isStarted:" + isStarted);
        Intent openIntent = null;
        // CLEAR_TOP together with SINGLE_TOP reuses a running NewsActivity and removes the
        // activities above it, instead of stacking a new copy.
        if (isStarted) {
            openIntent = new Intent(context, NewsActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            openIntent = new Intent(context, SplashActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }
        openIntent.putExtra("type", intent.getStringExtra("type"));
        // Copies every extra from the click, so the "type" put above is set again from the same
        // bundle.
        openIntent.putExtras(intent);
        context.startActivity(openIntent);
    }
}
