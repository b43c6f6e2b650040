/*
 * Shows whether each of the two weibo accounts is signed in and lets the user toggle it with one
 * button per account. The labels and click handlers are rebuilt in onStart, so they reflect stored
 * state again after a login screen closes. Clicking a signed-in button clears the stored
 * credentials and relabels the button. Clicking a signed-out button opens the matching login
 * activity. Sohu state comes from a stored account array and Sina state from a stored token, both
 * read through PersonalPreference.
 */
package com.sohu.newsclientyouthdigest.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.util.HashMap;

public class WeiboAccountActivity extends Activity{
	private Button sohu_btn = null;
	private Button sina_btn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, or Android throws once content has been
		// added.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.weiboaccount);
		sohu_btn = (Button)this.findViewById(R.id.weiboaccount_sohu_btn);
		sina_btn = (Button)this.findViewById(R.id.weiboaccount_sina_btn);
		((TextView)findViewById(R.id.txtTitle)).setText(R.string.shareweibo_account);
	}
	
	@Override
	protected void onStart() {
		// Running the refresh here rather than in onCreate makes the labels update when a login
		// activity finishes and this screen becomes visible again.
		super.onStart();
		//搜狐微薄登陆状态
		initSohuBtn(sohu_btn, "sohuweibo");

		//新浪微薄登陆状态
		initSinaBtn(sina_btn, "sohuweibo");
	}
	
	private void initSinaBtn(Button sinaBtn, String type){
		// The listener below keeps this value, so a click acts on the state read at the last
		// refresh; an empty token counts as signed out.
		final String token = PersonalPreference.getInstance(this).getToken(this);
		if(token != null && !"".equals(token)){
			sinaBtn.setText(getString(R.string.shareweibo_account_cancel));
		}else{
			sinaBtn.setText(getString(R.string.shareweibo_account_add));
		}
		sinaBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(token != null && !"".equals(token)){
					PersonalPreference.getInstance(WeiboAccountActivity.this).putToken(WeiboAccountActivity.this, "");
					// Re-running after clearing the token rereads it, relabels the button and
					// replaces the listener that still holds the old token.
					initSinaBtn(sinaBtn, type);
				}else{
					goLoginActivity();
				}
			}
		});
	}
	
	
	private void goLoginActivity(){
		Intent intent = new Intent();
		intent.setClass(this, SinaWeiboLoginActivity.class);
		startActivity(intent);
	}

	private void initSohuBtn(Button btn, final String type){
		// A null array or an empty second element counts as signed out.
		final String[] account = PersonalPreference.getInstance(getBaseContext()).getWeiboAccount(getBaseContext(), type);
		if(account != null && !"".equals(account[1])){
			btn.setText(getString(R.string.shareweibo_account_cancel));
		}else{
			btn.setText(getString(R.string.shareweibo_account_add));
		}
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(account != null && !"".equals(account[1])){
					HashMap<String, String> account = new HashMap<String, String>();
					// Keys are built from the type, so "sohuweibo" gives sohuweibo_userId,
					// sohuweibo_userKey and sohuweibo_userSecret, each overwritten with an empty
					// string.
					account.put(type+"_userId", "");
					account.put(type+"_userKey", "");
					account.put(type+"_userSecret", "");
					PersonalPreference.getInstance(getBaseContext()).setWeiboAccount(getBaseContext(), account);
					
					// end the web login session
					WebView webview = new WebView(WeiboAccountActivity.this);
					ShareWeibo share = new ShareWeibo(type);
					share.endSession(webview);
					
					initSohuBtn(btn, type);
				}else{
					// WeiboLoginActivity reads the type from the "weibotype" extra to build its
					// ShareWeibo.
					Intent intent = new Intent(getBaseContext(), WeiboLoginActivity.class);
					intent.putExtra("weibotype", type);
					startActivity(intent);
				}
			}
		});
	}
}
