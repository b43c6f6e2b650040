/*
 * Passes each received broadcast to the observer given at construction by calling its
 * onDataChange, then writes a debug log line; the observer must be non-null or onReceive fails.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.newsclientyouthdigest.inter.ITableObserver;

public class PaperArrivedReceiver extends BroadcastReceiver
{
    private ITableObserver observer;
    public PaperArrivedReceiver(ITableObserver observer)
    {
        this.observer = observer; 
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        observer.onDataChange();
        ExpressLog.out("PaperArrivedReceiver", "!!!!onReceive!!!!");
    }
}
