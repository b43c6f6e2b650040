/*
 * Shows a full-screen splash with a rotating progress text while it decides whether the app may go
 * online, then hands off to the next screen. onCreate starts a Timer that posts TXT_SWITCHER every
 * 550 ms and schedules a cache-size sync. It then calls showNetConfirmDlg. That either posts
 * STARTSERVICE and NET_CFM_QUIT directly with delays, or shows a confirmation dialog whose confirm
 * button posts them. All steps run as messages on myHandler, so the timer thread only posts and
 * never touches views. isCanceled, set by the Back key, decides when NET_CFM_QUIT arrives whether
 * to launch the next activity or kill the process.
 */
package com.sohu.newsclientyouthdigest;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.NmsUtils;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.nui.HomeActivity2;
import com.sohu.newsclientyouthdigest.util.CountManager;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	
	static final String TAG = "SOHU_Activity";
	
	private TextView textView, textView1;
	/**
	 * Index of the next R.array.inProgress entry to show; it starts at 1, so the first tick shows
	 * the second entry.
	 */
	private int aniIndex = 1;
	/**
	 * onPause cancels this timer and sets it to null, and nothing recreates it, so the text stops
	 * switching for good once the activity is paused.
	 */
	private Timer timer = new Timer();
	/**
	 * Set only by the Back key and read only when NET_CFM_QUIT is handled; true means the process
	 * is killed instead of moving on.
	 */
	private boolean isCanceled = false;
	/**
	 * The what codes myHandler switches on; each value must stay distinct.
	 */
	private static final int NET_CFM_QUIT = 0;
	private static final int TXT_SWITCHER = 1;
	private static final int ALINE_CACHE = 2;
	private static final int STARTSERVICE = 3;
	private static final int PROGRESS_DISMISS = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, which is why it comes before the layout
		// is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		boolean isToNewsActivity = false;
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);		
		// Looks at up to five running tasks; a task whose base activity is NewsActivity gets a
		// bring-to-front start, and the splash then finishes.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(5);
		
		if(taskInfo != null && taskInfo.size() > 0){
			for(ActivityManager.RunningTaskInfo ti: taskInfo){
				if(NewsActivity.class.getName().equals(ti.baseActivity.getClassName())){
					Intent startMain = new Intent(this, NewsActivity.class);   
					startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startMain.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);   
					getApplication().startActivity(startMain);
					isToNewsActivity = true;
					break;
				}
			}
		}
		
		if(isToNewsActivity){
			finish();
			return;
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash2);

		NmsUtils.trace(TAG, "logger test for sohuNewsClient_v2.x_update");
		
		// initTextView must come before startTextSwitcher, because the timer's first run is
		// scheduled for now and its first tick writes to textView1.
		initTextView();
		startTextSwitcher();
		// 400 ms later, PROGRESS_DISMISS runs Utility2_1.syncLocalCacheSize on the main thread.
		myHandler.sendEmptyMessageDelayed(PROGRESS_DISMISS, 400);
		
		// Any exception from building or showing the dialog is only printed, so onCreate still
		// goes on to register with NewsApp.
		try{
			showNetConfirmDlg();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		NewsApp.getInstance().addActivity(this);
	}
	
	private void initTextView() {
		textView1 = (TextView)findViewById(R.id.txtProgress1); 

		textView = (TextView)findViewById(R.id.txtProgress); 
		}
	
	private void startTextSwitcher(){
		// schedule with a start Date and a period runs first at the current time and then every
		// 550 ms with fixed delay, on the Timer's own thread; that is why it only posts a message.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendMessage(myHandler.obtainMessage(TXT_SWITCHER));
			}
		}, new Date(System.currentTimeMillis()), 550);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, the
	 * main thread, so every case below may touch views.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// msg.obj is the intent the splash was launched with, passed in by showNetConfirmDlg
			// or the dialog buttons.
			case NET_CFM_QUIT:
				if(!isCanceled){
					Intent intent = new Intent(SplashActivity.this, HomeActivity2.class);
					boolean isNotifyOpen = false;
					intent.putExtra("pid", android.os.Process.myPid());
					if(msg.obj != null){
						Intent launchIntent = (Intent) msg.obj;
						boolean hasType = launchIntent.hasExtra("type");
						String type = "";
						// With a "type" extra, the launch intent's flags and extras are copied
						// over. Example: type "noti" targets NewsActivity and reports visit "2". A
						// launcher start without "type" targets HomeActivity2 with
						// CLEAR_TOP|SINGLE_TOP and reports "1".
						if(hasType){
							type = launchIntent.getStringExtra("type");
							if("noti".equals(type)){
								// Replacing the intent drops the "pid" extra that was put on the
								// HomeActivity2 intent.
								intent = new Intent(SplashActivity.this, NewsActivity.class);
								isNotifyOpen = true;
							}
							
							intent.putExtra("type", launchIntent.getStringExtra("type"));
							intent.setFlags(launchIntent.getFlags());
							intent.putExtras(launchIntent.getExtras());
						}else{
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						}
						
					}else{
					
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					}	
					if(isNotifyOpen){
						LogManager.getInstance(getApplicationContext()).upVisitClientInfo("2");
					}else{
						LogManager.getInstance(getApplicationContext()).upVisitClientInfo("1");
					}
					startActivity(intent);
					finish();
				}else{
					// Back was pressed before the delayed hand-off, so the whole process is killed
					// rather than just this activity finishing.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				break;
			case TXT_SWITCHER:
				// Shows the entry at aniIndex, then advances and wraps. Example with three
				// entries: ticks show indexes 1, 2, 0, 1.
				String[] arrayProgress = getResources().getStringArray(R.array.inProgress);
				int count = arrayProgress.length;
				textView1.setText(arrayProgress[aniIndex++]);
				if(aniIndex >= count){
					aniIndex = 0;
				}
				
				
				break;
				
			case ALINE_CACHE:
				// alineCache does its work on a new thread, so handling this message does not
				// block the UI.
				alineCache();
				break;
				
			case STARTSERVICE:
				startNewsService();
				break;
			case PROGRESS_DISMISS:
				Utility2_1.syncLocalCacheSize(SplashActivity.this);
				break;
			}
			
		}
	};
	
	/**
	 * Reads the cache list from the database and the cache location from preferences on a
	 * background thread. It closes the adapter before touching files, then passes both to
	 * FileUtil.checkDirectory. Any exception there is only printed.
	 */
	private void alineCache(){
		new Thread(new Runnable() {
			public void run() {
				NewsDbAdapter nda = new NewsDbAdapter(SplashActivity.this);
				PersonalPreference pPreference = PersonalPreference.getInstance(SplashActivity.this);;
				nda.open();
				ArrayList<String> cacheEntryList= nda.getCacheList();
				nda.close();
				String cachePath = pPreference.getCacheLocation();
				File cacheDirectory = new File(cachePath);
				
				try {
					FileUtil.checkDirectory(cacheDirectory, cacheEntryList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	
	/**
	 * Starts NewsService with type "startup" and isInitClient true, only when getIsInitClient is
	 * set. The start call is made from a new thread, and any exception is printed.
	 */
	private void startNewsService(){
		PersonalPreference pr = PersonalPreference.getInstance(getBaseContext());
		
		if(pr.getIsInitClient()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					try{
					Intent i = new Intent(getApplicationContext(), NewsService.class);
					i.putExtra("type", "startup");
					i.putExtra("isInitClient", true);				
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(i);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}
		
	
		
	}
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back only raises the flag; the delayed NET_CFM_QUIT stays queued. super still handles
		// the key.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			isCanceled = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// The null check is needed because timer is nulled here and onPause can run more than
		// once.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		NewsApp.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	private void showNetConfirmDlg(){
		// Channels starting with "6" always ask while the network is not activated, and otherwise
		// ask unless "not notify forever" is stored. Channels starting with "5" ask unless that
		// flag is stored. All other channels go straight on. The service start is posted 800 ms
		// ahead of the 1500 ms hand-off.
		if(NewsApp.loadChannel().startsWith("6")){
			if( !CountManager.getInstance(SplashActivity.this).isNetworkActived()){
				createNotifySixDlg();
			}else if(PersonalPreference.getInstance(SplashActivity.this).getNotNotifyForever()) {
				myHandler.sendEmptyMessageDelayed(STARTSERVICE, 800);
				myHandler.sendMessageDelayed(myHandler.obtainMessage(NET_CFM_QUIT, getIntent()), 1500);
			}else{
				createNotifySixDlg();
			}
		}else if( NewsApp.loadChannel().startsWith("5")){
			if(PersonalPreference.getInstance(SplashActivity.this).getNotNotifyForever()) {
				myHandler.sendEmptyMessageDelayed(STARTSERVICE, 800);
				myHandler.sendMessageDelayed(myHandler.obtainMessage(NET_CFM_QUIT, getIntent()), 1500);
			}else{
				createNotifyFiveDlg();
			}
			
		}else{
			myHandler.sendEmptyMessageDelayed(STARTSERVICE, 800);
			myHandler.sendMessageDelayed(myHandler.obtainMessage(NET_CFM_QUIT, getIntent()), 1500);
		}
		
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must pick quit, which kills the process, or
	 * confirm. Confirm stores "not notify forever" only if the box is checked, and always marks
	 * the network activated. It then posts the start at 300 ms and the hand-off at 400 ms.
	 */
	private void createNotifySixDlg() {
		LayoutInflater inflater = LayoutInflater.from(SplashActivity.this);
		final View view = inflater.inflate(R.layout.flowrate_notify, null);
		final CheckBox chxBox = (CheckBox) view.findViewById(R.id.chx_notNotify);
		
		new AlertDialog.Builder(SplashActivity.this)
		.setIcon(R.drawable.app_icon)
		.setTitle(R.string.notNotifyTitle)
		.setView(view)
		.setCancelable(false)
		.setNegativeButton(R.string.quitApp, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		})
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(chxBox.isChecked()){
					PersonalPreference.getInstance(SplashActivity.this).setNotNotifyForever(true);
				}
				CountManager.getInstance(SplashActivity.this).setNetworkActived(true);
				myHandler.sendEmptyMessageDelayed(STARTSERVICE, 300);
				myHandler.sendMessageDelayed(myHandler.obtainMessage(NET_CFM_QUIT, getIntent()), 400);
				
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Unlike the dialog above, confirm here stores "not notify forever" without asking, so later
	 * launches on this channel skip the dialog.
	 */
	private void createNotifyFiveDlg() {		
		new AlertDialog.Builder(SplashActivity.this)
		.setIcon(R.drawable.app_icon)
		.setTitle(R.string.notNotifyTitle)
		.setMessage(R.string.netConnConfirmMsgSix)
		.setCancelable(false)
		.setNegativeButton(R.string.quitApp, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		})
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PersonalPreference.getInstance(SplashActivity.this).setNotNotifyForever(true);
				myHandler.sendEmptyMessageDelayed(STARTSERVICE, 300);
				myHandler.sendMessageDelayed(myHandler.obtainMessage(NET_CFM_QUIT, getIntent()), 400);
				
				dialog.dismiss();
			}
		}).show();
	}
}
