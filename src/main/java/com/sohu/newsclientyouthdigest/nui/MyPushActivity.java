/*
 * Shows the stored push settings as a checkbox list and, on close, sends the full set of on and
 * off subscription ids to the server. onCreate loads every MyPush row from NewsDbAdapter into a
 * MyPushAdapter. The adapter writes each toggle to the database, so finish reads the database
 * again to pick the changes up.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityOptType;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityType;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import java.util.ArrayList;

public class MyPushActivity extends ListActivity implements IEventListener {
	private MyPushAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pushsetting);
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.pushSettingTitle);
		
		adapter = new MyPushAdapter(getBaseContext());
		setListAdapter(adapter);
		ArrayList<MyPush> myPushAll = null;
		
		myPushAll = getMyPushAll();
		initMyPush(myPushAll);
	}
	
	private void initMyPush(ArrayList<MyPush> myPush) {
		// An empty or missing list only triggers a toast; the list is still handed to the adapter.
		if(myPush==null||myPush.size()==0){
			Toast toast = Toast.makeText(this, getString(R.string.pushInfoIsEmpty), Toast.LENGTH_SHORT);
			toast.show();
		}
		adapter.setList(myPush);
		adapter.notifyDataSetChanged();
	}
	
	private ArrayList<MyPush> getMyPushAll() {
		NewsDbAdapter dbAdapter = new NewsDbAdapter(getBaseContext());
		return dbAdapter.getMyPushAll();
	}

	/**
	 * These IEventListener callbacks take no action, so the outcome of the push-change request is
	 * not handled in this class.
	 */
	public void onDataError(BaseEntity entity) {
		
	}

	public void onDataReady(BaseEntity entity) {
		
	}
	
	public void onProgress(BaseEntity entity) {
		
	}
	
	// 关闭时把推送设置提交到服务器
	public void finish() {
		super.finish();
		ArrayList<MyPush> myPushAll = null;
		myPushAll = getMyPushAll();
		// Builds a query such as yes=5,9,&no=7, for ids 5 and 9 on and 7 off. Each id keeps its
		// trailing comma, and a side with no ids stays as yes= or &no=.
		if(myPushAll.size() > 0) {
			StringBuffer yes = new StringBuffer();
			yes.append("yes=");
			StringBuffer no = new StringBuffer();
			no.append("&no=");
			for(MyPush push:myPushAll){
				if(MyPush.MYPUSH_YES.equals(push.getPubPush())){
					yes.append(push.getSubId()+",");
				}else{
					no.append(push.getSubId()+",");
				}
			}
			
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(getString(R.string.changeMyPushUrl)).append(yes.toString()).append(no.toString());
			String requestURL = urlBuilder.toString();
			Utility2_1.getNetData(this, requestURL, EntityType.TYPE_XML, "-1", EntityOptType.OPT_PUSHCHANGE);
		}
	}

}
