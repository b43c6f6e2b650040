/*
 * Shows a web page in a WebView with a bottom toolbar for back, forward, refresh and share, and
 * reports back to its caller whether the page was read. getIntentParams takes the start URL from
 * the "rurl" extra, records its host and loads it through visitUrl, which adds client query
 * parameters built by appendPar. shouldOverrideUrlLoading then routes each clicked link: phone
 * links go to the dialer, links on the start host go through visitUrl again, and links on other
 * hosts load unchanged. The picture listener and the error callback together decide isReadNewsOk,
 * and onKeyDown turns it into RESULT_OK carrying rollNewsIndex when Back is pressed.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.bean.HandsetInfo;
import com.sohu.newsclientyouthdigest.util.Base64;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.SystemInfoUtil;
import com.sohu.newsclientyouthdigest.weibo.ShareList;

import java.net.URLEncoder;

public class SohuWebView extends Activity implements View.OnClickListener {
	private static final String TAG = "SohuWebView";
   
	private PersonalPreference pPreference;	
	private WebView mWebView = null;//存放wap页面
	private ProgressBar progressBar = null;//页面打开进程条
	private LinearLayout layoutToolBar = null;//底部工具面板
	private Button btnPrevious = null;
	private Button btnNext = null;
	private Button btnShareFriend = null;
	private Button btnPageRefresh = null;
	
	private LinearLayout mLayoutLoading = null;//点击动画页面
    /**
     * Stays -1 unless the caller passed "rollNewsIndex"; it is only echoed back in the result set
     * by onKeyDown.
     */
    private int rollNewsIndex = -1;
    
	/**
	 * Set true by onNewPicture only while isLoadError is false; read when the Back key is pressed.
	 */
	private boolean isReadNewsOk = false;
	/**
	 * Set by onReceivedError and never reset here, so after one failed load no later draw marks
	 * the news as read.
	 */
	private boolean isLoadError = false;
	/**
	 * Stays null when no URL was passed, and isStartHost then returns false for every link.
	 */
	private String startHost = null;//初始页面的主机名
	public static final int REQUEST_CODE = 103;
	/**
	 * phoneDialer strips this prefix and dials whatever follows it.
	 */
	static final String SCHEME_WTAI_MC = "wtai://wp/mc;";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);				
		setContentView(R.layout.sohu_webview);
		
		pPreference = PersonalPreference.getInstance(this);
		
		// The views must be found before initWebView, because the WebView callbacks use
		// progressBar, mLayoutLoading, layoutToolBar and btnNext; getIntentParams runs last
		// because it starts the first load.
		initComponents();
		initWebView();
		getIntentParams();
    }
	
	
	@Override
	public void onResume(){
	    super.onResume();  
	    WebView.enablePlatformNotifications();				
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    WebView.disablePlatformNotifications();
	}
	private void getIntentParams(){
		Intent intent = getIntent();
		if(intent.hasExtra("rollNewsIndex")){
			// Left at -1 when the extra is absent, so the result then carries -1.
			rollNewsIndex =
			intent.getIntExtra("rollNewsIndex", -1);
		}
		String url = intent.getStringExtra("rurl");
		ExpressLog.out(TAG,"getParams:" + url);
		// A missing or empty URL only shows a toast: nothing loads and startHost stays null.
		if(url != null && !"".equals(url)){
			// Uri.getHost() returns null for a URL without an authority part; isStartHost then
			// treats every link as foreign.
			startHost = Uri.parse(url).getHost();
			visitUrl(url);
		}else{
			Toast.makeText(this, "Url is error!", Toast.LENGTH_SHORT).show();
		}
			
	}
	
	private void initComponents(){
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		layoutToolBar = (LinearLayout)findViewById(R.id.layout_toolbar);
		btnPrevious = (Button)findViewById(R.id.btnPrevious);
		btnNext = (Button)findViewById(R.id.btnNext);
		btnShareFriend = (Button)findViewById(R.id.btnShareFriend);
		btnPageRefresh = (Button)findViewById(R.id.btnPageRefresh);
		
		mLayoutLoading = (LinearLayout)findViewById(R.id.fullscreen_loading);
		
		btnPrevious.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnShareFriend.setOnClickListener(this);
		btnPageRefresh.setOnClickListener(this);
	}

	private void initWebView(){
		mWebView = (WebView) findViewById(R.id.webViewComponent);
		mWebView.setBackgroundColor(Color.WHITE);		
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setSupportZoom(true);//设置支持缩放
		mWebView.getSettings().supportMultipleWindows();
		mWebView.getSettings().setJavaScriptEnabled(true);
	    // 设置可以访问文件
	    mWebView.getSettings().setAllowFileAccess(true);		
		mWebView.clearFocus();
		mWebView.clearView();

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//设置滚动条不占宽度
		setWebViewEvent();
	}
	
	/**
	 * 设置webview事件
	 */
	private void setWebViewEvent(){
		// Downloads are not handled in the page; the URL goes to whatever app handles ACTION_VIEW
		// for it.
		mWebView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
	    });
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			//  加载进度回调
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar is hidden at 100 and shown again with progress 0 in onPageStarted for
				// the next load.
				if(newProgress==100){
					progressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);	
			}
		});
		//回调函数 页面绘制完成
		mWebView.setPictureListener(new WebView.PictureListener() {
  			@Override
			public void onNewPicture(WebView view, Picture picture) {
  				// The first draw removes the loading overlay; a draw counts as reading only when
  				// no load error has been seen.
  				mLayoutLoading.setVisibility(View.GONE);
  				if(!isLoadError){
  					isReadNewsOk = true;
  				}
			}
		});
		//页面加载监听
		mWebView.setWebViewClient(new WebViewClient(){
			//  转向
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	progressBar.setProgress(0);
	        	progressBar.setVisibility(View.VISIBLE);
	        	ExpressLog.out(TAG,"**onPageStarted**:" + url);
	        	super.onPageStarted(view, url, favicon);	
	        	// The toolbar becomes visible as soon as any page starts loading.
	        	layoutToolBar.setVisibility(View.VISIBLE);
	        }
	        @Override
	        public void onPageFinished(WebView view, String url) {
	  		   super.onPageFinished(view, url);
	  		   ExpressLog.out(TAG,"**onPageFinished**:" + url);
	  		progressBar.setVisibility(View.GONE);
	  		mLayoutLoading.setVisibility(View.GONE);
	  		// Next is enabled only when the WebView has forward history; Previous is never
	  		// disabled, because it closes the activity when there is no history.
	  		if(view.canGoForward()){
	  			btnNext.setEnabled(true);
	  		}else{
	  			btnNext.setEnabled(false);
	  		}
	        }
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            ExpressLog.out(TAG,"**shouldOverrideUrlLoading_url**:" + url);
	           try {
	        	   //短信、彩信链接不做处理
	        	   if(url.startsWith("sms:") || url.startsWith("mms:")) {		        		   
	        	   }else if(url.startsWith("tel:")){
	        		   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        		   startActivity(intent);
	        	   }else if(url.startsWith(SCHEME_WTAI_MC)){
	        		   phoneDialer(url);
	        	   }else if(isStartHost(url)){
	        		   visitUrl(url);
	        	   }else{
	        		   // Links on other hosts load without the client parameters.
	        		   view.loadUrl(url);
	        	   }	
	        	   // 处理完毕返回true
	        	   return true;
	           }catch(Exception e) {
	        	   e.printStackTrace();
	           }
	    		   return false;
	        }
	        @Override
	        public void onLoadResource(WebView view, String url) {
	          ExpressLog.out(TAG,"**onLoadResource_url**:" + url);
	        }
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
	        	isLoadError = true;
	        	super.onReceivedError(view, errorCode, description, failingUrl);
	        }
	    });
	}
	
	private void startAnimation(){
		// The fullscreen_loading layout's background must be an AnimationDrawable, or this cast
		// throws ClassCastException.
		AnimationDrawable loading = (AnimationDrawable)mLayoutLoading.getBackground();
		if(!loading.isRunning()){
			loading.start();
		}
		ExpressLog.out(TAG, "!!!!!!!!!!!!!!!!!!startAnimation!!!!!!!!!!!!!!!!!!!!!");
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnPrevious:
		//能后退则后退，否则关闭窗口
		 if(mWebView.canGoBack()){
				mWebView.goBack();
			}else{
				// Closing here does not set the RESULT_OK result that the Back key sets in
				// onKeyDown.
				this.finish();
			}
		 break;
		case R.id.btnNext:
			if(mWebView.canGoForward()){
				mWebView.goForward();
			}
		 break;
		case R.id.btnPageRefresh:
			mWebView.reload();
			break;
		case R.id.btnShareFriend:
			String pageTitle = mWebView.getTitle();
			String shareContent = "";
			String shareIdentify = getString(R.string.shareIndentify);
			ExpressLog.out(TAG,"pageTitle:" + pageTitle);
			// A title that starts with the share identifier is shared without that prefix; for
			// example, with an identifier "S:" and the title "S:Hello", the shared text is
			// "Hello". Any other title, or no title, shares the fixed WAP text.
			if(pageTitle != null && pageTitle.startsWith(shareIdentify)){
				shareContent = pageTitle.substring(shareIdentify.length());
			}else{
				shareContent = getString(R.string.sms_content_wap);
			}
			
			ShareList shareList = new ShareList(this, shareContent);
			shareList.show();
		 break;
		}
	}
	//是否与初始页面同一主机
	private boolean isStartHost(String url){
		String host = Uri.parse(url).getHost();
		// Hosts are compared ignoring case, so "News.Host" matches "news.host". If either host is
		// null, the link is not on the start host.
		return host != null && startHost != null && host.equalsIgnoreCase(startHost);
	}
	
	//浏览地址
	private void visitUrl(String url){
		// If appendPar throws (for example, when the IMEI is null), the exception is only printed
		// and nothing is loaded.
		try {
			mWebView.loadUrl(appendPar(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String appendPar(String url) throws Exception
	{
		String uidpar = "";
		
		String clientID = pPreference.getClientID();
		
		// An id of null, "" or "0" counts as no client id; p1 is then left out and p3 is sent
		// instead.
		if (clientID != null && !"".equals(clientID) && !"0".equals(clientID)) {
			//客户端id传递
			uidpar = "p1="+URLEncoder.encode(
  		  		  new String(Base64.encode(clientID.getBytes("utf-8"))), "utf-8");
			
			if (!url.contains("?"))
				url += "?"+uidpar;
			else
				url += "&"+uidpar;
		}				
		
		// 获得当前手机的IMEI
		String imei = pPreference.getImei();
	
		// p2 is always added; getBytes on a null IMEI throws, and visitUrl catches that.
		uidpar = "p2="+URLEncoder.encode(
				  new String(Base64.encode(imei.getBytes("utf-8"))), "utf-8");
		
		if (!url.contains("?"))
			url += "?"+uidpar;
		else
			url += "&"+uidpar;

		//获得系统信息
		if (clientID == null || "".equals(clientID) || "0".equals(clientID)) {
			HandsetInfo info = SystemInfoUtil.getInstance(this).getSystemInfo();

			//p3: f=（平台名称）g=（平台版本）h=（分辨率）i=（设备型号）
			StringBuffer sysInfo = new StringBuffer();
			// The four fields are joined without separators, as in
			// "f=<name>g=<version>h=480x800i=<model>".
			sysInfo.append("f=").append(info.getPlatformName());
			sysInfo.append("g=").append(info.getPlatformVersion());
			sysInfo.append("h=").append(info.getWidth()).append("x")
				   .append(info.getHeight());
			sysInfo.append("i=").append
				   ((info.getModel() == null ? "" : info.getModel()));
			
			// The Base64 text is URL-encoded because Base64 output can contain '+', '/' and '=',
			// which have meaning in a query string.
			String p3Info = "p3="+URLEncoder.encode(
					  new String(Base64.encode(sysInfo.toString().getBytes("utf-8"))), "utf-8");
			
			if (!url.contains("?"))
				url += "?"+p3Info;
			else
				url += "&"+p3Info;
		}
		
		//客户端能力参数
		if (url.contains("?"))
			url += "&u="+getString(R.string.productID);
		else
			url += "?u="+getString(R.string.productID);
		
		return url;
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		ExpressLog.out(TAG, "!!!!!!!!!onActivityResult_isReadNewsOk:" + isReadNewsOk);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isReadNewsOk){
				// The result must be set before super.onKeyDown handles Back and finishes the
				// activity. When the page was not read, no result is set here.
				setResult(RESULT_OK, new Intent().putExtra("rollNewsIndex", rollNewsIndex));
			}
		}		
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	protected void onDestroy() {
	    if (mWebView != null) {
	        // The WebView is destroyed before super.onDestroy, and the field is nulled so the
	        // destroyed view is not used again.
	        mWebView.destroy();
	        mWebView = null;
	    }
	    super.onDestroy();
	}

	private void sendSms(String url,String content){	
	    try{
	        // The SMS body is the text from the first "http" onward; if there is none, indexOf
	        // gives -1, substring throws, and the catch swallows it.
	        int index = url.indexOf("http");
	        Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"));
	        intent.putExtra("sms_body", url.substring(index));
	        startActivity(intent);
      }catch(Exception e){
    	  e.printStackTrace();
      }
	}	
	private void phoneDialer(String url){
		 try{
		     Intent intent = new Intent(Intent.ACTION_VIEW,
		    		 Uri.parse("tel:" + url.substring(SCHEME_WTAI_MC.length())));
		     startActivity(intent);
		   }catch(Exception e){
		 		e.printStackTrace();
		 }
	}	
	
}
