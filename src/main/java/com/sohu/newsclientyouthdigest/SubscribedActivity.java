/*
 * Lists saved subscription rows from NewsDbAdapter and reports the user's choice back to its
 * caller through setResult instead of opening screens itself. onCreate checks the cache directory
 * against the database's cache list. It then binds a cursor over all rows to SubAdapter, and only
 * then sets up Clear All, whose state depends on the row count. Item taps, clear-all and several
 * menu items finish with RESULT_OK and an intent carrying KEY_TYPE or "lpath". The caller reads
 * these to decide what to do. The cursor and nda are closed in onDestroy.
 */
package com.sohu.newsclientyouthdigest;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.File;
import java.util.ArrayList;

/**
 *this activity is for Subscribed items list view 
 */
public class SubscribedActivity extends ListActivity {

	private PersonalPreference pr;
	private Cursor cursor;
	private NewsDbAdapter nda; 
	private Button btnClearAll = null;
	
    /**
     * Menu ids as offsets from Menu.FIRST; onOptionsItemSelected switches on them, so each must
     * stay distinct.
     */
    private static final int MENU_SETUP = Menu.FIRST;
    private static final int MENU_QUIT = MENU_SETUP + 2;
    private static final int MENU_ABOUT = MENU_SETUP + 3;
    private static final int MENU_HELP = MENU_SETUP + 6;
    private static final int MENU_SHARE = MENU_SETUP + 1;
    private static final int MENU_MYSUB = MENU_SETUP + 4;

    /**
     * Returned as the bare result code when MENU_QUIT is chosen.
     */
    public static final int ACTIVITY_THIS = 9001;
    
    /**
     * Key and values for the result intent, so the caller can tell an opened item from a
     * clear-all.
     */
    public static final String KEY_TYPE = "type";
    public static final int TYPE_OPEN_NEWS = 0;
    public static final int TYPE_DEL_SINGLE = 1;
    public static final int TYPE_DEL_ALL = 2;
    
    private SubAdapter myAdapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sublist);
		// Order matters: init checks the cache before setAdapter opens the cursor, and
		// initClearAllBtn needs the adapter in place to count rows.
		init();
		setAdapter();
		initClearAllBtn();
	}
	
	private void initClearAllBtn(){
		btnClearAll = (Button)findViewById(R.id.btnClearAll);
		// The button state is decided once here; an empty list leaves it disabled with no
		// listener.
		if(getListView().getCount()== 0){
			btnClearAll.setEnabled(false);
		}else {
			btnClearAll.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					showConfirmDlg();
				}
				
			});
		}
	}
	
	private void showConfirmDlg(){
		new AlertDialog.Builder(SubscribedActivity.this)
		.setIcon(R.drawable.app_icon)
		.setTitle(R.string.app_name)
		.setMessage(R.string.confirmclearAll)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel does nothing beyond the dialog's default dismissal.
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Logs the action and deletes every row through a separate adapter. It then
				// returns TYPE_DEL_ALL so the caller can react.
				LogManager.getInstance(getApplicationContext()).writeLogInfo("options", "01");
				NewsDbAdapter nda = new NewsDbAdapter(SubscribedActivity.this);
				nda.open();
				nda.removeAll();
				nda.close();
				
				Intent intent = new Intent();
	            intent.putExtra(KEY_TYPE, TYPE_DEL_ALL);
	            SubscribedActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		}).show();
	}
	
	@Override
    public void onRestart() {
		super.onRestart();
    }

    @Override
    public void onStart() {
    	// onCreate has already set the cursor by the first onStart, so every start, not only
    	// returns, requeries it when one exists.
    	if(cursor != null) {
    		cursor.requery();
    	}
    	super.onStart();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	this.getListView().bringToFront();
    	}

    @Override
    public void onPause() {
    	super.onPause();
    	}

    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
	public void onDestroy() {
    	// Closes the cursor and adapter that setAdapter left open for the list.
    	if(cursor != null) {
			cursor.close();
		}
		if(nda != null) {
			nda.close();
		}
    	super.onDestroy();
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) { 
    	menu.add(0, MENU_SHARE, 0, R.string.share);
    	menu.add(0, MENU_MYSUB, 0, R.string.navigationTitle);
    	menu.add(0, MENU_HELP, 0, R.string.help);
    	menu.add(0, MENU_ABOUT, 0, R.string.aboutApp);
    	menu.add(0, MENU_QUIT, 0, R.string.quitApp);
    	return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()){
        case MENU_SHARE:
        	//发短信 分享
        	sendSMS();
            break;
            
        case MENU_QUIT:
        	//返回上一个页面
            setResult(SubscribedActivity.ACTIVITY_THIS);
            finish();
            break;
            
        case MENU_ABOUT:
            openOptionsDialog();
            break;
            
        case MENU_MYSUB:
        	//跳转到浏览静态页面，我的订阅说明h5页面
        	Intent mySubIntent = new Intent();
        	mySubIntent.setClass(this, NewsActivity.class);
        	mySubIntent.putExtra("lpath", getString(R.string.mySub));
        	setResult(RESULT_OK, mySubIntent);
        	finish();
        	break;
        
        case MENU_HELP:
        	//跳转到浏览静态页面，帮助
        	String path = "file:///android_asset/index.html";
        	Intent helpIntent = new Intent();
        	helpIntent.putExtra("lpath", path);
        	helpIntent.setClass(this, NewsActivity.class);
        	setResult(RESULT_OK, helpIntent);
        	finish();
        	break;
        }
        // super is still called after every case, including those that already finished.
        return super.onOptionsItemSelected(item);
    }
    
    private void sendSMS(){
		Uri smsUri = Uri.parse("SMS:");  
		Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);  
		String sms = new String();
		sms = getString(R.string.sms_content_wap);
        intent.putExtra("sms_body", sms);  
        intent.setType("vnd.android-dir/mms-sms");  
        startActivity(intent);
	}
    
    private void openOptionsDialog(){
	}
	
	/**
	 * Opens nda only long enough to read the cache list. Exceptions from FileUtil.checkDirectory
	 * are ignored so the list still loads.
	 */
	private void init(){
		nda = new NewsDbAdapter(this);
		pr = PersonalPreference.getInstance(this);
		nda.open();
		
		ArrayList<String> cacheEntryList= nda.getCacheList();
		nda.close();
		
		String cachePath = pr.getCacheLocation();
		File cacheDirectory = new File(cachePath);
		
		try {
			FileUtil.checkDirectory(cacheDirectory, cacheEntryList);
		} catch (Exception e) {}
		
		
	}
	
	private void setAdapter(){
		
		// nda is left open here because the cursor bound to the list reads from it.
		nda.open();
		cursor = nda.getall();
		
		if(cursor != null && cursor.moveToFirst()){
			String loclPath = cursor.getString(cursor.getColumnIndex("localHtmlPath"));
			// Only the first row is checked. If its localHtmlPath is under /sdcard and no SD card
			// is present, the cursor is dropped and SubAdapter gets null.
			if(loclPath.startsWith("/sdcard") && !FileUtil.isSDCard()){
				cursor.close();
				cursor = null;
			}
		} 
		myAdapter = new SubAdapter(this, cursor, true);
		setListAdapter(myAdapter);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if( this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ){
			
			}
		else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			
			}
		}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The adapter returns its cursor moved to the tapped row, so the columns below read that
		// row.
		Cursor cursor = (Cursor) myAdapter.getItem(position);

		String rurl = cursor.getString(cursor.getColumnIndex("rurl"));
		String lpath = cursor.getString(cursor.getColumnIndex("localHtmlPath"));
		String title = cursor.getString(cursor.getColumnIndex("title"));

		Intent it = new Intent(this, NewsActivity.class);
		
		// Marks the row read before returning TYPE_OPEN_NEWS with its rurl, local path and title.
		nda.open();
		nda.updateReadState(rurl);
		nda.close();
		 
		it.putExtra(KEY_TYPE, TYPE_OPEN_NEWS);
		it.putExtra("rurl", rurl);
		it.putExtra("lpath", lpath);
		it.putExtra("title", title);
		setResult(RESULT_OK, it);
		finish();
		
	}
}
