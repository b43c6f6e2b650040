/*
 * Downloads an update APK whose URL, size and type come from PersonalPreference, and then asks the
 * user to install it through a dialog. run() or startDownload() calls beginDownload(), which
 * checks the URL and calls download(). download() retries, resumes a partial file with an HTTP
 * Range request and writes it with a RandomAccessFile. On success a message goes to notifyHandler
 * on the main looper, which shows the optional or forced prompt (whetherNotify) or the manual
 * install dialog. The saved APK path and the prompt's cancel time live in the private
 * "updateManager" SharedPreferences, and the download stream fields are instance state reused
 * across retries.
 */
package com.sohu.newsclientyouthdigest.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;

public class UpdateManager implements Runnable{
	//summary: update manager
	private static final String TAG = "UpdateManager";
	public static final String ACTION_INSTALL_APK = "android.sohu.action.INSTALL_NEW_APK";
	public static final String KEY_EXTRA_PATH = "apkPath";
	public static final int NOTIFY_UPDATE_ID = 20101101;
	public static final String KEY_UPDATE_PREF = "updateManager";
	public static final String KEY_CANCEL_TIME = "cancelTime";
	public static final String KEY_LAST_VERSION = "lastVersion";
	public static final String KEY_APK_PATH = "apkPath";
	/**
	 * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
	 */
	public static long mInterval = 3L * 24L * 60L * 60L * 1000L;
	/**
	 * Number of attempts made by the outer retry loop in download().
	 */
	private final int repeat = 10;
	/**
	 * 8 × 8 × 64 × 1024 = 4,194,304 bytes (4 MiB); checkFree() only logs an error below this and
	 * never stops the download.
	 */
	private long limit = 8L * 8L * 64L * 1024L;
	
	private static PersonalPreference pPreference;
	private Context context;
	private AlertDialog alertDialog = null;
	
	private SharedPreferences sharedPref;
	private static UpdateManager manager = null;
	
	private LogManager logManager;
	
	/**
	 * Compared with pPreference.getUpdateType(): FORCE always gets a dialog without a later
	 * button, OPTION gets one with a later button subject to the cancel time, and IMPORTANT never
	 * passes whetherNotify().
	 */
	public static class updateType {
		public static final int TYPE_OPTION = 1;
		public static final int TYPE_IMPORTANT = 2;
		public static final int TYPE_FORCE = 3;
	}

	/**
	 * Private, so instances come only from getInstance(); the update prefs and the log manager are
	 * bound once here.
	 */
	private UpdateManager(Context ctx) {
		context = ctx;
		pPreference = PersonalPreference.getInstance(context);
		sharedPref = ctx.getSharedPreferences(KEY_UPDATE_PREF, Context.MODE_PRIVATE);
		logManager = LogManager.getInstance(ctx.getApplicationContext());
	}

	/**
	 * Lazily creates the single instance; the ctx given on later calls is ignored, so the first
	 * caller's context is used for all dialogs.
	 */
	public static UpdateManager getInstance(Context ctx) {
		return manager == null ? manager = new UpdateManager(ctx) : manager;
	}
	
	/**
	 * Returns true when download() returns without throwing; any exception is logged and turned
	 * into false.
	 */
	private boolean beginDownload() {
		boolean succeeded = false;
		String sUrl = pPreference.getUpdateUrl();
		Log.i(TAG,"UpdateManager_beginDownload sUrl:" + sUrl);
		Log.i(TAG,"UpdateManager_beginDownload type:" + pPreference.getUpdateType());
		Log.i(TAG,"UpdateManager_beginDownload version:" + pPreference.getVersion());
		
		if (sUrl != null && sUrl.contains("http://")) {
			int indexA = sUrl.lastIndexOf("/") + 1;
			int indexB = sUrl.toLowerCase().indexOf(".apk");
			// indexA is 0 only when lastIndexOf returned -1, that is, when there is no slash.
			if (indexA != 0 && indexB != -1) {
				String fName = sUrl.substring(indexA);
				Log.i(TAG,"UpdateManager_beginDownload fName:" + fName);
				try {
					download(fName,sUrl);
					succeeded = true;
				} catch (Exception e) {
					logManager.writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_NETWORK_ERR, e.getMessage());
					e.printStackTrace();
					Log.i(TAG,"UpdateManager_beginDownload exception:" + e.getMessage());
				}
			}
		}
		return succeeded;
	}
	
	/**
	 * These download fields are shared by every retry in download() and closed in both the success
	 * and failure paths.
	 */
	private RandomAccessFile savefile;
	private DataInputStream fileStream;
	private HttpURLConnection connection;
	private long totalSize = 0;
	/**
	 * Content-Length of the latest response, which is -1 when the server gives none.
	 */
	private long downsize = -1;
	private long downloaded = 0;// size downloaded so far
	private static int BUFFER_SIZE = 8192;
	
	//summary: download the apk, resuming a partial file, first check storageSpace
	private void download(String fName,String uri) throws Exception {
		// The file is named after the last URL segment, so a partial file from an earlier run with
		// the same URL is found again and resumed.
		File apkFile = new File(getApkLocation() + "/" + fName);
		Log.i(TAG,"UpdateManager_download apkFile:" + apkFile.getAbsolutePath());
		Log.i(TAG,"UpdateManager_download apkFile.exists():" + apkFile.exists());
		Log.i(TAG,"UpdateManager_download metaPref.getString():" + sharedPref.getString(KEY_APK_PATH, null));
		Log.i(TAG,"UpdateManager_beginDownload size:" + pPreference.getApkSize());
		URL downUrl ;
		// A file that already has the advertised size is taken as complete; its path is stored
		// only if none is saved yet.
		if(apkFile.exists() && apkFile.length() == pPreference.getApkSize()) {
			//apk already complete, no need to download again
			if (sharedPref.getString(KEY_APK_PATH, null) == null)
				sharedPref.edit().putString(KEY_APK_PATH, apkFile.getAbsolutePath()).commit();
			Log.i(TAG,"File exists and size is correct,return directly!");
		} else {
			boolean isCmWap = Utility.isCmwapNet(context);
			if (isCmWap) {
				downUrl = new URL(ConnectionUtil.getCmwapConnUrl2(uri, context));
			} else {
				downUrl = new URL(uri);
			}
			// Free space is read once before the loop and checked later against six times the
			// expected size.
			long freeStorage = checkFree();
			int times = 0;
			Log.i(TAG,"UpdateManager_download after check free memory!!!");
			for(int j=0;j<repeat;j++) {	
				times++;
				try
				{
					// Polls connectivity each second for up to 50 seconds, logging each failure,
					// and then goes on even if the network never came up.
					for(int k=0;k<50;k++) {		
						if(ConnectionUtil.isConnected(context)) {
							Thread.sleep(1*1000);
							break;
						} else {
							LogManager.getInstance(context.getApplicationContext()).writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_NETWORK_ERR, "Network is not available when download update package!");
							Thread.sleep(1*1000);
						}
					}
					// From the second attempt on, waits an extra 5 seconds before reconnecting.
					if(times>1) {//atfer first times downloaded failed,sleep 5 seconds
						try{Thread.sleep(5*1000);}catch(Exception e){}
					}
					Log.i(TAG,"UpdateManager before connecting!!!!!!!!!!!!!!!!");
					// Fresh start: plain GET, and the expected size is taken from Content-Length
					// (which may be -1).
					if(!apkFile.exists()) {
						apkFile.createNewFile();
						
						downloaded = 0;
						
						if (isCmWap) {
							connection = (HttpURLConnection) downUrl.openConnection();
							ConnectionUtil.setCmwapRequestHost2(uri, connection, context);
						} else {
							Proxy proxy = ConnectionUtil.getUrlProxy(context);
							if (proxy == null)
								connection = (HttpURLConnection) downUrl.openConnection();
							else
								connection = (HttpURLConnection) downUrl.openConnection(proxy);
						}
						
						connection.setConnectTimeout(30*1000);
						connection.setReadTimeout(30*1000);
						connection.connect();
						
						totalSize = connection.getContentLength();
						downsize = totalSize;
						
						Log.i(TAG,"!!!!apkFile not exists!!!!!!!" + totalSize);
					} else {
						
						// Resume: the expected size comes from preferences and the bytes on disk
						// become the offset, so a 300,000-byte file sends "bytes=300000-".
						totalSize = pPreference.getApkSize();

						downloaded = apkFile.length();
						
						Log.i(TAG,"****totalSize = " + totalSize + " downloaded = " + downloaded);
						
						if (isCmWap) {
							connection = (HttpURLConnection) downUrl.openConnection();
							ConnectionUtil.setCmwapRequestHost2(uri, connection, context);
						} else {
							Proxy proxy = ConnectionUtil.getUrlProxy(context);
							if (proxy == null)
								connection = (HttpURLConnection) downUrl.openConnection();
							else
								connection = (HttpURLConnection) downUrl.openConnection(proxy);
						}
						
						connection.setRequestProperty("Range", "bytes="+ downloaded + "-");
						connection.setConnectTimeout(20*1000);
						connection.setReadTimeout(20*1000);
						connection.connect();
						downsize = connection.getContentLength();
						// A 200 answer to a Range request means the whole body follows, so writing
						// restarts at offset 0.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {//Range ignored, the whole file comes again
							downloaded = 0;
						}
						// When starting from zero, this response's length is the full file size.
						if (downloaded == 0) {
							totalSize = downsize;
						}
					}
					
					try {
						// "rw" keeps the existing bytes; the seek makes new data follow what is
						// already on disk.
						savefile = new RandomAccessFile(apkFile, "rw");//resume after what has been downloaded
						if (downloaded > 0) {
							savefile.seek(downloaded);
						}
					} catch (IOException e) {
						throw e;
					}
					
					// Needs free space of at least six times the file size, so a 5 MB APK needs 30
					// MB free; the throw goes to the catch below, which deletes the file.
					if(freeStorage < 6L * totalSize) 
						throw new Exception("Not enough storage size!");
					if(!(connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL))
						throw new Exception("Download exception! code = " + connection.getResponseCode());
					
					fileStream = new DataInputStream(new BufferedInputStream(connection.getInputStream()));//to read
					
					int testRound = 0;
					Log.i(TAG,"downsize ====" + downsize);
					while(totalSize != downloaded) {
						testRound ++;
						byte[] filebyte;
						int readLen;
						// Reads a full buffer when more than 8192 bytes remain or the size is
						// unknown, otherwise exactly the remainder: total 20,000 with 16,384 done
						// reads 3,616.
						if ((totalSize - downloaded) > BUFFER_SIZE || totalSize < 0) {
							filebyte = new byte[BUFFER_SIZE];
							readLen = BUFFER_SIZE;
						} else {
							filebyte = new byte[(int) (totalSize - downloaded)];
							readLen = (int)(totalSize - downloaded);
						}
						readLen = fileStream.read(filebyte, 0, readLen);
						// With no known length, end of stream ends the file, and the count so far
						// becomes the total.
						if (readLen < 0 && totalSize < 0) {//no length given, the file ends with the stream
							totalSize = downloaded;
							break;
						}
						savefile.write(filebyte, 0, readLen);
						downloaded += readLen;
					}
					if(savefile != null) 
						savefile.close();
					if(fileStream != null)
						fileStream.close();	
					
					Log.i(TAG,"Down load finished,apk path = " + apkFile.getAbsolutePath());
					
					// Only a file whose length equals the expected total counts as finished;
					// otherwise the outer loop makes another attempt.
					if(totalSize == apkFile.length()) {
						sharedPref.edit().putString(KEY_APK_PATH, apkFile.getAbsolutePath()).commit();
						// Files in internal app storage get mode 4755 through a shell chmod.
						if (apkFile.getAbsolutePath().startsWith("/data/data/")) {
							try {
								Runtime.getRuntime().exec("chmod 4755 " + apkFile.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						

						// A cancel time of 0 makes whetherNotify() treat the new package as never
						// postponed.
						saveCancelTime(0);
						return;
					}
				}
				catch(Exception e) {
					// Stays -1 when getResponseCode() itself throws.
					int code = -1;//no answer when the connection never opened
					try {
						code = connection.getResponseCode();
					} catch (Exception ce) {
						ce.printStackTrace();
					}
					// A storage shortfall deletes the partial file and ends all retries at once.
					if(freeStorage < 6L * totalSize) {
						if(apkFile != null) {
							apkFile.delete();
						}
						throw new Exception("Not enough storage size!");
					} else if(!(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL))
					{
						// A 404 ends the retries and keeps the partial file.
						if(code == HttpURLConnection.HTTP_NOT_FOUND)
							throw new Exception("connection.getResponseCode() = " + HttpURLConnection.HTTP_NOT_FOUND + " ");
					}
					// On the last attempt or a 416 (the range lies past the end of the resource),
					// the partial file is deleted and the download fails.
					if(times >= repeat || code == 416)//retries used up or range not satisfiable
					{ 
		    			if(apkFile != null) 
		    				apkFile.delete();
		    			
						if(savefile != null) 
							savefile.close();
						if(fileStream != null)
							fileStream.close();	
						
						throw new Exception("Continue download failed");
					} else {
		    			
						// Any other failure closes the streams and lets the loop try again,
						// resuming from the bytes on disk.
						if(savefile != null) 
							savefile.close();
						if(fileStream != null)
							fileStream.close();	
						
		    			// This exception comes from the array allocation when more is on disk than
		    			// expected (6,000 bytes against 5,000 asks for new byte[-1000]), so the
		    			// file is deleted and the next attempt starts fresh.
		    			if(e.getClass().getName().equals("java.lang.NegativeArraySizeException")) {
			    			if(apkFile != null) 	
			    				apkFile.delete();	    				
		    			}
		    			logManager.writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_OTHER_ERR, "Download update package exception:" + e.getMessage());
	    				Log.i(TAG,"Down continue,exception:" + e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Measures internal free memory when the APK directory is under /data and SD card space
	 * otherwise; it logs below limit and returns the value either way.
	 */
	private long checkFree() {
		long freeSpace ;
		if (getApkLocation().startsWith("/data")) {
			freeSpace = FileUtil.getFreeMemory();
			if(freeSpace < limit) {			
				logManager.writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_NO_SPACE, "Not enough memory when download update package!");
			}
		} else {
			freeSpace = FileUtil.getFreeSD();
			if(freeSpace < limit) {			
				logManager.writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_NO_SPACE, "Not enough space on sdcard when download update package!");
			}
		}
		return freeSpace;
	}

	/**
	 * Bound to the main looper so the dialogs are built on the UI thread even when the download
	 * ran on a worker thread. Message 0 shows the prompt, 1 stores the path in msg.obj, and 2
	 * shows the manual install dialog.
	 */
	Looper looper = Looper.getMainLooper();
	Handler notifyHandler = new Handler(looper) {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"handleMessage msg.what:"+ msg.what);
			switch (msg.what) {
			case 0:
				whetherNotify();
				break;
			case 1:
				sharedPref.edit().putString(KEY_APK_PATH, (String)msg.obj).commit();
				Log.i(TAG,"handleMessage apkPath:" + pPreference.getApkPath());
				break;
			case 2:
				showManualUpDlg();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runnable entry point for a background thread: waits a second, downloads, and queues the
	 * prompt only when beginDownload() succeeds.
	 */
	public void run() {
		try {
			Thread.sleep(1*1000);
			Log.i(TAG,"Run pPreference.getUpdateType() == " + pPreference.getUpdateType() + " sharedPref.getLong(KEY_CANCEL_TIME, 0) = " + sharedPref.getLong(KEY_CANCEL_TIME, 0));
			if(beginDownload())
				notifyHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			Log.i(TAG,"Run exception:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 1 when the prompt was queued, 2 when the manual dialog was queued, 0 when neither
	 * was asked for or an exception escaped, and -1 when the download failed; the download runs on
	 * the calling thread.
	 */
	public synchronized int startDownload(boolean isNotify,boolean isManual) {
		int result = 2;
		try {
			Log.i(TAG,"startDownload pPreference.getUpdateType() == " + pPreference.getUpdateType() + " sharedPref.getLong(KEY_CANCEL_TIME, 0) = " + sharedPref.getLong(KEY_CANCEL_TIME, 0));
			if(beginDownload()) {
				Log.i(TAG,"Notifing!!!!!!!!!!!!!!isNotify:"+ isNotify);			
				if(isNotify) {
					Log.i(TAG,"Notifing!!!!!!!!!!!!!!");
					notifyHandler.sendEmptyMessage(0);
					result = 1;
				} else {
					if (isManual)
						notifyHandler.sendEmptyMessage(2);
					else
						result = 0;
				}
			} else {
				result = -1;
			}
		} catch (Exception e) {
			Log.i(TAG,"Run exception:" + e.getMessage());
			e.printStackTrace();
			result = 0;
		}
		return result;
	}
	
 	/**
 	 * Posts the not-enough-space toast to the main looper, so it can be called from the download
 	 * thread.
 	 */
 	private void postToastNotify() {
		Handler handler=new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, context.getString(R.string.notEnoughSpace), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * The APK path is read when the dialog is built; Confirm installs through Utility only if that
	 * file still exists.
	 */
	private void showManualUpDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.upNotifyTitle).setIcon(R.drawable.app_icon);
		builder.setMessage(context.getString(R.string.installApp));
		final String apkPath = sharedPref.getString(KEY_APK_PATH, null);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (apkPath != null) {
								File file = new File(apkPath);
								if (file.exists()) {
									Utility.installApk(context, apkPath);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		try {
			builder.create().show();
		} catch (Exception e) {
			Log.i(TAG, "Try to show manual update dialog, but exception happened!");
		}
	}
	
	/**
	 * FORCE always shows the dialog. OPTION shows it when cancelTime is 0, or when it is positive
	 * and the start of the day after the cancel has passed, and never when it is -1.
	 */
	private void whetherNotify() {
		boolean hasShow = false;
		int type = pPreference.getUpdateType();
		long cancelTime = sharedPref.getLong(KEY_CANCEL_TIME, 0);
		if(type == updateType.TYPE_FORCE) {
			hasShow = true;
		} else {
			if(type == updateType.TYPE_OPTION) {
				if(cancelTime != -1) {
					Log.i(TAG,"handleMessage cancelTime:" + cancelTime);
					// Cancelling at 15:30 on one day lets the prompt reappear from 00:00 of the
					// next day.
					if(cancelTime > 0 ) {//has earlier cancel
						long[] region = getNextTime(cancelTime);
						if(region[0] < System.currentTimeMillis()) {
							Log.i(TAG,"handleMessage region[0]:" + region[0] + " cancelTime:" + cancelTime);
							hasShow = true;
						}
					}	
					else {
						if(cancelTime == 0) {//never cancel
							hasShow = true;
						}
					}
				}
			}
		}
		if(hasShow)
			createNotifyDlg(type,pPreference.getUpgradeInfo(),sharedPref.getString(KEY_APK_PATH, null));
	}
	
	private void installApk(Context context,String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			intent.putExtra(Intent.EXTRA_UID, context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).applicationInfo.uid);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		intent.setDataAndType(Uri.parse("file://" + apkPath),
				context.getString(R.string.dataType));
		context.startActivity(intent);
	}
	
	/**
	 * Replaces any dialog already held with a new one that cannot be dismissed by Back. "Update
	 * now" installs if the file exists, and only OPTION adds a "later" button.
	 */
	private void createNotifyDlg(int type,String msg,final String apkPath) {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.upNotifyTitle).setIcon(R.drawable.app_icon);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.updateImmediate,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(apkPath);
						if (file.exists())
							installApk(context, apkPath);
					}
				});
		switch (type) {
		case updateType.TYPE_OPTION:
			builder.setNegativeButton(R.string.updateLater,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The first "later" stores the current time, which postpones the
							// prompt to the next day; a second "later" stores -1, which stops
							// OPTION prompts until a finished download resets it to 0.
							if(sharedPref.getLong(KEY_CANCEL_TIME, 0) == 0) {
								saveCancelTime(System.currentTimeMillis());
								Log.i(TAG,"createNotifyDlg_setCancelTime:" + sharedPref.getLong(KEY_CANCEL_TIME,0));
								dialog.dismiss();
							} else {
								saveCancelTime(-1);
								dialog.dismiss();
							}
						}
					});
			break;
		}

		try {
			builder.setCancelable(false);
			if (alertDialog == null || !alertDialog.isShowing()) {
				alertDialog = builder.create();
				alertDialog.show();
			}
		} catch (Exception e) {
			Log.i(TAG, "Try to show notify dialog,but exception happened!");
		}
	}
	
	/**
	 * Safe to call when no dialog exists; it also drops the reference so the next prompt builds a
	 * fresh dialog.
	 */
	public void dismissDlg() {
		if (alertDialog != null) {
			if (alertDialog.isShowing())
				alertDialog.dismiss();
			alertDialog = null;
		}
	}
	
	/**
	 * Adds 24 hours and then clamps to that day's 00:00:00.000 and 23:59:59.999 in the default
	 * time zone; whetherNotify() uses only the start value.
	 */
	private long[] getNextTime(long current) {
		// return start and end time of the next day
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(current + (1L * 24L * 60L * 60L * 1000L));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long sNextDay = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		long eNextDay = calendar.getTimeInMillis();
		return new long[] { sNextDay, eNextDay };
	}
	
	@SuppressWarnings("unused")
	private void showNotification(String apkPath) {
		try {
			String notifyTitle = context.getString(R.string.upNotifyTitle);
			NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.app_icon,
					notifyTitle,System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = 0xFFFF0000;
			notification.ledOffMS = 200;
			notification.ledOnMS = 500;
			Intent intent = new Intent(ACTION_INSTALL_APK);
			intent.putExtra(KEY_EXTRA_PATH, apkPath);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, notifyTitle,pPreference.getUpgradeInfo(), contentIntent);
			notiManager.notify(NOTIFY_UPDATE_ID, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private String getCacheLocation() {
		String cacheP = pPreference.metaPref.getString("ApkCacheLocation", null);
		if (cacheP == null)
			cacheP = getApkLocation();
		return cacheP;
	}
	
	/**
	 * Uses a directory under "/sdcard" built from resource strings when FileUtil reports an SD
	 * card, otherwise the app's files dir; mkdir() creates only the last level of the path.
	 */
	private String getApkLocation() {
		String cachePath = null;
		File file;
		if (FileUtil.isSDCard()) {
			String rootPath = "/sdcard";
			cachePath = rootPath + "/" +context.getString(R.string.CachePath) + context.getString(R.string.CachePathApk);
		} else {
			file = context.getFilesDir();
			cachePath = file.getAbsolutePath();
		}
		file = new File(cachePath);
		if (!file.exists())
			file.mkdir();
		return cachePath;
	}
	
	/**
	 * Stored values: 0 means never postponed, a positive value is the millisecond time of the
	 * first "later", and -1 means stop asking.
	 */
	private void saveCancelTime(long value) {
		sharedPref.edit().putLong(KEY_CANCEL_TIME, value).commit();
	}
	
}
