/*
 * Handles any broadcast it receives. If CountManager reports the network not activated or push not
 * opened, it kills its own process. Otherwise it asks for the user id when a connection exists,
 * starts the active counter and starts NewsService with type "startup boot". Finally it logs
 * option "13".
 */
package com.sohu.newsclientyouthdigest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.CountManager;
import com.sohu.newsclientyouthdigest.util.LogManager;

public class SystemStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if( !CountManager.getInstance(context).isNetworkActived()
				||!CountManager.getInstance(context).isPushOpened()){
			
			Log.d("SystemStateReceiver","SystemStateReceiver is killed!!");
			android.os.Process.killProcess(android.os.Process.myPid());
		}else{
			
			if(ConnectionUtil.isConnected(context)){
				// The returned id is not used here; the call is made only when ConnectionUtil
				// reports a connection.
				CountManager.getInstance(context.getApplicationContext()).getUserId();
			}
			
			CountManager.getInstance(context.getApplicationContext()).startActiveCounter();
			Intent i = new Intent(context, NewsService.class);
			i.putExtra("type", "startup boot");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(i);
			LogManager.getInstance(context.getApplicationContext()).writeLogInfo("options", "13");
		}
	}
}
