/*
 * Shows one picture full screen, named by the imgUrl extra of the launching Intent, with the
 * imgTitle extra as its caption, and lets the user save it to external storage. Bytes are first
 * looked up in the cache under the MD5 hex of the URL; on a miss an OPT_TYPE_ONE request is made
 * and onDataReady decodes, animates and caches the result. The download button instead makes an
 * OPT_TYPE_TWO request when no bytes are held, or writes the held bytes to a file and registers it
 * with the media store. Tapping outside the caption after loading ends closes the screen.
 */
package com.sohu.newsclientyouthdigest.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.MD5;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;

public class NewsImgActivity extends Activity implements IEventListener, View.OnClickListener {
	static final String TAG = "NewsImgActivity";
	ProgressDialog mDialog = null;
	private ImageView imgView = null;
	private Button btnDownload = null;
	private TextView txtImgTitle = null;
	/**
	 * Current picture bytes, from the cache or from onDataReady; null until one of them supplies
	 * them, and cleared in onDestroy.
	 */
	private byte[] mImgBytes = null;
	private String mImgUrl = null;
	private LinearLayout layoutBar = null;
	private RelativeLayout layoutDownload = null;
	private LinearLayout layoutAllComp = null;
	private int maxWidth = 0;
	private int maxHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.black);
		
        setContentView(R.layout.news_imgzoom2);
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        maxWidth = display.getWidth();
        // Keeps the picture 100 pixels shorter than the display: on a 1280-pixel-high screen
        // maxHeight is 1180.
        maxHeight = display.getHeight() - 100;
        
        // Must follow the size computation, since initComponents applies maxWidth and maxHeight,
        // and precede getImage, which writes into imgView and txtImgTitle.
        initComponents();
        getImage(getIntent());
		this.getWindow().setWindowAnimations(R.style.NewsPicsAnimation); // 设置窗口的动画效果
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImgBytes = null;
	}



	private void initComponents() {
		imgView = (ImageView)findViewById(R.id.imgZoom);
		// ImageView only honours setMaxWidth and setMaxHeight when adjustViewBounds is true.
		imgView.setAdjustViewBounds(true);
		imgView.setMaxHeight(maxHeight);
		imgView.setMaxWidth(maxWidth);
		btnDownload = (Button)findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(this);
		txtImgTitle = (TextView)findViewById(R.id.txtImgTitle);
		txtImgTitle.setMovementMethod(ScrollingMovementMethod.getInstance());
		txtImgTitle.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		layoutBar = (LinearLayout)findViewById(R.id.layoutLoadingImg);
		layoutDownload = (RelativeLayout)findViewById(R.id.layoutDownload);
		layoutAllComp = (LinearLayout) findViewById(R.id.layoutAllComp);
		// 加载中屏蔽触摸事件
		layoutBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes each touch on the loading layout, so it never falls
				// through to the activity's onTouchEvent.
				return true;
			}
		});
	}
	
	private void getImage(Intent intent) {
		// Without an imgUrl extra nothing is requested and the loading layout stays shown.
		if(intent != null && intent.hasExtra("imgUrl")){
			mImgUrl = intent.getStringExtra("imgUrl");
			// The key is the MD5 hex of the URL, the same hashing onDataReady uses when it stores
			// the fetched bytes, so reopening the same picture hits the cache.
			mImgBytes = CacheManager.getCacheFile(this, MD5.hexdigest(mImgUrl), getString(R.string.CachePathFilePics));
			ExpressLog.out(TAG, "NewsImgActivity_getImage_mBitMap null:"+(mImgBytes == null) + "  mImgUrl:" + mImgUrl);
			if(mImgBytes == null) {
				if(ConnectionUtil.isConnected(this)) {
					// OPT_TYPE_ONE marks this as the display request, handled by the first case in
					// onDataReady.
					Utility2_1.getUrgentNetData(this, mImgUrl, BaseEntity.EntityType.TYPE_IMG, null, BaseEntity.EntityOptType.OPT_TYPE_ONE);
				}else {
					finish();
					Toast.makeText(this, getString(R.string.networkNotAvailable), Toast.LENGTH_LONG).show();
				}
			}else{
				imgView.setImageBitmap(BitmapFactory.decodeByteArray(mImgBytes, 0, mImgBytes.length));
				setVisibility();
			}
			// The caption is set on both the cache-hit and network paths.
			txtImgTitle.setText(intent.getStringExtra("imgTitle"));
			
		}
	}

	@Override
	public void onDataReady(BaseEntity obj) {
		if(obj.getEntityType() == BaseEntity.EntityType.TYPE_IMG) {
			// setVisibility reads only mImgUrl, so calling it before mImgBytes is assigned is
			// harmless.
			setVisibility();
			mImgBytes = (byte[]) obj.getObject();
			int type = obj.getEntityOperationType();
	        switch (type) {
				case BaseEntity.EntityOptType.OPT_TYPE_ONE:
	        	imgView.setImageBitmap(BitmapFactory.decodeByteArray(mImgBytes, 0, mImgBytes.length));
	        		imgView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.img_appear));
					CacheManager.saveBytesToCache(this, obj.getBaseUrl(), getString(R.string.CachePathFilePics), MD5.hexdigest(obj.getBaseUrl()), mImgBytes, CacheManager.TYPE_NEWS_BIG_PIC, false);
					break;
				case BaseEntity.EntityOptType.OPT_TYPE_TWO://网络访问下载图片
					// A button-triggered fetch only stores the bytes in the cache and toasts on
					// success; the picture file is written by a later tap, which now finds
					// mImgBytes set and takes the save branch in onClick.
					if(CacheManager.saveBytesToCache(this, obj.getBaseUrl(), getString(R.string.CachePathFilePics), MD5.hexdigest(obj.getBaseUrl()), mImgBytes, CacheManager.TYPE_NEWS_BIG_PIC, false)){
						Toast.makeText(this, getString(R.string.downloadFinished), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	}
	
	private void setVisibility() {
		layoutBar.setVisibility(View.GONE);
		imgView.setVisibility(View.VISIBLE);
		String fileName = MD5.hexdigest(mImgUrl)+".jpg";
		// Disables the button when a saved copy named from the URL's MD5 plus ".jpg" already
		// exists.
		if(CacheManager.isDownExist(this, fileName, false)){
			btnDownload.setEnabled(false);
		}else {
			btnDownload.setEnabled(true);
		}
		layoutDownload.setVisibility(View.VISIBLE);
	}
	

	@Override
	public void onProgress(BaseEntity obj) {
	}

	@Override
	public void onDataError(BaseEntity entity) {
		layoutBar.setVisibility(View.GONE);
		Toast.makeText(this, getString(R.string.getImgFailed), Toast.LENGTH_LONG).show();
		ExpressLog.error(TAG, "onDataError:" + entity.getBaseUrl());
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ExpressLog.out(TAG, "!!!!!!!!!!!!!onTouchEvent!!!!!!!!!!!:"+event.getAction());
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				//获取控件的位置信息	
				int[] xy = new int[2];
				txtImgTitle.getLocationInWindow(xy);
				//判断落点位置
				if (!((event.getX()) > xy[0] && event.getY() > xy[1]
						&& event.getX() < xy[0] + txtImgTitle.getWidth()
						&& event.getY() < xy[1] + txtImgTitle.getHeight())) {
					// Taps are ignored while loading, so the screen only closes once a picture is
					// shown.
					if(layoutBar.getVisibility() == View.GONE) {
						finish();
					}
				}break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		ExpressLog.out(TAG, "!!!!!!!!!!!!!onClick!!!!!!!!!!!:");
		switch (v.getId()) {
			case R.id.btnDownload:
				
				// Checked first, so without usable external storage neither a fetch nor a write
				// happens.
				if (!Utility2_1.isSdcardExist(true, CacheManager.SDCARD_FREE)) {
					Toast.makeText(this, this.getString(R.string.saveErrByNoSdcard),
							Toast.LENGTH_SHORT).show();
					break;
				}
				
				if(mImgBytes == null) {
				    if(mImgUrl == null){
				    	Toast.makeText(this, getString(R.string.getImgFailed), Toast.LENGTH_LONG).show();
				    	break;
				    }
					// With no bytes yet the picture is fetched as OPT_TYPE_TWO; the user taps
					// again afterwards to write the file.
					Utility2_1.getNetData(NewsImgActivity.this, mImgUrl, BaseEntity.EntityType.TYPE_IMG, null, BaseEntity.EntityOptType.OPT_TYPE_TWO);
					break;
				}else{
					/*保存之前先检查本地是否已经存在*/
					String fileName = MD5.hexdigest(mImgUrl);
					if(CacheManager.isDownExist(NewsImgActivity.this, fileName, false)) {
						Toast.makeText(NewsImgActivity.this, getString(R.string.downloadImgExist), Toast.LENGTH_SHORT).show();
						break;
					}
					else {
						String fullFileName = null;
						// A null URL gets a name from the current time in milliseconds plus
						// ".jpg".
						if(mImgUrl == null) { // URL为空时以当前时间命名
							fullFileName = String.valueOf(System.currentTimeMillis())+".jpg";
						}else{
							fullFileName = fileName + ".jpg";
						}
						String saveSuccess = CacheManager.saveDownToFile(NewsImgActivity.this, getString(R.string.picSaveAs), 
								fullFileName, mImgBytes, false);
						// saveDownToFile reports failure as a null or empty string; anything else
						// counts as saved.
						if(saveSuccess == null || "".equals(saveSuccess)) {
							Toast.makeText(NewsImgActivity.this, getString(R.string.picview_download_false), Toast.LENGTH_SHORT).show();
						}else {
							// Passes the name without extension; AddIndex2SystemMedia appends
							// ".jpg" when building the stored path.
							AddIndex2SystemMedia(fileName);
							Toast.makeText(NewsImgActivity.this, getString(R.string.downloadFinished), Toast.LENGTH_SHORT).show();
							// Disabling the button stops the same picture from being saved twice
							// in this session.
							btnDownload.setEnabled(false);
						}
					}
				}
			break;
			default:
				// Any other view using this listener closes the screen.
				finish();
				break;
		}
	}
	
	/*与系统多媒体库建立索引，保存成功后在相册中可以看到*/
	private void AddIndex2SystemMedia(String fileName){
		String type=null;
			if(mImgUrl == null){
				type = "jpg"; //默认保存图片为jpg格式
			}else{
				// The MIME type follows the URL's extension: a URL ending in ".png" gives "png"
				// and then "image/png", while a null URL falls back to "jpg".
				type = MimeTypeMap.getFileExtensionFromUrl(mImgUrl);
			}
			
			ContentValues values = new ContentValues();
			
			values.put(MediaStore.Images.Media.TITLE, fileName);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(type));
			// The path is the external storage root, then the picSaveAs string, a slash, and the
			// same ".jpg" name the save step used.
			values.put(MediaStore.Images.Media.DATA, Environment.getExternalStorageDirectory().getAbsolutePath() 
					+ getString(R.string.picSaveAs) + "/" + ((mImgUrl == null) ? (String.valueOf(System.currentTimeMillis())+".jpg") : (fileName + ".jpg")));
			ContentResolver resolver = getContentResolver();
			 try {
		            // If insert returns null, calling toString throws; the catch below swallows it
		            // and the broadcast is skipped.
		            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
		            // The broadcast names the whole external storage root, not just the saved
		            // file.
		            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
		            		   Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
