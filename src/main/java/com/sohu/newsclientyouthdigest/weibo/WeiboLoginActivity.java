package com.sohu.newsclientyouthdigest.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;

/**
 * 微博授权界面
 */
public class WeiboLoginActivity extends Activity{
	private WebView webView;
	private ShareWeibo share = null;
	private LinearLayout loading = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.weibologin);
		loading = (LinearLayout)findViewById(R.id.fullscreen_loading);
		webView = (WebView)findViewById(R.id.weibo_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new weiboClient());
		String type = getIntent().getStringExtra("weibotype");
		share = new ShareWeibo(type);
		((TextView)findViewById(R.id.txtTitle)).setText(R.string.blogLogin);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every onStart, so coming back to this screen fetches a fresh address and
		// reloads the page.
		verifyBlog();
	}
	
	private void verifyBlog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					String url = share.requestAccount();
					// The WebView, the Toast and the loading view must be touched on the main
					// thread, so the result is posted to the main looper.
					final Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
						@Override
						public void run() {
							// A null or whitespace-only address loads no page, so onPageFinished
							// never fires and the overlay has to be hidden here.
							if(url != null && !"".equals(url.trim())){
								webView.loadUrl(url);
							}else{
								Toast.makeText(getBaseContext(), getString(R.string.serverAuthorizeFailed), Toast.LENGTH_SHORT).show();
								loading.setVisibility(View.GONE);
							}
							ExpressLog.out("WeiboLoginActivity", "url1:" + url);
						}
					});
				}catch (Exception e) {
					// On an exception nothing is posted, so the loading overlay stays visible.
					e.printStackTrace();
				}
				
			}
			
		}).start();
		
	}

	/** Retrieves the access token off the UI thread, as Android requires, then closes. */
	private void saveAccount(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				share.saveAccount(getBaseContext(), url);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Finishing returns to the account screen, whose onStart rereads the saved
						// account.
						finish();
					}
				});
			}
		}).start();
	}

	class weiboClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means the WebView never loads the address itself; anything that is
			// not a callback is loaded explicitly further down.
			if(url.startsWith("sohunews://")){
				
				saveAccount(url);
			}else if(url.startsWith("http://") && url.contains(":80")
					&& url.contains("sohunews://OAuth_weibologin")){
				saveAccount(url.substring(url.indexOf("sohunews://OAuth_weibologin")));
			}
			else
			{
				webView.loadUrl(url);
			}
			ExpressLog.out("WeiboLoginActivity", "shouldOverrideUrlLoading_url:" + url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			if(handler != null){
				// Cancelling stops any page with a certificate error from loading.
				handler.cancel();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The overlay is hidden after the first finished page and stays hidden for later
			// navigations.
			WeiboLoginActivity.this.loading.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			ExpressLog.out("WeiboLoginActivity", "onPageStarted:" + url);
			if(url.startsWith("http://") && url.contains(":80") 
					&& url.contains("sohunews://OAuth_weibologin")){
				// Stopping the load keeps the WebView from requesting the http address, and the
				// embedded callback is saved instead.
				view.stopLoading();
				saveAccount(url.substring(url.indexOf("sohunews://OAuth_weibologin")));
			}
		}
	}
	
}
