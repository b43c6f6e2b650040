/*
 * Runs the subscription screen as an expandable list with two modes: the full catalog of
 * AllSubscribe groups and the user's own subscriptions, both read from NewsDbAdapter. When a
 * catalog has been loaded before, the database copy is shown at once and downloaded again at most
 * once a day. Otherwise the pull view starts its update state. Network replies come back through
 * the IEventListener callbacks: XML replies are parsed and the list is rebuilt, while image
 * replies set a subscription's icon and are cached on disk. Icons that are not cached are
 * requested per subscription id and matched back through the adapter's pending table.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.MD5;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityOptType;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityType;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/** 订阅管理
 * */
public class AllSubscribeActivity extends ExpandableListActivity implements IEventListener,PullView.UpdateHandle {
	static final String TAG="AllSubscribeActivity";
	public final static  int REQUEST_CODE = 105;
	private AllSubscribeAdapter adapter =null;
	private ImageView imgNoSubscribe = null;
	private ImageButton addSubsribe = null;
	private ImageButton mySubsribe = null;
	private TextView txtAddSubsribe = null;
	private TextView txtMySubsribe = null;
	private LinearLayout loading = null;
	private ImageView imgBg = null;
	/**
	 * The catalog group that was open when the user switched to their own subscriptions; it is
	 * reopened on switching back.
	 */
	private int curExpandGroup=0;
	private PullView pullView= null;
	/**
	 * 24 × 60 × 60 × 1000 milliseconds, the minimum gap between automatic catalog downloads.
	 */
	private final long oneDay=86400000;
	/**
	 * Stays true until initList first attaches the footer and the adapter; ListView expects
	 * footers to be added before setListAdapter.
	 */
	private boolean init = true;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long startTime = System.currentTimeMillis();
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.allsubscribe);
		adapter = new AllSubscribeAdapter(getBaseContext());
		imgNoSubscribe= (ImageView)findViewById(R.id.imgNoSubscribe);
	
		pullView = (PullView)this.findViewById(R.id.allSubscribe_updateview);
		pullView.setUpdateTime("AllSubscribe");
		pullView.setUpdateHandle(this);
		
		ArrayList<AllSubscribe> list = getAllSubscribe();
		// The flag is set in onDataReady after the first XML reply, so only the very first launch
		// takes the else branch.
		if(PersonalPreference.getInstance(getApplicationContext()).getIsHasInitFlushAllSub()){
			initList(list);
			getExpandableListView().expandGroup(0);
			downloadAllSubscribeXml(false);
			Utility2_1.syncLocalToServer(this,this);
		}else{
			pullView.startUpdate();//无缓存
		}
		
		//全部的点击事件
		getExpandableListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// Accordion behaviour: every expanded group is collapsed and the clicked one is
			// expanded only if it was closed. With group 2 open, clicking 3 closes 2 and opens 3,
			// while clicking 2 just closes it. Returning true suppresses the default toggle.
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				int count = getExpandableListView().getCount();//当前可展开行的总数
				for (int i=0;i<count;i++) 
				{
					if(getExpandableListView().isGroupExpanded(i))//判断是否已经打开                   
					{                         
						getExpandableListView().collapseGroup(i);
					}
					else
					{                      
						if(i==groupPosition)//expand被点击的group
						{
							getExpandableListView().expandGroup(i);
						}                 
					} 
				}
				return true;
			}
		});
		
		txtAddSubsribe = (TextView)this.findViewById(R.id.allSubscribe_txt_addsubscribe);
		txtMySubsribe = (TextView)this.findViewById(R.id.allSubscribe_txt_mysubscribe);
		txtMySubsribe.setTextColor(android.graphics.Color.parseColor("#CFCFCF"));
		
		addSubsribe = (ImageButton)this.findViewById(R.id.allSubscribe_button_addsubscribe);
		// The screen starts in catalog mode, so its own button is disabled; the disabled button
		// always marks the current mode.
		addSubsribe.setEnabled(false);
		addSubsribe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setAddSubscribeAction();
			}
		});
		
		txtAddSubsribe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setAddSubscribeAction();
			}
		});
		
		mySubsribe = (ImageButton)this.findViewById(R.id.allSubscribe_button_mysubscribe);
		mySubsribe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setMySubcribeAction();
			}
		});
		
		txtMySubsribe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setMySubcribeAction();
			}
		});
		
		loading = (LinearLayout)findViewById(R.id.fullscreen_loading);
		imgBg = (ImageView)this.findViewById(R.id.allSubscribe_bg);
		TextView txtTitle = (TextView)this.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.mySubscribe);
		
		long endTime = System.currentTimeMillis();
		long elapsed = endTime - startTime;
		ExpressLog.out(TAG, "times:"+elapsed);
	}
	
	/**
	 * Switches to catalog mode: pull-to-refresh is enabled again, the catalog is reloaded from the
	 * database, and every group is collapsed before curExpandGroup is reopened.
	 */
	private void setAddSubscribeAction(){
		addSubsribe.setEnabled(false);
		txtAddSubsribe.setTextColor(android.graphics.Color.parseColor("#8F8F8F"));
		mySubsribe.setEnabled(true);
		txtMySubsribe.setTextColor(android.graphics.Color.parseColor("#CFCFCF"));
		pullView.setIgnore(false);
		ArrayList<AllSubscribe> list = getAllSubscribe();
		ExpressLog.out(TAG, "setAddSubscribeAction_list.size():"+list.size());
		initList(list);
		int count = getExpandableListView().getCount();
		ExpressLog.out(TAG, "setAddSubscribeAction_count:"+count);
		for(int i=0;i<count;i++){
			if(getExpandableListView().isGroupExpanded(i)){
				getExpandableListView().collapseGroup(i);
			}
		}
		
		imgNoSubscribe.setVisibility(View.GONE);
		if(list.size() <= 0){
			imgBg.setVisibility(View.VISIBLE);
		}
		getExpandableListView().expandGroup(curExpandGroup);
		
	}
	
	/**
	 * Switches to the user's own subscriptions; pull-to-refresh is ignored here. The open catalog
	 * group is recorded before the list is replaced, because initList swaps the groups out.
	 */
	private void setMySubcribeAction(){
		addSubsribe.setEnabled(true);
		txtAddSubsribe.setTextColor(android.graphics.Color.parseColor("#CFCFCF"));
		mySubsribe.setEnabled(false);
		txtMySubsribe.setTextColor(android.graphics.Color.parseColor("#8F8F8F"));
		pullView.setIgnore(true);
		int count = getExpandableListView().getCount();
		for(int i =0;i<count;i++){
			if(getExpandableListView().isGroupExpanded(i)){
			   // If several groups are expanded, the last one found wins.
			   curExpandGroup = i;
			}
		}
		ArrayList<AllSubscribe> list = getMyAllSubscribe();
		imgBg.setVisibility(View.GONE);
		if(list.size() <= 0){
			imgNoSubscribe.setVisibility(View.VISIBLE);
		}
		initList(list);
		getExpandableListView().expandGroup(0);
	}
	@Override
	protected void onStart() {
		super.onStart();
		ExpressLog.out(TAG, "!!!!!!!!!!!!!!!AllSubscribeActivity_onStart!!!!!!!!!!!!!");
	}
	@Override
	protected void onResume() {
		super.onResume();
		ExpressLog.out(TAG, "!!!!!!!!!!!!!!!AllSubscribeActivity_onResume!!!!!!!!!!!!!");
	}
	@Override
	protected void onStop() {
		super.onStop();
		ExpressLog.out(TAG, "!!!!!!!!!!!!!!!AllSubscribeActivity_onStop!!!!!!!!!!!!!");
	}
	@Override
	public void onDataError(BaseEntity obj) {
		if(obj.getEntityType() == EntityType.TYPE_XML){
			// On a failed manual refresh, the pull view ends and the list falls back to the
			// database catalog; the toast and background appear only if that catalog is empty too.
			if(obj.getEntityOperationType() == EntityOptType.OPT_SUBSCRIBEFRESH){
				mySubsribe.setEnabled(true);
				txtMySubsribe.setTextColor(android.graphics.Color.parseColor("#CFCFCF"));
				pullView.endUpdate();
				ArrayList<AllSubscribe> list = getAllSubscribe();
				if(list.size() <= 0){
					imgBg.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), getString(R.string.mySubscribeGetError), Toast.LENGTH_SHORT).show();
				}
				initList(list);
				getExpandableListView().expandGroup(0);
			}
		}
	}
	
	@Override
	public void onDataReady(BaseEntity obj) {
		if(obj.getEntityType() == EntityType.TYPE_XML){
			// Any XML reply counts as the first load, so later launches take the cached path in
			// onCreate.
			PersonalPreference.getInstance(getApplicationContext()).hasInitFlushAllSub();
			// Replies to subscription changes are passed to delSubsribeChange; all other XML
			// replies are parsed by AllSubscribeParse before the list is rebuilt from the
			// database.
			if(obj.getEntityOperationType() == EntityOptType.OPT_SUBSCRIBECHANGE){
				Utility2_1.delSubsribeChange(this, obj);
			}else{
				AllSubscribeParse asp = new AllSubscribeParse(getBaseContext(),obj.getObject());
				asp.parse();
				if(obj.getEntityOperationType() == EntityOptType.OPT_SUBSCRIBEFRESH){
					mySubsribe.setEnabled(true);
					txtMySubsribe.setTextColor(android.graphics.Color.parseColor("#CFCFCF"));
					pullView.endUpdate();
					imgBg.setVisibility(View.GONE);
					initList(getAllSubscribe());
					int count = getExpandableListView().getCount();
					for(int i=0;i<count;i++){
						if(getExpandableListView().isGroupExpanded(i)){
							getExpandableListView().collapseGroup(i);
						}
					}
					getExpandableListView().expandGroup(0);
				}
				// Local subscription changes are pushed to the server after each catalog reply, as
				// well as at startup.
				Utility2_1.syncLocalToServer(this,this);
			}
		}else if(obj.getEntityType() == EntityType.TYPE_IMG){
			byte[] picByte =(byte[])obj.getObject();
			// The entity index is the subscription id that getIcon passed with the request.
			// getNeedSubscribe removes the pending entry, so a second reply for the same id finds
			// nothing to update.
			String ref = obj.getEntityIndex();
			Subscribe sub = getNeedSubscribe(ref);
			if(sub!=null){
				sub.setPubIcon(picByte);
			}
			adapter.notifyDataSetChanged();
			//保存图片缓存
			CacheManager.saveBytesToCache(this, obj.getBaseUrl(),getString(R.string.CachePathXmlPics), MD5.hexdigest(obj.getBaseUrl()), picByte, CacheManager.TYPE_XML_PIC, false);
		}
	}
	
	@Override
	public void onProgress(BaseEntity obj) {
		
	}
	
	/**
	 * Sends the stored catalog key only when the database already holds groups, otherwise an empty
	 * key. A manual refresh always downloads, tagged OPT_SUBSCRIBEFRESH so the callbacks end the
	 * pull view. A startup load downloads only when no time is stored or a day has passed. For
	 * example, with the last time at 1,000,000 and now at 87,000,000, the gap of 86,000,000 is
	 * below 86,400,000, so nothing is fetched.
	 */
	private void downloadAllSubscribeXml(boolean isFresh){
		ArrayList<AllSubscribe> as = getAllSubscribe();
		String key = "";
		if(as.size()!=0){
			key = PersonalPreference.getInstance(getBaseContext()).getAllSubscribeXmlkey();
		}
		String url = this.getString(R.string.getAllSubUrl)+"?key="+key;
		if(isFresh){// 手动更新 下拉刷新
			Utility2_1.getUrgentNetData(this, url,EntityType.TYPE_XML,"-1", EntityOptType.OPT_SUBSCRIBEFRESH);
		}else{// 首页启动
			String alt = PersonalPreference.getInstance(getBaseContext()).getAllSubscribeFreshTime();
			long date = new Date().getTime();
			if("".equals(alt) || (date-Long.valueOf(alt))>=oneDay){//超过一天网络自动更新
				Utility2_1.getUrgentNetData(this, url,EntityType.TYPE_XML,"-1");
				// The time is recorded when the request is sent, not when it succeeds.
				PersonalPreference.getInstance(getBaseContext()).setAllSubscribeFreshTime(String.valueOf(date));
			}
		}
	}
	
	private ArrayList<AllSubscribe> getAllSubscribe(){
		NewsDbAdapter ndb =  new NewsDbAdapter(getBaseContext());
		return  ndb.getAllSubscribe();
	}
	
	private ArrayList<AllSubscribe> getMyAllSubscribe(){
		NewsDbAdapter ndb =  new NewsDbAdapter(getBaseContext());
		return  ndb.getMyAllSubscribe();
	}
	
	/**
	 * The first call adds the footer and attaches the adapter. Every call then replaces the groups
	 * and resolves icons per group. The second notify shows icons that getIcon found in the cache.
	 */
	private void initList(ArrayList<AllSubscribe> list){
		if(init){
			getExpandableListView().addFooterView(LayoutInflater.from(this).inflate(R.layout.height_layout, null), null, false);
			setListAdapter(this.adapter);
			init= false;
		}
		adapter.setGroup(list);
		adapter.notifyDataSetChanged();
		for(int i =0;i<list.size();i++){
			AllSubscribe as = list.get(i);
		    getIcon(i,as.getSubscribes());
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Lookup and removal together: a null result means no request for that id is pending.
	 */
	private Subscribe getNeedSubscribe(String ref){
		Hashtable<String,Subscribe> subscribes = adapter.getCurSubscribe();
		Subscribe sub = subscribes.get(ref);
		subscribes.remove(ref);
		return sub;
	}
	
	/**
	 * Cached icons are applied right away. A missing icon with a non-empty URL is requested and
	 * its subscription is registered as pending under its id; with no URL and no cache, the icon
	 * is set to null.
	 */
	private void getIcon(int index,ArrayList<Subscribe> as){
		if(as!=null){
			int subsize=as.size();
			for(int i=0;i<subsize;i++){
				Subscribe sub = as.get(i);
				String iconUrl = sub.getIconLink();
				byte[] icon_byte =CacheManager.getCacheFile(this, MD5.hexdigest(iconUrl), getString(R.string.CachePathXmlPics));
				if((icon_byte==null)&&(iconUrl!=null&&!"".equals(iconUrl))){
					Utility2_1.getNetData(this,iconUrl,EntityType.TYPE_IMG,sub.getSubId());
					adapter.setCurSubscribe(sub.getSubId(), sub);
				}else{
					sub.setPubIcon(icon_byte);
				}
			}
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// RESULT_OK is set before finish so the starting activity sees it in onActivityResult.
			this.setResult(RESULT_OK);
			finish();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	public void onUpdate() {
		downloadAllSubscribeXml(true);
	}
}
