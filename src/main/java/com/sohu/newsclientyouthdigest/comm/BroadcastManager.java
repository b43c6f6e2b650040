/*
 * Receiver that logs every incoming action. Only ACTION_CLEAR_ALL_NOTIFY does anything more: it
 * resets the notification data through PaperNotiManager.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播处理 类名：BroadcastManager
 * 
 */
public class BroadcastManager extends BroadcastReceiver {
	
	static final String TAG = "BroadcastManager";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		ExpressLog.out(TAG, "action:" + action);
		
		if (Constants2_1.ACTION_CLEAR_ALL_NOTIFY.equals(action)) {
			PaperNotiManager.resetNotifyData(context);
		}
		
		
	}
}
