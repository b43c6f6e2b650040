/*
 * Writes log records either to logcat or to files, stamping file records with the local time from
 * currentTimeString. The static context set by initLogger is shared by all instances and is needed
 * only by trace2.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class NmsLogger {

    private static Context context;

    /**
     * Must run before trace2, which uses the stored context to open its file; the other methods do
     * not need it.
     */
    public static void initLogger(Context context) {
        NmsLogger.context = context;
    }

    /**
     * Ignores the file and sends the text to logcat under the NmsLogger tag.
     */
    public void trace(File f, String data) throws IOException {
        Log.i("NmsLogger", data);
    }

    public synchronized void trace2(File f, byte[] data) {
        BufferedOutputStream bs = null;
        try {
            // Only the file's name is used, so the file sits in the app's private files directory,
            // and MODE_PRIVATE replaces its contents on each call.
            FileOutputStream fs = context.openFileOutput(f.getName(),
                Context.MODE_PRIVATE);
            bs = new BufferedOutputStream(fs);
            // Each record is the timestamp (which already ends in a newline), a tab, the data,
            // then CRLF.
            bs.write(currentTimeString().getBytes());
            bs.write("\t".getBytes());
            bs.write(data);
            bs.write("\r\n".getBytes());
            bs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bs != null) {
                try {
                    bs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void trace(File f, byte[] data) throws IOException {
        BufferedOutputStream bs = null;
        try {
            // Uses the full path and overwrites the file; unlike trace2, nothing separates the
            // timestamp from the data, and an IOException from close reaches the caller.
            bs = new BufferedOutputStream(new FileOutputStream(f));
            bs.write(currentTimeString().getBytes());
            bs.write(data);
            bs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bs != null) {
                bs.close();
            }
        }
    }

    public String currentTimeString() {
        StringBuffer date = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(new Date(System.currentTimeMillis()));

        date.append(cal.get(Calendar.YEAR));
        date.append('-');
        // Calendar months are zero-based, so January's 0 becomes 1; no field is zero-padded, so
        // 9:05:03 is written as 9:5:3.
        date.append(cal.get(Calendar.MONTH) + 1);
        date.append('-');
        date.append(cal.get(Calendar.DAY_OF_MONTH));
        date.append(' ');
        date.append(cal.get(Calendar.HOUR_OF_DAY));
        date.append(':');
        date.append(cal.get(Calendar.MINUTE));
        date.append(':');
        date.append(cal.get(Calendar.SECOND));
        date.append("\n");

        return date.toString();
    }

}
