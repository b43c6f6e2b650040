package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sohu.newsclientyouthdigest.NewsActivity;
import com.sohu.newsclientyouthdigest.NewsService;
import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.Constants2_1;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.MD5;
import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.NmsUtils;
import com.sohu.newsclientyouthdigest.comm.PaperArrivedReceiver;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.inter.ITableObserver;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityOptType;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityType;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.news.RssNewsActivity;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.CountManager;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.UpdateManager;
import com.sohu.newsclientyouthdigest.util.Utility;
import com.sohu.newsclientyouthdigest.weibo.ShareList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HomeActivity2 extends Activity implements GestureDetector.OnGestureListener,
ViewSwitcher.ViewFactory,View.OnTouchListener,IEventListener,ITableObserver,View.OnClickListener {
	static final String TAG = "HomeActivity2";
	private ListView listView = null;
	private HomeListAdapter listAdapter = null;
	private ViewSwitcher viewSwitcher = null; // 用于切换各日期的返照图
	private GestureDetector mDetector = null;
	
	private PaperArrivedReceiver mReceiver = null;
	private int mIndex = 0;
	
	private ArrayList<HomeBgInfo> listHomeBgInfo = new ArrayList<HomeBgInfo>();
	LayoutInflater mInflater = null;
	
	private LinearLayout layoutHomeMenu = null;
	private LinearLayout menu_refresh = null;
	private LinearLayout menu_share = null;
	private LinearLayout menu_setting = null;
	private LinearLayout menu_userGuide = null;
	private LinearLayout menu_checkUpdate = null;
	private LinearLayout menu_message = null;
	private LinearLayout menu_about = null;
	private LinearLayout menu_exit = null;
	private LinearLayout layoutSplit = null;
	private FrameLayout layoutHomeTitle = null;
	private LinearLayout layoutNextDots = null;
	private ProgressBar titleBarProgressBar = null;
	
	private Button badgeText = null;
	private RelativeLayout inboxIconLayout = null;
	
	private RelativeLayout layoutPushSwitcher = null;
	private Button btnPushSwitcher = null;
    private ImageView imgClosePush = null;
	
    // 是否是移动，而不是点击
	private boolean isMoveNotTap = false;
	
    private static final int FLING_MIN_DISTANCE = 5;
	private static final int FLING_MIN_VELOCITY = 20;
	boolean needRefreshMySub = false;
	private static LogManager logManager;
	
	private static final int REQUEST_CODE = 100;
	public static final String HOME_BG_INFO_XML = "homeBgInfo.xml";
	
	boolean isOnCreate = false;
	protected static final int MENU_PAPER_MANAGER = Menu.FIRST;
	protected static final int MENU_SETTING = Menu.FIRST + 1;
	protected static final int MENU_GUIDE = Menu.FIRST + 2;
    protected static final int MENU_SUBSCRIBE = Menu.FIRST + 3;
    protected static final int MENU_SHARE = Menu.FIRST + 4;
    protected static final int MENU_UPDATE = Menu.FIRST + 5;
    protected static final int MENU_CLEAR = Menu.FIRST + 6;
    protected static final int MENU_MESSAGE = Menu.FIRST + 7;
    protected static final int MENU_ABOUT = Menu.FIRST + 8;
    protected static final int MENU_QUIT = Menu.FIRST + 9;
    
    protected static final int SUBMENU_SHARE_SOHU_MBLOG = Menu.FIRST + 20;
    protected static final int SUBMENU_SHARE_FRIENDS = Menu.FIRST + 21;
    
    public static final String ID_ADD_MORE = "-1"; 
	/**
	 * The cached backgrounds are shown before the network request, so the first screen does not
	 * wait on the network. isOnCreate is set before getNetBgInfo so that the first callback starts
	 * the news service.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home3);
		
		mInflater = LayoutInflater.from(this);
		mDetector = new GestureDetector(this);
		initComponents();
		initPushSwitcher(true);
		
			// An empty cache leaves the switcher empty until onDataReady or onDataError fills it.
			listHomeBgInfo = getCacheBgInfo();
			if (listHomeBgInfo.size() > 0) {
				setViewBgInfo(0, -1, listHomeBgInfo.get(0));
				createDotsView(listHomeBgInfo);	
			}
		isOnCreate = true;
		// Queued subscription changes go first; the home request follows their answer.
		if (!Utility2_1.syncLocalToServer(this,this)) {
			getNetBgInfo();
		}
		mReceiver = new PaperArrivedReceiver(this);
		logManager = LogManager.getInstance(getApplicationContext());
		PersonalPreference.setClientOpenFlag(getBaseContext(), true);
		PersonalPreference.getInstance(getBaseContext()).setIsInitClient(false);
		
		if(!ConnectionUtil.isConnected(this))
		{
			Toast.makeText(this,getString(R.string.networkNotAvailable),Toast.LENGTH_LONG).show();
		}
		
		ExpressLog.out(TAG,"!!!!!!!!!!!!!!!HomeActivity2_onCreate!!!!!!!!!!!!!");
		
		CountManager.getInstance(this).startActiveCounter();
	}
	
	private void getScreenPixs() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		NmsUtils.error(TAG, "width:" +  width + "  height:" + height);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width1 = dm.widthPixels;
		int height1 = dm.heightPixels;
		NmsUtils.error(TAG, "density:" + dm.density + "  width1:" + width1 + "  height1:" + height1);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		refresh();
		initPushSwitcher(false);
		ExpressLog.out(TAG,"!!!!!!!!!!!!!!!HomeActivity2_onRestart!!!!!!!!!!!!!");
	}
	
	/**
	 * Reloads subscriptions, the unread badge and the backgrounds. The adapter keeps its old list
	 * when the database returns nothing.
	 */
	private void refresh() {
		ExpressLog.out(TAG,"!!!!!!!!!!!!!!!HomeActivity2_refresh!!!!!!!!!!!!!");
		Utility2_1.isSdcardExist(false, -1);
		// 刷新订阅列表
		ArrayList<MySubscribe> gridList = getMySubscribe();
		if (gridList.size() > 0) {
			listAdapter.setList(gridList);
			listAdapter.notifyDataSetChanged();
		}
		setBadgeText(getUnreadTotalCount());
		if (!Utility2_1.syncLocalToServer(this,this)) {
			getNetBgInfo();
		}
	}
	    
	/**
	 * Only applies when the channel starts with "6". On the first call it shows the push prompt
	 * bar if push is off. On later calls it hides the bar once push has been turned on somewhere
	 * else.
	 */
	private void initPushSwitcher(boolean isInit) {
		if (NewsApp.loadChannel().startsWith("6")) {
			if (isInit) {
				layoutPushSwitcher = (RelativeLayout) findViewById(R.id.layoutPushSwitcher);
				if (!CountManager.getInstance(this).isPushOpened()) {
					btnPushSwitcher = (Button) findViewById(R.id.btnPushSwitcher);
					btnPushSwitcher.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// 启动推送
							CountManager.getInstance(HomeActivity2.this).setPushSwitcher(0);
							// 更新本地订阅的推送状态
							new NewsDbAdapter(HomeActivity2.this).updateAllPush(true);
							// 更新服务器全部订阅推送状态
							updatePushData();
							
							layoutPushSwitcher.startAnimation(AnimationUtils.loadAnimation(HomeActivity2.this,
                                    R.anim.slide_left_out));
							layoutPushSwitcher.setVisibility(RelativeLayout.GONE);
							
							Toast.makeText(HomeActivity2.this, R.string.openPushSuccess, Toast.LENGTH_SHORT).show();
						}
					});
					
					imgClosePush = (ImageView) findViewById(R.id.imgClosePush);
					imgClosePush.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
	                        PersonalPreference.getInstance(HomeActivity2.this).setPushCloseTimes();
	                        layoutPushSwitcher.startAnimation(AnimationUtils.loadAnimation(HomeActivity2.this,
                                    R.anim.slide_left_out));
							layoutPushSwitcher.setVisibility(RelativeLayout.GONE);
						}
					});
					
	                layoutPushSwitcher.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
					layoutPushSwitcher.setVisibility(RelativeLayout.VISIBLE);
				}
			} else {
				if (CountManager.getInstance(this).isPushOpened() && layoutPushSwitcher.getVisibility() == RelativeLayout.VISIBLE) {
					layoutPushSwitcher.setVisibility(RelativeLayout.GONE);
					layoutPushSwitcher.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
				}
			}
		}
	}
	
	/**
	 * Builds a query of the form "yes=<ids>&no=<ids>", where each id is followed by a comma. For
	 * example, subscriptions 3 (push "1") and 7 (push "0") give "yes=3,&no=7,". Nothing is sent
	 * when no push rows exist.
	 */
	private void updatePushData() {
		try {
			NewsDbAdapter db = new NewsDbAdapter(getBaseContext());
			ArrayList<MyPush> aList = db.getMyPushAll();
			if (aList.size() > 0) {
				StringBuffer sbYes = new StringBuffer();
				sbYes.append("yes=");

				StringBuffer sbNo = new StringBuffer();
				sbNo.append("&no=");
				for (MyPush mPush : aList) {
					// Only the value "1" counts as push on. Any other value, including null, goes
					// to the "no" list.
					if (MyPush.MYPUSH_YES.equals(mPush.getPubPush())) {
						sbYes.append(mPush.getSubId() + ",");
					} else {
						sbNo.append(mPush.getSubId() + ",");
					}
				}
				
				String baseUrl = getString(R.string.changeMyPushUrl) + sbYes.toString() + sbNo.toString();
				Utility2_1.getNetData(this, baseUrl, EntityType.TYPE_XML, "-1", EntityOptType.OPT_PUSHCHANGE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The receiver is registered here and unregistered in onStop, so paper-arrival broadcasts only
	 * reach this screen while it is visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.action.sohu.REC_NEW_PAPER");
		registerReceiver(mReceiver, filter);

		isStopped = false;
		ExpressLog.out(TAG,"!!!!!!!!!!!!!!!HomeActivity2_onStart!!!!!!!!!!!!!");
	}
	
	/**
	 * When checkVersion reports an update, the download starts on a worker thread so it does not
	 * block the UI thread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (Utility.checkVersion(this)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					UpdateManager.getInstance(HomeActivity2.this).startDownload(true, false);
				}
			}).start();
		}
		
		
		ExpressLog.out(TAG,"!!!!!!!!!!!!!!!HomeActivity2_onResume!!!!!!!!!!!!!");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ExpressLog.out(TAG,"!!!!!!!!!!!!!!!HomeActivity2_onPause!!!!!!!!!!!!!");
	}
	
	boolean isStopped = false;
	@Override
	protected void onStop() {
		super.onStop();
		// Catches the exception thrown if the receiver is not currently registered.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		isStopped = true;
		ExpressLog.out(TAG,"!!!!!!!!!!!!!!!HomeActivity2_onStop!!!!!!!!!!!!!");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ExpressLog.out(TAG,"!!!!!!!!!!!!!!!HomeActivity2_onDestroy!!!!!!!!!!!!!");
	}

    /**
     * 启动service
     */
    private void startNewsService() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(HomeActivity2.this, NewsService.class);
                i.putExtra("type", "startup");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(i);
            }
        });
    }
	
	private void initComponents() {
		initMenuEvent();
		
		// The list has a header view at position 0. Item clicks therefore shift the position down
		// by one to reach the adapter index.
		listView = (ListView) findViewById(R.id.listSubList);
		LinearLayout headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.home_header, null);
		listView.addHeaderView(headerLayout);
		layoutNextDots = (LinearLayout)findViewById(R.id.layoutNextBg);
		layoutNextDots.setOnTouchListener(this);
		
		listAdapter = new HomeListAdapter(this, getMySubscribe());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks on the header at position 0 are ignored.
				if (position != 0) {
					ExpressLog.out(TAG, "HomeActivity2_onItemClick_position:" + position);
					try {
						MySubscribe subscribe = (MySubscribe) listAdapter.getItem(position-1);
						String subId = subscribe.getSubId();
						// A subscription of type "2" opens the RSS screen. The add-more id opens
						// the full subscription list, whose result code 105 refreshes this screen.
						// Anything else opens the paper.
						if (MySubscribe.SUB_TYPE_RSS.equals(subscribe.getSubType())) {
							Intent intent = new Intent(HomeActivity2.this, RssNewsActivity.class);
							intent.putExtra("newsSortId", subId);
							intent.putExtra("extraName", subscribe.getPubName());
							startActivity(intent);
						} else if (ID_ADD_MORE.equals(subId)) {
							Intent intent = new Intent(HomeActivity2.this, AllSubscribeActivity.class);
							startActivityForResult(intent, AllSubscribeActivity.REQUEST_CODE);
						} else {
							openSubPaper2(subscribe);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		listView.setOnTouchListener(this);
		
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcherHome);
		viewSwitcher.setFactory(this);
		viewSwitcher.setOnTouchListener(this);
		viewSwitcher.setLongClickable(true);
		Animation imgIn = AnimationUtils.loadAnimation(this,
				R.anim.img_appear);
		viewSwitcher.setInAnimation(imgIn);
		Animation imgOut = AnimationUtils.loadAnimation(this,
				R.anim.img_disappear);
		viewSwitcher.setOutAnimation(imgOut);
		
		viewSwitcher.getLocationInWindow(point);
		
		layoutSplit = (LinearLayout) findViewById(R.id.layoutSplit);
		layoutHomeTitle = (FrameLayout) findViewById(R.id.includeTitleBar);
		layoutSplit.setOnTouchListener(this);
		layoutHomeTitle.setOnTouchListener(this);
		titleBarProgressBar = (ProgressBar) findViewById(R.id.titleBarProgressBar);
		
		inboxIconLayout = (RelativeLayout)findViewById(R.id.inbox_icon_layout);
		badgeText = (Button)findViewById(R.id.badge_text);
		inboxIconLayout.setVisibility(View.VISIBLE);
		
		View.OnClickListener inboxIconListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity2.this, PaperUnreadActivity.class);
				startActivity(intent);
			}
		};
		// Returns false so the badge's own click handling still runs. The pressed state is copied
		// onto the parent layout so the inbox icon highlights together with the badge.
		badgeText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					inboxIconLayout.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					inboxIconLayout.setPressed(false);
					
					Intent intent = new Intent(HomeActivity2.this, PaperUnreadActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}

				return false;
			}

		});
		inboxIconLayout.setOnClickListener(inboxIconListener);
		setBadgeText(getUnreadTotalCount());
	}
	
	private void initMenuEvent() {
		layoutHomeMenu = (LinearLayout) findViewById(R.id.includeHomeMenu);
		
		menu_refresh = (LinearLayout) findViewById(R.id.menu_refresh);
		menu_share = (LinearLayout) findViewById(R.id.menu_shareFriend);
		menu_setting = (LinearLayout) findViewById(R.id.menu_setting);
		menu_userGuide = (LinearLayout) findViewById(R.id.menu_userGuide);
		menu_checkUpdate = (LinearLayout) findViewById(R.id.menu_checkUpdate);
		menu_message = (LinearLayout) findViewById(R.id.menu_message);
		menu_about = (LinearLayout) findViewById(R.id.menu_about);
		menu_exit = (LinearLayout) findViewById(R.id.menu_exit);
		
		menu_refresh.setOnClickListener(this);
		menu_share.setOnClickListener(this);
		menu_setting.setOnClickListener(this);
		menu_userGuide.setOnClickListener(this);
		menu_checkUpdate.setOnClickListener(this);
		menu_message.setOnClickListener(this);
		menu_about.setOnClickListener(this);
		menu_exit.setOnClickListener(this);
	}
	
	/**
	 * The third argument is true until a subscription parse has succeeded once. After that,
	 * preload is marked as done.
	 */
	private void getNetBgInfo() {
		boolean isOk = PersonalPreference.getInstance(this).getIsPreloadOk();
		ExpressLog.out(TAG, "Is preload ok:" + isOk);
		
		Utility2_1.getNetBgInfo(this, this, !isOk);
	}
	
	/**
	 * Adds mySub=1 only when the adapter has no items yet. An "&" is put in front when the URL
	 * already has a "v=" parameter. For example, "...?v=2" becomes "...?v=2&mySub=1".
	 */
	private String appendMySubParam(String baseUrl) {
		if (listAdapter == null || listAdapter.getList().size() == 0) {
			if (baseUrl.contains("v=")) {
				return baseUrl += "&mySub=1";
			} else {
				return baseUrl += "mySub=1";
			}
		}
		return baseUrl;
	}
	
	/**
	 * Parses the cached home XML and attaches any cached image bytes to each entry. Entries with
	 * no cached image keep null bytes, so setViewBgInfo shows the default background for them.
	 * Returns an empty list when no cache file exists.
	 */
	private ArrayList<HomeBgInfo> getCacheBgInfo() {
		ArrayList<HomeBgInfo> list = new ArrayList<HomeBgInfo>();
		InputStream is = CacheManager.getXmlFromFile(this, getString(R.string.CachePathXml), HOME_BG_INFO_XML);
		if (is != null) {	
			MainParse parse = new MainParse(is);
			list = parse.getHomeBgInfo();
			ExpressLog.out(TAG, "getCacheBgInfo_list.size():" + list.size());
			parse.recycle();
			
			// 获取图片
			int len = list.size();
			byte[] b = null;
			
			for (int i = 0; i < len; i++) {
				HomeBgInfo bgInfo = list.get(i);
				ExpressLog.out(TAG, "info.getSrc():" + bgInfo.getSrc());
				b = CacheManager.getCacheFile(this, 
						MD5.hexdigest(bgInfo.getSrc()), 
						getString(R.string.CachePathXmlPics));
				if (b != null) {
					bgInfo.setImgBytes(b);
				}
			}
		}
		
		// The stream is closed after parsing, whether or not any images were found.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}
    
    /**
     * The add-more item is added whether or not the database list is empty, so the list is never
     * shown without it when the preference allows it. For a non-empty list, icons and unread
     * counts are filled in first.
     */
    private ArrayList<MySubscribe> getMySubscribe() {
        // 从数据库中检索出用户订阅信息
        NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
        dbAdapter.open();
        ArrayList<MySubscribe> gridList = dbAdapter.getMySubscribe();
        dbAdapter.close();
        
        ExpressLog.out(TAG, "HomeActivity2_getMySubscribe.size():" + gridList.size());
        
        if (gridList.size() > 0) {
        	countAndGetIcon(gridList);
        	addMoreItem(gridList);
        } else {
        	addMoreItem(gridList);
        }
        
        return gridList;
    }
    
    /**
     * Icons come from memory first, then the disk cache keyed by the MD5 of the icon URL, and only
     * then from the network. A network result arrives in onDataReady with the subscription id as
     * its index.
     */
    private void countAndGetIcon(ArrayList<MySubscribe> aList) {
    	int len = aList.size();
    	MySubscribe subscribe = null;
    	byte[] icon = null;
    	String imgUrl = null;
    	if (len > 0) {
    		for (int i = 0; i < len; i++) {
    			subscribe = aList.get(i);
    			subscribe.setUnreadNum(getUnreadCount(subscribe.getSubId()));
    			ExpressLog.out(TAG, "countAndGetIcon:" + subscribe.getUnreadNum() + "  subid:" + subscribe.getSubId());
    			imgUrl = subscribe.getIconLink();
    				icon = subscribe.getPubIcon();
    				if (icon == null) {
    					icon = CacheManager.getCacheFile(this, 
    							MD5.hexdigest(imgUrl), 
    							getString(R.string.CachePathXmlPics));
    					if (icon == null) {
    						Utility2_1.getNetData(this, imgUrl, EntityType.TYPE_IMG,
    								subscribe.getSubId(), EntityOptType.OPT_TYPE_ONE);
    					} else {
    						subscribe.setPubIcon(icon);
    					}
    				} 
    		}
    	}
    }
    
    /**
     * Adds a synthetic item with id "-1" and the add button icon, encoded as PNG at quality 100.
     * It is added only when the preference says more subscriptions are available.
     */
    private void addMoreItem(ArrayList<MySubscribe> gridList) {
        try {
        	ExpressLog.out(TAG, "addMoreItem_HasMoreSubscribe:" + PersonalPreference.getInstance(this).getHasMoreSubscribe());
            if (PersonalPreference.getInstance(this).getHasMoreSubscribe()) {
                MySubscribe moreItem = new MySubscribe(getString(R.string.mySubscribe), ID_ADD_MORE);
                Drawable dr = getResources().getDrawable(R.drawable.add_button);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Utility2_1.drawableToBitmap(dr).compress(Bitmap.CompressFormat.PNG, 100, baos);
                baos.flush();
                moreItem.setPubIcon(baos.toByteArray());
                baos.close();
                gridList.add(moreItem);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
	@Override
	public View makeView() {
		ExpressLog.out(TAG, "!!!!!!!!!!!makeView!!!!!!!!!!");
		return mInflater.inflate(R.layout.home_bg_view2, null);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		boolean flag = true;
		float xPoint = e.getX();
		float yPoint = e.getY();
		
		int[] location = new int[2];
		layoutHomeTitle.getLocationInWindow(location);
		
		layoutHomeTitleHeight = location[1] + layoutHomeTitle.getHeight();
		
		viewSwitcher.getLocationInWindow(point);
		ExpressLog.out(TAG, "!!!!!!!!!!!xPoint00:"+xPoint+"  yPoint00:"+yPoint);
		 // 报图的范围
		if (xPoint < point[0] + viewSwitcher.getWidth() && yPoint < point[1] + viewSwitcher.getHeight()
				&& yPoint > layoutHomeTitleHeight) { // 确保不是滑动主页Title
			// Any touch on the background closes the home menu before the gesture is read.
			Utility2_1.hideHomeMenu(layoutHomeMenu, false);
			mDetector.onTouchEvent(e);
		} else {
			flag = super.dispatchTouchEvent(e);
		}
		return flag;
	}
	
	float xStart = 0;float yStart = 0;
	int[] point = new int[2];
    /**
     * Tracks where a touch started and whether it moved. The event is still passed to the
     * activity's onTouchEvent, whose result is returned.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	Utility2_1.hideHomeMenu(layoutHomeMenu, false);
    	ExpressLog.out(TAG, "HomeActivity2_onTouch:" + v);
    	if (event.getAction() == MotionEvent.ACTION_MOVE) {
    		isMoveNotTap = true;
    	} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		xStart = event.getX();
    		yStart = event.getY();
    		isMoveNotTap = false;
    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
    		isMoveNotTap = false;
    	}
    	
		return super.onTouchEvent(event);
	}
	
	/**
	 * 根据背景信息设置报图、Logo、标题及新闻标题
	 * flag为1时设置下一个View，为2时设置第index个子View，否则设置当前View
	 * */
	private void setViewBgInfo(int flag,int index,HomeBgInfo bgInfo){
		try{
			RelativeLayout layout = null;
			if(flag==1){
				layout = (RelativeLayout) viewSwitcher.getNextView();
			}else if(flag==2){
				layout = (RelativeLayout) viewSwitcher.getChildAt(index);
			}else{
				layout = (RelativeLayout) viewSwitcher.getCurrentView();
			}
			
			MyViewHolder holder = null;
			if(layout!=null && layout.getTag()!=null){
				holder = (MyViewHolder) layout.getTag();
			}else{
				holder = new MyViewHolder();
				holder.layoutMainBg = (RelativeLayout) layout.findViewById(R.id.layoutHomeMainBg);
				holder.layoutDefaultBg = (LinearLayout) layout.findViewById(R.id.layoutHomeDefaultBg);
				holder.imgView = (ImageView) layout.findViewById(R.id.imgViewHomeBgTitle);
				holder.txtBgTitle = (TextView) layout.findViewById(R.id.txtHomeBgTitle);
				holder.txtNewsFirst = (TextView) layout.findViewById(R.id.txtNewsFirst);
				holder.txtNewsSecond = (TextView) layout.findViewById(R.id.txtNewsSecond);
			}
			
			byte[] imgBytes = bgInfo.getImgBytes();
			// Images are decoded from the stored bytes on every call. When there are no bytes, the
			// default background is set only if the view has no background yet, so an image shown
			// earlier stays.
			if(imgBytes!=null){
				holder.layoutDefaultBg.setVisibility(View.GONE);
				holder.layoutMainBg.setBackgroundDrawable(new BitmapDrawable(
						BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length)));
			}else{
				if(holder.layoutMainBg.getBackground()==null){
					holder.layoutMainBg.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_bg_default));
				}
			}
			
			imgBytes = null;
			
			/* 以下设置Logo和title信息(可能是包括时间的) */
			String termType = bgInfo.getTermType();
			// Term types "1" to "3" show a logo plus the date. A null date becomes "" for types 2
			// and 3. Any other type shows the term name and no logo.
			if(Constants2_1.TYPE_MORNING.equals(termType)){
				holder.imgView.setImageDrawable(getResources().getDrawable(R.drawable.morning_paper));
				holder.txtBgTitle.setText(bgInfo.getDate());
				holder.imgView.setVisibility(View.VISIBLE);
			}else if(Constants2_1.TYPE_EVENING.equals(termType)){
				holder.imgView.setImageDrawable(getResources().getDrawable(R.drawable.evening_paper));
				holder.txtBgTitle.setText(bgInfo.getDate()==null?"":bgInfo.getDate());
				holder.imgView.setVisibility(View.VISIBLE);
			}else if(Constants2_1.TYPE_WEEKEND.equals(termType)){
				holder.imgView.setImageDrawable(getResources().getDrawable(R.drawable.weekend_paper));
				holder.txtBgTitle.setText(bgInfo.getDate()==null?"":bgInfo.getDate());
				holder.imgView.setVisibility(View.VISIBLE);
			}else{
				holder.txtBgTitle.setText(bgInfo.getTermName());
				holder.imgView.setVisibility(View.GONE);
			}
			
			ArrayList<String> list = bgInfo.getTitles();
			int len = list.size();
			
			// At most two titles are shown. Unused title views are hidden so stale text from an
			// earlier page does not remain.
			if(len>0){
				holder.txtNewsFirst.setText(bgInfo.getTitles().get(0));
				ExpressLog.out(TAG, "holder.txtNewsFirst.getText():"+holder.txtNewsFirst.getText());
				holder.txtNewsFirst.setVisibility(View.VISIBLE);
				if(len>1){
					holder.txtNewsSecond.setText(bgInfo.getTitles().get(1));
					ExpressLog.out(TAG, "holder.txtNewsSecond.getText():"+holder.txtNewsSecond.getText());
					holder.txtNewsSecond.setVisibility(View.VISIBLE);
				}else{
					holder.txtNewsSecond.setVisibility(View.GONE);
				}
			}else{
				holder.txtNewsFirst.setVisibility(View.GONE);
				holder.txtNewsSecond.setVisibility(View.GONE);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	class MyViewHolder{
		RelativeLayout layoutMainBg;
		LinearLayout layoutNextBg;
		LinearLayout layoutDefaultBg;
		ImageView imgView;
		TextView txtBgTitle;
		TextView txtNewsFirst;
		TextView txtNewsSecond;
		TextView txtView4;
	}
	
	private void startAnimation(){
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		ExpressLog.out(TAG, "!!!!!!!!!!!!!onDown!!!!!!!!!!!!!!");
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		ExpressLog.out(TAG, "!!!!!!!!!!!!!onShowPress!!!!!!!!!!!!!!");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		try {
			ExpressLog.out(TAG, "!!!!!!!!!!!onSingleTapUp!!!!!!!!!!" 
					+ "  mIndex:" + mIndex + "  size:" + listHomeBgInfo.size()
					+ "  e:" + e.getAction());
			
			// Opens the newest term for the page shown. The bounds check covers a list that was
			// replaced with fewer entries.
			if (listHomeBgInfo.size() > 0 && mIndex < listHomeBgInfo.size()) {
				ExpressLog.out(TAG, "!!!!!!!!!!!onSingleTapUp!!!!!!!!!!_isMoveNotTap:" + isMoveNotTap);
				
					String url = listHomeBgInfo.get(mIndex).getLink();
					ExpressLog.out(TAG, "!!!!!!!!!!!onSingleTapUp!!!!!!!!!!_url:" + url);

					Intent intent = new Intent(this, NewsActivity.class);
					intent.putExtra("openNewsFromType", "2");
					intent.putExtra("viewNewestPaper", true);
					intent.putExtra("rurl", url);
					HomeBgInfo bgInfo = listHomeBgInfo.get(mIndex);
					intent.putExtra("subId", bgInfo.getSubId());
					intent.putExtra("termType", bgInfo.getTermType());
					ExpressLog.out(TAG, "!!!!!!!onSingleTapUp!!!!!!!_getSubId:" + bgInfo.getSubId());
					
					startActivity(intent);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Uses the local paper name for term types 1 to 3 when the name from the network is null or
	 * empty. Any other type keeps the value it was given.
	 */
	private String judgeNameByLocal(String netName,String termType) {
		String pubName = netName;
		if (pubName == null || "".equals(pubName)) {
			if (Constants2_1.TYPE_MORNING.equals(termType)) {	// 早报
				pubName = getString(R.string.sohuMorningPaper);
			} else if (Constants2_1.TYPE_EVENING.equals(termType)) {	// 晚报
				pubName = getString(R.string.sohuEveningPaper);
			} else if (Constants2_1.TYPE_WEEKEND.equals(termType)) {	// 周（末）报
				pubName = getString(R.string.sohuWeekendPaper);
			}
		}
		return pubName;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		ExpressLog.out(TAG, "!!!!!!!!!!!!!onScroll!!!!!!!!!!!!!!");
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flinging wraps around in both directions. With 3 entries, a left fling from index 2 goes
		// to 0, and a right fling from 0 goes to 2.
		if(listHomeBgInfo != null && listHomeBgInfo.size() != 0){
			long startTime = System.currentTimeMillis();
			
			try {
				// 向左滑动
				if(e1.getX() - e2.getX() > FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > FLING_MIN_VELOCITY){
					if(mIndex == listHomeBgInfo.size()-1){
						mIndex = 0;
					}else{
						if(mIndex < listHomeBgInfo.size()-1){
							mIndex += 1;
						}
					}
					viewSwitcher.setInAnimation(this,
							R.anim.slide_left_in);
					viewSwitcher.setOutAnimation(this,
							R.anim.slide_left_out);
					
					// The next view is filled before showNext or showPrevious runs, so the
					// incoming page already shows the new entry when its animation starts.
					setViewBgInfo(1, -1, listHomeBgInfo.get(mIndex));
					viewSwitcher.showNext();
					// The dots are rebuilt so the selected dot follows mIndex.
					createDotsView(listHomeBgInfo);
				}else if(
						// 向右滑动
						e2.getX()-e1.getX()>FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > FLING_MIN_VELOCITY){
					if(mIndex==0){
						mIndex = listHomeBgInfo.size()-1;
					}else{
						if(mIndex>0){
							mIndex -= 1;
						}
					}
					viewSwitcher.setInAnimation(this, R.anim.slide_right_in);
					viewSwitcher.setOutAnimation(this, R.anim.slide_right_out);
					setViewBgInfo(1, -1, listHomeBgInfo.get(mIndex));
					viewSwitcher.showPrevious();
					createDotsView(listHomeBgInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ExpressLog.out(TAG, "onFling:" + (System.currentTimeMillis()-startTime));
			ExpressLog.out(TAG, "!!!!!!!!!!!!!onFling!!!!!!!!!!!!!!_mIndex:"
					+ mIndex);
		}
		return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		startAnimation();
	}
	
	@Override
	public void onDataChange() {
		try {
			setBadgeText(getUnreadTotalCount());
			
			ArrayList<MySubscribe> aList = listAdapter.getList();
			countOnly(aList);
			listAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates only the unread counts, without touching icons. It is used when the database
	 * changes.
	 */
	private void countOnly(ArrayList<MySubscribe> aList) {
		int len = aList.size();
		MySubscribe subscribe = null;
    	if (len > 0) {
    		for (int i = 0; i < len; i++) {
    			subscribe = aList.get(i);
    			// RSS counts come from the server.
    			if (!MySubscribe.SUB_TYPE_RSS.equals(subscribe.getSubType())) {
    				subscribe.setUnreadNum(getUnreadCount(subscribe.getSubId()));
    			}
    			ExpressLog.out(TAG, "countOnly:" + subscribe.getUnreadNum() + "  subId:" + subscribe.getSubId());
    		}
    	}
	}
	
	/** 返回某本报纸在本地未阅读的期数 */
	private int getUnreadCount(String subId){
		int count = 0;
		try {
			NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
			dbAdapter.open();
			count = dbAdapter.getUnreadCount(subId);
			dbAdapter.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			ExpressLog.error(TAG, "getUnreadCount exceptin:" + e.getMessage());
		}
		
		return count;
	}
	
	/**获取本地库中的未读期总数*/
	private int getUnreadTotalCount(){
		int count = 0;
		try {
			NewsDbAdapter dbAd = new NewsDbAdapter(this);
			dbAd.open();
			count = dbAd.getUnreadTotalCount();
			dbAd.close();
		} catch (Exception e) {
			e.printStackTrace();
			ExpressLog.error(TAG, "getUnreadTotalCount exceptin:" + e.getMessage());
		}
		return count;
	}
	
	private int picCount = 0;
	/**
	 * Looks up each background image in the disk cache by the MD5 hex of its source URL. Any image
	 * not in the cache is requested from the network with its list position as the index. For
	 * example, 3 entries with 2 cache misses leave picCount at 2 and the progress bar showing.
	 */
	private void getHomeBgImg() {
		int len = listHomeBgInfo.size();
		if (len > 0) {
			HomeBgInfo bgInfo = null;
			String imgUrl = null;
			picCount = 0;
			for (int i = 0; i < len; i++) {
				bgInfo = listHomeBgInfo.get(i);
				imgUrl = bgInfo.getSrc();
				byte[] b = CacheManager.getCacheFile(this, 
						MD5.hexdigest(imgUrl), 
						getString(R.string.CachePathXmlPics));
				if (b == null) {
					picCount ++;
					Log.d(TAG, "picCount++:" + picCount);
					titleBarProgressBar.setVisibility(View.VISIBLE);
					Utility2_1.getNetData(this, imgUrl, EntityType.TYPE_IMG, 
							i + "",
							EntityOptType.OPT_TYPE_TWO);
				} else {
					bgInfo.setImgBytes(b);
				}
			}
			// If the new list is shorter than the page shown before, the first entry is displayed
			// instead and becomes the current page.
			if (mIndex < len) {
				setViewBgInfo(0, -1, listHomeBgInfo.get(mIndex));
			} else {
				mIndex = 0;
				setViewBgInfo(0, -1, listHomeBgInfo.get(0));
			}
		}
	}
	
	/**
	 * Callback for network results. The entity type and operation type choose the branch. The
	 * index carried by the entity is a subscription id for icons and a list position for
	 * background images.
	 */
	@Override
	public void onDataReady(BaseEntity entity) {
		try {
			if (entity.getEntityType() == EntityType.TYPE_XML) {
				if (entity.getEntityOperationType() == EntityOptType.OPT_TYPE_ONE) {
					parseMySubInfo(new MainParse(entity.getObject()));
				} else if (entity.getEntityOperationType() == EntityOptType.OPT_TYPE_TWO) {
					// The raw XML is saved under the home background cache name, which
					// getCacheBgInfo reads at the next start. After that, the in-memory list is
					// replaced with the parsed entries.
					String xmlStr = (String) entity.getObject();
					CacheManager.saveBytesToCache(this, entity.getBaseUrl(), 
							getString(R.string.CachePathXml), HOME_BG_INFO_XML, xmlStr.getBytes(), 
							0, true);
					MainParse parse = new MainParse(xmlStr);
					listHomeBgInfo = parse.getHomeBgInfo();
					parse.setUserId(this);
					parseMySubInfo(parse);
					
					ArrayList<RssUpdateCount> rssUpList = parse.getRssUpCount();
					refreshRssUpCount(rssUpList);
					
					listAdapter.notifyDataSetChanged();
					parse.recycle();
					
					ExpressLog.out(TAG, "onDataReady_bgInfoList:" + listHomeBgInfo.size());
					// Images are fetched after the list is replaced, so the positions sent with
					// each request match this list.
					getHomeBgImg();
					createDotsView(listHomeBgInfo);
					
			        // The news service starts once, on the first network result after onCreate.
			        // The same check also runs in the catch block below and in onDataError, so the
			        // service starts whether the load succeeds or fails.
			        if (isOnCreate) {
			            startNewsService();
			            isOnCreate = false;
			        }
				} else if (entity.getEntityOperationType() == EntityOptType.OPT_SUBSCRIBECHANGE) {
					Utility2_1.delSubsribeChange(this,entity);
					getNetBgInfo();
				}
			} else if (entity.getEntityType() == EntityType.TYPE_IMG) {
				if (EntityOptType.OPT_TYPE_ONE == entity.getEntityOperationType()) {
					byte[] bytes = (byte[])entity.getObject();
					// 保存到内存中
					listAdapter.setItemIconBySubId(entity.getEntityIndex(), bytes);
					listAdapter.notifyDataSetChanged();
					CacheManager.saveBytesToCache(this, entity.getBaseUrl(), 
							getString(R.string.CachePathXmlPics), 
							MD5.hexdigest(entity.getBaseUrl()), 
							bytes, CacheManager.TYPE_XML_PIC, false);

					bytes = null;
				} else if (EntityOptType.OPT_TYPE_TWO == entity.getEntityOperationType()) {
					// Each image download that finishes, successful or not, lowers picCount. The
					// progress bar hides once every request started by getHomeBgImg has returned.
					picCount --;
					Log.d(TAG, "picCount--:" + picCount + "/Ready");
					if (picCount <= 0) {
						titleBarProgressBar.setVisibility(View.INVISIBLE);
					}
					// The index is the list position sent as text by getHomeBgImg. It is checked
					// against the size because the list may have been replaced since the request
					// went out.
					int index = Integer.valueOf(entity.getEntityIndex());
					if (index < listHomeBgInfo.size()) {
						byte[] bytes = (byte[])entity.getObject();
						HomeBgInfo bgInfo = listHomeBgInfo.get(index);
						bgInfo.setImgBytes(bytes);
						
						CacheManager.saveBytesToCache(this, entity.getBaseUrl(), 
								getString(R.string.CachePathXmlPics), 
								MD5.hexdigest(entity.getBaseUrl()), 
								bytes, CacheManager.TYPE_XML_PIC, false);
						bytes = null;
						
						ExpressLog.out(TAG, "onDataReady_entity.getBaseUrl()" + entity.getBaseUrl());
						// 如果当前正好显示的Img为刚下载完的图片，则立即刷新
						if (index == mIndex) {
							setViewBgInfo(0, index, listHomeBgInfo.get(index));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
	        if (isOnCreate) {
	            startNewsService();
	            isOnCreate = false;
	        }
		}
	}
	
	/**
	 * A variant of parseMySubInfo that falls back to the database list when the server sends none.
	 */
	private void parseMySubInfo2(MainParse parse) {
		ArrayList<MySubscribe> aList = parse.getMySubscribe();
		parse.setHasMoreSubscribe(this);
		
		if (aList == null) {
			NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
			dbAdapter.open();
			aList = dbAdapter.getMySubscribe();
			dbAdapter.close();
			
			ArrayList<Subscribe> defSubs = parse.getDefaultSubscribe(this);
			
			// 仅保存到Subscribe表中
			NewsDbAdapter saveAdapter = new NewsDbAdapter(this);
			saveAdapter.saveSubscribe(defSubs);
			
			ExpressLog.out(TAG, "parseMySubInfo_defSubs:" + defSubs.size());
			if (defSubs.size() > 0) {
				Utility2_1.addDiffSubcribe(aList, defSubs);
				
				defSubs.clear();
			}
		} else {
			ArrayList<Subscribe> defSubs = parse.getDefaultSubscribe(this);
			ExpressLog.out(TAG, "onDataReady_aList00:" + aList.size()
					+ "  defSubs:" + defSubs.size());
			
			Utility2_1.addDiffSubcribe(aList, defSubs);
			
			defSubs.clear();
			ExpressLog.out(TAG, "onDataReady_aList11:" + aList.size());
		}
		
		if (aList == null) {
			aList = new ArrayList<MySubscribe>();
		}
		listAdapter.setList(aList);
		listAdapter.notifyDataSetChanged();
		countAndGetIcon(aList);
		addMoreItem(aList);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Merges the subscriptions sent by the server with the default subscriptions. A non-empty list
	 * from the server is written to the my-subscription table. Otherwise, the defaults are saved
	 * only to the Subscribe table and merged into the list the adapter already shows.
	 */
	private void parseMySubInfo(MainParse parse) {
		try {
			ArrayList<MySubscribe> aList = parse.getMySubscribe();
			parse.setHasMoreSubscribe(this);
			ArrayList<Subscribe> defSubs = parse.getDefaultSubscribe(this);
			NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
			if (aList != null && aList.size() > 0) {
				ExpressLog.out(TAG, "parseMySubInfo_aList00:" + aList.size());
				Utility2_1.addDiffSubcribe(aList, defSubs);
				// 更新我的订阅表
				dbAdapter.open();
				dbAdapter.saveMySubscribe(aList);
				dbAdapter.close();
				
				// The add-more item is added before the list goes to the adapter, so it appears
				// last, after the merged defaults.
				addMoreItem(aList);
				listAdapter.setList(aList);
				listAdapter.notifyDataSetChanged();
				countAndGetIcon(aList);
			} else {
				dbAdapter.saveSubscribe(defSubs);// 仅保存到Subscribe表中

				ExpressLog.out(TAG, "parseMySubInfo_defSubs:" + defSubs.size());
				// When the server sends no list, the adapter's current list is used. The defaults
				// are then merged into that same list.
				if (aList == null) {
					aList = listAdapter.getList();
				}

				ExpressLog.out(TAG, "parseMySubInfo_aList11:" + aList.size());
				if (defSubs.size() > 0) {
					NewsDbAdapter dbAdapter2 = new NewsDbAdapter(this);
					dbAdapter2.open();
					dbAdapter2.close();

					Utility2_1.addDiffSubcribe(aList, defSubs);
					listAdapter.setList(aList);
					listAdapter.notifyDataSetChanged();
					countAndGetIcon(aList);
				}
			}

			// Marking preload as done changes later getNetBgInfo calls, which then pass false, and
			// it stops initSub from running.
			PersonalPreference.getInstance(this).setIsPreloadOk(true);

			defSubs.clear();
			ExpressLog.out(TAG, "parseMySubInfo_aList:" + aList.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onProgress(BaseEntity entity) {
	}
	
	/**
	 * When loading the home XML fails and nothing is cached, three built-in default pages are
	 * shown. Default subscriptions may then be loaded locally through initSub.
	 */
	@Override
	public void onDataError(BaseEntity entity) {
		try {
			if (entity.getEntityType() == EntityType.TYPE_XML) {
				if (EntityOptType.OPT_TYPE_TWO == entity
						.getEntityOperationType()) {
					if (listHomeBgInfo.size() == 0) {
						initDefaultBgInfo();
						setViewBgInfo(0, mIndex, listHomeBgInfo.get(mIndex));
						createDotsView(listHomeBgInfo);
					}

					initSub();
				} else if (EntityOptType.OPT_SUBSCRIBECHANGE == entity.getEntityOperationType()) {
					getNetBgInfo();
				}
			} else if (entity.getEntityType() == EntityType.TYPE_IMG) {
				if (EntityOptType.OPT_TYPE_TWO == entity
						.getEntityOperationType()) {
					int len = listHomeBgInfo.size();
					// A failed image download lowers the counter just as a successful one does, so
					// the progress bar does not stay visible forever.
					picCount--;
					Log.d(TAG, "picCount--:" + picCount + "/Error");
					if (picCount <= 0) {
						titleBarProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}

			ExpressLog.error(TAG, "!!!!!!!!!!!!onDataError!!!!!!!!!!!!!!!:"
					+ entity.getBaseUrl());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // This is the failure-path start of the news service, used when no successful result
        // arrives first.
        if (isOnCreate) {
            startNewsService();
            isOnCreate = false;
        }
	}
	
	/**
	 * Runs only while preload has not finished and the database has no subscriptions. The default
	 * subscription asset is parsed on a worker thread. The first-open flag is cleared after
	 * parsing, so this runs at most once per install unless parsing throws.
	 */
	private void initSub() {
		try {
			if (!PersonalPreference.getInstance(this).getIsPreloadOk()) {
				long startTime = System.currentTimeMillis();
				
				if (!new NewsDbAdapter(this).hasSubScribe(true)) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (PersonalPreference.getInstance(
									getApplicationContext()).getIsFirstOpen()) {
								try {
									AllSubscribeParse mAllSubscribeParse = new AllSubscribeParse(
											HomeActivity2.this.getBaseContext(), HomeActivity2.this
													.getResources()
													.getAssets()
													.open(HomeActivity2.this
															.getResources()
															.getString(
																	R.string.defaultAllSubscribe)));
									mAllSubscribeParse.parse();
									// 默认订阅解析完成后设置第一次启动标志
									PersonalPreference
											.getInstance(
													getApplicationContext())
											.setIsFirstOpen(false);
									// The handler was created on the main thread as a field, so
									// the list is reloaded on the UI thread rather than on the
									// worker thread.
									handler.sendEmptyMessage(0);
									ExpressLog.error(TAG, "initSub:" + (System.currentTimeMillis()-startTime));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads subscriptions from the database after the default ones have been parsed. The adapter
	 * is replaced only when the list is not empty. addMoreItem may have added the add-more item.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NewsDbAdapter dbAdapter = new NewsDbAdapter(HomeActivity2.this);
            dbAdapter.open();
            ArrayList<MySubscribe> gridList = dbAdapter.getMySubscribe();
            dbAdapter.close();
            
            addMoreItem(gridList);
            if (gridList.size() > 0) {
            	listAdapter.setList(gridList);
        		listAdapter.notifyDataSetChanged();
            }
		}
	};
	
	/**
	 * Three fallback pages for term types 1, 2 and 3, all using the default background image and
	 * subscription id 171.
	 */
	private void initDefaultBgInfo() {
		HomeBgInfo info = null;
		info = new HomeBgInfo();
		info.setImgBytes(Utility2_1.drawableToBytes(this, Bitmap.CompressFormat.JPEG, R.drawable.home_bg_default));
		info.setLink(getString(R.string.serverHost) + "/api/paper/lastTermLink.go?subId=171&pubId=1");
		info.setSubId("171");
		info.setTermType(Constants2_1.TYPE_MORNING);
		listHomeBgInfo.add(info);
		
		info = new HomeBgInfo();
		info.setImgBytes(Utility2_1.drawableToBytes(this, Bitmap.CompressFormat.JPEG, R.drawable.home_bg_default));
		info.setLink(getString(R.string.serverHost) + "/api/paper/lastTermLink.go?subId=171&pubId=2");
		info.setSubId("171");
		info.setTermType(Constants2_1.TYPE_EVENING);
		listHomeBgInfo.add(info);
		
		info = new HomeBgInfo();
		info.setImgBytes(Utility2_1.drawableToBytes(this, Bitmap.CompressFormat.JPEG, R.drawable.home_bg_default));
		info.setLink(getString(R.string.serverHost) + "/api/paper/lastTermLink.go?subId=171&pubId=13");
		info.setSubId("171");
		info.setTermType(Constants2_1.TYPE_WEEKEND);
		listHomeBgInfo.add(info);
	}
	
	private int layoutHomeTitleHeight = 0;
	
	/**
	 * Copies the server's update counts onto the matching subscriptions by subId. This is a nested
	 * scan of m by n, and ids with no match are ignored.
	 */
	private void refreshRssUpCount(ArrayList<RssUpdateCount> aList) {
		int rssSize = aList.size();
		ArrayList<MySubscribe> listSub = listAdapter.getList();
		int subSize = listSub.size();
		RssUpdateCount rssCount = null; 
		MySubscribe mySub = null;
		String subId = "";
		
		ExpressLog.out(TAG, "refreshRssUpCount_rssSize:" + rssSize + "  subSize:" + subSize);
		
		for (int i = 0; i < rssSize; i++) {
			rssCount = aList.get(i);
			subId = rssCount.getSubId();
			for (int j = 0; j < subSize; j++) {
				mySub = listSub.get(j);
				if (subId.equals(mySub.getSubId())) {
					ExpressLog.out(TAG, "refreshRssUpCount_subId:" + subId + "  subscribe.getSubId():" + mySub.getSubId());
					mySub.setUnreadNum(rssCount.getUpCount());
				}
			}
		}
	}
	
    /**
     * A downloaded package counts as ready only if it exists, its length equals the stored size
     * and it is writable. Otherwise the download is offered again.
     */
    private void manualVersionCheck() {
		try {
			if (Utility.checkVersion(this)) {
				SharedPreferences settings = getSharedPreferences(
						"updateManager", Context.MODE_PRIVATE);
				String apkPath = settings.getString("apkPath", null);
				if (apkPath == null) {
					showUpdateNotify(getString(R.string.downloadingNow),
							2, null);
				} else {
					File apkFile = new File(apkPath);
					if (apkFile.exists()
							&& apkFile.length() == PersonalPreference
									.getInstance(HomeActivity2.this)
									.getApkSize()
							&& apkFile.canWrite()) {
						showUpdateNotify(getString(R.string.installingNow),
								1, apkPath);
					} else {
						showUpdateNotify(getString(R.string.downloadingNow),
								2, null);
					}
				}
			} else {
				if (ConnectionUtil.isConnected(this)) {
					showUpdateNotify(getString(R.string.noNewVersion),
							0, null);
				} else {
					showUpdateNotify(
							getString(R.string.cannotUpdateClient),
							0,
							null);
				}
			}
		} catch (Exception e) {
			showUpdateNotify(getString(R.string.noNewVersion),
					0, null);
			e.printStackTrace();
		}
	}
    
	/**
	 * Like the manual check, but it stays silent when no package path has been stored and when no
	 * update exists.
	 */
	private void autoVersionCheck() {
		try {
			if (Utility.checkVersion(this)) {
				SharedPreferences settings = getSharedPreferences(
						"updateManager", Context.MODE_PRIVATE);
				String apkPath = settings.getString("apkPath", null);
				if (apkPath == null) {
				} else {
					File apkFile = new File(apkPath);
					if (apkFile.exists()
							&& apkFile.length() == PersonalPreference
									.getInstance(HomeActivity2.this)
									.getApkSize()
							&& apkFile.canWrite()) {
						showUpdateNotify(getString(R.string.installingNow),
								1, apkPath);
					} else {
						showUpdateNotify(getString(R.string.downloadingNow),
								2, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * status: 0 仅提示，1 安装已下载的apk，2 开始下载
     * */
    private void showUpdateNotify(String prompt,int status,final String path){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appUpdate);
		builder.setMessage(prompt);
		Log.i(TAG, "HomeActivity2_showUpdateNotify_type:" + status);
		// Status 0 only closes the dialog. Status 1 installs the file at path. Status 2 starts a
		// download on a worker thread.
		switch(status){
			case 0:{
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
			}
			case 1:{
				builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utility.installApk(HomeActivity2.this, path);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
			}
			case 2:{
				builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new Runnable(){
							
								@Override
								public void run() {
									UpdateManager.getInstance(HomeActivity2.this).startDownload(false, true);									
								}
						}).start();
						
						dialog.dismiss();	
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				break;
			}
		}
		try {
			AlertDialog dialog = builder.create();
			dialog.show();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back first closes the menu if it is open, and asks to quit only when the menu was already
	 * closed. Repeated Menu key events are passed on without toggling the menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rValue = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!Utility2_1.hideHomeMenu(layoutHomeMenu, false)){
				showConfirmDlg();
			}
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			if (event.getRepeatCount() > 0) {
				return super.onKeyDown(keyCode, event);
			}
			
			Utility2_1.hideHomeMenu(layoutHomeMenu, true);
			
			rValue = super.onKeyDown(keyCode, event);
		}else{
			rValue = super.onKeyDown(keyCode, event);
		}	
		return rValue;
	}
	
	private void showConfirmDlg() {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.app_icon)
		.setTitle(R.string.app_name)
		.setMessage(R.string.quit_desc)
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
		.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						
						try {
							doExitAction();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).show();
	}
	
	/**
	 * Closes every activity and then kills the process, so no service or static state survives the
	 * exit.
	 */
	private void doExitAction() {
		PersonalPreference.setClientOpenFlag(this, false);
		logManager.writeLogInfo("options", "15");
		listHomeBgInfo.clear();
		listHomeBgInfo = null;
		listAdapter = null;
		
		NewsApp.getInstance().exitAllActivity();

		// 关闭全部Activity后直接结束进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		ExpressLog.out(TAG, "!!!!!!!!onActivityResult!!!!_requestCode:" + requestCode + "  resultCode:" + resultCode + "  isStopped:" + isStopped);
		
		// A refresh after the 105 result happens only while the screen is not stopped. If it is
		// stopped, onRestart refreshes anyway.
		if (requestCode == REQUEST_CODE 
				&& resultCode == RESULT_OK) {
			needRefreshMySub = true;
		} else if (requestCode == AllSubscribeActivity.REQUEST_CODE
				&& resultCode == RESULT_OK
				&& !isStopped) {
			refresh();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.menu_refresh:
			refresh();
			break;
		case R.id.menu_shareFriend:
			new ShareList(this, null).show();
			break;
		case R.id.menu_userGuide:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			break;
		case R.id.menu_about:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.menu_checkUpdate:
			manualVersionCheck();
			logManager.writeLogInfo("options", "21");
			break;
		case R.id.menu_setting:
			startActivityForResult(new Intent(this, SystemSettingActivity.class), REQUEST_CODE);
			break;
		case R.id.menu_message:
			Intent intent = new Intent (HomeActivity2.this, FeedbackActivity.class);
			intent.putExtra("rurl", getString(R.string.userMessageUrl));
			startActivityForResult(intent,-1);
			try {
				logManager.writeLogInfo("options", "20");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.menu_exit:
			showConfirmDlg();
			break;
		default:
			break;
		}
		Utility2_1.hideHomeMenu(layoutHomeMenu, false);
	}
	
	/**
	 * Builds one dot per page, each followed by an empty spacer with a minimum width of 8. A
	 * single page hides the dots. An empty list clears them but leaves their visibility unchanged.
	 */
	private void createDotsView(ArrayList<HomeBgInfo> listHomeBgInfo){
		try{
			long startTime = System.currentTimeMillis();
			
			layoutNextDots.removeAllViews();
			
			ImageView dotImgView = null;
			if(listHomeBgInfo.size()>0){
				
				int len = listHomeBgInfo.size();
				if (len == 1) {
					layoutNextDots.setVisibility(View.GONE);
				} else {
					for(int i = 0 ; i < len; i++ ){
						dotImgView = new ImageView(this);
						if (mIndex == i) {
							dotImgView.setBackgroundResource(R.drawable.ic_dot_selected);
						} else {
							dotImgView.setBackgroundResource(R.drawable.ic_dot_unselected);
						}
						layoutNextDots.addView(dotImgView);
						TextView txtView =new TextView(this);
						txtView.setMinWidth(8);
						layoutNextDots.addView(txtView);
					}
					layoutNextDots.setVisibility(View.VISIBLE);
				}
			}
			ExpressLog.out(TAG, "createDotsView:" + (System.currentTimeMillis() - startTime));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks to enable push only on channels starting with "5" or "6", when the push status is 2 and
	 * push is off. Otherwise the paper opens directly.
	 */
	private void openPushDialog(final MySubscribe subscribe) {
		if (NewsApp.loadChannel().startsWith("6")
				|| NewsApp.loadChannel().startsWith("5")) {
			if (CountManager.getInstance(this).getPushStatus() == 2 && !CountManager.getInstance(this).isPushOpened()) {
				new AlertDialog.Builder(this).setIcon(R.drawable.app_icon).setTitle(R.string.pushDlgTitle)
						.setMessage(R.string.allowedAutoPush).setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();

										CountManager.getInstance(HomeActivity2.this).setPushSwitcher(1);
										 
										Intent myPush = new Intent(getBaseContext(), MyPushActivity.class);
										startActivity(myPush);
									}

								})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								CountManager.getInstance(HomeActivity2.this).setPushSwitcher(1);

								// 如果不弹出我的推送界面，则用Toast提示
								openPushNotify();
							}
						}).show();
			} else {
				openSubPaper2(subscribe);
			}
		} else {
			openSubPaper2(subscribe);
		}
	}
	
	private void upSelectedSubsPush(String subId) {
		NewsDbAdapter db = new NewsDbAdapter(this);
		db.updateIsPush(subId);
	}
	
	private void openSubPaper(MySubscribe subscribe) {
		String subId = subscribe.getSubId();
		NewsDbAdapter dbAdapter = new NewsDbAdapter(getBaseContext());
		ArrayList<PaperHistory> aList = dbAdapter.getPaperHistory(subId);
		if (aList == null || aList.size() == 0) {
			if (ConnectionUtil.isConnected(this)) {
				Intent intent = new Intent(this, NewsActivity.class);
				intent.putExtra("openNewsFromType",
						"2");
				intent.putExtra("rurl", subscribe.getTermLink());
				intent.putExtra("subId", subId);
				ExpressLog.out(TAG, "HomeActivity2_openSubPaper_termLink:" + subscribe.getTermLink());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, PaperHistoryActivity.class);
				ExpressLog.out(TAG, "HomeActivity2_openSubPaper_PaperHistoryActivity:" + subId);
				intent.putExtra("subId", subId);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(this, PaperHistoryActivity.class);
			ExpressLog.out(TAG, "HomeActivity2_openSubPaper_PaperHistoryActivity:" + subId);
			intent.putExtra("subId", subId);
			startActivity(intent);
		}
		
	}
	
	/**
	 * 本地有最新一期时打开本地报纸并更新阅读状态，否则按termLink打开
	 * */
	private void openSubPaper2(MySubscribe subscribe) {
		String subId = subscribe.getSubId();
		NewsDbAdapter dbAdapter = new NewsDbAdapter(getBaseContext());
		String[] values = dbAdapter.getLatestBySubId(subId);
		
		Intent intent = null;
		if (values == null) {
			intent = new Intent(this, NewsActivity.class);
			intent.putExtra("openNewsFromType", "2");
			intent.putExtra("rurl", subscribe.getTermLink());
			intent.putExtra("subId", subId);
			ExpressLog.out(TAG, "HomeActivity2_openSubPaper2_termLink:" + subscribe.getTermLink());
			
			startActivityForResult(intent, 0);
		} else {
			intent = new Intent(this, NewsActivity.class);
			intent.putExtra("openNewsFromType", "2");
			intent.putExtra("isLocalNews", true);
			intent.putExtra("subId", subId);
			intent.putExtra("lpath", values[0]);
			intent.putExtra("termId", values[1]);
			ExpressLog.out(TAG, "HomeActivity2_openSubPaper2_values[0]:" + values[0]);
			intent.putExtra("rurl", subscribe.getTermLink());
			
			startActivityForResult(intent, 0);
			
			dbAdapter.updatePaperHistoryReaderState(subId, values[1]);
		}
		
		intent = null;
		values = null;
	}
	
	private void openPushNotify() {
		if (NewsApp.loadChannel().startsWith("5")
				|| NewsApp.loadChannel().startsWith("6")) {
			if (!CountManager.getInstance(this).isPushOpened()) {
				Toast.makeText(this, getString(R.string.openPushNotify), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * A count of 0 shows an empty badge instead of "0".
	 */
	private void setBadgeText(int num) {
		if (num == 0) {
			badgeText.setText("");
		} else {
			badgeText.setText(""+num);
		}
	}
}
