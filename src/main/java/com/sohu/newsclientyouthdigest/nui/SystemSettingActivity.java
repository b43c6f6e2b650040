/*
 * Presents the app's settings screen and keeps each row's state in preferences. Ring, receive-mode
 * and stop-receive choices are written straight to PersonalPreference or to the "SOHU_Info"
 * SharedPreferences as soon as the user picks them. Cache clearing runs on a worker thread that
 * deletes cache directories, database rows and notifications, then tells the UI-thread mHandler to
 * update the size label. The two list dialogs share the dialog field so their row listeners can
 * close whichever list is open. The back key returns result_code, which becomes -1 once a cache
 * clear has wiped the files and database rows, so the caller can tell that cached data was wiped.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.NewsService;
import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.StatisticActivity;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.PaperNotiManager;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.util.Constants;
import com.sohu.newsclientyouthdigest.util.CountManager;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.Utility;
import com.sohu.newsclientyouthdigest.weibo.WeiboAccountActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every row is wired in initLayout, so a new row needs its view lookup and listener added there
 * after setContentView has run.
 */
public class SystemSettingActivity extends Activity {
	
	/**
	 * Holds an int number of days in "SOHU_Info"; defStopRecvValue means receiving is not paused.
	 */
	public static final String KEY_STOP_RECV_DAYS = "stopRecvDays";
	/**
	 * Holds a long that is defStopRecvValue when receiving, the stopRecvPaper resource value for a
	 * permanent stop, or an epoch-millisecond time at which receiving resumes.
	 */
	public static final String KEY_RE_RECEIVE_TIME = "re_receiveTime";
	/**
	 * Sent as the "type" extra when fetchPaper starts NewsService.
	 */
	public static final String TYPE_REOPEN_RECV = "reOpenPaperRecv";
	
	/**
	 * Static and reassigned in every onCreate from R.string.defaultRecvValue, so it is only
	 * meaningful after this activity has been created once.
	 */
	public static int defStopRecvValue = 0;
	private LinearLayout accountBind = null;
	private LinearLayout pushsetting = null;
	private RelativeLayout ringSetting = null;
	private LinearLayout gprsStatistic = null;
	private LinearLayout recvModle = null;
	private LinearLayout stopReceive = null;
	private LinearLayout clearCache = null; 
	private TextView cacheSize = null;
	private CheckBox chxRingSetting = null;
	/**
	 * Stays 0 unless a cache clear completes; it is written from the worker thread and read when
	 * the back key is pressed.
	 */
	private int result_code = 0;
	/**
	 * Set to the most recently created list dialog; the row listeners dismiss this field, not the
	 * dialog that held the row.
	 */
	private Dialog dialog = null;
	private TextView pushSettingTitle = null;
	/**
	 * Progress dialog shown during a cache clear and dismissed by mHandler's message 0.
	 */
	ProgressDialog mDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.systemsetting);
		
		// A non-numeric resource falls back to 0 so the comparisons in calcRecvTime and the stop
		// list still have a value.
		try {
			//获取停止接收时长默认值
			defStopRecvValue = Integer.valueOf(getString(R.string.defaultRecvValue));
			
		} catch (Exception e) {
			e.printStackTrace();
			defStopRecvValue = 0;
		}
		
		// Needs the layout to be inflated first, because every findViewById in initLayout depends
		// on it.
		initLayout();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		//检查推送功能是否可用，如果已关闭，则需隐藏推送设置
		if(CountManager.getInstance(this).isPushOpened()){
			pushSettingTitle.setVisibility(View.VISIBLE);
			pushsetting.setVisibility(View.VISIBLE);
		} else {
			pushSettingTitle.setVisibility(View.GONE);
			pushsetting.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化组件
	 */
	private void initLayout() {
		pushSettingTitle = (TextView)findViewById(R.id.pushsettingTitle);
		accountBind = (LinearLayout)findViewById(R.id.systemsetting_accountBind);
		accountBind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent accountIntent = new Intent(getBaseContext(),
						WeiboAccountActivity.class);
				startActivity(accountIntent);
			}
		});
		
		
		pushsetting = (LinearLayout)findViewById(R.id.systemsetting_pushsetting);
		pushsetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent pushIntent = new Intent(getBaseContext(),
						MyPushActivity.class);
				startActivity(pushIntent);
			}
		});
		
		//初始化声音设置状态
		chxRingSetting = (CheckBox)findViewById(R.id.chxPushSettingRing);
		
		// Registered before the initial setChecked, so restoring the state also calls this
		// listener and writes the same stored value back.
		chxRingSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ExpressLog.out("SystemSettingActivity", "isChecked:"+isChecked);
				PersonalPreference.getInstance(SystemSettingActivity.this).setIsNotifySoundOpen(isChecked);
			}
		});
		
		//获取声音设置状态
		chxRingSetting.setChecked(PersonalPreference.getInstance(this).getIsNotifySoundOpen());
		
		ringSetting = (RelativeLayout)findViewById(R.id.systemsetting_pushRing);
		ringSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setChecked already triggers the listener above, which saves the value; the
				// following line saves it a second time.
				chxRingSetting.setChecked(!chxRingSetting.isChecked());
				PersonalPreference.getInstance(SystemSettingActivity.this).setIsNotifySoundOpen(chxRingSetting.isChecked());
				ExpressLog.out("SystemSettingActivity", "chxRingSetting.isChecked:"+chxRingSetting.isChecked());
			}
		});
		
		gprsStatistic = (LinearLayout)findViewById(R.id.systemsetting_gprsStatistic);
		gprsStatistic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemSettingActivity.this, StatisticActivity.class);
				startActivity(intent);
			}
		});
		
		
		recvModle = (LinearLayout)findViewById(R.id.systemsetting_recvModle);
		recvModle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRecvModleList();
				
			}
		});
		
		stopReceive = (LinearLayout)findViewById(R.id.systemsetting_stopReceive);
		stopReceive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStopReceiveList();
				
			}
		});
		
		cacheSize = (TextView)findViewById(R.id.txtCacheSize);
		// Shows the size saved on the last visit straight away, because measuring the real size is
		// deferred.
		long lastCacheSize = PersonalPreference.getInstance(this).getLastCacheSize();
		if (lastCacheSize == 0) {
			cacheSize.setText(getString(R.string.clearCacheSummary) + "0kb");
		} else {
			cacheSize.setText(getString(R.string.clearCacheSummary) + formatCacheSize(lastCacheSize));
		}
		
		// After 500 ms, message 1 makes the handler call getTotalCacheSize on the UI thread, which
		// recomputes the label and saves the new total for the next visit.
		mHandler.sendEmptyMessageDelayed(1, 500);
		clearCache = (LinearLayout)findViewById(R.id.systemsetting_clearCache);
		clearCache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showConfirmDlg();
				
			}
		});
		
	}

	/**
	 * 格式化缓存大小
	 * @param total
	 * @return
	 */
	private String formatCacheSize(long total) {//如果totalCacheSize为0，则展现为0，否则以M、K单位展现
		// For example, 1572864 bytes gives "1.50M" and 2048 gives "2.00K"; 0 or a negative value
		// keeps "0kb".
		String size = "0kb";
		if (total >= 1024 * 1024) {
			size = String.format("%.2fM", (float)total / (1024 * 1024));
		} else if (total > 0) {
			size = String.format("%.2fK", (float)total / 1024);
		}
		return size;
	}
	
	/**
	 * 获取缓存文件大小
	 * @return
	 */
	private String getTotalCacheSize() {
		// Formats the total in the same way as formatCacheSize, but also saves it as the last
		// cache size, so the next onCreate can show it without measuring.
		long total = CacheManager.getTotalCacheSize(this);
		PersonalPreference.getInstance(this).setLastCacheSize(total);
		
		String size = "0kb";
		if (total >= 1024 * 1024) {
			size = String.format("%.2fM", (float)total / (1024 * 1024));
		} else if (total > 0) {
			size = String.format("%.2fK", (float)total / 1024);
		}
		return size;
	}

	/**
	 * 
	 * 显示确认对话框
	 */
	private void showConfirmDlg() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.clearCacheTitle)).setMessage(R.string.confirmClearCache).setPositiveButton(
						R.string.confirm,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The confirm dialog is closed before the progress dialog opens,
								// and the slow deletion is moved off the UI thread.
								dialog.dismiss();

								mDialog = Utility2_1.initProgressDlg(
										SystemSettingActivity.this, getString(R.string.onClearingCache), false);

								// The order is files, then database rows, then notifications;
								// message 0 is sent after the database is cleared and again after
								// the notifications are reset, and each one resets the label to
								// 0kb.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										//删除文件
										delAllCacheData();

										//清除数据库记录
										NewsDbAdapter dbAdapter = new NewsDbAdapter(SystemSettingActivity.this);
										dbAdapter.open();
										dbAdapter.rmAllDBData();
										dbAdapter.close();
										// Set before the first message closes the progress dialog,
										// so a back press after it returns -1.
										result_code = -1;
										
										mHandler.sendEmptyMessage(0);
										
										//取消通知，重置通知
										PaperNotiManager.getInstance().cancleAllNotify(SystemSettingActivity.this);
										PaperNotiManager.resetNotifyData(SystemSettingActivity.this);
										
										mHandler.sendEmptyMessage(0);

									}
								}).start();
								
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
		dialog.show();

	}
	
	/**
	 * 删除全部缓存收据
	 */
	private void delAllCacheData() {
		try {
			String path = null;
			// The external-storage cache directory is deleted only when the storage check passes
			// and the directory exists.
			if(Utility2_1.isSdcardExist(false, -1L)){
				//拼装缓存根目录
				path = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + getString(R.string.CachePath);
				
				File file = new File(path);
				if(file.exists()){
					//删除文件目录
					FileUtil.forceDelete(new File(path));
				}
				
			}
			
			//再次删除全部手机内存中缓存文件
			path = getFilesDir() + File.separator + getString(R.string.CachePath);
			File file = new File(path);
			if(file.exists()){
				FileUtil.forceDelete(new File(path));
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 显示接收模式选项列表
	 */
	private void showRecvModleList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.setRecvModle));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setCancelable(true);
		
		// This inflated list is captured by the row listeners, which pass it to
		// updateRadioButtonFalse.
		ListView listView = (ListView) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recvmodle, null, false);

		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(),
				getRecvModleData(), R.layout.recvmodle_child,
				new String[] { "appName" },
				new int[] { R.id.recvmodle_child_txt }) {

			private LayoutInflater child = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			public View getView(final int position, View convertView,
					ViewGroup parent) {
				Holder holder = null;
				if (convertView == null) {
					convertView = child.inflate(R.layout.recvmodle_child, null);
					holder = new Holder();
					holder.textView = (TextView) convertView
							.findViewById(R.id.recvmodle_child_txt);
					holder.radioButton = (RadioButton) convertView
							.findViewById(R.id.recvmodle_child_radioButton);
					convertView.setTag(holder);

				} else {
					holder = (Holder) convertView.getTag();
				}
				
				// The preference is read on every getView, so rows that are recycled or re-bound
				// always show the currently saved mode.
				String curValue = PersonalPreference.getRecvModle(SystemSettingActivity.this);
				// The value and description arrays are indexed by the same position as the
				// recvModleList labels, so all three arrays must have the same length and order.
				final String[] modles = getResources().getStringArray(R.array.recvModleList_value);
				final String[] modlesDes = getResources().getStringArray(R.array.recvModleList_value_desc);
				
				// A row click expects the row root to be a RelativeLayout whose child at index 1
				// is the RadioButton; any other layout skips saving but still closes the dialog.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(v instanceof RelativeLayout){
							RelativeLayout layout = (RelativeLayout)v;
							View childView = layout.getChildAt(1);
							if(childView instanceof RadioButton){
								RadioButton checkBox = (RadioButton)childView;
								String newValue = (String)checkBox.getTag();
								// The tag is set to modles[position] further down for this same
								// row, so this check passes whenever the tag has been bound.
								if(newValue.equals(modles[position])){
									
									updateRadioButtonFalse(listView);
									
									checkBox.setChecked(true);
									PersonalPreference.setRecvModle(SystemSettingActivity.this, newValue);
								}
								
							}
						}
						
						// Closes the list and then explains the chosen mode using the description
						// at the same position.
						dialog.dismiss();
						showNotifyDialog(modlesDes[position]);
						
					}
				});

				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) getItem(position);
				holder.textView.setText(map.get("appName"));
				holder.radioButton.setTag(modles[position]);
				
				if(curValue.equals(modles[position])){
					holder.radioButton.setChecked(true);
				} else {
					holder.radioButton.setChecked(false);
				}
				
				// A click on the button itself saves the mode without calling setChecked(true),
				// because the dialog closes straight afterwards.
				holder.radioButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String newValue = (String)v.getTag();
						if(newValue.equals(modles[position])){
							//其他置为false
							updateRadioButtonFalse(listView);
							
							PersonalPreference.setRecvModle(SystemSettingActivity.this, newValue);
							
						}
						
						dialog.dismiss();
						showNotifyDialog(modlesDes[position]);
						
					}
				});
				
				return convertView;
			}

			class Holder {
				TextView textView;
				RadioButton radioButton;
			}
		};

		listView.setAdapter(adapter);
		builder.setView(listView);

		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Builds one map per label under "appName", which is the key the adapter's from-array binds to
	 * recvmodle_child_txt.
	 */
	public List<Map<String, Object>> getRecvModleData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		String[] array = getResources().getStringArray(R.array.recvModleList);
		for (String str: array) {
			map = new HashMap<String, Object>();
			map.put("appName", str);
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 置listView子控件内选中状态值为false 
	 * @param listView
	 */
	private void updateRadioButtonFalse(ListView listView){
		// ListView.getChildCount covers only the rows currently attached; off-screen rows get
		// their state from the preference when getView binds them.
		int childCount = listView.getChildCount();
		for(int i=0; i<childCount; i++){
			View childView = listView.getChildAt(i);
			if(childView instanceof RelativeLayout){//获取子控件
				RelativeLayout layout = (RelativeLayout)childView;
				childView = layout.getChildAt(1);
				if(childView instanceof RadioButton){//取得checkbox
					RadioButton checkbox = (RadioButton)childView;
					checkbox.setChecked(false);
				}
			}
		}

	}

	/**
	 * @param msg
	 * 显示提示框，根据需要显示提示内容
	 */
	private void showNotifyDialog(final String msg){
		
		// A one-button notice whose button does nothing beyond the dialog's default close.
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(
				R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
		
	}
	
	/**
	 * 显示停止接收时间选项列表
	 */
	private void showStopReceiveList() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.stopReceive));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setCancelable(true);
		
		ListView listView = (ListView) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stopreceive, null, false);

		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(),
				getStopReceiveData(), R.layout.stopreceive_child,
				new String[] { "appName" },
				new int[] { R.id.stopreceive_child_txt }) {

			private LayoutInflater child = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			public View getView(final int position, View convertView,
					ViewGroup parent) {
				
				Holder holder = null;
				if (convertView == null) {
					convertView = child.inflate(R.layout.stopreceive_child, null);
					holder = new Holder();
					holder.textView = (TextView) convertView.findViewById(R.id.stopreceive_child_txt);
					holder.radioButton = (RadioButton) convertView.findViewById(R.id.stopreceive_child_radioButton);
					convertView.setTag(holder);

				} else {
					holder = (Holder) convertView.getTag();
				}
				
				// The saved number of stop days is read on each bind; defStopRecvValue is used
				// when nothing has been saved yet.
				int curValue = getSharedPreferences("SOHU_Info", 0).getInt(KEY_STOP_RECV_DAYS, defStopRecvValue);

				String[] stopReceiveValues = getResources().getStringArray(R.array.stopReceiveList_value);

				// When isUpStopTimes reports true and a stop is still saved, both keys are reset
				// to defStopRecvValue and a fetch is scheduled; after the first row, curValue
				// already matches, so later rows do not fetch again.
				boolean isUpToDay = Utility.isUpStopTimes(getBaseContext(), "");
				
				if(isUpToDay){
					if(curValue != defStopRecvValue){
						curValue = defStopRecvValue;
						getSharedPreferences("SOHU_Info", 0).edit().putInt(KEY_STOP_RECV_DAYS, defStopRecvValue).commit();
						getSharedPreferences("SOHU_Info", 0).edit().putLong(KEY_RE_RECEIVE_TIME, defStopRecvValue).commit();
						
						fetchPaper();
					}

				}
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(v instanceof RelativeLayout){
							RelativeLayout layout = (RelativeLayout)v;
							View childView = layout.getChildAt(1);
							if(childView instanceof RadioButton){
								RadioButton checkBox = (RadioButton)childView;
								String newValue = (String)checkBox.getTag();
								if(newValue.equals(stopReceiveValues[position])){
									//其他置为false
									updateRadioButtonFalse(listView);
									
									checkBox.setChecked(true);
									//设置值
									calcRecvTime(Integer.valueOf(newValue));
								}
							}
						}
						
						dialog.dismiss();
						
					}
				});
				
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) getItem(position);
				holder.textView.setText(map.get("appName"));
				holder.radioButton.setTag(stopReceiveValues[position]);
				
				// The saved int is compared as text with the value entry, so "3" matches a saved 3
				// but "03" would not.
				if(stopReceiveValues[position].equals(String.valueOf(curValue))){
					holder.radioButton.setChecked(true);
				} else {
					holder.radioButton.setChecked(false);
				}
				
				holder.radioButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String newValue = (String)v.getTag();
						if(newValue.equals(stopReceiveValues[position])){
							//其他置为false
							updateRadioButtonFalse(listView);
							//设置值
							calcRecvTime(Integer.valueOf(newValue));
						}
						
						dialog.dismiss();
						
					}
				});
				
				return convertView;
			}

			class Holder {
				TextView textView;
				RadioButton radioButton;
			}
		};

		listView.setAdapter(adapter);
		builder.setView(listView);

		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Same row-building as getRecvModleData, using the stopReceiveList labels.
	 */
	public List<Map<String, Object>> getStopReceiveData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		String[] array = getResources().getStringArray(R.array.stopReceiveList);
		for (String str: array) {
			map = new HashMap<String, Object>();
			map.put("appName", str);
			list.add(map);
		}
		return list;
	}
	
    /**
     * Created while the activity is constructed on the main thread, so messages from the
     * cache-clear thread are handled on the UI thread; 0 means the clear is done and 1 means
     * remeasure.
     */
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				
				Utility2_1.dismissDlg(mDialog);
				cacheSize.setText(getString(R.string.clearCacheSummary) + "0kb");	
				break;
			case 1:
				cacheSize.setText(getString(R.string.clearCacheSummary) + getTotalCacheSize());	
				break;
			default:
				break;
			}
		}
    };
    
	/**
	 * Waits 500 ms and then starts NewsService with the reopen type; the NEW_TASK flag is set on
	 * this service intent as well.
	 */
	private void fetchPaper() {
    	// 延时启动服务，重新接收报纸
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent retryIntent = new Intent(SystemSettingActivity.this, NewsService.class);
				retryIntent
						.putExtra("type", TYPE_REOPEN_RECV);
				retryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(retryIntent);
			}
		}, 500);

	}

	/**
	 * @param newValue void
	 * 保存停止接收天数并计算恢复接收时间
	 * 恢复接收时：重新获取报纸并取消间隔闹钟
	 * 由接收改为停止接收时：设置检查闹钟
	 */
	private void calcRecvTime(int newValue){
		
		// The old value must be read before it is overwritten, because the branches below depend
		// on the transition from the old value to the new one.
		int oldValue = getSharedPreferences("SOHU_Info", 0).getInt(KEY_STOP_RECV_DAYS, defStopRecvValue);
		getSharedPreferences("SOHU_Info", 0).edit().putInt(KEY_STOP_RECV_DAYS, newValue).commit();
		
		// Resuming clears the resume time, and only an actual change fetches papers and cancels
		// the interval alarm, so choosing the same option twice does nothing.
		if(newValue == defStopRecvValue){//当用户选择立即接收时会产生此值
			getSharedPreferences("SOHU_Info", 0).edit().putLong(KEY_RE_RECEIVE_TIME, newValue).commit();
			if(oldValue != newValue){//原值不为默认值时重新获取报纸
				fetchPaper();

				//取消当前间隔闹钟
				Utility.delIntervalAlarm(this, -1);
			}
			
		} else {
			
			// A permanent stop is stored with the stopRecvPaper value itself instead of a
			// timestamp.
			int stopForever = Integer.valueOf(getString(R.string.stopRecvPaper));
			
			long current = 0l;
			if(newValue == stopForever){//如果用户选择了“永久停止”选项
				getSharedPreferences("SOHU_Info", 0).edit().putLong(KEY_RE_RECEIVE_TIME, stopForever).commit();

			} else {
				current = System.currentTimeMillis();
				// The 24L promotes the product to long; for example, 3 days is 3*86400000 =
				// 259200000 ms added to the current time.
				long stopDuration = newValue * 24L * 60L * 60L * 1000L;
				long result = current + stopDuration;
				getSharedPreferences("SOHU_Info", 0).edit().putLong(KEY_RE_RECEIVE_TIME, result).commit();
			}
			
			// Alarms are set only when changing from receiving to stopped and when the network is
			// active; switching between two stop lengths keeps the existing alarms. Both alarms
			// are "pausecheck" alarms, one using the morningTime resource with 26 and the other
			// eveningTime with 27.
			if(oldValue == defStopRecvValue){//如果原来可以接收，则需设置“停止接收” 并启动相关闹钟
				if(CountManager.getInstance(
						getApplicationContext()).isNetworkActived()){
	                	
	                	Utility.setIntervalAlarm(this, "pausecheck", Integer.valueOf(getString(R.string.morningTime)), Constants.ID_STOP_ALARM_CODE);
	                	Utility.setIntervalAlarm(this, "pausecheck", Integer.valueOf(getString(R.string.eveningTime)), 27);
	            }

			}

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The result is set before super handles the key, because the default back handling
		// finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键时
			setResult(result_code);
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
