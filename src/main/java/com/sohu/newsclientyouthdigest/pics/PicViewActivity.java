/*
 * Shows a set of photos, either the pictures of one news item or a picture group named by gid, as
 * a scrollable list and as a full-screen zoomable pager that can end on a grid of recommended
 * groups. onCreate reads the intent and builds the views, then posts a message whose handler runs
 * downloadPhotos. downloadPhotos takes the photos from memory, the database or a cached XML file,
 * or else asks the network for the group XML. Network answers come back through onDataReady, keyed
 * by gid alone for XML and by "gid index" for images, and are parsed into the shared photoGroup,
 * written to the disk cache and drawn. The fields gid, index, isAdvicePic and isLoadMorePic steer
 * every step, and resetAndRefresh clears them all before another group is loaded.
 */
package com.sohu.newsclientyouthdigest.pics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.anim.GoneAnimation;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.nui.CommentActivity;
import com.sohu.newsclientyouthdigest.nui.FeedbackActivity;
import com.sohu.newsclientyouthdigest.nui.SystemSettingActivity;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.weibo.ShareList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PicViewActivity extends Activity implements IEventListener, PicAdapterCallback, View.OnClickListener {
    
	/**
	 * Panel of recommended groups that slides in after a fling past the last photo; while it is
	 * visible, dispatchTouchEvent also feeds each touch to the visible zoom view.
	 */
	private RelativeLayout detailPicAdvice; 	
	/**
	 * Loading cover over the list; resetAndRefresh shows the white variant below instead when a
	 * new group is loaded while the full-screen pager is open.
	 */
	private LinearLayout fullScreenLoading;
	private LinearLayout fullScreenLoading_white;
	private GridView picAdviceGridDetail; 		
	/**
	 * Container of the full-screen pager; onClickListImg and the back key swap it with
	 * picViewListDiv using the in and out animations.
	 */
	private FrameLayout picDetailDiv; 				
	private RelativeLayout picViewListDiv;
    /**
     * One zoom and pan state shared by both zoom views and the zoom listener, so a pinch or double
     * tap acts on whichever view is showing, and onFling reads its zoom to refuse paging while
     * zoomed in.
     */
    private ImageZoomState zoomState;
    /**
     * The two zoom views take turns: updatePhoto draws the new bitmap on the hidden one and hides
     * the other, so the outgoing picture can animate out while the new one animates in.
     */
    private ImageZoomView zoomView1;
    private ImageZoomView zoomView2;
	private SimpleImageZoomListener zoomListener;
    private SimpleImageListener16 imageLister16;
	/**
	 * Decoded bitmaps keyed "pic" or "advice" plus the index, such as "pic3". Soft references let
	 * the collector free them under memory pressure, after which getBitmap decodes again from the
	 * bytes held in photoGroup. Keys carry no gid, so resetAndRefresh must empty the map before
	 * another group is loaded.
	 */
	HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String,SoftReference<Bitmap>>(30);
	// Default max number of pictures that should be loaded. pls dont change!!!
	public  int defLoadPicMaxNum = 4;		
	/**
	 * How many positions before defLoadPicMaxNum the viewer may reach before loadMorePic fetches
	 * the rest; with 4 and 2, showing index 2 starts it.
	 */
	public int preLoadNum    = 2;				
	/**
	 * True once every photo may be fetched: set on Wi-Fi in downloadPhotos, by loadMorePic or
	 * through setLoadedMorePic, and reported as clickMore by saveUserOperation.
	 */
	public boolean isLoadMorePic = false; 
    public final String TAG=PicViewActivity.class.getSimpleName();
	private LayoutInflater layoutInflater = null;  
	/**
	 * Picture group id, blank for the photos of a news item. It is the entity index of XML
	 * requests and the first half of the "gid index" key of image requests, so answers for any
	 * other gid are ignored.
	 */
	private String gid = ""; 				  
	/**
	 * True when gid is non-blank, a picture group rather than news photos; it chooses the request
	 * URL, whether the database is consulted and whether comment counts are refreshed.
	 */
	private boolean isAdvicePic = false; 	  
	private String newsId = ""; 			  
	private String imgSize = ""; 			  
	private String termId = ""; 			  
	private String subId = ""; 				  
	/**
	 * Directory handed in by the caller for news XML and parsing; defaultCachePath is the group
	 * picture cache under the cache root, where downloaded photos are saved.
	 */
	private String cachePath = ""; 			  
	private String defaultCachePath = ""; 	  
	/**
	 * List position from the caller, handed back as rollNewsIndex when the back key closes the
	 * activity.
	 */
	private int postion = -1; 			  
	private String uniqueName = ""; 		  
	/**
	 * Index of the photo in the pager, or -1 before any photo is selected; selPic compares it with
	 * the next one to choose the slide direction, and onDataReady compares it with arriving
	 * images.
	 */
	private int index = -1;
    /**
     * Slide directions for updatePhoto: left when moving forward, right when moving back, none for
     * a first open or a redraw.
     */
    private final int PIC_NO_MOVE = 0;
    private final int PIC_LEFT_MOVE = 1;
    private final int PIC_RIGHT_MOVE = 2;
	private final PhotoGroup photoGroup = new PhotoGroup(); 
	private PicViewListAdapter picViewAdapter = null; 
	private PicAdviceDetailAdapter picAdviceDetailAdapter = null; 
	private TableLayout tableLayout = null; 		
    private FrameLayout layoutHomeTitle = null; 	
	private ImageButton sharebtn = null; 			
	private ImageButton comments = null; 			
	private TextView comments_num = null; 			
	private ImageView closeFullScreen = null; 		
	private InputMethodManager imm = null; 		
	private ListView picViewList = null; 		
    /**
     * Drives paging, single-tap toggling of the caption bars and double-tap zoom in the pager;
     * listGestureDetector handles taps and vertical flings on the list.
     */
    private GestureDetector gestureDetector = new GestureDetector(new FlingGestureDetector());
	private GestureDetector listGestureDetector = new GestureDetector(new ListGestureDetector());
	/**
	 * Message codes for mHandler; the save thread and downloadPhotos post them so toasts and view
	 * changes run on the handler's thread.
	 */
	private final int downloadToMediaStart = 0;		 
    private final int downloadToMediaTrue = 1;		
    private final int downloadToMediaFalse = 2;		
    private final int downloadToMediaNull = 3;		
    private final int downloadPhotos = 4;			
    private final int NETWORK_EXCEPTION = 5;
	private TextView seriNum = null; 		
	private RelativeLayout pic_view_detail_menu = null; 	 
	private ImageView shareBtn = null; 			
	private ImageView downloadBtn = null; 		
	private LinearLayout layout_paper_home_menu = null; 	 
	private LinearLayout menu_paper_refresh; 		
	private LinearLayout menu_shareFriend; 			
	private LinearLayout menu_menu_setting; 		
	private LinearLayout menu_message; 				
	private LinearLayout footerLayout;
	private TextView title; 						
	private TextView time; 							
	private ImageView line; 						
	private TextView from; 							
	private TextView picInfoText; 				
	private RelativeLayout picInfoDiv; 			
	ProgressBar fullLoadingPageProBar=null;   			
	View footerView=null;
	/**
	 * Appear and disappear animations loaded once in initLayout and reused for every switch
	 * between list and pager.
	 */
	Animation in=null;
	Animation out=null;
	
	/**
	 * @return the photoGroup
	 */
	public PhotoGroup getPhotoGroup() {
		return photoGroup;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window win = getWindow();
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		win.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic_view);
		initFromIntent();
		initLayout();
		// Posting the load instead of calling it lets onCreate return first; the handler then runs
		// downloadPhotos on this activity's thread.
		mHandler.sendEmptyMessage(downloadPhotos);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//切换视图为Activity，避免横竖屏切换时重新new对象和执行其中代码
		super.onConfigurationChanged(newConfig);
		resetOrientationInfo();
	}

	/**
	 * 根据横竖屏调整信息栏和推荐图列数
	 */
	private void resetOrientationInfo() {
		// Landscape hides the caption and top menu and widens the recommendation grid to 4
		// columns; portrait only sets 2 columns and leaves the bars as they were, so they come
		// back on a single tap or when data arrives.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {  //横屏
            picInfoDiv.setVisibility(View.GONE);
            pic_view_detail_menu.setVisibility(View.GONE);
            picAdviceGridDetail.setNumColumns(4);
        } else   if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	//竖屏
        	picAdviceGridDetail.setNumColumns(2);
        }
	}
	
	private void refresh(){   
		// A picture group is reloaded from scratch through resetAndRefresh, and only when
		// connected; news photos keep their state and just rerun downloadPhotos behind the loading
		// cover.
		if (gid!=null && !"".equals(gid)) { //组图 
			if(ConnectionUtil.isConnected(this)){
				resetAndRefresh(gid);
			}else{
				Toast.makeText(this,getString(R.string.getArticleFaied),Toast.LENGTH_SHORT).show();
			}
		} else { //新闻图						
			fullLoadingPageProBar.setVisibility(View.VISIBLE);
			fullScreenLoading.setVisibility(View.VISIBLE);
			fullScreenLoading_white.setVisibility(View.GONE);
			picViewListDiv.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessage(downloadPhotos);
		}
	}
	
	
	
	/**
	 * 根据index和是否是推荐图片，从图片组中取出图像数据并放入缓存.
	 * @param index 图片索引
	 * @param isAdvice  是否是推荐图片：true为是；false为原采图
	 */
	private Bitmap addBitmap(int index, boolean isAdvice) {
		//如果缓存没有，就去组图内存中去拿
		byte[] data;
		String key;
		// Callers must make sure the stored bytes are non-null; getBitmap checks this before
		// calling.
		if(isAdvice){
			data = photoGroup.getMoreGroupPic().get(index).getPhotoIcon();
			key = "advice" + index;
		}else{
			data = photoGroup.getPhotos().get(index).getPhotoIcon();
			key = "pic" + index;
		}
		//转换成Bitmap
		Bitmap bitMap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// decodeByteArray returns null for bytes it cannot decode; that null is cached and
		// returned as well, and updatePhoto treats it as a broken image and hands it to
		// dealException.
		SoftReference<Bitmap> bitMapSoft = new SoftReference<Bitmap>(bitMap);
		imageCache.put(key, bitMapSoft);
		data = null;
		return bitMap;
	}
	
	/**
	 * 获取源图和推荐图.
	 * @param index	图片索引
	 * @param isAdvice 是否是推荐图片：true为是；false为原采图
	 * @return 图像数据
	 */
	public Bitmap getBitmap(int index, boolean isAdvice) {
		Bitmap bitmap = null;
		String key;
		// Keys match addBitmap: index 2 gives "advice2" for a recommended group and "pic2" for a
		// photo.
		if(isAdvice){
			key = "advice" + index;
		}else{
			key = "pic" + index;
		}
		SoftReference<Bitmap> bitMapSoft = imageCache.get(key); //先去缓存中去拿
		// A hit needs both the entry and its referent; a reference cleared by the collector counts
		// as a miss and the bitmap is decoded again from the stored bytes. If those bytes are null
		// too, null is returned and callers fall back to fetching or the default picture.
		if(bitMapSoft != null && bitMapSoft.get() != null){
			bitmap = bitMapSoft.get();
		}else{//如果缓存没有，就去组图内存中去拿
			if(isAdvice){
				if(getPhotoGroup().getMoreGroupPic().get(index).getPhotoIcon() != null){
					bitmap = addBitmap(index, isAdvice);
				}
			}else{
				if(getPhotoGroup().getPhotos().get(index).getPhotoIcon() != null){
					bitmap = addBitmap(index, isAdvice);
				}
			}
		}
		return bitmap;
	}
	
	
    /**
     *  Get data from intent 
     */
	private void initFromIntent() {
		// trim turns a missing extra into a blank string, so later equals checks on the fields set
		// through it do not meet null.
		this.gid = trim(getIntent().getStringExtra("gid")); //组图号
		this.newsId = trim(getIntent().getStringExtra("newsId")); // 该组图对应的新闻Id，注：组图下的原采图也会有对应的newsid
		this.termId = trim(getIntent().getStringExtra("termId")); // 栏目ID（后台栏目ID）
		this.cachePath = trim(getIntent().getStringExtra("localNewsPath")); //图像的绝对路径
		ExpressLog.out(TAG, "onCreate_cachePath:"+cachePath);
		this.subId = trim(getIntent().getStringExtra("subId")); //子频道ID(前台栏目ID)
		this.postion = getIntent().getIntExtra("rollNewsIndex", -1); //列表滑动位置，Activity回退时用
		this.defaultCachePath = CacheManager.getRootPath(getBaseContext(), false)
				+ File.separator + getString(R.string.CachePath) 
				+ getString(R.string.CachePathGroupPic);
		//取得新闻的唯一标识符
		this.uniqueName = getIntent().getStringExtra("newsUniqueName"); 
		//防止图像路径被图片查看器查看，造成大量无效查询查询
		Utility2_1.createNomediaFile(defaultCachePath);
		// A non-blank gid marks a picture group; a blank one means the photos of the news item
		// named by newsId.
		if("".equals(gid)){ 
			isAdvicePic = false;
		} else {
			isAdvicePic = true;
		}
	}
	
	
	@Override
    protected void onStart() {
        super.onStart();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
    
	/**
	 * 根据当前位置，下标值
	 * @param p   用户选择的位置
	 */
	private void selPic(int p){
		// A direction is chosen only when a photo was already shown, the new one differs and the
		// pager is on screen; moving from 3 to 4 slides left and from 4 to 3 slides right, while
		// opening from the list uses no slide.
		int Anim_type = PIC_NO_MOVE;
		if(index != -1){
			if(index !=p){
				if(picViewListDiv.getVisibility()!= View.VISIBLE){
					if(p > index){
						Anim_type = PIC_LEFT_MOVE;
					}else if(p < index){
						Anim_type = PIC_RIGHT_MOVE;
					}
				}
				
			}
		}
		// index is updated before drawing so that images arriving later for this position, matched
		// against index in onDataReady, redraw it.
		index = p;
		updatePhoto(p, Anim_type);
	}
	
	/**
	 * 界面初始化.加载listView和listView的头文件,图集设置效果初始化
	 */
	private void initLayout(){
		in=AnimationUtils.loadAnimation(this, R.anim.img_appear);
		out=AnimationUtils.loadAnimation(this, R.anim.img_disappear);
		//创建适配器对象并和GridView相关联.
		picViewAdapter = new PicViewListAdapter(this);
		picAdviceDetailAdapter = new PicAdviceDetailAdapter(this);
		seriNum = (TextView)findViewById(R.id.pic_view_serial);
		pic_view_detail_menu = (RelativeLayout)findViewById(R.id.pic_view_detail_menu);
		shareBtn = (ImageView)findViewById(R.id.pic_view_detail_menu_shareBtn);
		shareBtn.setOnClickListener(this);
		downloadBtn = (ImageView)findViewById(R.id.pic_view_detail_menu_downloadBtn);
		downloadBtn.setOnClickListener(this);
		tableLayout = (TableLayout)findViewById(R.id.pic_view_list_menu);
		// Returning true consumes touches on the bottom bar so they do not pass to views behind
		// it; the title bar below does the same.
		tableLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {				
				return true;
			}
			
		});
		layoutHomeTitle = (FrameLayout)findViewById(R.id.includeAboutTitle);
		layoutHomeTitle.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		closeFullScreen = (ImageView)findViewById(R.id.closefullscreen);
		closeFullScreen.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showTitleAndBottom();
			}
		});
		
        //定义图片状态管理组件
		zoomState = new ImageZoomState();
		zoomView1 = (ImageZoomView)findViewById(R.id.zoomView1);
		zoomView2 = (ImageZoomView)findViewById(R.id.zoomView2);
		zoomView1.setImageZoomState(zoomState);
		zoomView2.setImageZoomState(zoomState);
        /**
         * 绑定zoomView1的监听器，实现图片的缩放、平移、轻拂翻页功能
         */
		if(Build.VERSION.SDK_INT > 5){
			// Above SDK level 5 the zoom listener gets both the gesture detector and the shared
			// zoom state; otherwise SimpleImageListener16 gets only the gesture detector.
			zoomListener = new SimpleImageZoomListener();
			zoomListener.setGestureDetector(gestureDetector);
			zoomListener.setZoomState(zoomState);
	        zoomView1.setOnTouchListener(zoomListener);
	        zoomView2.setOnTouchListener(zoomListener);
		}else{
			imageLister16 = new SimpleImageListener16();
			imageLister16.setGestureDetector(gestureDetector);
	        zoomView1.setOnTouchListener(imageLister16);
	        zoomView2.setOnTouchListener(imageLister16);
		}
		zoomView1.setClickable(true);
		zoomView2.setClickable(true);
		layoutInflater = getLayoutInflater();
		fullScreenLoading = (LinearLayout) findViewById(R.id.fullscreen_loading);
		fullScreenLoading_white = (LinearLayout) findViewById(R.id.fullscreen_loading_white);
		picDetailDiv = (FrameLayout)findViewById(R.id.pic_detail_div); //图集丛
		picViewListDiv = (RelativeLayout)findViewById(R.id.pic_view_list);
		comments_num = (TextView) findViewById(R.id.pic_view_comments_num);
		//initialize menu at the bottom left	
		layout_paper_home_menu = (LinearLayout)findViewById(R.id.includePaperHomeMenu);
		//评论和分享
		sharebtn = (ImageButton)findViewById(R.id.pic_view_share_btn);
		sharebtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				showShareList();
			}
		});
		findViewById(R.id.txtSavePictrue).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				showShareList();
			}
		});
		comments = (ImageButton)findViewById(R.id.pic_view_button_comments);
		// The comment button, its text and the count badge all open CommentActivity with the
		// current gid and newsId.
		findViewById(R.id.txtViewComments).setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				commentOnclick(); 
			}
		});
		
		comments.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				commentOnclick(); 
			}
		});
        comments_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentOnclick();
            }
        });
		//图片详细信息
		picInfoDiv = (RelativeLayout)findViewById(R.id.pic_info);
		picInfoText =(TextView)findViewById(R.id.pic_view_info_text);
		// Lets a long caption scroll inside its box; updatePhoto scrolls it back to the top for
		// each photo.
		picInfoText.setMovementMethod(ScrollingMovementMethod.getInstance());
		//图片列表
		picViewList = (ListView)findViewById(R.id.list_pic);
		//list header	
		View headerView = layoutInflater.inflate(R.layout.pic_view_list_header, null);
		title = (TextView)headerView.findViewById(R.id.pic_list_header_title); 
		time = (TextView)headerView.findViewById(R.id.pic_list_header_time);
		line = (ImageView)headerView.findViewById(R.id.pic_header_line);
		from = (TextView)headerView.findViewById(R.id.pic_list_header_from);
		// The header takes list position 0, so photo i sits at list position i + 1, which is why
		// the back key selects index + 1.
		picViewList.addHeaderView(headerView);
		//list footer layout	
		footerView = layoutInflater.inflate(R.layout.pic_view_list_footer, null);
		View footerViewItem;
		footerLayout = (LinearLayout)footerView.findViewById(R.id.pic_view_footer_layout);
		// Exactly three footer cells are built, and only recommendations 0 to 2 are drawn into
		// them. Equal weights of 1.0 split the width, and the first two get 10 px of right padding
		// as a gap.
		for(int i = 0 ; i < 3 ; i++){
			footerViewItem = layoutInflater.inflate(R.layout.pic_view_list_footer_advice_grid_item, null);
			if(i <= 1){
				footerViewItem.setPadding(0, 0, 10, 0);
			}
			footerViewItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
			footerLayout.addView(footerViewItem);
		}
		// Rows appear with the animation from getAnimation when the list lays out.
		picViewList.setLayoutAnimation(getAnimation());
		picViewList.setAdapter(picViewAdapter);
		// When the detector returns true the ListView's own touch handling is skipped for that
		// event.
		picViewList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return listGestureDetector.onTouchEvent(event);
			}
		});
		picViewList.setOnScrollListener(new AbsListView.OnScrollListener(){
			// isBottom is recomputed on every scroll and is true at either end: first visible item
			// 0, or first plus visible count equal to the total, as 13 + 7 = 20 of 20. When
			// scrolling settles there, the bars are shown again.
			private boolean isBottom = false;
				//滑动状态被改变时调用的回调函数
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						if (this.isBottom) {
							showTitleAndBottom();
						}
					}
				}
				//当滚动时调用的回调函数。从firstVisibleItem至visibleItemCount都是可见的。以下数据是每次滚动都调用
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					this.isBottom = false;
					if (firstVisibleItem == 0 || firstVisibleItem+visibleItemCount == totalItemCount) {
						 this.isBottom = true;
					}
				}
			}
		);
		//图集详细推荐图
		detailPicAdvice = (RelativeLayout)findViewById(R.id.pic_view_advice_detail);
		picAdviceGridDetail = (GridView)findViewById(R.id.pic_view_advice_detail_grid);
		picAdviceGridDetail.setAdapter(picAdviceDetailAdapter);
		// Flings on the recommendation grid go to the pager's detector, so a right fling leaves
		// the grid and returns to the photos; touches it does not consume still reach the grid.
		picAdviceGridDetail.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//处理翻页事件
				if(gestureDetector != null){
			    	boolean isReturn = gestureDetector.onTouchEvent(event);
			    	if(isReturn){
			    		return true;
			    	}
				}
				return false ;
			}
		});
		fullLoadingPageProBar = (ProgressBar)findViewById(R.id.fullLoadingPageProBar);
        menu_paper_refresh= (LinearLayout)findViewById(R.id.menu_paper_refresh);
        menu_shareFriend= (LinearLayout)findViewById(R.id.menu_shareFriend);
        menu_menu_setting= (LinearLayout)findViewById(R.id.menu_setting);
        menu_message= (LinearLayout)findViewById(R.id.menu_message);
        // All four home menu items share onClick below, which also closes the menu afterwards.
        menu_paper_refresh.setOnClickListener(this);
        menu_shareFriend.setOnClickListener(this);
        menu_menu_setting.setOnClickListener(this);
        menu_message.setOnClickListener(this);
	}

	/**
	 * Opens photo p full screen: the status bar is hidden, rotation follows the sensor, and p past
	 * the adapter count is ignored. selPic runs while the list is still visible, so it draws
	 * without a slide; only then does the list fade out and the pager fade in. getAdviceOnlyPic
	 * also calls this with 0.
	 */
	@Override
	public void onClickListImg(int p) {
		//隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//屏幕方向由传感器决定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		if(p < picViewAdapter.getCount()){
			selPic(p);
			if(picViewListDiv.getVisibility() == View.VISIBLE){
				detailPicAdvice.setVisibility(View.GONE);
				picDetailDiv.startAnimation(in);
                picDetailDiv.setVisibility(View.VISIBLE);
				picViewListDiv.startAnimation(out);
				picViewListDiv.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * 初始化图集列表的动画模式：透明度渐变,而且包含自上而下的垂直移动
	 * @return 列表布局动画控制器
	 */
	private LayoutAnimationController getAnimation(){
		// Each row fades in over 50 ms while sliding down from one own height above over 100 ms;
		// the 0.5 delay starts each row half an animation length after the one before it.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		Animation animation1 = new TranslateAnimation( 
			    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, 
			    Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		animation1.setDuration(100);
		set.addAnimation(animation1);
		return new LayoutAnimationController(set, 0.5f);
	}
	
	private void commentOnclick() {
		Intent intent = new Intent(this, CommentActivity.class); 
 	   	intent.putExtra("gid", gid);
 	   	intent.putExtra("newsId", newsId);
 	   	startActivity(intent);
	}
	
	
	/**下载到media**/
	private void downloadToMedia() {
		// Without the card check passing, a toast is shown and no thread is started.
		if(!Utility2_1.isSdcardExist(true, CacheManager.SDCARD_FREE)){
			Toast.makeText(this, getString(R.string.saveErrByNoSdcard), Toast.LENGTH_SHORT).show();
			return;
		}
		// The save runs on a new thread and reports only through mHandler messages, since the
		// toasts must be shown on the handler's thread.
		new Thread(new Runnable() {
			public void run() {
				try{
					mHandler.sendEmptyMessage(downloadToMediaStart);
					Photo photo = (Photo)picViewAdapter.getItem(index);
					// The file name is the URL after its last slash, as "a/b/c.jpg" gives "c.jpg";
					// with no URL the name stays blank.
					String url = photo.getPhotoLink();
					String imgName = "";
					if(url != null)
						imgName = url.substring(url.lastIndexOf('/') + 1);
					byte[] data = photo.getPhotoIcon();
					if(data != null){
						Bitmap bitMap = getBitmap(index, false);
						String localPath = photo.getPhotoLocalPath();
						String[] path = CacheManager.saveImagetoMediaStore(getBaseContext(), localPath, imgName, bitMap);
						// A null result means the save failed. Otherwise path[1] is compared with
						// the stored local path and, if it differs, written to the photo and the
						// database so later saves see it; path[0] travels in the success message.
						if(path != null){
							if(!path[1].equals(localPath)){
								photo.setPhotoLocalPath(path[1]);
								updatePhotoLocalPath(photo);
							}
							mHandler.sendMessage(mHandler.obtainMessage(downloadToMediaTrue, path[0]));
						}else
							mHandler.sendEmptyMessage(downloadToMediaFalse);
					}else{
						mHandler.sendEmptyMessage(downloadToMediaNull);
					}
				}catch(Exception e){
					// An exception is only printed and ends the thread with no further message.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Deal with the handlers' data
	 */
	@Override
	public void onDataError(BaseEntity entity) {
		// Only a failed group XML request for the current gid in news mode posts the network
		// error; for a picture group nothing is shown here.
		if(entity.getEntityType() == BaseEntity.EntityType.TYPE_XML && BaseEntity.EntityOptType.OPT_PIC == entity.getEntityOperationType() && gid.equals(entity.getEntityIndex()) && !isAdvicePic){
			mHandler.sendEmptyMessage(NETWORK_EXCEPTION);
		}else if(entity.getEntityType() == BaseEntity.EntityType.TYPE_IMG && picViewList.getVisibility() != View.VISIBLE && BaseEntity.EntityOptType.OPT_PIC == entity.getEntityOperationType()){
			String[] args = entity.getEntityIndex().split(" ");
			if(args.length == 2){
				String gidRet = args[0];
				int adviceIndex = Integer.parseInt(args[1]);
				if(gid.equals(gidRet)&&index==adviceIndex){ 
					Toast.makeText(getBaseContext(), getString(R.string.getPictureFailed),Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 处理消失的动画效果，并隐藏该View
	 * @param view  将要去掉的view
	 */
	public  void  disappearAnmination(View view){
		// The fade runs only for a visible view; the view ends GONE either way, so a second call
		// plays no second animation.
		if (view.getVisibility() == View.VISIBLE) {
			Animation an = AnimationUtils.loadAnimation(this, R.anim.img_disappear);  
			view.startAnimation(an);
		}
		view.setVisibility(View.GONE);
	}
	
	@Override
	public void onDataReady(BaseEntity entity) {
		try {
			if (entity.getEntityType() == BaseEntity.EntityType.TYPE_XML) {//网络获得正文
				// XML answers are keyed by gid alone; one for any other gid is only logged.
				if (gid.equals(entity.getEntityIndex())) {//检查获取的gid是否和当前gid相同
				 	// 隐藏状态信息
					disappearAnmination(fullScreenLoading);
					// Any XML answer for this gid ends the loading state and brings back the
					// caption and top menu.
					disappearAnmination(fullScreenLoading_white);
					picInfoDiv.setVisibility(View.VISIBLE);
					pic_view_detail_menu.setVisibility(View.VISIBLE);
					// The count is parsed, then updateCommentNum reads it with isFresh false, so
					// no new count request is sent and this branch is not entered again in a loop.
					if(entity.getEntityOperationType() == BaseEntity.EntityOptType.OPT_COMMENT_COUNT){ // 更新评论数目
						PhotoGroupParse photoGroupParse = new PhotoGroupParse(
								getBaseContext(), entity.getObject());
						photoGroupParse.parseCommentsNum(newsId); //解析并取出评论总条数
						updateCommentNum(false); //更新最新评论条数
					}else if (BaseEntity.EntityOptType.OPT_COMMENT_GET_ADVICE == entity.getEntityOperationType()){ //推荐图
						getAdviceOnlyPic(entity);
					}else if (BaseEntity.EntityOptType.OPT_PIC == entity.getEntityOperationType()){ // 图集
						// The group XML replaces the photos in photoGroup; a null photo list
						// returns at once, skipping the adapter refresh at the end.
						// Recommendations are then loaded, and downloadPhotos is posted again to
						// fetch the images now that the adapter has items.
						PhotoGroupParse photoGroupParse = new PhotoGroupParse(
								getBaseContext(), entity.getObject(), cachePath);
						if (!TextUtils.isEmpty(photoGroup.getTitle())) {
							title.setText(photoGroup.getTitle());
							time.setText(photoGroup.getTime());
							line.setVisibility(View.VISIBLE);
						}
						photoGroup.setPhotoGroup(photoGroupParse.parse());
						if(photoGroup.getPhotos() == null){
							return;
						}
						getAdviceOnlyPic(entity);
						if(photoGroup.getPhotos().size() > 0){
							mHandler.sendEmptyMessage(downloadPhotos);
						}
						if(!(photoGroup.getFrom() == null||"".equals(photoGroup.getFrom()))){
							from.setText(getString(R.string.picview_from) + photoGroup.getFrom());
						}
						if(photoGroup.getCommentNum() == null || "".equals(photoGroup.getCommentNum())){
							comments_num.setVisibility(View.INVISIBLE);
						}else{
							// A non-numeric count throws into the catch below and skips the rest,
							// including the adapter refresh. Counts above 999 show as 999, so 1500
							// shows "999"; zero or less hides the badge.
							int commNum = Integer.parseInt(photoGroup.getCommentNum());
							if (commNum > 0) {
								comments_num.setText((commNum > 999) ? String.valueOf(999) : String.valueOf(commNum));
								comments_num.setVisibility(View.VISIBLE);
							} else {
								comments_num.setVisibility(View.INVISIBLE);
							}
						}
						
					}else{//生活简报
						// Other operation types are parsed with cachePath and their
						// recommendations loaded, but the photo list itself is not replaced here.
						PhotoGroupParse photoGroupParse = new PhotoGroupParse(getBaseContext(), entity.getObject(), cachePath);
						photoGroupParse.parse();
						getAdviceOnlyPic(entity);
						if(!TextUtils.isEmpty(photoGroup.getTitle())){
							title.setText(photoGroup.getTitle());
							time.setText(photoGroup.getTime());
							line.setVisibility(View.VISIBLE);
						}
						if(!(photoGroup.getFrom() == null||"".equals(photoGroup.getFrom()))){
							from.setText(getString(R.string.picview_from) + photoGroup.getFrom());
						}
					}
				}else{
					Log.i(TAG, "XML: curGid["+gid+"], but net return gid is ["+entity.getEntityIndex()+"]");
				}
			} else if (entity.getEntityType() == BaseEntity.EntityType.TYPE_IMG) { //获取图片
				// Image keys are "gid index", as "42 3". For news photos gid is blank, so " 3"
				// splits into a blank gid and "3" and still has two parts; a key with any other
				// number of parts is dropped.
				String[] args = entity.getEntityIndex().split(" ");
				if(args.length == 2){
					String gidRet = args[0];
					int adviceIndex = Integer.parseInt(args[1]);
					if (gid.equals(gidRet)) { //检查获取的gid是否和当前gid相同
						// The bytes go to the default cache, and the new cache path to the
						// database, only when a card is present; they are kept in memory either
						// way. If the image is the photo on screen, selPic(index) redraws it
						// without a slide because the index is unchanged.
						if (entity.getEntityOperationType() == BaseEntity.EntityOptType.OPT_PIC) { //采图   
							// 继续保存
							byte[] bytes = (byte[]) entity.getObject();
							String url = entity.getBaseUrl(); 
							String imgName = url.substring(url.lastIndexOf('/') + 1);
							// For photo images the second key part is the photo's position in the
							// adapter.
							Photo photo = (Photo)picViewAdapter.getItem(adviceIndex);
							if(Utility2_1.isSdcardExist(true, -1)){
								photo.setPhotoCachePath(defaultCachePath);			
								updatePhotoCachePath(photo);
								CacheManager.saveByAbsPathToCache(this, photo.getPhotoLink(), photo.getPhotoCachePath(), imgName, bytes, newsId, CacheManager.TYPE_GROUP_PIC);
							}
							photo.setPhotoIcon(bytes);
							if(adviceIndex == index)
								selPic(index);
						} else if(entity.getEntityOperationType() == BaseEntity.EntityOptType.OPT_PIC_ADVICE) { //推荐图
							byte[] bytes = (byte[]) entity.getObject();
							ArrayList<GroupPic> groupList = photoGroup.getMoreGroupPic();
							// Here the second key part is the recommendation's position;
							// thumbnails 0 to 2 are also drawn, center-cropped, into the three
							// list footer cells, replacing the placeholder set in
							// getAdviceOnlyPic.
							if(groupList.size() > 0){
								GroupPic groupPhoto = groupList.get(adviceIndex);
								if(bytes != null){
									groupPhoto.setPhotoIcon(bytes);
									picAdviceDetailAdapter.notifyDataSetChanged();
									if(footerLayout != null && adviceIndex < 3){
										ImageView footerItemImageView = (ImageView)footerLayout.getChildAt(adviceIndex).findViewById(R.id.pic_view_list_footer_advice_grid_item_img);
										footerItemImageView.setScaleType(ScaleType.CENTER_CROP);
										footerItemImageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
									}
								}
							}
						}
					}else{
						Log.i(TAG, "IMG: curGid["+gid+"], but net return gid is ["+gidRet+"]");
					}
				}
			}
			// Reached by every branch that neither returns nor throws, so the photo list redraws
			// with whatever bytes have arrived.
			picViewAdapter.notifyDataSetChanged();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 解析并加载推荐图
	 * @param entity
	 */
	private void getAdviceOnlyPic(BaseEntity entity){
		// Only a non-empty recommendation list replaces the stored one. Each item of the detail
		// adapter is then requested as an image keyed "gid i" with OPT_PIC_ADVICE, and onDataReady
		// fills its icon when it arrives.
		PhotoGroupParse photoGroupParse = new PhotoGroupParse(getBaseContext(), entity.getObject(), cachePath);
		ArrayList<GroupPic> gps = photoGroupParse.getGroupPic();
		if(gps !=null && gps.size() > 0){
			photoGroup.setMoreGroupPic(gps);
			for(int i = 0 ; i < picAdviceDetailAdapter.getCount() ; i++){
				final GroupPic gp = (GroupPic)picAdviceDetailAdapter.getItem(i);
				Utility2_1.getNetData(this,gp.getGroupPic(), BaseEntity.EntityType.TYPE_IMG
						, "" + gid +" " + i, BaseEntity.EntityOptType.OPT_PIC_ADVICE);
				// Cells 0 to 2 get the title, a placeholder image centered inside, and a click
				// that records the user's path with saveUserOperation and then, if connected,
				// loads that group in place through resetAndRefresh.
				if(footerLayout != null && i < 3){
					LinearLayout footerItemLayout = (LinearLayout)footerLayout.getChildAt(i);
					TextView footerItemTextView = (TextView)footerItemLayout.findViewById(R.id.pic_view_list_footer_advice_grid_item_title);
					footerItemTextView.setText(gp.getGroupPicTitle());
					ImageView footerItemImageView = (ImageView)footerItemLayout.findViewById(R.id.pic_view_list_footer_advice_grid_item_img);
					footerItemLayout.findViewById(R.id.pic_view_list_footer_advice_grid_item_img);
					footerItemImageView.setScaleType(ScaleType.CENTER_INSIDE);
					footerItemImageView.setImageResource(R.drawable.logo_font_sohunews);
					footerItemLayout.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if(ConnectionUtil.isConnected(PicViewActivity.this)){
							    saveUserOperation();
								resetAndRefresh(gp.getGroupPicId());
							}else{
								Toast.makeText(PicViewActivity.this, getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
			// The footer is added only when absent, so repeated answers do not stack copies of it.
			if(picViewList.getFooterViewsCount() == 0)
				picViewList.addFooterView(footerView);
		}else{ //没有推荐图的情况，要去掉获取推荐图后的空白处
			if(picViewList.getFooterViewsCount() > 0)  
				picViewList.removeFooterView(footerView);
		}
		picAdviceDetailAdapter.notifyDataSetChanged();
		// When the pager is already open with nothing selected, as after a footer click reset made
		// while viewing full screen, the first photo is opened.
		if(picViewListDiv.getVisibility() != View.VISIBLE 
				&& index == -1 && picViewList.getCount() > 0){
			onClickListImg(0);
		}
	}
	/**
	 * 用户退出时直接要传用户的操作
	 */
	public void finish() {
		// Recording happens before super.finish so the next picture request, built in
		// downloadPhotos, carries this visit.
		saveUserOperation();
		super.finish();
	}
	
	/**
	 * 加载图集，并处理用户的参数
	 */
	private void downloadPhotos() {
		// News photos come from the database or cached XML only while none are held; a picture
		// group skips this lookup.
		if(! isAdvicePic){
			if(photoGroup.getPhotos().size() == 0)
				this.photoGroup.setPhotoGroup(getPhoGrFromXMLOrDB(newsId));
		}
		ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// On Wi-Fi every photo is fetched at once; otherwise the loop below stops at
		// defLoadPicMaxNum, so with 4 only indices 0 to 3 are requested until loadMorePic runs.
		NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnectedOrConnecting()){
			isLoadMorePic=true;
		}
		if(photoGroup != null){
			if(!TextUtils.isEmpty(photoGroup.getTitle())){
				title.setText(photoGroup.getTitle());
				time.setText(photoGroup.getTime());
				line.setVisibility(View.VISIBLE);
			}
			if(!(photoGroup.getFrom() == null||"".equals(photoGroup.getFrom()))){
				from.setText(getString(R.string.picview_from) + photoGroup.getFrom());
			}
		}
		// With photos in hand, recommendations are requested only while none are stored, so a
		// second run, such as the one posted after the group XML, does not ask again.
		if(picViewAdapter.getCount() > 0){
			//隐藏状态栏
			disappearAnmination(fullScreenLoading);
			disappearAnmination(fullScreenLoading_white);
			picInfoDiv.setVisibility(View.VISIBLE);
			pic_view_detail_menu.setVisibility(View.VISIBLE);
			String url ;
			if(photoGroup.getMoreGroupPic().size() == 0){ 
				url = getString(R.string.getPhotosUrl);
				if(!isAdvicePic){ // 生活简报url
					// For a group with gid 42 and a stored user path, the query ends
					// "gid=42&fromGid=7&clickMore=1". The stored path is cleared right after
					// reading, so it is sent once.
					url = url + "newsId=" + newsId + "&imgSize="+imgSize+"&termId=" + termId + "&subId=" + subId;
				}else{ //组图url
					url = url + "gid=" + gid ;
				}
				// 获取是否有用户操作
				String picACTUserOpt = PersonalPreference.getInstance(this).getPicACTUserOpt();
				url += picACTUserOpt;
				//取完后即清空
				PersonalPreference.getInstance(this).setPicACTUserOpt("");
				// 获取推荐图   
				Utility2_1.getUrgentNetData(this,url, BaseEntity.EntityType.TYPE_XML, gid, BaseEntity.EntityOptType.OPT_COMMENT_GET_ADVICE);
			}
			//去初始化刚来时候的图片
			for(int i = 0; i < picViewAdapter.getCount() ; i++){
				if(!isLoadMorePic && i == defLoadPicMaxNum){ //是否允许去预加载更多的图片
					break;
				}
				getImage((Photo)picViewAdapter.getItem(i), i, false);
			}
		}else{
			// Without a connection, news photos show the error after 500 ms through
			// NETWORK_EXCEPTION, while a group drops the loading covers and shows a toast at once;
			// both return, skipping the comment count refresh below.
			if(!ConnectionUtil.isConnected(this)){ //查看网络，没网络快速显示错误
				if(!isAdvicePic){ 
					mHandler.sendEmptyMessageDelayed(NETWORK_EXCEPTION, 500);
					return;
				}else{
					fullScreenLoading.setVisibility(View.GONE);
					fullScreenLoading_white.setVisibility(View.GONE);
					Toast.makeText(this,getString(R.string.getArticleFaied),Toast.LENGTH_SHORT).show();
					return;
				}
			}
			//获取正文时获取图片
			String url = getString(R.string.getPhotosUrl);
			if(!isAdvicePic){
				url = url + "newsId=" + newsId + "&imgSize="+imgSize+"&termId=" + termId + "&subId=" + subId;
			} else{
				url = url + "gid=" + gid ;
			}
			// 获取是否有用户操作
			String picACTUserOpt = PersonalPreference.getInstance(this).getPicACTUserOpt();
			url += picACTUserOpt;
			//取完后即清空
			PersonalPreference.getInstance(this).setPicACTUserOpt("");
			
			// The group XML comes back in onDataReady as TYPE_XML with OPT_PIC, keyed by gid,
			// which fills photoGroup and posts this method again.
			Utility2_1.getUrgentNetData(this,url, BaseEntity.EntityType.TYPE_XML, gid
					, BaseEntity.EntityOptType.OPT_PIC);
		}
		if(!isAdvicePic){
			// Comment counts are shown and refreshed for news photos only.
			updateCommentNum(true);
		}
	}
	@Override
	public void downloadAllPhotos() {
		// Requests every photo, taking memory or disk copies first; only missing ones go to the
		// network, through the non-urgent getNetData.
		for(int i = 0; i < picViewAdapter.getCount() ; i++){
			getImage((Photo)picViewAdapter.getItem(i), i, false);
		}
	}
	/**
	 * 根据新闻ID从数据库得到组图
	 * @param newsId
	 */
	private PhotoGroup getPhoGrFromXMLOrDB(String newsId){
		// The database comes first. When it has no group and a unique name is set, a cached news
		// XML under cachePath is parsed and the database is asked again, so null comes back when
		// neither source yields the group.
		PhotoGroup pg =  getPhotoGroupFromDB(newsId);
		if(pg == null && !"".equals(uniqueName)){
			String cacheFile = CacheManager.isAbsFileExist(this, cachePath, uniqueName); 
        	ExpressLog.out(TAG, "getNewsContent_absCahePath:"+cachePath+"  cacheFile:"+cacheFile);
        	if(!TextUtils.isEmpty(cacheFile)){
        		if(getFromLocalXml(cacheFile)){
        			pg =  getPhotoGroupFromDB(newsId);
        		}
        	}
		}
		return pg;
	}
	
    /**
     * Returns true once the parse finishes; a missing file gives false, while other exceptions
     * from the parser pass to the caller. The stream is closed in every case.
     */
    private boolean getFromLocalXml(String path){
    	FileInputStream is = null;
        try {
            // load data from file
            is = new FileInputStream(new File(path));
            PhotoGroupParse photoGroupParse = new PhotoGroupParse(this, is, cachePath);
			photoGroupParse.parse();
			return true;
        }catch(FileNotFoundException fe){
        	fe.printStackTrace();
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}is=null;
			}
		}
		return false;
    }
	
	
	/**
	 * 根据新闻ID主查询对应的组图
	 * @param newsId
	 * @return
	 */
	private PhotoGroup getPhotoGroupFromDB(String newsId){
		NewsDbAdapter mDbHelper = new NewsDbAdapter(this.getBaseContext());
		return mDbHelper.getPhotoGroup(newsId);
	}
	
	/**
	 * 更新某张图片缓存的目录
	 * @param photo 图片对象
	 * @return 更新是否成功
	 */
	private boolean updatePhotoCachePath(Photo photo){
		// Persisting the directory lets a later getImage look there first for this photo.
		NewsDbAdapter mDbHelper = new NewsDbAdapter(this.getBaseContext());
		return mDbHelper.updatePhotoCachePath(photo);
	}
	/**
	 * 更新某张图片Media存储路径
	 * @param photo 图片对象
	 * @return 更新是否成功
	 */
	private boolean updatePhotoLocalPath(Photo photo) {
		// Stores the media path that downloadToMedia set on the photo.
		NewsDbAdapter mDbHelper = new NewsDbAdapter(this.getBaseContext());
		return mDbHelper.updatePhotoLocalPath(photo);
	}
	/**
	 * 处理异常:删除缓存后重新获取用户要查看的图片
	 * @param photo 图片对象
	 * @param index 待处理图片的索引
	 * @return Bitmap图像对象
	 */
	private Bitmap dealException(Photo photo, int index){
		// Called when stored bytes do not decode, to clear every copy of the bad image and fetch
		// it again.
		try{
			String imgUrl = photo.getPhotoLink();
			String imgName = imgUrl.substring(imgUrl.lastIndexOf('/') + 1);
			File file = new File(photo.getPhotoCachePath() + File.separator + imgName); // 取得该图片名对应的imgCache下的url
			ExpressLog.out(TAG, "dealException_file:"+file.getAbsolutePath());
			if(file.exists()){ //因为该图片可能已经缓存到别的目录了，所以用绝对路径来删除该图片
				FileUtil.forceDelete(file);
			}else if(new File(photo.getPhotoCachePath()).isFile()){//删除读取缓存时因为异常而预先创建的文件
				FileUtil.forceDelete(new File(photo.getPhotoCachePath()));
			}
			// The broken bytes are dropped too, or getImage would take them from memory again.
			photo.setPhotoIcon(null);
			// An urgent network fetch completes later through onDataReady. This call returns a
			// bitmap only when the bytes are already in a cache.
			getImage(photo, index, true); //重新从network下载
			byte[] data = photo.getPhotoIcon();
			ExpressLog.out(TAG, "dealException_data:"+(data == null));
			// When no bytes came back, null lets updatePhoto draw the default picture until
			// onDataReady redraws this index.
			if(data != null){
				ExpressLog.out(TAG, "dealException_length:"+data.length);
				return getBitmap(index, false); //重新取出该图片
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 更改图片显示（带动画）
	 * @param p
	 */
	private void updatePhoto(int p, int Anim_type) {
		// p past the adapter count does nothing. The counter is one-based, so p 0 of 12 photos
		// shows "1 / 12". loadMorePic runs first, so reaching the preload point starts the
		// remaining downloads before this photo is drawn.
		if( p < picViewAdapter.getCount()){
			seriNum.setText(String.valueOf(p+1)+" / " + photoGroup.getPhotos().size()); //从零开始
			loadMorePic(p);
			Photo photo = (Photo)picViewAdapter.getItem(p);
			byte[] data = photo.getPhotoIcon();
			//如果找不到图片则再获取一次 
			if(data == null){
				// Missing bytes get an urgent fetch; a cache copy is used at once, otherwise the
				// default picture is drawn now and onDataReady redraws later.
				getImage(photo, p, true);
				data = photo.getPhotoIcon();
			}
			ExpressLog.out(TAG, "updatePhoto_data:"+(data == null));
			Bitmap bitmap = null;
			if(data != null){
				bitmap = getBitmap(p, false); //判断是否因为图片破损导致无法加载，如果是则重新从网络上获取
				if(bitmap == null){
					ExpressLog.out(TAG, "updatePhoto_Decode Exception:"+photo.getPhotoCachePath());
					bitmap = dealException(photo, p);
				}
			}
			// The default picture covers both a pending download and a failed repair, so the
			// caption and image still change while the real picture is missing.
			if(bitmap == null){
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_def);
			}
			if (bitmap != null) {
				picInfoText.setText(photo.getPhotoAbstract());
				picInfoText.scrollTo(0, 0);
				// Each case draws on whichever zoom view is hidden, trying zoomView1 first, and
				// swaps visibility. The slide cases also give the new view the in animation and
				// the old one the out animation, moving forward using the slide_left pair.
				switch (Anim_type) {
				case PIC_NO_MOVE:
					if(zoomView1.getVisibility() != View.VISIBLE){
						zoomView1.setImage(bitmap);
						zoomView1.setVisibility(View.VISIBLE);
						zoomView2.setVisibility(View.GONE);
					}else if(zoomView2.getVisibility() != View.VISIBLE){
						zoomView2.setImage(bitmap);
						zoomView2.setVisibility(View.VISIBLE);
						zoomView1.setVisibility(View.GONE);
					}
					break;
				case PIC_LEFT_MOVE:
					Animation left_in=AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
					Animation leftout=AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
					if(zoomView1.getVisibility() != View.VISIBLE){
						zoomView1.setImage(bitmap);
						zoomView1.setVisibility(View.VISIBLE);
						zoomView2.setVisibility(View.GONE);
						zoomView1.setAnimation(left_in);
						zoomView2.setAnimation(leftout);
					}else if(zoomView2.getVisibility() != View.VISIBLE){
						zoomView2.setImage(bitmap);
						zoomView2.setVisibility(View.VISIBLE);
						zoomView1.setVisibility(View.GONE);
						zoomView2.setAnimation(left_in);
						zoomView1.setAnimation(leftout);
					}
					break;
				case PIC_RIGHT_MOVE:
					Animation rightin=AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
					Animation rightout=AnimationUtils.loadAnimation(this, R.anim.slide_right_out);				
					if(zoomView1.getVisibility() != View.VISIBLE){
						zoomView1.setImage(bitmap);
						zoomView1.setVisibility(View.VISIBLE);
						zoomView2.setVisibility(View.GONE);
						zoomView1.setAnimation(rightin);
						zoomView2.setAnimation(rightout);				
					}else if(zoomView2.getVisibility() != View.VISIBLE){
						zoomView2.setImage(bitmap);
						zoomView2.setVisibility(View.VISIBLE);
						zoomView1.setVisibility(View.GONE);
						zoomView2.setAnimation(rightin);
						zoomView1.setAnimation(rightout);		
					}
					break;
				default:
					break;
				}
			}
		}
	}

	
	private void loadMorePic(int p){
		// Fires once: with the defaults 4 and 2, showing index 2 or later of a group with more
		// than 4 photos sets isLoadMorePic and fetches every photo. Groups of 4 or fewer had all
		// photos requested by downloadPhotos already, so nothing is repeated.
		if(!isLoadMorePic && p >= defLoadPicMaxNum - preLoadNum ){
			if(photoGroup.getPhotos().size() > defLoadPicMaxNum){    //防止当组图自身图片个数<defLoadPicMaxNum时重复加载
				isLoadMorePic = true;
				downloadAllPhotos();
				picViewAdapter.notifyDataSetChanged();
			}
		}
	}

    


	@Override
	protected void onDestroy() {
		ExpressLog.out(TAG, title.getText()+" destory");
		super.onDestroy();
	}

	/**
	 * 合并获取图片和下载图片    
	 * @param photo Photo对象
	 * @param curindex 图片的在组图中索引
	 * @param isUrgent 是否为立即执行，而不是放入等待队列
	 */
	private void getImage(Photo photo, int curindex, boolean isUrgent){
		// The file name is the URL after its last slash, as "a/b/c.jpg" gives "c.jpg". Bytes are
		// looked for in memory, then in the photo's own cache directory, then, if different, in
		// defaultCachePath; a photo with no directory yet goes straight to the default one.
		final String imgUrl = photo.getPhotoLink();
		final String imgName = imgUrl.substring(imgUrl.lastIndexOf('/') + 1);
		String cachePath = photo.getPhotoCachePath();
		byte[] iconData ;
		ExpressLog.out(TAG, "getImage_cachePath:"+cachePath);
		if (photo.getPhotoIcon() != null) { // 内存有数据
			iconData =  photo.getPhotoIcon();
		} else if(cachePath != null && !("".equals(cachePath))){
			iconData = CacheManager.getByAbsolutePath(this,imgName,cachePath);
			if(iconData == null && !defaultCachePath.equals(cachePath)){ //以前缓存目录
				cachePath = defaultCachePath;
				iconData = CacheManager.getByAbsolutePath(this,imgName,cachePath);
			}
		}else{ //第一次缓存
			cachePath = defaultCachePath;
			iconData = CacheManager.getByAbsolutePath(this,imgName,cachePath);
		}
		// A hit records the directory it came from, in the photo and in the database, so the next
		// lookup starts there.
		if(iconData != null){
			photo.setPhotoCachePath(cachePath);
			updatePhotoCachePath(photo);
		}
		if ( iconData== null) { //缓存没有数据，从网上获取
			ExpressLog.out(TAG, "icon is null, need to download.:"+imgUrl+" / "+photo.getPhotoTitle());
			// Downloads are keyed "gid index" so onDataReady can match them to this group and
			// position; urgent calls come from the pager for the photo being shown, the others
			// from the initial and bulk loads.
			if(isUrgent){
				Utility2_1.getUrgentNetData(this,imgUrl, BaseEntity.EntityType.TYPE_IMG,
						gid + " " + curindex, BaseEntity.EntityOptType.OPT_PIC);
			} else{
				Utility2_1.getNetData(this,imgUrl, BaseEntity.EntityType.TYPE_IMG, 
						gid + " " + curindex, BaseEntity.EntityOptType.OPT_PIC);
			}
		} else { //缓存有数据
			// The adapter is refreshed so the list shows the bytes that were found.
			photo.setPhotoIcon(iconData);			
			picViewAdapter.notifyDataSetChanged();
		}
	}

	private void showShareList() {
		// Share text comes from the database for newsId, then from the group's own share content
		// when that is blank; a null text still opens the list.
		NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
		dbAdapter.open();
		String  shareInfo=dbAdapter.getNewsShareContent(newsId);
		dbAdapter.close();
		if(shareInfo==null||"".equals(shareInfo)){//兼容旧版本 无getNewsShareContent字段
			shareInfo=photoGroup.getShareContent();
		}
		if(shareInfo==null){
			ShareList s =new ShareList(PicViewActivity.this,null);
			s.show();
		}else{
			ShareList s =new ShareList(PicViewActivity.this,shareInfo);
			s.show();
		}
    }

	
	private String trim(String str){
		// Null or blank becomes a blank string and anything else is trimmed, so "  42 " becomes
		// "42".
		return ((str == null || "".equals(str)) ? "":str.trim());
	}
	/**
	 * 评论数更新
	 */
	private void updateCommentNum(boolean isFresh) {
		// Shows the stored count at once, capped at 999 and hidden at zero; with isFresh in news
		// mode it also asks the network, whose answer returns through the comment count branch of
		// onDataReady.
		NewsDbAdapter mDbAdapter = new NewsDbAdapter(this);
		int commNum = mDbAdapter.getCommentsNum(newsId);
		if(commNum > 0){
			comments_num.setText((commNum > 999) ? String.valueOf(999) : String.valueOf(commNum));
			comments_num.setVisibility(View.VISIBLE);
		}else{
			comments_num.setVisibility(View.INVISIBLE);
		}
		if(isFresh&&!isAdvicePic)
		{ //从当前有网络的地方刷新评论条数
			String loadUrl = getString(R.string.getNewsCountUrl) + newsId ;
			Utility2_1.getNetData(this,loadUrl, BaseEntity.EntityType.TYPE_XML, gid, BaseEntity.EntityOptType.OPT_COMMENT_COUNT);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean isReturn = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// hideHomeMenu is always called first. When it reports true and the list is showing,
			// the key only does that. From the pager, back returns to the list in portrait with
			// the status bar restored; from the list it finishes with the list position for the
			// caller.
			if(!Utility2_1.hideHomeMenu(layout_paper_home_menu, false) || picViewListDiv.getVisibility() != View.VISIBLE){
				if(picViewListDiv.getVisibility() != View.VISIBLE){
					//显示状态栏
					getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					//屏幕方向由竖向决定
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					zoomView1.setVisibility(View.GONE); // 隐藏：图集放大缩小
					zoomView2.setVisibility(View.GONE);
					detailPicAdvice.setVisibility(View.GONE); // 隐藏：图集最后页-推荐图
					picDetailDiv.startAnimation(out);
					picDetailDiv.setVisibility(View.GONE); // 隐藏：图集丛
					picViewListDiv.startAnimation(in);
					picViewListDiv.setVisibility(View.VISIBLE);
					// index + 1 skips the header row at position 0, so the list lands on the photo
					// last viewed.
					picViewList.setSelection(index + 1);
				}else{
					setResult(Activity.RESULT_OK, new Intent().putExtra("rollNewsIndex", postion));
					finish();
				}
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			// Only the first press shows the menu; key repeats go straight to the default
			// handling.
			if(keyEvent.getRepeatCount() <= 0){
				Utility2_1.hideHomeMenu(layout_paper_home_menu, true);
			}
			isReturn = super.onKeyDown(keyCode, keyEvent);
			break;
		default:
			isReturn = super.onKeyDown(keyCode, keyEvent);
			break;
		}
		return isReturn;
	}
	/**
	 * 返回监听（menu点击）
	 * @param view view
	 */
	@Override
	public void onClick(View view) {
		// Shared handler for the home menu items and the pager's share and download buttons;
		// whatever was clicked, the home menu is closed afterwards.
		switch (view.getId()) {
		case R.id.menu_paper_refresh:   
			refresh();
			break;
		case R.id.menu_setting:  	   
			int REQUEST_CODE = 102;
			startActivityForResult(new Intent(this, SystemSettingActivity.class), REQUEST_CODE);
			break;
		case R.id.menu_message:
			Intent intent2 = new Intent(this, FeedbackActivity.class);
            intent2.putExtra("rurl", getString(R.string.userMessageUrl));
            startActivityForResult(intent2,-1);
            try {
    			// A failure while logging through LogManager is printed and does not stop the
    			// menu.
    			LogManager.getInstance(this).writeLogInfo("options","20");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
			break;
		case R.id.menu_shareFriend:  		
		case R.id.pic_view_detail_menu_shareBtn:
			showShareList();
			break;
		case R.id.pic_view_detail_menu_downloadBtn:  		 
			downloadToMedia();
			break;
		case R.id.menu_selectedCopy: 
			emulateShiftHeld();
			break;
		}
		Utility2_1.hideHomeMenu(layout_paper_home_menu, false);
	}
	
	private void emulateShiftHeld() {
		try { 
			// Dispatches a left-shift key-down to the list; any exception is ignored.
			KeyEvent shiftPressEvent = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_SHIFT_LEFT,0,0); 
			shiftPressEvent.dispatch(picViewList);
		} catch (Exception e) {
		}
	}	

	/**
	 * HandleMessage
	 */
	private Handler mHandler = new Handler() {
		// The handler is built with the activity, on the thread that constructs it, so messages
		// from the save thread and from delayed posts are handled there, where toasts and views
		// may be used. NETWORK_EXCEPTION hides only the first loading cover.
		public void handleMessage(Message msg) {
			switch (msg.what) { 
			case downloadToMediaTrue: 
				Toast.makeText(getBaseContext(), getString(R.string.picview_download_true), Toast.LENGTH_SHORT).show();
				break;
			case downloadToMediaFalse: 
				Toast.makeText(getBaseContext(), getString(R.string.picview_download_false), Toast.LENGTH_SHORT).show();
				break;
			case downloadToMediaNull: 
				Toast.makeText(getBaseContext(), getString(R.string.picview_download_null), Toast.LENGTH_SHORT).show();
				break;
			case downloadPhotos: 
				downloadPhotos();
				break;
			case NETWORK_EXCEPTION: 
				Toast.makeText(PicViewActivity.this, getString(R.string.getArticleFaied), Toast.LENGTH_SHORT).show();
				fullScreenLoading.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void onProgress(BaseEntity entity) {
		
	}
	
	@Override
	public void saveUserOperation() {
		// Builds a query suffix such as "&fromNewsId=77&clickMore=0" for news photos or
		// "&fromGid=42&clickMore=1" for a group and stores it, overwriting any earlier value;
		// downloadPhotos appends it to the next picture request and clears it.
		StringBuffer sb = new StringBuffer("&");
		if(this.isAdvicePic){
			sb.append("fromGid=").append(this.gid);
		}else{
			sb.append("fromNewsId=").append(this.newsId);
		}
		sb.append("&clickMore=");
		if(this.isLoadMorePic){
			sb.append(1);
		}else{
			sb.append(0);
		}
		Log.i("userOperatorInfo", sb.toString());
		PersonalPreference.getInstance(this).setPicACTUserOpt(sb.toString());
	}
	 @Override
	public void resetAndRefresh(String gid) { 
		ExpressLog.out(TAG, "Task is cleared by "+TAG);
		// Everything tied to the old group is cleared before the new gid is loaded: fields,
		// photoGroup, both adapters, the footer and the zoom images.
		this.gid = gid;
		this.isLoadMorePic = false;
		this.isAdvicePic = false;
		this.newsId = "";
		this.imgSize = "";
		this.termId = "";
		this.subId = "";
		this.cachePath = "";
		this.defaultCachePath = "";
		this.postion = -1;
		this.index = -1;
		this.uniqueName = "";
		this.photoGroup.reset();
		picViewAdapter.reset();
		picViewAdapter.notifyDataSetChanged();
		picAdviceDetailAdapter.reset();
		picAdviceDetailAdapter.notifyDataSetChanged();
		if(picViewList.getFooterViewsCount() > 0){
			picViewList.removeFooterView(footerView);
		}
		// isAdvicePic is recomputed from the new gid, so a blank gid returns to news mode.
		if(! "".equals(gid) ){ 
			isAdvicePic = true;
		} else {
			isAdvicePic = false;
		}
		zoomView1.setImage(null);
		zoomView2.setImage(null);
		zoomView1.setVisibility(View.GONE);
		zoomView2.setVisibility(View.GONE);		
		picInfoText.setText("");
		comments_num.setVisibility(View.INVISIBLE);
		// With the list showing, the normal loading cover is used; from the pager the white cover
		// is shown and the list stays hidden, so getAdviceOnlyPic later reopens the first photo.
		if(picViewListDiv.getVisibility() == View.VISIBLE){
			fullLoadingPageProBar.setVisibility(View.VISIBLE);
			fullScreenLoading.setVisibility(View.VISIBLE);
			fullScreenLoading_white.setVisibility(View.GONE);
			picViewListDiv.setVisibility(View.VISIBLE);
		}else{
			fullScreenLoading_white.setVisibility(View.VISIBLE);
			picViewListDiv.setVisibility(View.GONE);
		}
		picInfoDiv.setVisibility(View.GONE);
		pic_view_detail_menu.setVisibility(View.GONE);
		detailPicAdvice.setVisibility(View.GONE);
		resetOrientationInfo();
		// Cached bitmaps are keyed only by index, so they must go here; otherwise "pic0" of the
		// old group would be drawn for the new one.
		for(String key : imageCache.keySet()){
			SoftReference<Bitmap> bitmapReference = imageCache.get(key);
			if(bitmapReference != null){
				bitmapReference.clear();
			}
		}
		imageCache.clear();
		// The collector is asked to run, only a hint, before downloadPhotos is posted for the new
		// group.
		System.gc();
		mHandler.sendEmptyMessage(downloadPhotos);
	}
	    @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
	      // While the recommendation grid covers the pager, each touch is also sent to the visible
	      // zoom view, whose touch listener runs the fling detector, so a right fling can close
	      // the grid; normal dispatch still follows.
	      if (detailPicAdvice.getVisibility() == View.VISIBLE) { 
	          if (zoomView1.getVisibility() == View.VISIBLE) { 
	            zoomView1.dispatchTouchEvent(ev);
	          } else if (zoomView2.getVisibility() == View.VISIBLE) { 
	            zoomView2.dispatchTouchEvent(ev);
	          }
	        } 
	      return super.dispatchTouchEvent(ev);
	      }
	  
	
	/**
	 * Acts only while the bottom bar is visible. The bars are not set GONE here; that is left to
	 * the GoneAnimation listeners, so the visibility check in showTitleAndBottom depends on those
	 * animations ending.
	 */
	private void hideTitleAndBottom(){
		if (tableLayout.getVisibility() == View.VISIBLE) {// 隐藏
			Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.drop_down_bottom_bar);
			localAnimation.setAnimationListener(new GoneAnimation(tableLayout));
			tableLayout.startAnimation(localAnimation);
			localAnimation = AnimationUtils.loadAnimation(this, R.anim.drop_up_title);
			localAnimation.setAnimationListener(new GoneAnimation(layoutHomeTitle));
			layoutHomeTitle.startAnimation(localAnimation);
			closeFullScreen.setVisibility(View.VISIBLE);
			closeFullScreen.startAnimation(AnimationUtils.loadAnimation(this, R.anim.drop_up_close_full_screen));
		}
	}
	
	/**
	 * Acts only when the bottom bar is not visible; the bars are made visible at once while they
	 * animate in, and the close button is handed to GoneAnimation as it animates away.
	 */
	private void showTitleAndBottom(){
		if (tableLayout.getVisibility() != View.VISIBLE) {
			tableLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.drop_up_bottom_bar));
			layoutHomeTitle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.drop_down_title));
			tableLayout.setVisibility(View.VISIBLE);
			layoutHomeTitle.setVisibility(View.VISIBLE);
			Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.drop_down_close_full_screen);
			localAnimation.setAnimationListener(new GoneAnimation(closeFullScreen));
			closeFullScreen.startAnimation(localAnimation);
		}
	}

	class FlingGestureDetector extends SimpleOnGestureListener {
        /**
         * A page turn needs more than 100 px of horizontal travel at above 500 px per second.
         */
        private static final int FLING_MIN_DISTANCE = 100;
        private static final int FLING_MIN_VELOCITY = 500;  
        @Override
		public boolean onSingleTapUp(MotionEvent e){
        	// Each single tap toggles the caption and top menu with drop animations.
        	if(picInfoDiv.getVisibility() != View.VISIBLE){
                picInfoDiv.setAnimation(AnimationUtils.loadAnimation(PicViewActivity.this, R.anim.drop_up_bottom_bar));
                picInfoDiv.setVisibility(View.VISIBLE);
                pic_view_detail_menu.setAnimation(AnimationUtils.loadAnimation(PicViewActivity.this, R.anim.drop_down_title));
                pic_view_detail_menu.setVisibility(View.VISIBLE);
            }else{
                picInfoDiv.setAnimation(AnimationUtils.loadAnimation(PicViewActivity.this, R.anim.drop_down_bottom_bar));
                picInfoDiv.setVisibility(View.GONE);
                pic_view_detail_menu.setAnimation(AnimationUtils.loadAnimation(PicViewActivity.this, R.anim.drop_up_title));
                pic_view_detail_menu.setVisibility(View.GONE);
            }
        	return super.onSingleTapUp(e);
        }
        /** 处理左右轻拂翻页，最后一页后切换到推荐图   */
        @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
        	boolean isReturn = false;
            // Paging is refused while zoomed in, so dragging a zoomed picture does not turn the
            // page.
            if(picViewAdapter.getCount() > 0 && !(zoomState.getmZoom() > 1)){
            	int p = index;
                if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {     // Fling left 图集
                    p++;
                    // With 5 photos, a left fling on index 4 gives p 5, past the end: index stays
                    // on the last photo, and the grid slides in over the pager when there are
                    // recommendations, otherwise a last-photo toast appears.
                    if(p >= picViewAdapter.getCount()){  //尾页
                    	index = picViewAdapter.getCount()-1;
                    	if(picAdviceDetailAdapter.getCount() <= 0){
                    		Toast.makeText(PicViewActivity.this, getString(R.string.picview_last_pic), Toast.LENGTH_SHORT).show();
                    	}
                    	if(detailPicAdvice.getVisibility() != View.VISIBLE && picAdviceDetailAdapter.getCount() > 0){
                    		Animation left_in=AnimationUtils.loadAnimation(PicViewActivity.this, R.anim.slide_left_in);
    						Animation leftout=AnimationUtils.loadAnimation(PicViewActivity.this, R.anim.slide_left_out);
                            if(zoomView1.getVisibility() == View.VISIBLE){ 
                            	zoomView1.setAnimation(leftout);
                            }else if(zoomView2.getVisibility() == View.VISIBLE){
                            	zoomView2.setAnimation(leftout);
                            }
                    		detailPicAdvice.setAnimation(left_in);
                        	detailPicAdvice.setVisibility(View.VISIBLE);
                    	}
                    }else{
                        selPic(p);
                    }
                }else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {  // Fling right
                	// A right fling while the grid is showing only hides it, as INVISIBLE rather
                	// than GONE, and slides the current picture back, returning false without
                	// changing index.
                	if(detailPicAdvice.getVisibility() == View.VISIBLE){ 
                		Animation rightin=AnimationUtils.loadAnimation(PicViewActivity.this, R.anim.slide_right_in);
						Animation rightout=AnimationUtils.loadAnimation(PicViewActivity.this, R.anim.slide_right_out);
                		detailPicAdvice.setAnimation(rightout);
                		detailPicAdvice.setVisibility(View.INVISIBLE);                            		
                		if(zoomView1.getVisibility() == View.VISIBLE){
                			zoomView1.setAnimation(rightin);
                        }else if(zoomView2.getVisibility() == View.VISIBLE){
                        	zoomView2.setAnimation(rightin);
                        }
                		return isReturn;
                	}
                	p--;
                	// Before the first photo, index is held at 0 and a toast appears instead of a
                	// slide.
                	if(p < 0){
                		p=0;
                		index = p;
                		Toast.makeText(PicViewActivity.this, getString(R.string.picview_first_pic), Toast.LENGTH_SHORT).show();
                	}else{
                		selPic(p);
                	}
                }
                // Any fling that passed the zoom check is reported handled, even one too short to
                // turn a page.
                isReturn = true;
            }
            return isReturn;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e){
        	// Ignored while the grid is showing. Toggles between zoom 1 and 2, and leaving zoom
        	// also recenters the pan at 0.5, 0.5; notifyObservers passes the change to the state's
        	// observers.
        	if(detailPicAdvice.getVisibility() != View.VISIBLE){
        		if(zoomState.getmZoom() == 1){
        			float zoom = zoomState.getmZoom() + 1;
            		zoomState.setmZoom(zoom);
                 	zoomState.notifyObservers();
        		}else{
        			float zoom = 1;
            		zoomState.setmZoom(zoom);
            		zoomState.setmPanX(0.5f);
            		zoomState.setmPanY(0.5f);
                 	zoomState.notifyObservers();
        		}
    		}
        	return super.onDoubleTap(e);
        }
    }
	class ListGestureDetector extends SimpleOnGestureListener {
        @Override
		public boolean onDown(MotionEvent e){
        	// When hideHomeMenu reports true the touch is consumed and goes no further.
        	return ((Utility2_1.hideHomeMenu(layout_paper_home_menu, false)) ? true : super.onDown(e));
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
        	// Taps toggle the title and bottom bars, only while the list is showing.
        	if (picViewListDiv.getVisibility() == View.VISIBLE) {// 隐藏
        			if(tableLayout.getVisibility() == View.VISIBLE){
        				hideTitleAndBottom();
        			}else{
        				showTitleAndBottom();
        			}
        	}
        	return super.onDoubleTap(e);
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
			// Measures vertical travel between the two events; travel beyond a fifth of the screen
			// width, as 96 px on a 480 px wide screen, hides the bars. Returning false does not
			// claim the fling.
			if (e2 != null && e1 != null) {
				final float disY = e2.getY() - e1.getY();
				float absVelocityY = Math.abs(disY);
				int standardDurX = (int) (getResources().getDisplayMetrics().widthPixels * 0.2);
				if(absVelocityY != 0 && absVelocityY > standardDurX){
					hideTitleAndBottom();
				}
			}
            return false;
        }
    }
	
    @Override
	public Context getContext() {		
		return this.getApplicationContext();
	}

	@Override
	public ArrayList<Photo> getPhotos() {
		return photoGroup.getPhotos();
	}

	@Override
	public ArrayList<GroupPic> getMoreGroupPic() {
		return photoGroup.getMoreGroupPic();
	}

	@Override
	public int getDefLoadPicMaxNum() {
		return defLoadPicMaxNum;
	}

	@Override
	public boolean isLoadedMorePic() {
		return isLoadMorePic;
	}

	/**
	 * Lets callers of PicAdapterCallback set the flag that downloadPhotos and loadMorePic read and
	 * that saveUserOperation reports.
	 */
	@Override
	public void setLoadedMorePic(boolean isloadMorePic) {
		this.isLoadMorePic = isloadMorePic;
	}
}
