/*
 * Shows one news article in a WebView by filling an HTML template from parsed article XML, and
 * keeps the rendered page on disk for later visits. onCreate reads the article's ids and cache
 * path from the launching Intent. getNewsContent then picks a source: a cached rendered HTML file,
 * a cached raw XML file parsed by getFromLocalXml2, or a network request whose reply arrives in
 * onDataReady or onDataError and is rendered by dealNewsContent. A horizontal fling looks up the
 * neighbouring article in the database through loadNextNews and runs the same path. The bit mask
 * pagingState blocks further flings and image zoom until both the slide animation and the data
 * load have reported in and the loading overlay has faded. Taps toggle the title bar and toolbar
 * through mHander messages, and a menu offers refresh, settings, text selection and three font
 * sizes kept in preferences.
 */
package com.sohu.newsclientyouthdigest.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.CacheManager.CacheResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.PictureListener;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.NewsActivity;
import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.anim.GoneAnimation;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.MD5;
import com.sohu.newsclientyouthdigest.comm.SohuWebView;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityParams;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.nui.CommentActivity;
import com.sohu.newsclientyouthdigest.nui.MyWebView;
import com.sohu.newsclientyouthdigest.nui.SystemSettingActivity;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.weibo.ShareList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 新闻浏览页面
 */
public class NewViewActivity extends Activity implements IEventListener, OnClickListener {
	
	static final String TAG = "NewViewActivity";
	/**
	 * Created by initWebView; every rendering path ends in a load on this view, and onDestroy
	 * destroys it and sets it to null.
	 */
	private MyWebView mWebView = null;															// WebView展现新闻内容 
	private TextView txNewsTitle = null;														// 新闻标题
	private TextView txtCommentNum = null;
	private Button btnComment = null;
	private Button btnShare = null;

	private LinearLayout layoutToolBar = null;													// 底部工具条
	private LinearLayout mLayoutLoading = null;													// NEW_VIEW的载入页面
	private ImageView imgLoadBackground = null;								                  // 作为背景只存在一次的载入图片
	
	private FrameLayout layoutHomeTitle = null;	                                             // 顶部标题栏
	private ImageView closeFullScreen =null;
	
	/**
	 * Latest load progress (0 to 100) reported by the chrome client; onPageStarted resets it to 0.
	 */
	private int mProgress = 0;							// 页面装载进度	
	private boolean isPageStart = false;
	/**
	 * Set when the page comes from freshly parsed XML or from a network reply, so the next
	 * onNewPicture counts the first drawn picture as data arrival, fades the overlay and clears
	 * the flag.
	 */
	private boolean isImgOnNet = false;
	/**
	 * Becomes true once an article reply arrives from the network; onKeyDown and finish use it to
	 * choose the result returned to the caller.
	 */
	private boolean isReadNewsOk = false;
	/**
	 * Set by every page turn; finish then returns RESULT_NEWSID with the article now showing.
	 */
	private boolean isNeedAnchor = false;				                                          //是否需要itemAnchor
	
	/**
	 * -1 has all bits set, so OR-ing any step into it leaves it at -1, and stray completions after
	 * loading has settled change nothing. Steps: BEGIN 0, ANIMATION_OVER 1, DATA_OVER 2, STEP1_OK
	 * 3, STEP2_OK 4.
	 */
	private static int PAGESTATE_CAN_PAGING = -1 ;										//可以翻页
	private static int PAGESTATE_BEGIN = 0 ; 
	private static int PAGESTATE_ANIMATION_OVER = 1 ; 						
	private static int PAGESTATE_DATA_OVER = 1<<1  ; 										
	private static int PAGESTATE_STEP1_OK = PAGESTATE_ANIMATION_OVER|PAGESTATE_DATA_OVER ; 
	private static int PAGESTATE_STEP2_OK = 1<<2  ; 
	/**
	 * initComponents moves this straight to BEGIN plus ANIMATION_OVER, so the first article only
	 * waits for its data (0|1 = 1, then 1|2 = 3).
	 */
	private int pagingState = PAGESTATE_CAN_PAGING;					                            //翻页状态
	
	/**
	 * CSS class names passed to the page's setFontSizeClass; fontIndex selects one, the zoom-out
	 * item moves the index up and the zoom-in item moves it down.
	 */
	private String[] fontSize = new String[]{"font1","font2","font3"};
	/**
	 * Carries calls from the JavaScript interface onto the main thread, because WebView calls
	 * interface methods on a different thread.
	 */
	private Handler myHandler = new Handler();
	/**
	 * Static, so once any fling has turned a page it stays true for later instances too;
	 * getFromNet then handles being offline by rolling back to the previous article instead of
	 * showing the plain network error.
	 */
	private static boolean IS_FLING_PAGE = false;

	/**
	 * Restored from preferences by initFontIndex; an out-of-range stored value falls back to 1.
	 */
	private int fontIndex = 1;															    // 字体大小索引，默认为1
	/**
	 * Built as the content URL resource + news id + changeParam + sort id, both in initParams and
	 * in resetParams.
	 */
	private String curNewsUrl = null;														// 当前新闻地址
	/**
	 * File name of the cached raw article XML; its MD5 hex digest names the rendered HTML file in
	 * the same directory.
	 */
	private String uniqueName = null;														// 当前缓存新闻文件名称
	/**
	 * Directory that holds both the raw XML and the rendered HTML; when the Intent supplies none,
	 * getNewsContent fills it with the app cache directory.
	 */
	private String absCahePath = null;														// 缓存文件夹
	private String newsCahePath = null;
	private String absCahePicPath = null;                
	/**
	 * HTTP image URLs collected by onLoadResource while a page loads; replaceImageUrl consumes the
	 * list and clears it on every page finish.
	 */
	private ArrayList<String> imgUrlList = new ArrayList<String>();
	
	/**
	 * Holds the template only while one article is rendered; both rendering methods set it back to
	 * null afterwards.
	 */
	private String mTemplate = null;														// WebView的模版
	/**
	 * False while a page-turn request is pending; onPageFinished only adds DATA_OVER while this is
	 * true, and onDataReady and onDataError set it back to true.
	 */
	private boolean loadingOk = true;				            							// 上一篇或下一篇读取新闻是否成功！
	
	/**
	 * Article shown before the current page turn; failures roll the parameters back to it, and
	 * onNewPicture compares the loaded file name against its rendered-file name.
	 */
	private String mLastNewsId = null;						                                    // 上一篇新闻的ID
	private String mNewsId = null;	                                                            // 正在阅读的新闻ID              
	private String newsSortId = null;														//正在阅读新闻所在的新闻分类
	private String mNewsTitle = "";															//新闻title
	private String changeParam = null;                                                      //请求地址中的变化参数
	/**
	 * Passed in by the caller and handed back unchanged in the activity result; -1 when the Intent
	 * has no such extra.
	 */
	private int rollNewsIndex = -1; 
	/**
	 * LEFT (finger moves left) loads the article's next id; RIGHT loads its previous id.
	 */
	private static final int LEFT=0;
	private static final int RIGHT=1;
	
	private LinearLayout includeNewsViewMenu = null;
	private LinearLayout contentOperateMenu = null;
	private LinearLayout menu_fontZoomOut = null;
	private LinearLayout menu_fontZoomIn = null;
	private LinearLayout menu_refresh = null;
	private LinearLayout menu_setting = null;
	private LinearLayout menu_selectedCopy = null;
	
	/**
	 * Cap for the comment counter label; setCommNum shows any larger count as 9999.
	 */
	private static final int MAX_COMMENT = 9999;
	
	/**
	 * Delay in ms before the cache loads that getNewsContent posts when the Intent supplied a
	 * cache path.
	 */
	private static final int LOCAL_DATA_DELAY_TIME = 300;
	
	private GestureDetector gestureDetector = null;

	/** 为防止错误的Touch事件，给出判断标志  */
	private boolean canFlag = true;
	
	/**
	 * mHander message codes; HIDE_TITLE_AND_BOTTOM toggles the bars rather than only hiding them.
	 */
	private final int HIDE_TITLE_AND_BOTTOM = 1;
	private final int SHOW_TITLE_AND_BOTTOM = 2;
	private final int NETWORK_EXCEPTION = 3;
	private Handler mHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Sent by a confirmed single tap 200 ms late. A scroll to the bottom or an image
				// tap removes it before it runs, so such taps do not also toggle the bars.
				case HIDE_TITLE_AND_BOTTOM:
					if(layoutToolBar.getVisibility() == View.VISIBLE){
						hideTitleAndBottom();
					}else{
						showTitleAndBottom();
					}
					break;
				case SHOW_TITLE_AND_BOTTOM:
					if(layoutToolBar.getVisibility() != View.VISIBLE){
						showTitleAndBottom();
					}
					break;
				// Posted when the article cannot be fetched: shows the failure text and removes
				// the loading overlay so the screen does not stay covered.
				case NETWORK_EXCEPTION:
					Toast.makeText(NewViewActivity.this, getString(R.string.getArticleFaied), Toast.LENGTH_SHORT).show();
					mLayoutLoading.setVisibility(View.GONE);
					break;
			}
		}
	};
	
	/**
	 * 初始化界面
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_view);
		// Order matters: views must be bound before initParams sets the title and before
		// getNewsContent and initFontIndex touch the menus and the WebView.
		initComponents();
		initMenuEvent();
		initWebView();
		
		initParams(getIntent());
		getNewsContent();
		// Index first, then the JavaScript call; onPageStarted applies the class again for each
		// later page.
		initFontIndex();
		initFontSize();
		ExpressLog.out(TAG, "!!!!!!!!!!NewViewActivity onCreate!!!!!!!!!!!!");
	}
	
	/***
	 * 初始化NewViewActivity的VIEW组件
	 */
	private void initComponents(){
		
		// Background image kept visible until some article content has loaded or a reply arrives.
		imgLoadBackground = (ImageView)findViewById(R.id.imgloadBackground);
		
		txNewsTitle = (TextView) findViewById(R.id.txtTitle);
		txtCommentNum = (TextView)findViewById(R.id.txtCommentNum);
		btnComment = (Button) findViewById(R.id.btnComment);
		btnShare = (Button) findViewById(R.id.btnShare);
		layoutToolBar = (LinearLayout) findViewById(R.id.layout_toolbar);
		// Returning true consumes every touch on the toolbar, so none fall through to views
		// beneath it; the title bar below does the same.
		layoutToolBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mLayoutLoading = (LinearLayout) findViewById(R.id.fullscreen_loading);
		layoutHomeTitle = (FrameLayout) findViewById(R.id.includeTitleBar);
		layoutHomeTitle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	
    	// The first article has no slide-in animation, so ANIMATION_OVER is marked right away and
    	// only DATA_OVER is still needed to reach STEP1_OK.
    	beginPageState();
    	addPageStateAndCheck(PAGESTATE_ANIMATION_OVER);
		
		btnComment.setOnClickListener(this);
		findViewById(R.id.txtComment).setOnClickListener(this);
		txtCommentNum.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		findViewById(R.id.txtShare).setOnClickListener(this);
		
		closeFullScreen = (ImageView) findViewById(R.id.closefullscreen);
		closeFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTitleAndBottom();
			}
		});
		
		gestureDetector = new GestureDetector(new SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// While selection mode is active, flings are swallowed so that dragging over text
				// does not turn the page.
				if(!canFlag){
					return true;
				}
				Log.d(TAG, "pagingState:" + pagingState);
				// Flings only act in the settled state; during BEGIN, the partial steps or the
				// overlay fade they are only logged.
				if(pagingState==PAGESTATE_CAN_PAGING){
					float disX	= e2.getX()-e1.getX();
					float disY	= e2.getY()-e1.getY();
					float velox	= Math.abs(disX);
					float veloy	= Math.abs(disY);

					// The threshold is 20% of the screen width and is compared with the distance
					// moved, not with the reported velocity; on a 720 px wide screen it is 144 px.
					int standardDurX = (int) (0.2 * NewViewActivity.this.getResources().getDisplayMetrics().widthPixels);
					// A zero vertical distance is handled separately so the ratio below never
					// divides by zero.
					if(veloy!=0){
						// Example: dx = -300 and dy = 100 gives 300 > 144 and a ratio of 3, so
						// this is a page turn to the LEFT (next article); dx = 50 and dy = 400
						// fails the test and hides the bars instead.
						if(velox>standardDurX && velox/veloy>2){
							IS_FLING_PAGE = true;
							if (disX>0) {
								loadNextNews(newsSortId, mNewsId, RIGHT);
									}else {
									loadNextNews(newsSortId, mNewsId, LEFT);
									}
						}else if(veloy > standardDurX){
							hideTitleAndBottom();
						}
					}else{
						if (velox>standardDurX){
							if (disX>0){
								loadNextNews(newsSortId, mNewsId, RIGHT);
							}else{
								loadNextNews(newsSortId, mNewsId, LEFT);
							}
						}
					}
				}else{
					Log.d(TAG, "OnFling loading.... ,can't paging");
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				// Any touch-down closes the top menu.
				Utility2_1.hideHomeMenu(includeNewsViewMenu, false);
				return false;
			}
		});
		
		gestureDetector.setOnDoubleTapListener(new OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Delayed by 200 ms so the to-bottom listener or zoomImage can cancel the toggle
				// this tap would cause.
				mHander.sendEmptyMessageDelayed(HIDE_TITLE_AND_BOTTOM, 200);
				return false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
		});
	}
	
	/**
	 * 隐藏标题栏和底部工具菜单栏
	 */
	private void hideTitleAndBottom(){
		// The toolbar's visibility stands for both bars: the bars animate out through
		// GoneAnimation listeners while the close-full-screen button slides in.
		if(layoutToolBar.getVisibility() == View.VISIBLE){
			Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.drop_down_bottom_bar); 
			localAnimation.setAnimationListener(new GoneAnimation(layoutToolBar)); 
			layoutToolBar.startAnimation(localAnimation); 
			
			localAnimation = AnimationUtils.loadAnimation(this, R.anim.drop_up_title); 
			localAnimation.setAnimationListener(new GoneAnimation(layoutHomeTitle)); 
			layoutHomeTitle.startAnimation(localAnimation);
			
			closeFullScreen.setVisibility(View.VISIBLE);
			closeFullScreen.startAnimation(AnimationUtils.loadAnimation(this, R.anim.drop_up_close_full_screen));
		}
	}
	
	/**
	 * 显示标题栏和底部工具菜单栏
	 */
	private void showTitleAndBottom(){
		// Mirror of hideTitleAndBottom: both bars become visible before their animations start,
		// and the close button animates out.
		if(layoutToolBar.getVisibility() != View.VISIBLE){
			layoutToolBar.setVisibility(View.VISIBLE);
			layoutToolBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.drop_up_bottom_bar));
			layoutHomeTitle.setVisibility(View.VISIBLE);
			layoutHomeTitle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.drop_down_title)); 
			
			Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.drop_down_close_full_screen); 
			localAnimation.setAnimationListener(new GoneAnimation(closeFullScreen)); 
			closeFullScreen.startAnimation(localAnimation);
		}
	}
	
	/**
	 * Switches the current article identity; the cache directory stays as it is, so the page being
	 * switched to is looked up in the same place.
	 */
	private void resetParams(String newsId,String uniqueName){
		
		this.mNewsId = newsId;
		this.uniqueName = uniqueName;
		
		this.curNewsUrl = getString(R.string.getNewsContentUrl)+newsId+changeParam+newsSortId;
		
	}
	
	/**
	 * A missing localNewsPath leaves absCahePath null, which sends getNewsContent to the app cache
	 * directories; a missing or empty title falls back to the app name.
	 */
	private void initParams(Intent intent){
		absCahePath = intent.getStringExtra("localNewsPath");
		newsSortId = intent.getStringExtra("newsSortId");
		mNewsId = intent.getStringExtra("newsId");
		mLastNewsId = mNewsId;
		changeParam = intent.getStringExtra("changeParam");
		
		if (intent.hasExtra("rollNewsIndex")) {
			this.rollNewsIndex = intent.getIntExtra("rollNewsIndex", -1);
		}
		
		uniqueName = intent.getStringExtra("newsUniqueName");
		
		curNewsUrl = getString(R.string.getNewsContentUrl)+mNewsId+changeParam+newsSortId;
		ExpressLog.out(TAG, "initParams_curNewsUrl:"+curNewsUrl+"  uniqueName:"+uniqueName);
		
		mNewsTitle = intent.getStringExtra("extraName");
		if(mNewsTitle == null || "".equals(mNewsTitle)){
			mNewsTitle = getString(R.string.app_name);
		}
		txNewsTitle.setText(mNewsTitle);
		
	}
	
	/**
	 * 获取新闻内容，用户点击新闻列表某一条后用此接口，显示新闻内容页
	 * 1)ExtraParam中有缓存路径
	 * (1)根据  uniqueName到缓存路径中读文件，
	 * 未找到则从网络读新闻并解析、缓存。
	 * (2)找到文件则直接加载至WebView，注 : 刷新WebView时也用此接口
	 * 2)ExtraParam无缓存路径且网络已连接则先查本地缓存，没有再从网络加载，
	 * 同时设置缓存路径
	 * 3)ExtraParam无缓存路径无网络则提示获取失败
	 * @return 是否需要从网络获取
	 */
	private boolean getNewsContent(){
		// Returns true only when a network request was started; loadNextNews uses false to mark
		// the data step done immediately.
		boolean isNeedNet = false;
		if(absCahePath!=null){
			
			// Pictures go into a subfolder of the supplied cache directory.
			absCahePicPath = absCahePath+File.separator+getString(R.string.picPushPath);
			
			// First looks for the rendered HTML, named by the MD5 of uniqueName.
			String cacheFile = CacheManager.isAbsFileExist(this,absCahePath,MD5.hexdigest(uniqueName));
			
			ExpressLog.out(TAG, "getNewsContent_absCahePath:"+absCahePath+"  cacheFile:"+cacheFile);
			
			// With no rendered file, the raw XML under uniqueName is parsed if present; otherwise
			// the article is fetched from the network.
			if(cacheFile==null){ 
				String tempPath = CacheManager.isAbsFileExist(this,absCahePath,uniqueName);
				if(TextUtils.isEmpty(tempPath)){
					getFromNet();
					isNeedNet = true;
				}else{
					
					mHander.postDelayed(new Runnable() {
						@Override
						public void run() {
							getFromLocalXml2(absCahePath,uniqueName);
							getCommentNum();
							if(contentOperateMenu != null){
								contentOperateMenu.setVisibility(View.VISIBLE);
							}
						}
					}, LOCAL_DATA_DELAY_TIME);
					
					// Makes the first picture drawn from the freshly rendered template count as
					// data arrival in onNewPicture.
					isImgOnNet = true;
				}
			}else{
				
				// A rendered file is only reused when the database still has the article row;
				// otherwise the article is rebuilt from XML or fetched again.
				if(checkArticleInDB()){
					
					mHander.postDelayed(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl("file://"+cacheFile);
						}
					}, LOCAL_DATA_DELAY_TIME);
					
					Log.d(TAG, "load data from local,and remove loading IMG!!!");
					// The background image is removed at once, ahead of the delayed load.
					imgLoadBackground.setVisibility(View.GONE);
					
					getCommentNum();
				}else{
					String tempPath = CacheManager.isAbsFileExist(this,absCahePath,uniqueName);
					if(tempPath==null){
						getFromNet();
						isNeedNet = true;
					}else{
						
						mHander.postDelayed(new Runnable() {
							@Override
							public void run() {
								getFromLocalXml2(absCahePath,uniqueName);
								getCommentNum();
							}
						}, LOCAL_DATA_DELAY_TIME);
						
						isImgOnNet = true;
					}
				}
				
				
			}
		}else{
			// With no cache path and no connection, the failure message is shown after 1 s and
			// false is returned, so a page-turn caller treats the data step as done.
			if(!ConnectionUtil.isConnected(this)){
				mHander.sendEmptyMessageDelayed(NETWORK_EXCEPTION, 1000);
				return isNeedNet;
			}
			// Assigning absCahePath here means later calls, such as refresh and page turns, take
			// the first branch with its delayed loads.
			absCahePath = CacheManager.getFileDir(this,getString(R.string.CachePathFile));
			absCahePicPath = CacheManager.getFileDir(this,getString(R.string.CachePathFilePics));
			String cacheFile = CacheManager.isAbsFileExist(this,absCahePath,MD5.hexdigest(uniqueName));
			// The file must also exist on disk, not only be reported by the lookup.
			if(TextUtils.isEmpty(cacheFile)||!new File(cacheFile).exists()){
				getFromNet();
				isNeedNet = true;
			}else{
				if(checkArticleInDB()){
					// This branch loads straight away, unlike the delayed loads in the branch
					// above.
					mWebView.loadUrl("file://"+cacheFile);
					getCommentNum();
				}else{
					String tempPath = CacheManager.isAbsFileExist(this,absCahePath,uniqueName);
					if(tempPath==null){
						getFromNet();
						isNeedNet = true;
					}else{
						getFromLocalXml2(absCahePath,uniqueName);
						getCommentNum();
						isImgOnNet = true;
					}
				}
				
			}
		}
		return isNeedNet;
	}
	
	/**
	 * 从网络上获取新闻 
	 */
	private void getFromNet(){
		// The reply comes back through the IEventListener methods as an XML entity of
		// OPT_TYPE_ONE; naming the cache file with MD5(uniqueName) lets the next getNewsContent
		// find the rendered page.
		EntityParams param = new EntityParams();
		
		param.url = curNewsUrl;
		param.type = BaseEntity.EntityType.TYPE_XML;
		param.index = "-1";
		param.optType = BaseEntity.EntityOptType.OPT_TYPE_ONE;
		param.cachePath = absCahePath;
		param.cacheBasePath = absCahePath;
		param.cacheFileName = MD5.hexdigest(uniqueName);
		// Online: the request is started and the operate menu shown. Offline: a page turn is
		// rolled back, and otherwise only the failure message is posted.
		if(ConnectionUtil.isConnected(getApplicationContext())){
			Utility2_1.getNetData(this,param,true);
			if(contentOperateMenu != null){
				contentOperateMenu.setVisibility(View.VISIBLE);
			}
		}else{
			if (IS_FLING_PAGE) {
				addPageStateAndCheck(PAGESTATE_DATA_OVER);
				
				// If the failing article is the one first opened, nothing is on screen, so the
				// background image comes back and the operate menu is hidden.
				if(mNewsId!=null&&mNewsId.equals(mLastNewsId)){   
					imgLoadBackground.setVisibility(View.VISIBLE);
					if(contentOperateMenu != null){
						contentOperateMenu.setVisibility(View.GONE);
					}
				}
				// Rebuilds the previous article's file name the same way compUniqueName does, e.g.
				// sort "3" and id "5" give "3_5.xml".
				resetParams(mLastNewsId, newsSortId + "_" + mLastNewsId + ".xml");
				Toast.makeText(this, getString(R.string.getArticleFaied), Toast.LENGTH_SHORT).show();
			}else{
				mHander.sendEmptyMessageDelayed(NETWORK_EXCEPTION, 500);
			}
		}
	}
	
	/**
	 * True when the database holds a row for the current sort id and news id.
	 */
	private boolean checkArticleInDB() {
		NewsDbAdapter db = new NewsDbAdapter(this);
		NewsArticle newsArticle = db.getArticle(newsSortId, mNewsId);
		return newsArticle != null;
	}
	
	/**
	 * Parses the raw XML at path/uniqueId, fills the template, saves the rendered HTML under
	 * MD5(uniqueId) and loads it; a missing file returns silently, and if no template is available
	 * nothing is rendered.
	 */
	private void getFromLocalXml2(String path,String uniqueId){
		ExpressLog.out(TAG, "getFromLocalXml2_uniqueId:"+uniqueId);
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(new File(path+File.separator+uniqueId));
		}catch(FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			NewsParse parse = new NewsParse(fin);
			NewsArticle news = parse.getNewsContent();
			news.setNewsUrl(curNewsUrl);
			
			mTemplate = TempManager.getManager().getTemplate(this,TempManager.TEMP_NAME);
			if(mTemplate != null){
				setCommNum(news.getPlNum());
				mTemplate = replaceTemplate(mTemplate,news);
				CacheManager.saveByAbsPathToCache(this,absCahePath+File.separator+uniqueId,
						absCahePath,MD5.hexdigest(uniqueId),mTemplate.getBytes(),
						uniqueId,CacheManager.TYPE_NEWS);
				// The cache directory is used as the base URL, so relative references in the
				// template resolve against it.
				mWebView.loadDataWithBaseURL(path,mTemplate, "text/html", "UTF-8",null);
				// Marks the article as read in the database as a side effect of rendering.
				saveNewsToDb(news);
			}
			mTemplate = null;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 获取新闻评论数，先读数据库，再从网络更新
	 */
	private void getCommentNum(){
		// Shows the stored count first, then requests a fresh count as OPT_TYPE_TWO, which
		// dealNewsComment handles; any exception is only printed.
		try {
			NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
			dbAdapter.open();
			int commNum = dbAdapter.getCommentNum(mNewsId);
			ExpressLog.out(TAG, "getCommentNum_mNewsId:"+mNewsId+"  commNum:"+commNum);
			dbAdapter.close();
			setCommNum(commNum);
			String url = getString(R.string.getNewsCountUrl)+mNewsId;
			Utility2_1.getUrgentNetData(this,url, BaseEntity.EntityType.TYPE_XML,
					"-1",BaseEntity.EntityOptType.OPT_TYPE_TWO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	private void initWebView(){
		mWebView = (MyWebView)findViewById(R.id.newsWebView);
		mWebView.setBackgroundColor(0xffffffff);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.clearFocus();
		mWebView.clearView();
		// Resources are served from the WebView cache when present, which is where replaceImageUrl
		// later copies images from.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Reaching the bottom cancels any pending toggle and shows the bars after 200 ms.
		mWebView.setToButtomListener(new MyWebView.IToButtomListener() {
			@Override
			public void onToButtomScrollChanged() {
				NewViewActivity.this.mHander.removeMessages(HIDE_TITLE_AND_BOTTOM);
				mHander.sendEmptyMessageDelayed(SHOW_TITLE_AND_BOTTOM, 200);
			}
		});
		mWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// After selection mode starts, touches pass to the WebView without gesture
				// detection until the finger lifts.
				if(!canFlag){
					if(event.getAction() == MotionEvent.ACTION_UP){
						canFlag = true;
					}
					return false;
				}
				return gestureDetector.onTouchEvent(event);
			}
		});
		// 设置本身处理链接导流
		setWebViewEvent();  
	}
	
	/**
	 * 将页面滚动到新闻开端
	 */
	private void scrollToTop(){
		// Runs in the page through a javascript: URL; onPageStarted calls it for each new page.
		mWebView.loadUrl("javascript:window.scrollTo(0,0)");
	}
	
	/**
	 * 初始化字体索引
	 */
	private void initFontIndex(){
		// The stored index must lie in 0..2. At either end the menu item that would step past the
		// end is hidden: index 0 hides zoom-in, index 2 hides zoom-out.
		int index = PersonalPreference.getInstance(this).getNewsFontIndex();
		if(index<=fontSize.length-1&&index>=0){
			fontIndex = index;
		}else{
			fontIndex = 1;
		}
		if (fontIndex == 0) {
	    	menu_fontZoomIn.setVisibility(View.GONE);
	    }else if (fontIndex == fontSize.length - 1) {
	    	menu_fontZoomOut.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * 初始化字体大小
	 */
	private void initFontSize(){
		try {
			// Calls the page function setFontSizeClass with the class name, e.g. fontSize[1] =
			// "font2".
			mWebView.loadUrl("javascript:setFontSizeClass('" + fontSize[fontIndex] + "')");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置WebView事件
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewEvent(){
		
		// 1)注册Javascript接口SohuNews.zoomImage(url, title)，新闻图片查看 
		mWebView.addJavascriptInterface(new Object() {
			// Called from page script with the tapped image. It cancels the toggle the tap queued,
			// then moves to the main thread because interface calls arrive on another thread.
			public void zoomImage(String url, String title) {
				mHander.removeMessages(HIDE_TITLE_AND_BOTTOM);
				ExpressLog.out(TAG, "addJavascriptInterface_url:"+url+"  title:"+title);
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						doZoomImage(url, title);
					}
				});
			}
	    }, "SohuNews");
		
		// 2)Webview内容改变的时候调用 
		mWebView.setPictureListener(new PictureListener() {
			// Each new picture the WebView draws arrives here and can complete the data step.
			@Override
			public void onNewPicture(WebView view, Picture picture) {	
				String url = view.getUrl();
				ExpressLog.out(TAG, "********onNewPicture**********:"+url+"  isImgOnNet:"+isImgOnNet);
				// After freshly rendered content, the first picture marks data done and fades the
				// overlay directly, even before STEP1_OK is reached.
				if (isImgOnNet) {
					
					addPageStateAndCheck(PAGESTATE_DATA_OVER);
					ExpressLog.out(TAG, "********onNewPicture**********: disappear the view! before the picture is loaded");				
					resetShowWebView();
					isImgOnNet = false;
				} else {
					
					if(url!=null && !"".equals(url)){
						int index = url.lastIndexOf("/");
						if(index!=-1){
							ExpressLog.log_d("test", MD5.hexdigest(compUniqueName(newsSortId,mLastNewsId))+"    "+url.substring(index+1));
						}
						// Otherwise data counts as arrived only when the file in the URL is not
						// the previous article's rendered file. Example: after turning from
						// article 5 to the cached article 6, the URL ends in MD5("sort_6.xml"),
						// which differs from MD5("sort_5.xml").
						if(index!=-1&&!url.substring(index+1).equals(MD5.hexdigest(compUniqueName(newsSortId,mLastNewsId)))){
							addPageStateAndCheck(PAGESTATE_DATA_OVER);
						}
					}
					
				}
			}
	      });
		
		// 3)加载条的变化 
		mWebView.setWebChromeClient(new WebChromeClient() {
    		@Override
    		public void onProgressChanged(WebView view, int newProgress) {
    			// Only stored; the call to super keeps the default chrome client behaviour.
    			mProgress = newProgress;
    			super.onProgressChanged(view, newProgress);
    			ExpressLog.out(TAG, "newProgress:"+newProgress);
    		}
    	});
		
		// 4)拦截http链接交由SohuWebView打开，并记录页面加载的图片地址
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every load starts at the top with the current font class applied.
				ExpressLog.out(TAG, "**onPageStarted**:"+url);
				super.onPageStarted(view, url, favicon);
				mProgress = 0;
				scrollToTop();
				initFontSize();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ExpressLog.out(TAG, "**onPageFinished**:"+url);
				// Image caching runs before the data step, so the rendered file is rewritten for
				// every finished page.
				replaceImageUrl();
				ExpressLog.out(TAG, "**onPageFinished_loadingOk**:"+loadingOk);
				if(loadingOk){
					addPageStateAndCheck(PAGESTATE_DATA_OVER);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ExpressLog.out(TAG, "**shouldOverrideUrlLoading_url**:"+url);
				if(url!=null&&!"".equals(url) && url.startsWith("http://")){
					Intent intent = new Intent(NewViewActivity.this,SohuWebView.class);
					intent.putExtra("rurl", url);
					startActivity(intent);
					return true;
				}
				return false;
			}

			@Override		
			public void onLoadResource(WebView view, String url) {
				ExpressLog.out(TAG, "**onLoadResource_url**:"+url);
				if(url.startsWith("http://")&&
						(url.endsWith(".jpg") || url.endsWith(".gif") ||url.endsWith(".png") || url.endsWith(".jpeg")|| url.endsWith(".bmp"))){
					imgUrlList.add(url);
				}
			}

		});
	}
	
	/**
	 * Copies each collected image from the WebView cache into absCahePicPath under MD5(url), then
	 * rewrites src="<url> to src="<local file> in the rendered HTML and saves it, so later local
	 * loads use the copies.
	 */
	private void replaceImageUrl(){
		int size = imgUrlList.size();
		ExpressLog.out(TAG, "replaceImageUrl_start_size:"+size);
		if(size>0){
			String picPath = absCahePicPath;
			String htmlPath = absCahePath;
			byte[] data = CacheManager.getByAbsolutePath(this,MD5.hexdigest(uniqueName),htmlPath);
			String htmlText = null;
			if(data!=null){
				htmlText = new String(data);
			}
			for(int i=0;i<size;i++){
				String url = imgUrlList.get(i);
				CacheResult cr = android.webkit.CacheManager.getCacheFile(url, null);
				ExpressLog.out(TAG, "replaceImageUrl_result:"+(cr == null)+"  url:"+url);
				try {
					if(cr!=null){
						InputStream is = cr.getInputStream();
						long urlSize = cr.getContentLength();
						int available = is.available();
						// Only entries whose stream has the full content length available are
						// copied; partial entries are skipped and their src stays remote.
						if(urlSize == available){
							CacheManager.saveStreamByAbsPathToCache(this,url, picPath, MD5.hexdigest(url), is,
									uniqueName, CacheManager.TYPE_NEWS_PIC);
							if(htmlText!=null){
								String filePath2 = CacheManager.isAbsFileExist(this,picPath, MD5.hexdigest(url));
								if(filePath2!=null){
									htmlText = htmlText.replace("src=\""+url, "src=\"" + filePath2);
									ExpressLog.out(TAG, "replaceImageUrl_filePath:"+filePath2);
								}
							}
						}else{
							ExpressLog.out(TAG, "result Length:"+cr.getContentLength()+"  available:"+cr.getInputStream().available());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(htmlText!=null){
				CacheManager.saveByAbsolutePath(this, htmlPath, MD5.hexdigest(uniqueName), htmlText.getBytes());
			}
			
			data = null;
		}
		// Cleared even when empty, so the next page starts a fresh list.
		imgUrlList.clear();
	}
	
	/**
	 * 打开图片查看页面，仅在可翻页状态下生效
	 * @param imgUrl
	 */
	public void doZoomImage(String imgUrl,String title) {
		// Zoom opens only in the settled state; the result handler sets that state again when the
		// viewer returns.
		if(pagingState==PAGESTATE_CAN_PAGING){
			Log.d("NewViewActivity","DOZOOM:isCanPaging:"+ pagingState);
		ExpressLog.out(TAG, "zoomImage_imgUrl:"+imgUrl);
		ExpressLog.out(TAG, "!!!!!!!!!!!!new zoomImage!!!!!!!!!!!!!!!!!!!!");
		Intent intent = new Intent(this, NewsImgActivity.class);
		intent.putExtra("imgUrl", imgUrl);
		intent.putExtra("imgTitle", title);
		startActivityForResult(intent, 0);
		}
		else{
			Log.d("NewViewActivity","DOZOOM:isCanPaging:"+ pagingState+" can't ZoomImage");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the viewer returns, paging is enabled again.
		pagingState = PAGESTATE_CAN_PAGING;
		Log.e("NewViewActivity","RESULT:isCanPaging:"+ pagingState);
		super.onActivityResult(requestCode, resultCode, data);
	}



	@Override
	public void onDataReady(BaseEntity entity) {
		try {
			if(entity.getEntityType() == BaseEntity.EntityType.TYPE_XML){
				switch (entity.getEntityOperationType()) {
				case BaseEntity.EntityOptType.OPT_TYPE_ONE:
					// Article reply: it is rendered, and the flags let the first picture and the
					// page finish both count as data arrival.
					dealNewsContent(entity);
					isReadNewsOk = true;
					isImgOnNet = true;
					loadingOk = true;
					break;
					
				case BaseEntity.EntityOptType.OPT_TYPE_TWO:
					dealNewsComment(entity);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	 	// The background image is removed after any reply, including one whose handling threw.
	 	imgLoadBackground.setVisibility(View.GONE);
	}
	
	 /**
     * 每进入一个新文章开始，他的状态应该为BEGIN状态。
     * 等进行完动画后 但数据未加载完毕，状态为半完成ANIMATION_OVER状态。
     * 但如果数据返回较快，动画未完成前，便置为半完成的DATA_OVER状态。
     * 加载完数据后，切换至DATA_OVER状态与ANIMATION_OVER状态和的STEP1_OK中的一
     * 状态（1），
     * 接下来WebView加载完数据后切换至STEP2_OK状态。(2).
     * 并进入正常EnableTouch状态。
     */
    private void beginPageState(){
    	// Shows the overlay and clears all step bits; loadNextNews calls this before starting a
    	// new load so that no steps from the previous article remain.
    	mLayoutLoading.setVisibility(View.VISIBLE);
    	pagingState = PAGESTATE_BEGIN;
    	ExpressLog.out(TAG, "********resetShowWebView*******BeginState");
    }
    
    private void addPageStateAndCheck(int pageState){
    	//(1)
    	pagingState |= pageState;
    	ExpressLog.out(TAG, "********resetShowWebView*******+pageState"+pageState+"***pagingState:"+pagingState);
    	if (pagingState == PAGESTATE_STEP1_OK) {
			resetShowWebView();
		}
    }
	
	private void resetShowWebView() {
		// Acts only while the overlay is visible, so repeated calls after the first fade do
		// nothing.
		if (mLayoutLoading.getVisibility() == View.VISIBLE) {
			Animation an = AnimationUtils.loadAnimation(this,
					R.anim.img_disappear);
			an.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					//(2)
					pagingState = PAGESTATE_STEP2_OK;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					//进入正常状态
					pagingState = PAGESTATE_CAN_PAGING;
				}
			});
			mLayoutLoading.startAnimation(an);
			ExpressLog.out(TAG, "********resetShowWebView********* reset !!!*"+PAGESTATE_CAN_PAGING);
			// The overlay is set to GONE right after its fade starts; pagingState returns to -1
			// only when that animation ends.
			mLayoutLoading.setVisibility(View.GONE);
		}
	}
	
	private void dealNewsContent(BaseEntity entity){
		long time = System.currentTimeMillis();
		
		// Same rendering as getFromLocalXml2, but the paths and file name come from the request
		// entity, and the comment count is refreshed from the network afterwards.
		NewsParse parse = new NewsParse(entity.getObject());
		NewsArticle news = parse.getNewsContent();
		news.setNewsUrl(entity.getBaseUrl());
		
		mTemplate = TempManager.getManager().getTemplate(this,TempManager.TEMP_NAME);
		if(mTemplate != null){
			setCommNum(news.getPlNum());
			mTemplate = replaceTemplate(mTemplate,news);
			String cachePath = entity.getCachePath();
			CacheManager.saveByAbsPathToCache(this,entity.getBaseUrl(),cachePath,
					entity.getCacheFileName(),mTemplate.getBytes(),
					uniqueName,CacheManager.TYPE_NEWS);
			ExpressLog.out(TAG, "dealNewsContent_cachePath:"+cachePath+"  CacheFileName:"+entity.getCacheFileName());
			mWebView.loadDataWithBaseURL(entity.getCacheBasePath(),mTemplate, "text/html", "UTF-8",null);
			saveNewsToDb(news);
			getCommentNum();
		}
		// Integer division, so a 1800 ms render is logged as 1s.
		ExpressLog.out(TAG, "******dealNewsContent_time******:"+(System.currentTimeMillis()-time)/1000+"s");
		mTemplate = null;
	}
	
	private void saveNewsToDb(NewsArticle news){
		//存入数据库
		NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
		dbAdapter.open();
		// A null sort id is stored as an empty string; the article is marked read and also
		// recorded in the read-news table.
		news.setNewsSortId(newsSortId == null ? "" :newsSortId);
		news.setIsRead(1);
		dbAdapter.insertOrUpdateNews(news);
		dbAdapter.insertReadNews(news);
		dbAdapter.close();
		Log.d("db", "save article");
	}
	
	private void dealNewsComment(BaseEntity entity){
		// The article id is read from the newsId query parameter of the request URL, so replies
		// can be matched to articles.
		String newsId = Uri.parse(entity.getBaseUrl()).getQueryParameter("newsId");
		//处理新闻评论
		NewsParse parse = new NewsParse(entity.getObject());
		NewsArticle news = parse.getNewsComment();
		news.setNewsUrl(getString(R.string.getNewsContentUrl)+newsId+changeParam+newsSortId);
		// The label is updated only if the reply belongs to the article now showing, since a page
		// turn may have happened meanwhile; the database row is updated either way.
		if(mNewsId!=null&&mNewsId.equals(newsId)){
			setCommNum(news.getPlNum());
		}
		NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
		dbAdapter.open();
		dbAdapter.updateAriticle(news);
		dbAdapter.close();
	}
	
	private void setCommNum(int commNum){
		if(commNum>0){
			// Example: 12000 is shown as "9999" and 37 as "37"; zero or a negative count hides the
			// label.
			txtCommentNum.setText(commNum>MAX_COMMENT?String.valueOf(MAX_COMMENT):String.valueOf(commNum));
			txtCommentNum.setVisibility(View.VISIBLE);
		}else{
			txtCommentNum.setVisibility(View.GONE);
		}
	}
		
	/**
	 * Title, time and source are HTML-escaped ("A & B" becomes "A &amp; B"), while the content is
	 * inserted as markup; the font placeholder takes the current class name.
	 */
	private String replaceTemplate(String mTemplate, NewsArticle article) {
		long time = System.currentTimeMillis();
		mTemplate = mTemplate.replace("{{globalFontClass}}", fontSize[fontIndex]);
		mTemplate = mTemplate.replace("{{template_title}}", TextUtils.htmlEncode(article.getTitle()));
		mTemplate = mTemplate.replace("{{template_time}}", TextUtils.htmlEncode(article.getTime()));
		mTemplate = mTemplate.replace("{{template_from}}", TextUtils.htmlEncode(article.getFrom()));
		mTemplate = mTemplate.replace("{{template_content}}", article.getContent());
		ExpressLog.out(TAG, "Replace time:"+(System.currentTimeMillis()-time));
		return mTemplate;
	}

	
	@Override
	public void onProgress(BaseEntity entity) {
		
	}
	
	@Override
	public void onDataError(BaseEntity entity) {
		// Clears the pending flag so later page finishes count again.
		loadingOk = true;
		if(entity.getEntityType() == BaseEntity.EntityType.TYPE_XML){
			switch (entity.getEntityOperationType()) {
			case BaseEntity.EntityOptType.OPT_TYPE_ONE:
				addPageStateAndCheck(PAGESTATE_DATA_OVER);
				// If the very first article failed, the background comes back, the error is
				// posted, and the method returns before the overlay fade.
				if(mNewsId!=null&&mNewsId.equals(mLastNewsId)){
					imgLoadBackground.setVisibility(View.VISIBLE);
					mHander.sendEmptyMessage(NETWORK_EXCEPTION);
					return;
				}
				else{
				Toast.makeText(this, getString(R.string.getArticleFaied), Toast.LENGTH_LONG).show();
				// For a failed page turn, the parameters go back to the previous article, which is
				// still the one on screen.
				resetParams(mLastNewsId, newsSortId+"_"+mLastNewsId+".xml");//回退到上一篇新闻的参数
				}
				break;
			}
		}
		ExpressLog.error(TAG, "onDataError:"+entity.getBaseUrl()+"  entity.getObject():"+entity.getObject());
		// Fades the overlay directly so the failed page turn does not leave the screen blocked.
		resetShowWebView();
	}
	
	/**
	 *  评论
	 */
	private void viewComments(){
		try {
			// Opens the comment screen for the current news id; any exception is only printed.
			Intent intent = new Intent(this,CommentActivity.class);
			intent.putExtra("newsId", mNewsId);
			ExpressLog.out(TAG, "onClick(View view)_newsId:"+mNewsId);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  分享好友
	 */
	private void shareFriend(){
		ExpressLog.out(TAG, "mWebView.getTitle():"+mWebView.getTitle()+"  mNewsId:"+mNewsId);
		NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
		dbAdapter.open();
		// Share text comes from the database row for the current article.
		String shareinfo = dbAdapter.getNewsShareContent(mNewsId);
		dbAdapter.close();
		ShareList sl;
		if(shareinfo!=null){
			sl = new ShareList(this,shareinfo);
		}else{
			sl = new ShareList(this,null);
		}
		sl.show();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.menu_refresh:
			// Refresh covers the page, reloads through getNewsContent and uncovers it after 500
			// ms, whether or not loading has finished by then.
			if(mLayoutLoading != null){
				mLayoutLoading.setVisibility(View.VISIBLE);
			}
			if(mWebView != null){
				mWebView.setVisibility(View.GONE);
			}
			getNewsContent();
			mHander.postDelayed(new Runnable() {
				@Override
				public void run() {
					mWebView.setVisibility(View.VISIBLE);
					mLayoutLoading.setVisibility(View.GONE);
				}
			}, 500);
			break;
		case R.id.menu_setting:
			startActivity(new Intent(this, SystemSettingActivity.class));
			break;
		case R.id.txtCommentNum:
		case R.id.txtComment:
			// Comment and share clicks are ignored while the top menu is open, and the early
			// return also skips closing it.
			if(includeNewsViewMenu.getVisibility() != View.VISIBLE){
				viewComments();
			}else{
				return;
			}
			break;
		case R.id.btnComment:
			if(includeNewsViewMenu.getVisibility() != View.VISIBLE){
				viewComments();
			}else{
				return;
			}
			break;
		case R.id.btnShare:
			if(includeNewsViewMenu.getVisibility() != View.VISIBLE){
				shareFriend();
			}else{
				return;
			}
			break;
		case R.id.txtShare:
			if(includeNewsViewMenu.getVisibility() != View.VISIBLE){
				shareFriend();
			}else{
				return;
			}
			break;
		case R.id.menu_selectedCopy:
			// Starts text selection for copying; see emulateShiftHeld.
			emulateShiftHeld();
			break;
		case R.id.menu_fontZoomOut:
			// Steps towards the last class, e.g. 1 to 2: reaching 2 hides this item, while 0 to 1
			// shows the zoom-in item again; the index is saved in preferences.
			if (fontIndex < fontSize.length - 1) {
				mWebView.loadUrl("javascript:setFontSizeClass('" + fontSize[++fontIndex] + "')");
				if (fontIndex == fontSize.length - 1) {
					menu_fontZoomOut.setVisibility(View.GONE);
				}else{
					if (fontIndex > 0) {
						menu_fontZoomIn.setVisibility(View.VISIBLE);
					}
				}
				ExpressLog.out(TAG, "fontSize[++fontIndex]:"+fontSize[fontIndex]);
				PersonalPreference.getInstance(this).setNewsFontIndex(fontIndex);
			}
			break;
		case R.id.menu_fontZoomIn:
			// Steps towards class 0, mirroring the case above; reaching 0 hides this item.
			if (fontIndex > 0) {
				mWebView.loadUrl("javascript:setFontSizeClass('" + fontSize[--fontIndex] + "')");
				if (fontIndex == 0) {
					menu_fontZoomIn.setVisibility(View.GONE);
				}else{
					if (fontIndex <= fontSize.length - 1) {
						menu_fontZoomOut.setVisibility(View.VISIBLE);
					}
				}
				ExpressLog.out(TAG, "fontSize[--fontIndex]:"+fontSize[fontIndex]);
				PersonalPreference.getInstance(this).setNewsFontIndex(fontIndex);
			}
			break;
		
		default:
			break;
		}
		// Every handled click closes the top menu.
		Utility2_1.hideHomeMenu(includeNewsViewMenu, false);
		ExpressLog.out(TAG, "fontIndex:"+fontIndex);
	}
	
	// 模拟点击键盘上的Shift键
	private void emulateShiftHeld() {
		try {
			// Sends a left-shift key-down to the WebView, then clears canFlag so the touches that
			// follow skip gesture handling; failures are ignored.
			KeyEvent shiftPressEvent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			shiftPressEvent.dispatch(mWebView);
			canFlag = false;
		} catch (Exception e) {
		}
	}
	

	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
       if (keyCode == KeyEvent.KEYCODE_BACK) {  
    	   // Back first closes an open menu and consumes the key. Otherwise, once an article has
    	   // arrived, the result carries rollNewsIndex, and finish may replace it.
    	   if(Utility2_1.hideHomeMenu(includeNewsViewMenu, false)){
    		   return true;
    	   }
    	   if(isReadNewsOk){
    		   setResult(RESULT_OK, new Intent().putExtra("rollNewsIndex", rollNewsIndex));
    	   }
       }else if(keyCode == KeyEvent.KEYCODE_MENU){
    	   // The menu key is passed to hideHomeMenu with true only on its first press; repeated
    	   // key events skip that call.
    	   if(event.getRepeatCount() <= 0 && Utility2_1.hideHomeMenu(includeNewsViewMenu, true)){
    		return super.onKeyDown(keyCode, event);  
    	   }
       }
       ExpressLog.out(TAG, "!!!!!!!!!onActivityResult_isReadNewsOk:"+isReadNewsOk);
       return super.onKeyDown(keyCode, event); 
    } 
	
	/**
	 *  初始化新闻顶部后期功能菜单
	 */
	private void initMenuEvent(){
		// Binds the top menu items and routes all their clicks to onClick.
		includeNewsViewMenu = (LinearLayout) findViewById(R.id.includeNewsViewMenu);
		contentOperateMenu = (LinearLayout) findViewById(R.id.content_operate_menu);
		menu_fontZoomOut = (LinearLayout)findViewById(R.id.menu_fontZoomOut);
		menu_fontZoomIn = (LinearLayout)findViewById(R.id.menu_fontZoomIn);
		menu_refresh = (LinearLayout)findViewById(R.id.menu_refresh);
		menu_setting = (LinearLayout)findViewById(R.id.menu_setting);
		menu_selectedCopy = (LinearLayout)findViewById(R.id.menu_selectedCopy);
		menu_refresh.setOnClickListener(this);
		menu_setting.setOnClickListener(this);
		menu_selectedCopy.setOnClickListener(this);
		menu_fontZoomOut.setOnClickListener(this);
		menu_fontZoomIn.setOnClickListener(this);
	}
	
	private void setMenuEnabled(int direction, boolean enabled) {
		switch (direction) {			
		case LEFT:
			break;
		case RIGHT:
			break;
		}
	}
	
	  /**
	   * Slides the loading overlay in from the fling side; when the slide ends it adds
	   * ANIMATION_OVER, which together with DATA_OVER triggers the fade.
	   */
	  private void onFlingAnimation(int direction){
		Animation an = null;
		switch (direction){
		case LEFT:
			an = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
			break;
		case RIGHT:
			an = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			break;
		}
		an.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				addPageStateAndCheck(PAGESTATE_ANIMATION_OVER);
			}
		});
		mLayoutLoading.startAnimation(an);
	}
	
	/**
	 * 按方向加载下一篇（LEFT）或上一篇（RIGHT）新闻，没有则提示
	 */
	private void loadNextNews(String sortId,String newsId,int pageFlag){
		// Reads the current article's neighbour ids from the database, then runs a full load of
		// the neighbour.
		isNeedAnchor = true;
		//查询数据库，找出当前新闻的相邻新闻
		NewsDbAdapter newsdb = new NewsDbAdapter(this);
		newsdb.open();
		ExpressLog.log_d(TAG,"BEGIN:article is newsId:"+mNewsId+"sortID"+sortId);
		NewsArticle article = newsdb.getArticle(sortId, newsId);
		newsdb.close();
		ExpressLog.out(TAG, "loadNextNews_article==null:"+(article==null));
		if (article!=null) {
			Log.d(TAG, "END:article, newsId:"+mNewsId+"pre:"+article.getPreId()+"next:"+article.getNextId());
			String nextNewsId = null;
			String tip = null;
			// LEFT takes the next id and RIGHT the previous id; an empty id shows the matching
			// "already last/first" tip.
			if(pageFlag==LEFT){
				nextNewsId = article.getNextId();
				tip = getString(R.string.alreadyLastNews);
			}else if(RIGHT==pageFlag){
				nextNewsId = article.getPreId();
				tip = getString(R.string.alreadyFirstNews);
			}
			
			ExpressLog.out(TAG, "loadNextNews_newsId:"+newsId+"  newNewsId:"+nextNewsId);
			if (nextNewsId != null && !"".equals(nextNewsId)) {
				// Order matters: the load is marked pending, the current id saved as the rollback
				// target, then identity switched, e.g. sort "3" with next id "6" gives uniqueName
				// "3_6.xml".
				loadingOk = false;
				this.mLastNewsId = newsId;
				String uniqueNameTemp = compUniqueName(sortId,nextNewsId);
				resetParams(nextNewsId, uniqueNameTemp);
				
				// Steps are reset before the load starts, so a fast reply is counted from 0.
				beginPageState();
				boolean isNeedNet = getNewsContent();
				onFlingAnimation(pageFlag);
				// Cached sources set no network flag, so the data step is marked here and the
				// slide end completes STEP1_OK.
				if (!isNeedNet) {
					addPageStateAndCheck(PAGESTATE_DATA_OVER);
				}
			} else {
					Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.e(TAG, "article is null");
			Toast.makeText(this, getString(R.string.getArticleFaied), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void finish() {
		// After any page turn the caller gets the article now showing so it can scroll to it. With
		// no page turn and no network reply it gets RESULT_NO_ANCHOR; otherwise the result from
		// onKeyDown stands.
		if(isNeedAnchor){
			Intent intent = new Intent(this, NewsActivity.class);
			intent.putExtra("newsID", mNewsId);
			intent.putExtra("rollNewsIndex", rollNewsIndex);
			setResult(NewsActivity.RESULT_NEWSID, intent);
		}else if(!isReadNewsOk){
			setResult(NewsActivity.RESULT_NO_ANCHOR);
		}
		super.finish(); 
	}

	/**
	 * 组合缓存文件名(用于查找读取本地文件用)
	 */
	private String compUniqueName(String newscat,String newsId){
		// Example: ("12", "345") gives "12_345.xml".
		return newscat+"_"+newsId+".xml";
	}
	
	@Override
	protected void onDestroy() {
		// Pending delayed loads and messages are removed first, so none reach the WebView after it
		// is destroyed and set to null.
		mHander.removeCallbacksAndMessages(null);
		if(mWebView != null){
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
	
}
