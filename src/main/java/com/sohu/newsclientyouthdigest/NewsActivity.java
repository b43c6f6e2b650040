/*
 * Shows a newspaper issue in a WebView and decides, for each address it is asked to open, whether
 * a cached local file or the remote page should be loaded. onCreate builds the WebView, the
 * buttons and the menu, then firstPage reads the launching Intent and goes through visitLUrl or
 * visitRUrl, which both end in visitUrl. Links tapped inside the page go through
 * shouldOverrideUrlLoading, which tries visitLocalPaper, then startCompView, then rewriteUrl with
 * accessUrl, before loading anything itself. isPageReady is shared between the WebView callbacks
 * and the touch and key handlers under the activity's own lock. Vertical flings and double taps
 * hide or show the bottom toolbar.
 */
package com.sohu.newsclientyouthdigest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.anim.GoneAnimation;
import com.sohu.newsclientyouthdigest.bean.HandsetInfo;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.PaperArrivedReceiver;
import com.sohu.newsclientyouthdigest.comm.PaperNotiManager;
import com.sohu.newsclientyouthdigest.comm.SohuWebView;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.inter.ITableObserver;
import com.sohu.newsclientyouthdigest.news.NewViewActivity;
import com.sohu.newsclientyouthdigest.nui.FeedbackActivity;
import com.sohu.newsclientyouthdigest.nui.HomeActivity2;
import com.sohu.newsclientyouthdigest.nui.MyWebView;
import com.sohu.newsclientyouthdigest.nui.PaperHistoryActivity;
import com.sohu.newsclientyouthdigest.nui.SystemSettingActivity;
import com.sohu.newsclientyouthdigest.pics.PicViewActivity;
import com.sohu.newsclientyouthdigest.util.Base64;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.SystemInfoUtil;
import com.sohu.newsclientyouthdigest.util.UpdateManager;
import com.sohu.newsclientyouthdigest.util.Utility;
import com.sohu.newsclientyouthdigest.weibo.ShareList;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ITableObserver so that table changes reported through onDataChange refresh the unread
 * badge.
 */
public class NewsActivity extends Activity implements View.OnClickListener,ITableObserver {

	protected static final int	MENU_SHARE			= 2;
	protected static final int	MENU_SETUP			= 3;
	protected static final int	MENU_QUIT			= 4;
	protected static final int	MENU_ABOUT			= 5;
	protected static final int	MENU_MYSUB			= 6;
	protected static final int	MENU_TESTCASE		= 7;
	protected static final int	MENU_REFRESH		= 8;
	protected static final int	MENU_HELP			= 9;
	protected static final int	MENU_UPDATE			= 10;
	protected static final int	MENU_MESSAGE		= 11;
	protected static final int	MENU_STATISTIC		= 12;
	protected static final int	SUBMENU_SHARE_SOHU_MBLOG	= 21;
	protected static final int	SUBMENU_SHARE_FRIENDS	= 22;
	private static final int REQUEST_CODE = 102;
	/**
	 * Result code a child activity returns with a "newsID" extra; onActivityResult reloads the
	 * current page anchored at that id.
	 */
	public static final int RESULT_NEWSID = 1000;
	public static final int RESULT_NO_ANCHOR = 1001;
	/**
	 * Used only as the request code when FeedbackActivity is started; onActivityResult tests
	 * Activity.RESULT_OK, the platform constant, and not this field.
	 */
	private static final int RESULT_OK = 0;
	private static final int	MIN_PROGRESS	= 12;

	private static final String	TAG					= "SOHU_Activity";
	/**
	 * Bundle key under which onSaveInstanceState stores the launching Intent and
	 * onRestoreInstanceState reads it back.
	 */
	private final String NEWS_ACTIVITY_INTENT = "newsActityIntent";
	
	private NewsDbAdapter		nda;
	private PersonalPreference	pPreference;

	/**
	 * Holds the URL passed to the most recent onPageStarted call.
	 */
	private String				startUrl			= "";		
	private UpdateManager updateManger = null;
	/**
	 * False from onPageStarted until onPageFinished; while false, onTouchEvent consumes touches
	 * and link clicks disable the WebView. Every access is made while holding the activity's lock.
	 */
	private boolean isPageReady;
	private AlertDialog alertDialog = null;
	/**
	 * Static, so every instance shares one logger; onCreate sets it and onDestroy sets it back to
	 * null.
	 */
	static public LogManager logManager;	
	private MyWebView mWebView;
	/**
	 * When true, the next finished load of a URL that begins with the mySub string clears the
	 * WebView history and cache, and the flag is then reset.
	 */
	private boolean	isPaperCleared = false;
	private Button btnHomePage = null; //主页按钮
	private Button btnHistory = null; //历史按钮
	private TextView txtHistoryNum; //未读数目
	private LinearLayout mLayoutLoading = null;
	private LinearLayout layoutPaperHomeMenu; //设置菜单 包括刷新 分享 设置 留言
	private LinearLayout menu_paper_refresh;// 刷新 
	private LinearLayout menu_shareFriend;// 分享 
	private LinearLayout menu_menu_setting;// 设置
	private LinearLayout menu_message; //给我留言
	/**
	 * Subscription id taken from the Intent; it selects the unread count and the publication name
	 * used as a page title. Empty rather than null when the extra is missing.
	 */
	private String mSubId = "";//历史点过来的订阅号
	/**
	 * Remote address kept by visitRUrl when it could not load because there was no network; the
	 * refresh menu loads it once the WebView still has no URL.
	 */
	private String firstRUrl = "";
	
	private LinearLayout layoutToolBar;
	private ImageView closeFullScreen;
	private GestureDetector gestureDetector;
	
	private PaperArrivedReceiver mReceiver;//接收报刊消息
	private Intent myIntent = null;
	/**
	 * Maps each URL handed to loadUrl by visitUrl to a publication name, so that addExtra can give
	 * the title of the current local page to article and picture screens.
	 */
	private HashMap<String, String> mapTitles = new HashMap<String, String>();
	
	/**
	 * The handler below treats any message as a request to show the toolbar; this constant is the
	 * "what" sent by the scroll-to-bottom listener.
	 */
	private final int SHOW_TITLE_AND_BOTTOM = 1001;
	/**
	 * dispatchMessage is overridden, so the message is never routed to handleMessage and its
	 * contents are ignored.
	 */
	final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg)
		{				
			showTitleAndBottom();
			return;		
		}	
	};
		
	
	/*
	 * 改写url地址 
	 * 已缓存过的url则用本地路径替换 否则用远程url
	 * */
	public synchronized String rewriteUrl(String exurl) { 
		String url = exurl; 
		Log.i(TAG, "rewriteUrl_exurl:" + exurl); 

		if (exurl.startsWith("home")) {
			int position = exurl.indexOf("http");
			url = exurl.substring(position);
		}
		// The database mapping from remote to local path is tried first; checkLocalUrl, which
		// looks in the cache directory, is only the fallback. The result equals the input when
		// neither finds a local copy.
		nda.open();
		String lpath = nda.getLocalHtmlPath(url);
		nda.close(); 
		if (lpath != null) { 
			Log.i(TAG, "rewriteUrl_lpath:" + lpath); 
		} else {
			lpath = checkLocalUrl(url);
		}
		return lpath; 
	}
	
	/**
	 * 如果文件已经存在 则用本地的文件代替 
	 * @param url
	 * @return
	 */
	private String checkLocalUrl(String url) {
		if (url.startsWith("http")) {
			int index = url.indexOf("/mpaper/");
			if (index != -1) {
				String path = url.substring(index + 7);
				String cachePath = PersonalPreference.getInstance(this).getCacheLocation();
				File file = new File(cachePath + path);
				// The remote URL is returned unchanged when the file is absent or the address has
				// no "/mpaper/" part.
				if (file.exists()) {
					Log.i(TAG, "checkLocalUrl(url) ============== "+cachePath + path);
					url = cachePath + path;	
				}else{
					Log.i(TAG, "checkLocalUrl_url:" + url +"  cachePath:"+cachePath);
				}
			}
		}
		return url;
	}
	
	/**
	 * 获取从历史主页点击过来的订阅号
	 * @param intent
	 */
	private void getParams(Intent intent){
		mSubId = intent.getStringExtra("subId");
		if(mSubId == null)
			mSubId = "" ;
		
		// The history area is hidden only when termType is exactly "9"; a missing, null or empty
		// termType leaves it visible.
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutHistory);
		if(intent.hasExtra("termType")){
			String termType = intent.getStringExtra("termType");
			if(termType != null && !"".equals(termType)){
				layout.setVisibility("9".equals(termType) ? View.GONE :  View.VISIBLE); 
			}else{
				layout.setVisibility(View.VISIBLE);
			}
		}else{
			layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 获取本地（未读）报刊数
	 */
	private void getLocalCount(){
		try {
			// A separate adapter is opened here so the shared nda is not touched; any failure is
			// printed and the badge is left as it was.
			NewsDbAdapter ndAdapter = new NewsDbAdapter(this);
			ndAdapter.open();
			int count = ndAdapter.getUnreadCount(mSubId);
			ndAdapter.close();
			// A count of zero or less hides the badge instead of showing "0".
			if(count > 0){
				txtHistoryNum.setVisibility(View.VISIBLE);
				txtHistoryNum.setText(String.valueOf(count));
			}else{
				txtHistoryNum.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 第一次打开的页面
	 * @param intent
	 */
	synchronized public void firstPage(Intent intent) {	
		// Three launch routes follow: an "isLocalNews" extra, type "noti" from a notification, or
		// any other Intent carrying "rurl". In each one, a successful local load cancels the paper
		// notification and refreshes the badge, and a failed local load falls back to the remote
		// address.
		String type = intent.getStringExtra("type");
		if(type == null)
			type = "";
		getParams(intent);//获取参数
		View mImageView = findViewById(R.id.imgloadBackground);
		mImageView.setVisibility(View.GONE);
		String lpath = "";
		String rurl = "";
		String openNewsFromType = null; 
		if(intent.hasExtra("openNewsFromType"))
			openNewsFromType = intent.getStringExtra("openNewsFromType");
		// When isLocalNews is false, the history-paper URL built from the pubIds extra is loaded
		// remotely instead of any local file.
		if (intent.hasExtra("isLocalNews")) {
			boolean isLocalNews = intent.getBooleanExtra("isLocalNews", false);
			String termId = intent.getStringExtra("termId");
			if(termId != null && !termId.equals("")){
				nda.updatePaperHistoryReaderState(null, termId);				
			}
			if (isLocalNews) { 
				lpath = intent.getStringExtra("lpath");
				ExpressLog.out(TAG, "firstPage_lpath:" + lpath);
				//如果本地文件不存在 就访问远程地址
				if(visitLUrl(lpath, false, openNewsFromType))
				{
					cancelPaperNotify(lpath);
					getLocalCount();
				}else{ 
					rurl = intent.getStringExtra("rurl");
					visitRUrl(rurl, false, openNewsFromType);
				}								
			} else {
				String pubIds = intent.getStringExtra("pubIds");
				rurl = getString(R.string.getHistoryPaperUrl) + "&pubIds=" + pubIds;
				ExpressLog.out(TAG, "firstPage_rUrl:" + rurl);
				visitRUrl(rurl, false, openNewsFromType);
			}
		}else if ("noti".equals(type)) {								
			// Notification launches register this activity with the application object, which
			// onDestroy undoes, and mark the remote address as read only when a local path was
			// supplied.
			NewsApp.getInstance().addActivity(this);
			lpath = intent.getStringExtra("lpath");
			rurl = intent.getStringExtra("rurl");
			if (lpath != null && !"".equals(lpath)) {
				nda.open();
				nda.updateReadState(rurl);
				nda.close();
			}
			//如果本地文件不存在 就访问远程地址
			if(visitLUrl(lpath, true, openNewsFromType))
			{
				cancelPaperNotify(lpath);
				getLocalCount();
			}else{ 
				visitRUrl(rurl, true, openNewsFromType);
			}															
		} else { //其他
			String link = intent.getStringExtra("rurl");
			String subId = intent.getStringExtra("subId");			
			// The termId query parameter of the remote link is used to find a local copy of the
			// same issue in the database.
			String termId = Uri.parse(link).getQueryParameter("termId");
			
			//如果本地文件存在 就直接访问本地文件 否则访问远程地址
			nda.open();
			lpath = nda.getLocalNews(termId);
			nda.close();
			ExpressLog.out(TAG, "firstPage_local:" + lpath +"  link:"+link);
			if (lpath != null && !"".equals(lpath)) {		
				nda.updatePaperHistoryReaderState(subId,termId);
				if(visitLUrl(lpath, false, openNewsFromType))
				{
					cancelPaperNotify(lpath);
					getLocalCount();
				}else{ 
					visitRUrl(link, false, openNewsFromType);
				}		
			}else{
				visitRUrl(link, false, openNewsFromType);
			}
		}	
		
		//在此进行剩余空间判断 
		if (Utility.isUnderMinSpace(this)) {
			Handler mainThread = new Handler(Looper.getMainLooper());
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(NewsActivity.this, getString(R.string.spaceExhaust), Toast.LENGTH_LONG).show();
				}				 		
			});				
		}	
		
		Utility.resetPauseRec(this);
	}
	
	/**
	 * 清除notification信息
	 * @param lPath 
	 */
	private void cancelPaperNotify(String lPath){
		try {
			// A unique id of -1 means the path has no notification entry, so no notification is
			// updated.
			int uniqueId = nda.getUniqueId(lPath);
			ExpressLog.out(TAG, "cancelPaperNotify_uniqueId:" + uniqueId);
			if (uniqueId != -1) {
				PaperNotiManager.getInstance().updatePaperNotify(this, uniqueId);	//更新通知	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * 访问远程地址 如果没有网络 则提示网络不可用
	 * @param link 远程地址
	 * @param isNotify 是否是推送点击
	 */
	private void  visitRUrl(String link,boolean isNotify,String openNewsFromType){	
		// Without a connection nothing is loaded; the address is kept in firstRUrl for the refresh
		// menu and a toast is posted.
		if (ConnectionUtil.isConnected(this)) {
			visitUrl(link);
			String termid = Uri.parse(link).getQueryParameter("termId");
			if (termid != null) {	
				// Notification launches report the source "1"; otherwise the caller's
				// openNewsFromType is reported only when it is not empty.
				if (isNotify) { //推送的上报						
					logManager.upVisitNewsHomeInfo(termid, "1");
				} else if(!TextUtils.isEmpty(openNewsFromType)){
					logManager.upVisitNewsHomeInfo(termid,openNewsFromType);
				}
				// Logs the click as "<termId>_0.html" with type "2" for a remote load; visitLUrl
				// logs the same name with type "1".
				logManager.writeLogInfo("clicks",
						new StringBuilder(String.valueOf(termid)).append(
								"_0").append(".html").toString(), "2");							 
			} else if(!TextUtils.isEmpty(openNewsFromType)) {
				logManager.upVisitNewsHomeInfo("0", openNewsFromType);
			}
		} else {
			firstRUrl = link;
			Handler mainThread = new Handler(Looper.getMainLooper());
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					// The loading background is shown again only when the WebView has never loaded
					// a page, so a page already on screen stays visible.
					if(mWebView.getUrl() == null)
						findViewById(R.id.imgloadBackground).setVisibility(View.VISIBLE);
					ExpressLog.out(TAG, "firstPage_visitRUrl_mWebView.getUrl():"+mWebView.getUrl());
					Toast.makeText(NewsActivity.this, getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT).show();
				}
			});	
			
		}	
		// Runs on both branches, so the unread badge is refreshed whether or not the page could be
		// loaded.
		getLocalCount();
	}
	
	/**
	 * 访问本地文件 
	 * @param local 本地地址 
	 * @param isNotify 是否 是推送点击
	 */
	private boolean visitLUrl(String local,boolean isNotify,String openNewsFromType){
		try {
			// Returns true only when the file exists and was handed to visitUrl. A null path makes
			// new File throw, which is caught, so the method returns false and callers then fall
			// back to the remote address.
			File file = new File(local);
			if (file.exists()) {
				ExpressLog.log_d(TAG, "visitLocal_file.exists():" + file.exists());
				visitUrl(local);						
				String termid = new NewsDbAdapter(this).getNewsTermId(local);
				if (termid != null) {
					if (isNotify) { //推送的上报						
						logManager.upVisitNewsHomeInfo(termid, "1");
					} else if(!TextUtils.isEmpty(openNewsFromType)){
						logManager.upVisitNewsHomeInfo(termid,openNewsFromType);
					}
					logManager.writeLogInfo("clicks", new StringBuilder(
							String.valueOf(termid)).append("_0").append(".html")
							.toString(), "1");  
				} 
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}				
		return false;
	}

	/**
	 * 在webView中打开url 远程地址添加参数 本地路径加上file://前缀
	 * @param url
	 */
	synchronized private void visitUrl(String url) {
		try {
			if (url.startsWith("http://")) { //若为远程地址网址 则添加各种参数 然后进行网络访问
				url = appendPar(url); 
				mapTitles.put(url, new NewsDbAdapter(this).getPubName(mSubId));
			} 
			if (url.startsWith("/sdcard")||url.startsWith("/data/data")) {
				url = "file://" + url;
				mapTitles.put(url, new NewsDbAdapter(this).getPubName(mSubId));
			} 

			mWebView.loadUrl(url);
			Log.i(TAG, "visit url:"+url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 根据url的类型进行不同的处理
	 * 
	 *            序号. url类型 处理方式 1. /data文件夹中的文件url 文件不存在且有网络时查询远程url的对照表，
	 *            找到url。否则直接显示data文件 2. 文件系统 文件存在，则显示文件，否则有网络时找可以对照的url，没有网络则
	 *            转到我的订阅 3. 我的订阅 不进行处理即可 4 除此之外 直接访问url
	 */
	synchronized private void accessUrl(String url) { 
		String mySub = getString(R.string.mySub);
		// For cached paths under /data or /sdcard that no longer exist, the database's remote
		// address is used when online. An /sdcard miss while offline loads the mySub page instead,
		// while a /data miss while offline loads the path unchanged.
		if (url.startsWith("/data")) {
			if (!FileUtil.isFileExist(url)) {
				if (ConnectionUtil.isConnected(this)) {
					nda.open();
					url = nda.getRemoteUrl(url);
					nda.close();
				}
			}
			visitUrl(url);
		} else if (url.startsWith("/sdcard")) {
			if (!FileUtil.isFileExist(url)) {
				if (ConnectionUtil.isConnected(this)) {
					nda.open();
					url = nda.getRemoteUrl(url);
					nda.close();
				} else {
					url = getString(R.string.mySub);
				}
			}
			visitUrl(url);
		} else if (url.startsWith("file:")) {
			visitUrl(url);
		} else if (url.startsWith(mySub)) {
			visitUrl(url);
		} else { 
			visitUrl(url);
		}
	}
	/**
	 * 日志统计用
	 * @param url
	 */
	private void addVisitUrlLog(String url){
		try {			
			String file = "";
			int location = url.indexOf('?');
			if(location == -1)
				file = url.substring(url.lastIndexOf('/') +1);
			else{
				int lastSlash = url.lastIndexOf('/');
				if(lastSlash!=-1 && location - lastSlash > 1)
					file = url.substring(lastSlash + 1,location);
				
			}						
			String type = "1";
			if(url.startsWith("http"))
				type = "2";
			if(file != null && !"".equals(file))
				logManager.writeLogInfo("clicks",file,type); 
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * 分析并访问历史服务器上的报刊 如果本地已缓存则访问本地文件
	 * @param url
	 * @return
	 */
	private boolean visitLocalPaper(String url) {
		boolean isVisit = false;
		try {
			if(url != null && !"".equals(url)){
				// Only history-server addresses that contain both "/term.go" and "&redirect=" are
				// checked; for these, the termId parameter selects a cached issue to open locally.
				if(url.indexOf("/term.go")!= -1 && url.indexOf("&redirect=") != -1){
					String termId = Uri.parse(url).getQueryParameter("termId");
					ExpressLog.log_d(TAG, "visitLocalPaper_termId:"+termId);
					if(termId != null && !"".equals(termId)){
						// A local adapter is used here and shadows the nda field inside this
						// block.
						NewsDbAdapter nda = new NewsDbAdapter(getBaseContext());
						nda.open();
						String local = nda.getLocalNews(termId);
						nda.close();
						ExpressLog.log_d(TAG, "visitLocalPaper_local:"+local);
						if(local != null && !"".equals(local)){
							 isVisit = visitLUrl(local,false,null);
							 if(isVisit){
								 nda.updatePaperHistoryReaderState(mSubId,termId);
								 cancelPaperNotify(local);
							 }
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return isVisit;
	}	
	
	/**
	 * 加载其他activity
	 * @param url
	 * @return
	 */
	private boolean startCompView(String url){
		boolean isReturn = false;
		String curUrl = mWebView.getUrl();
		int index = 0;
		if(url.startsWith("news://"))
		{
			index = "news://".length();
			String uniqueName = url.substring(index); //termId_newsId.html
			Intent intent = new Intent(this, NewViewActivity.class);
			intent.putExtra("newsUniqueName", uniqueName);//本地名				
			addExtra(intent, uniqueName,curUrl);	
			if (curUrl.startsWith("file://")) {
				int slashIndex = curUrl.lastIndexOf('/');
				String path = curUrl.substring(7, slashIndex);					
				intent.putExtra("localNewsPath", path);					
			}
			startActivity(intent);	
			isReturn = true;
		}else if(url.startsWith("photo://")){ 
			index = "photo://".length();
			String uniqueName = url.substring(index); 
			Intent intent = new Intent(this, PicViewActivity.class);		
			intent.putExtra("newsUniqueName", uniqueName);	
			addExtra(intent, uniqueName,curUrl);
			if (curUrl.startsWith("file://")) {
				int slashIndex = curUrl.lastIndexOf('/');
				String path = curUrl.substring(7, slashIndex);										
				intent.putExtra("localNewsPath", path); 
				// The absolute image path is added only when that file exists in the issue
				// directory.
				File file = new File(path+File.separator+uniqueName);
				if(file.exists())
					intent.putExtra("fileAbsPath", path+File.separator+uniqueName);  
			}
			startActivity(intent);	
			isReturn = true;
		}else if(url.startsWith("http://")&& !url.contains(getString(R.string.historyPaperIdentify))){
			//判断是否使用第三方浏览器
			Uri uri = Uri.parse(url);
			// A sohuExternalLink value of "1" sends the link to an external viewer through
			// ACTION_VIEW; any other value opens it in SohuWebView. Addresses that contain the
			// history-paper identifier are not handled here and fall through to the caller.
			String value = uri.getQueryParameter("sohuExternalLink");
			if(value!=null&&"1".equals(value)){
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, SohuWebView.class);
				intent.putExtra("rurl", url);
				startActivity(intent);
			}
			isReturn = true;
		}
		ExpressLog.out(TAG, "startCompView_url:"+url+"  curUrl:"+curUrl);
		return isReturn;
	}
	
	
	/**
	 * add extraName
	 * @param intent
	 * @param uniqueName
	 * @param curUrl
	 */
	private void addExtra(Intent intent,String uniqueName,String curUrl){
		// Nothing is added when the unique name has no dot. The part before the dot must hold
		// termId and newsId joined by an underscore.
		int index = uniqueName.indexOf('.');
		if(index != -1){ 
			ExpressLog.out(TAG, "addExtra_curUrl:"+curUrl);
			String title;
			// For remote pages the title comes from the URL-decoded pubName query parameter and
			// may stay null. For local pages it comes from mapTitles, or from the database by
			// mSubId.
			if(curUrl != null && curUrl.startsWith("http://")){
				Uri uri = Uri.parse(curUrl);
				title = uri.getQueryParameter("pubName"); //如果url中本身带有pubName就用pubName
				if (title == null) {
					title = null;
				}else{
					title = URLDecoder.decode(title); 
				}				
			}else{
				if(mapTitles.containsKey(curUrl)){
					title = mapTitles.get(curUrl);
				}else{
					title = new NewsDbAdapter(this).getPubName(mSubId);
				}
				
			}	 
			ExpressLog.out(TAG, "addExtra_title:"+title);
			
			String term_newsid [] =  uniqueName.substring(0, index).split("_");
			
			if(title != null )
				intent.putExtra("extraName", title);//报刊名称
			// newsSortId is given the termId value.
			intent.putExtra("termId", term_newsid[0]);//termId
			intent.putExtra("newsId", term_newsid[1]);//newsId
			intent.putExtra("newsSortId", term_newsid[0]);//newsSortId 应该跟termId
			intent.putExtra("changeParam", "&termId=");//&termId=8984&id=134424&newsType=2
			term_newsid = null;
			term_newsid = null;
			ExpressLog.out(TAG, "NewsActivity_addExtra:"+uniqueName);
		}
	}
	
	synchronized private void initWebView() {
		mWebView = (MyWebView) this.findViewById(R.id.myWebView1);
		mWebView.setBackgroundColor(Color.WHITE);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");	
		webSettings.setSupportZoom(true);
		webSettings.supportMultipleWindows();
		webSettings.setJavaScriptEnabled(true);
		// Loads from the WebView cache when an entry exists and from the network otherwise; the
		// clearCache call below empties that cache each time the activity is created.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
		mWebView.clearCache(true);
		mWebView.clearFocus(); 
		mWebView.clearView(); 
		// Reaching the bottom of the page shows the toolbar through myHandler after 200 ms.
		mWebView.setToButtomListener(new MyWebView.IToButtomListener() { 	@Override public void onToButtomScrollChanged() { 			myHandler.sendEmptyMessageDelayed(SHOW_TITLE_AND_BOTTOM,200); 		} });
		// Every touch first goes to the gesture detector. Its callbacks return false, so the
		// WebView normally still receives the touch and scrolls.
		mWebView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});		
		//实现下载功能
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(intent);
			}
		});
		// The first rendered picture hides the full-screen loading layout, which can happen before
		// onPageFinished does the same.
		mWebView.setPictureListener(new WebView.PictureListener() {
			
			@Override
			public void onNewPicture(WebView view, Picture picture) {
			mLayoutLoading.setVisibility(View.GONE);						
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			// 如果webView中的链接跳转到另一个网页（标的新窗口）时，只执行这个方法
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				Log.i(TAG, "shouldOverrideUrlLoading_url:"+url+" isPageReady:"+isPageReady);
				synchronized(NewsActivity.this){
					// Taps made before the current page has finished loading disable the WebView
					// until onPageFinished enables it again.
					if (!isPageReady) {
						mWebView.setEnabled(isPageReady); //防止在百分比没加载过来之前乱点主页面其它区域
					}	

					// Links are resolved in order: a cached history paper, then the app's own
					// schemes and external http links, then a local rewrite. Only when no local
					// copy exists and the network is up is the address loaded through visitUrl
					// with the client parameters.
					if (!url.startsWith("sms") && !url.startsWith("mms")) {
						
						//访问本地的报刊
						if(visitLocalPaper(url))
						{
							
						}else if(startCompView(url))
						{
							
						}else{					
							addVisitUrlLog(url);
							String lpath = rewriteUrl(url);
							Log.i(TAG, "shouldOverrideUrlLoading_lpath:"+lpath);
							Log.i(TAG, "shouldOverrideUrlLoading_lpath.equalsIgnoreCase(url):"+lpath.equalsIgnoreCase(url));
							// A case-insensitive difference means rewriteUrl found a local
							// substitute or stripped a "home" prefix.
							if (!lpath.equalsIgnoreCase(url)) {
								accessUrl(lpath);
							} else if (!ConnectionUtil.isConnected(NewsActivity.this)) {	//当前网络情况不好
								//当前网络情况不好 则清除当前page界面
								view.stopLoading(); 
								new AlertDialog.Builder(NewsActivity.this)
								.setTitle(R.string.app_name)
								.setMessage(getString(R.string.networkNotAvailable))
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialoginterface,
													int i) {
											}
										}).show();
							} else {
								visitUrl(url);
							}
						}
					} else {  // 短信链接 打开短信编辑界面
						// For sms or mms links, the message body is the part of the link that
						// starts at "http", or empty when there is none.
						int index = url.indexOf("http");
						String newurl = index == -1 ? "" : url.substring(index);				 		                
						String content = newurl;
						Uri smsUri = Uri.parse("SMS:");
						Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
						intent.putExtra("sms_body", content);
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
					}
					// Always true, so the WebView never loads a clicked link by itself; every load
					// goes through visitUrl or another activity.
					return true;
				}
			}
			
			// 在加载页面资源时会调用，每一个资源（比如图片）的加载都有一次回调
			@Override
			public void onLoadResource(WebView view,String url){
				ExpressLog.out(TAG, "**onLoadResource_url**:"+url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				try {
					Log.i(TAG, "onReceivedError:"+failingUrl+" errorCode:"+errorCode+" description:"+description+" Can back:"+view.canGoBack());
					// Only the listed WebView error codes produce the network toast; all errors
					// are written to the error log.
					if (errorCode == -12 || errorCode == -6 || errorCode == -2 || errorCode == -7 || errorCode == -8 || errorCode == -10 || errorCode == -15) {
						Toast.makeText(NewsActivity.this, getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT).show();
					} 
					logManager.writeLogInfo("error","100","onReceivedError: errorCode:"+errorCode+" description:"+description);
				} catch (Exception e) {
					e.printStackTrace(); 
				}
				
			}
			// 当有重定向还要求post时候会调用此方法，让其重新发送请
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				synchronized (NewsActivity.this) {
					Toast.makeText(NewsActivity.this,
							getString(R.string.resumitNotAllowed),
							Toast.LENGTH_SHORT).show();
				}
			}

			// 在页面加载开始时调用。
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A new load marks the page as not ready, which blocks touches in onTouchEvent
				// until onPageFinished.
				synchronized (NewsActivity.this) {
					isPageReady = false;
					startUrl = url;
				}
				Log.i(TAG, "!!!!!onPageStarted!!!!:"+url);
			}

			@Override
			public void onPageFinished(WebView view, String url) { 
				mLayoutLoading.setVisibility(View.GONE); 
				synchronized (NewsActivity.this) {
					isPageReady = true;
				}
				mWebView.setEnabled(true); // 加载完成后恢复点击
				
				Log.i(TAG, "!!!!!!!onPageFinished!!!!!:"+url);
				// The history and cache are cleared only on the first finished load of the mySub
				// page after isPaperCleared was set.
				if(isPaperCleared && url.startsWith(getString(R.string.mySub))){					
					mWebView.clearHistory(); 
					mWebView.clearCache(true);
					isPaperCleared = false;
				}
				super.onPageFinished(view, url);
			}

		});
	}

	/**
	 * 启动NewsService
	 */
	private void startNewsService() {
		// Starts NewsService with type "startup" ten seconds after this call, on the thread's
		// handler.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent ni = new Intent(NewsActivity.this, NewsService.class);
				ni.putExtra("type", "startup");
				ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(ni);
			}
		}, 10 * 1000);
	}
	/**
	 * 用数据库中的文件校对本地文件系统的文件
	 */
	synchronized private void alineCache() {
		// The database's list of cache entries is passed to FileUtil.checkDirectory along with the
		// cache directory, so the files on disk can be checked against it.
		nda.open();
		ArrayList<String> cacheEntryList = nda.getCacheList();
		nda.close();
		String cachePath = pPreference.getCacheLocation();
		File cacheDirectory = new File(cachePath);
		try {
			FileUtil.checkDirectory(cacheDirectory, cacheEntryList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 封装url，给url添加参数 p1=xxxxx&p2=xxxxx&p3=xxxxx&u=xxxxx
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private String appendPar(String url) throws Exception {
		// 处理url的参数
		String clientID = pPreference.getClientID();
		// p1 is added only for a registered client id, meaning one that is not null, empty or "0".
		// Each value is encoded to UTF-8, then Base64, then URL-encoded, because Base64 output can
		// contain '+', '/' and '='.
		if (clientID != null && !"".equals(clientID)&&!"0".equals(clientID)) {
			byte b_clientID[] = clientID.getBytes("utf-8");
			String eclientID = new String(Base64.encode(b_clientID));
			String uidpar = "p1=" + URLEncoder.encode(eclientID, "utf-8");
			if (!url.contains("?")) {
				url += "?" + uidpar;
			} else {
				url += "&" + uidpar;
			}

		}
		// p2 carries the Base64-encoded IMEI and is always added; the separator is "?" only when
		// the URL has no query yet.
		String imei = pPreference.getImei();
		byte b_imei[] = imei.getBytes("utf-8");
		String eimei = new String(Base64.encode(b_imei));
		String imeipar = "p2=" + URLEncoder.encode(eimei, "utf-8");
		if (!url.contains("?")) {
			url += "?" + imeipar;
		} else {
			url += "&" + imeipar;
		}
			
		// p3, the handset description with protocol, platform, version, screen size and model, is
		// sent only when there is no registered client id, so p1 and p3 never appear together.
		if(clientID == null || "".equals(clientID)||"0".equals(clientID)){
			HandsetInfo hInfo = SystemInfoUtil.getInstance(this).getSystemInfo();
			StringBuffer sysInfo = new StringBuffer();
			sysInfo.append("a=").append(hInfo.getProtocolVersion());
			sysInfo.append("&f=").append(hInfo.getPlatformName());
			sysInfo.append("&g=").append(hInfo.getPlatformVersion());
			sysInfo.append("&h=").append(hInfo.getWidth()).append("x").append(hInfo.getHeight());
			sysInfo.append("&i=").append(hInfo.getModel()==null?"":hInfo.getModel());
			byte[] p3 = sysInfo.toString().getBytes("utf-8");
			String p3Info = new String(Base64.encode(p3));
			String eP3 = "p3=" + URLEncoder.encode(p3Info,"utf-8");			
			if(!url.contains("?")){
				url += "?"+eP3;
			}else{
				url += "&"+eP3;
			}				
		}
		
		// 判断url中是否已经存在？，若没有则添加，若存在则添加&
		if (url.contains("?")) {
			url += "&u=" + getString(R.string.productID);
		} else {
			url += "?u=" + getString(R.string.productID);
		}
		
		return url;
	}

	/**
	 * 检查当前版本是否低于服务器上的新版本
	 */
	private boolean checkVersion() {
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Removes the dots from versionName, so "2.1.3" becomes 213 for comparison with the
			// stored new version; a versionName with other non-digits makes Integer.valueOf throw.
			int ver = Integer.valueOf(pi.versionName.replaceAll("\\.", ""));
			if (ver < PersonalPreference.getNewVersion(this)) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, or the platform throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		logManager = LogManager.getInstance(getApplicationContext());
		setContentView(R.layout.webview2);		
		
		nda = new NewsDbAdapter(this);
		pPreference = PersonalPreference.getInstance(this);
		pPreference.getCacheLocation();
		layoutToolBar = (LinearLayout) findViewById(R.id.layout_toolbar);
		closeFullScreen = (ImageView) findViewById(R.id.closefullscreen);
		closeFullScreen.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{ 
				showTitleAndBottom() ;
			}
		}); 
		// The WebView and buttons must exist before firstPage loads a page and getLocalCount
		// updates txtHistoryNum.
		initWebView(); 
		initButtons();
		myIntent = getIntent();
		this.firstPage(myIntent);
		String type = myIntent.getStringExtra("type");
		
		//声明 通知打开
		if ("noti".equalsIgnoreCase(type)) {
			logManager.writeLogInfo("options", "09");
		} else {
			logManager.writeLogInfo("options", "10");
		}
		updateManger = UpdateManager.getInstance(this);
		ExpressLog.out(TAG,
				"!!!!!!!!!!!!!!!!!NewsActivity_oncreate!!!!!!!!!!!!!!!!");
		// The menu views are looked up here, so layoutPaperHomeMenu stays null until after
		// firstPage has run.
		initMenuEvent(); //初始化菜单
		// Created here but registered only in onStart and unregistered in onStop.
		mReceiver = new PaperArrivedReceiver(this);
	}
	private void initButtons() {
		this.txtHistoryNum = (TextView) this.findViewById(R.id.txtHistoryNum);
		this.btnHomePage = (Button) this.findViewById(R.id.btnHomePage);
		this.btnHistory = (Button) this.findViewById(R.id.btnHistory);
		mLayoutLoading = (LinearLayout) this.findViewById(R.id.fullscreen_loading);
		btnHomePage.setOnClickListener(this);
		TextView tvHomePage = (TextView) findViewById(R.id.txtHomePage);
		tvHomePage.setOnClickListener(this);
		btnHistory.setOnClickListener(this);
		TextView tvHistory = (TextView) findViewById(R.id.txtHistory);
		tvHistory.setOnClickListener(this);
		
		 //实例化GestureDetector并定义一个OnGestureListener监听类,并重写它的常用方法
         gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
                
                 //用户轻扫触屏，由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE, 1个ACTION_UP触发
                 public boolean onFling(MotionEvent e1, MotionEvent e2, float diffX, float diffY) {
                
                	 if(e2==null||e1==null)
                		 return false;
                	 // Only the vertical distance between the two events counts, not the speed.
                	 // The threshold is 20% of the screen width; at 480 px wide, a drag longer
                	 // than 96 px hides the toolbar.
                	 float disY= e2.getY()-e1.getY();
                     float absVelocityY=Math.abs(disY);
                     int standardDurX=(int)((getResources().getDisplayMetrics().widthPixels)*0.2);
                     if(absVelocityY!=0&&absVelocityY>standardDurX){
                    	 
                    	 hideTitleAndBottom();
                     }    
                	       
                     // Returning false leaves the fling to the WebView as well.
                     return false;
                 }                
                         
                 public boolean onDown(MotionEvent e) {
                        // Any touch-down asks Utility2_1 to hide the colour menu.
                        Utility2_1.hideHomeMenu(layoutPaperHomeMenu, false);
                         return false;
                 }

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY)
				{
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e)
				{ 
				}

				@Override
				public void onShowPress(MotionEvent e)
				{ 
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					return false;
				}
         });         
         gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
        	 
        	 public boolean onSingleTapConfirmed(MotionEvent e) {
        		 return false;
             }
                  
        	@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			public boolean onDoubleTap(MotionEvent e) {
				// A double tap switches the toolbar between shown and hidden.
				if(layoutToolBar.getVisibility()==View.VISIBLE){
					hideTitleAndBottom();
				}else{
					showTitleAndBottom();					
				}
		
				return false;
			}         
        });

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Cached log entries are flushed whenever the activity leaves the foreground, and
			// WebView platform notifications stay off until onResume turns them on again.
			logManager.flushCacheLog();
			WebView.disablePlatformNotifications();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The launching Intent is saved so onRestoreInstanceState can set myIntent back after the
		// activity is recreated.
		outState.putParcelable(NEWS_ACTIVITY_INTENT, myIntent);		
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{ 
			myIntent = savedInstanceState.getParcelable(NEWS_ACTIVITY_INTENT); 
		}else{
			myIntent = getIntent();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the addActivity call that firstPage makes for notification launches.
		NewsApp.getInstance().removeActivity(this);
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		
		updateManger = null;
		logManager = null;
		mReceiver = null;
		gestureDetector = null;
		pPreference = null;
		nda = null;
		mapTitles.clear();
		mapTitles = null;		
	}
	
	@Override
	public void onNewIntent(Intent intent){
		// An Intent that carries no extras is replaced by the saved myIntent, so the page is
		// reloaded from the last known parameters.
		if(intent.getExtras() == null && myIntent != null){//防止不带参数启动时丢失参数
			intent = myIntent;
		}
		String type = intent.getStringExtra("type");
		if (type != null && type.equalsIgnoreCase("noti")) {
			// A notification reopens the page only when its lpath differs from the current
			// Intent's lpath, so tapping the same paper's notification again does not reload it.
			if(intent.getStringExtra("lpath")!=null &&!intent.getStringExtra("lpath").equals(getIntent().getStringExtra("lpath")) ){
				firstPage(intent);
				logManager.writeLogInfo("options", "09");
			}
		}else if(!intent.hasExtra("type")){
			// Intents with no type go through firstPage; any type other than "noti" is ignored
			// apart from setIntent.
			firstPage(intent);
		}
		Log.i(TAG, "onNewIntent_type=================== "+type);
		// Stored as the current Intent, so the next lpath comparison uses this one.
		this.setIntent(intent);  		
	}
	@Override
	protected void onStart()
	{
		super.onStart(); 		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.action.sohu.REC_NEW_PAPER");
		// Registered for the new-paper broadcast only while the activity is started; onStop
		// unregisters it.
		registerReceiver(mReceiver, filter);  
		Utility2_1.syncLocalCacheSize(this);
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		WebView.enablePlatformNotifications();		
	}
	
	private void closeConfirmDlg() {
		try { 
			if(alertDialog !=null && alertDialog.isShowing()) {
				alertDialog.dismiss();
				alertDialog = null;	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}


	@Override
	protected void  onStop() {
		super.onStop();
		// Dismisses the update dialog before unregistering the receiver, and a failed unregister
		// is caught and printed.
		updateManger.dismissDlg();
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			
		} else if (this.getResources().getConfiguration().orientation 
                == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			
		}
	}

	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while a page load is in progress.
		if (!isPageReady) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	public synchronized  boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;	
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the colour menu when hideHomeMenu reports true, and the key is
			// consumed without any navigation.
			if (Utility2_1.hideHomeMenu(layoutPaperHomeMenu, false)) { //隐藏菜单
				return flag;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() <= 0) {
			if (Utility2_1.hideHomeMenu(layoutPaperHomeMenu, true)) { // 显示隐藏菜单
				return super.onKeyDown(keyCode, event);
			}
		}
		// Any key other than Back gets the default handling, including Menu after the toggle
		// above.
		if (keyCode != KeyEvent.KEYCODE_BACK) { // 只有返回键后退或关闭页面
			return super.onKeyDown(keyCode, event);
		}
		
		if (mWebView.canGoBack()) {
			String url = mWebView.getUrl();
			// Without an anchor, Back is a plain WebView goBack. With one, goBackDiffUrl skips the
			// earlier entries that are the same page with other anchors, and if every earlier
			// entry is that page the default handling runs instead.
			if(url.indexOf("#")== -1){ 		 
				mWebView.goBack(); 
			}else {
				if(!goBackDiffUrl(url.substring(0, url.indexOf("#")))) //当前页面 第一次点击返回 依然有锚 并且父页面不是原来的page页 就用系统自带方法返回
					flag = super.onKeyDown(keyCode, event);
			}			
		} else { 
			// With no history left and the client-open flag not set, HomeActivity2 is brought to
			// the front and this activity finishes; the default handler is then called in both
			// cases.
			if(!PersonalPreference.getClientOpenFlag(this)){
				Intent intent = new Intent(this, HomeActivity2.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} 
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@SuppressWarnings("unused")
	private boolean goBackByTag(String tag){
		WebBackForwardList list = mWebView.copyBackForwardList();
		int cIndex = list.getCurrentIndex();
		String backURL = "";
		for(int i= cIndex-1; i>=0; i--){
			backURL = list.getItemAtIndex(i).getUrl(); 
			if(backURL.contains(tag)) {
				if (mWebView.canGoBackOrForward(i - cIndex)) {
					mWebView.goBackOrForward(i - cIndex);
					return true;
				}
			}
		}
		return false;		
	}
	
	
	/**
	 * 后退到除了当前url之外的首个anchorurl 
	 */
	private boolean goBackDiffUrl(String url){
		boolean is = false;
		// Walks from the entry before the current one down to the first, comparing URLs without
		// their anchors. With [home.html, index.html#3, index.html#7] at index 2, it skips index 1
		// and jumps -2 to home.html.
		WebBackForwardList list = mWebView.copyBackForwardList();
		int cIndex = list.getCurrentIndex();
		String backURL = "";
		for(int i= cIndex-1; i>=0; i--){
			backURL = list.getItemAtIndex(i).getUrl(); 			
			ExpressLog.out(TAG, "goBackNotAnchor_backUrl:"+backURL);
			if (backURL.indexOf("#") != -1)
				backURL = backURL.substring(0, backURL.indexOf("#"));
			
			if (!backURL.equals(url) && mWebView.canGoBackOrForward(i - cIndex)) { //回退到非当前url之外的首个页面 
				mWebView.goBackOrForward(i - cIndex);
				is = true;
				break;
			}
		}
		return is;
	}	
	
	/**
	 * 跳转到主页面
	 */
	private void goBackHome(){
		// CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity2 forward instead of stacking a
		// new one, and the goBackHome extra tells it how it was reached.
		Intent intent = new Intent(this, HomeActivity2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("goBackHome", true);
		startActivity(intent);
		finish();
	}
	/**
	 * 打开报刊历史
	 */
	private void viewHostory() {
		Intent intent = new Intent(this, PaperHistoryActivity.class);
		intent.putExtra("subId", mSubId);
		// The current subscription id is passed so the history screen opens on the same
		// publication.
		startActivityForResult(intent, PaperHistoryActivity.REQUEST_CODE);
	}
	/**
	 * 处理事件
	 * */ 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHomePage:
		case R.id.txtHomePage:
			// Home and history act only while the colour menu is hidden; when it is visible they
			// return at once and leave it open.
			if (layoutPaperHomeMenu.getVisibility() != View.VISIBLE) {
				goBackHome();
				break;
			}
			return;
		case R.id.btnHistory:
		case R.id.txtHistory:
			if (layoutPaperHomeMenu.getVisibility() != View.VISIBLE) {
				viewHostory();
				break;
			}
			return;
		case R.id.menu_paper_refresh: //刷新
				// A WebView that has never loaded a page retries the address saved by visitRUrl;
				// otherwise the current page is reloaded.
				if (mWebView.getUrl() == null) {
					if (firstRUrl != null && !"".equals(firstRUrl)) {
						if (ConnectionUtil.isConnected(this)) {
							visitUrl(firstRUrl);
							findViewById(R.id.imgloadBackground).setVisibility(View.GONE); // 防止findpublist方法没有运行完 造成背景色没有变  
						} else {
							Toast.makeText(this,getString(R.string.networkNotAvailable),Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					mWebView.reload();
				}
				mWebView.clearFocus(); 
			break;
		case R.id.menu_shareFriend: //分享给朋友 
			{
				String pageTitle = mWebView.getTitle();  
				String content;
				String shareIdentify = getString(R.string.shareIndentify);
				// A page title that begins with the share identifier supplies the share text after
				// that prefix; otherwise the default text is shared.
				if(pageTitle!=null && pageTitle.startsWith(shareIdentify)){					
					content = pageTitle.substring(shareIdentify.length()); 
				}else{
					content = getString(R.string.sms_content_wap);
				}
				new ShareList(this,content).show(); //分享给朋友 
			} 
			break;
		case R.id.menu_setting: //设置 
			Intent i = new Intent(this, SystemSettingActivity.class); //启动设置
			startActivityForResult(i, REQUEST_CODE); 
			break;
		case R.id.menu_message://给我留言
			Intent feedbackintent = new Intent(this, FeedbackActivity.class);
			feedbackintent.putExtra("rurl", getString(R.string.userMessageUrl));
			startActivityForResult(feedbackintent, RESULT_OK);
			try {
				logManager.writeLogInfo("options", "20");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		// Reached by every case that breaks out of the switch, so those actions also close the
		// colour menu.
		Utility2_1.hideHomeMenu(layoutPaperHomeMenu, false);
	}
	
	/* (non-Javadoc) 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on the result code alone, so any child activity can return these results.
		switch(resultCode){
			case RESULT_NEWSID:
				if(data!=null){
					String newsID = data.getStringExtra("newsID");
					String newURL ;
					// Any existing anchor is replaced: with "…/index.html#12" and newsID 34 the
					// new URL is "…/index.html#34".
					if(mWebView.getUrl().contains("#")){
						newURL = mWebView.getUrl().split("#")[0]+"#"+newsID;
					}else
						newURL = mWebView.getUrl()+"#"+newsID;
					
					mWebView.loadUrl(newURL);
				}
				break;
			// A "delAll" result means every paper was deleted, so WebView history and cache are
			// cleared.
			case Activity.RESULT_OK:
				//如果删除了所有报刊 则清空webview的history和cache
				if(data != null){
						String type = data.getStringExtra("delAll");
						ExpressLog.out(TAG, "!!!!!!!!!!!!!!!NewsActivity_type:"+type);
						if("delAll".equals(type)){
								mWebView.clearHistory();
								mWebView.clearCache(true);
						}		
					}
				break;
		}
	
	}

	/**
	 * 
	 * @Description 初始化控件，设置监听事件
	 */
	private void initMenuEvent(){
		/*首页彩色菜单*/
		layoutPaperHomeMenu = (LinearLayout) findViewById(R.id.includePaperHomeMenu);
		menu_paper_refresh = (LinearLayout) findViewById(R.id.menu_paper_refresh);
		menu_shareFriend = (LinearLayout) findViewById(R.id.menu_shareFriend);
		menu_menu_setting = (LinearLayout) findViewById(R.id.menu_setting);
		menu_message = (LinearLayout) findViewById(R.id.menu_message);
		
		menu_paper_refresh.setOnClickListener(this);
		menu_shareFriend.setOnClickListener(this);
		menu_menu_setting.setOnClickListener(this);
		menu_message.setOnClickListener(this);
		
	}

	@Override
	public void onDataChange() {
		// Called through ITableObserver when table data changes, and refreshes the unread badge.
		this.getLocalCount();		
	}
	
	private void hideTitleAndBottom(){
		// Does nothing unless the toolbar is visible. The GoneAnimation listener is given the
		// toolbar, and the close-full-screen button is shown so the toolbar can be brought back.
		if(layoutToolBar.getVisibility()==View.VISIBLE){
    		 Animation animation =
					AnimationUtils.loadAnimation(this,
							R.anim.drop_down_bottom_bar);
			animation.setAnimationListener(new GoneAnimation(layoutToolBar));
			 layoutToolBar.startAnimation(animation);
			 closeFullScreen.setVisibility(View.VISIBLE);
			 closeFullScreen.startAnimation(AnimationUtils.loadAnimation(this,R.anim.drop_up_close_full_screen));
    	 }
	}
	private void showTitleAndBottom(){

		 // Does nothing unless the toolbar is hidden, so the repeated scroll-to-bottom messages
		 // are harmless; the toolbar becomes visible at once, while the close button goes through
		 // its own GoneAnimation.
		 if(layoutToolBar.getVisibility()!=View.VISIBLE){
			 layoutToolBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.drop_up_bottom_bar));
			 layoutToolBar.setVisibility(View.VISIBLE);
			 Animation animation =
						AnimationUtils.loadAnimation(this,
								R.anim.drop_down_close_full_screen);
			animation.setAnimationListener(new GoneAnimation(closeFullScreen));
			
			 closeFullScreen.startAnimation(animation);
		 }
	}
	
}
