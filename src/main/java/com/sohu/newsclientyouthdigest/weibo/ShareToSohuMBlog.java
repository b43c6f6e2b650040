/*
 * Activity that lets the user edit prefilled text and publish it as a Sohu microblog status over
 * HTTP Basic authentication. onCreate fills the editor from the intent's "content" extra and takes
 * the encoded credentials from the shared static mAccountInfo, loading them from
 * PersonalPreference when that field is empty; the static verifyAccount also writes that field. A
 * publish click hands the text to a worker thread that calls postSohuBlog and reports through
 * mHandler with codes 0, 1 and 2. The main-thread handler turns these into a progress dialog,
 * success followed by finish, or a failure alert. The logout menu item clears the stored account
 * and closes the screen.
 */
package com.sohu.newsclientyouthdigest.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.Base64;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * <p>ShareToSohuMBlog.java</p>
 * <p>Description:[发布SOHUBlog]</p>
 */
public class ShareToSohuMBlog extends Activity {
	/**
	 * Base URL of the user-info endpoint; verifyAccount appends ".xml" to it before connecting.
	 */
	private static final String mSMBlogGetUserInfoUrl = "http://api.t.sohu.com/users/show/id";
	private final String mSMBlogUpdateUrl = "http://api.t.sohu.com/statuses/update";
	private Handler mHandler = null;
	private ProgressDialog proDialog = null;
	private static final String TAG = "ShareToSohuMBlog";
    /**
     * Base64 of "account:password", shared by all instances and by the static verifyAccount. Every
     * request sends "Basic " plus this value, so it has to be set before publishing.
     */
    public static String mAccountInfo = null;
    private Button mPublishBtn = null;
    private EditText mPublishContent = null;
    /**
     * Responses are compared against this value; 200 is HTTP OK, and any other code counts as
     * failure.
     */
    private static final int OK = 200;
    protected static final int MENU_LOGOUT = Menu.FIRST;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.sharetomblog);
    	// Falls back to the saved preference only when nothing is held in memory, so a value
    	// already written by verifyAccount in this process takes precedence.
    	if(mAccountInfo == null || mAccountInfo.length() == 0){
    		mAccountInfo = PersonalPreference.getInstance(this).getSohuMBlogAccountInfo();
    	}
    	mPublishContent = (EditText)findViewById(R.id.mblogcontent);
    	mPublishContent.bringToFront();
    	// Expects the starting intent to carry extras with a "content" string; setTextKeepState
    	// replaces the text while keeping the selection state.
    	Bundle content = getIntent().getExtras();
    	String n_content = content.getString("content");
    	mPublishContent.setTextKeepState(n_content);
    	mPublishBtn = (Button)findViewById(R.id.publishbtn);
    	mPublishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    final String blog = mPublishContent.getText().toString();
				// Whitespace-only input is rejected with a toast. Anything else is published with
				// its original spacing, because trim() is used only for this check.
				if(blog == null || "".equals(blog.trim())){
					Toast.makeText(ShareToSohuMBlog.this, getString(R.string.mustInputContent), Toast.LENGTH_LONG).show();
				}
				else{
					startPublish(blog);
				}
			}
		});
    	// The handler and progress dialog are built here, after the listener is attached but
    	// before any click can reach startPublish, which relies on both.
    	createHandler();
    	createDialog();
    }
    /**
		 * <p>Description:[校验帐号]</p>
		 * @param account
		 * @param pwd
		 * @return
		 */
	public static Boolean verifyAccount(Context ctx, String account, String pwd){
		//通过取用户信息来判断帐号信息是否有效
		boolean ret = true;
		String urlString = mSMBlogGetUserInfoUrl + ".xml";
    	try {
    		// ConnectionUtil may rewrite the URL here and set the Host header below for a CMWAP
    		// connection, so both calls receive the same urlString.
    		HttpURLConnection conn = (HttpURLConnection)(new URL(ConnectionUtil.getCmwapConnUrl(urlString, ctx)).openConnection());
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			String u = account + ":" + pwd;
			mAccountInfo = new String(Base64.encode(u.getBytes("UTF-8")), "UTF-8");
		    String auth = "Basic "+ mAccountInfo;
			conn.setRequestProperty("Authorization", auth);
			//判断当前网络接入方式是否为CMWAP
	    	ConnectionUtil.setCmwapRequestHost(urlString, conn, ctx);
			conn.connect();
			int response = conn.getResponseCode();
			Log.i(TAG, "HTTP response:" + response);
			if(response == OK){
				ret = true;
			}else{
				ret =false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}	
    	return ret;
	}
	
	/**
	 * Posts the status through HttpURLConnection and returns true only on a 200 reply with no
	 * exception. A newline and the publishPostfix string are appended to the text before form
	 * encoding.
	 */
	public boolean shareToSohuMBlog(String content) {
		boolean ret = true;
		String urlString = mSMBlogUpdateUrl + ".xml";
    	try {
    		HttpURLConnection conn = (HttpURLConnection)(new URL(ConnectionUtil.getCmwapConnUrl(urlString, this)).openConnection());
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
		    String auth = "Basic "+ mAccountInfo;
			conn.setRequestProperty("Authorization", auth);
			conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			String info = "status=" + URLEncoder.encode(content+"\n"+getString(R.string.publishPostfix), "utf-8");
			// info is URL-encoded and therefore plain ASCII, so its default-charset byte count
			// equals the number of UTF-8 bytes written below.
			conn.setRequestProperty("Content-Length", ""+info.getBytes().length);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Cache-Control", "no-cache");
			
			//判断当前网络接入方式是否为CMWAP
	    	ConnectionUtil.setCmwapRequestHost(urlString, conn, this);
			
			OutputStream os = conn.getOutputStream();
			
			os.write(info.getBytes("UTF-8"));
			os.flush();
			os.close();
			
			conn.connect();
			int response = conn.getResponseCode();
			Log.i(TAG, "Share weibo http response:" + response);
			// On a 200 reply, ret keeps its initial true.
			if(response == OK){
				
			}else{
				ret =false;
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}	
    	return ret;
	}

	/**
		 * <p>Description:[发布到SOHU微博]</p>
		 * @param context
		 * @param content
		 * @return
		 */
	public boolean postSohuBlog(Context context,String content){
    	boolean ret = true;
    	StringBuilder responseString = new StringBuilder();
    	String urlString = mSMBlogUpdateUrl + ".xml";
    	try {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			String blog=content+"\n"+getString(R.string.publishPostfix);
			nameValuePairs.add(new BasicNameValuePair("status", blog));
			UrlEncodedFormEntity ent=new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			//设置cmwap接入点代理
	    	ConnectionUtil.setCmwapProxy(httpClient, context);
			HttpPost request = new HttpPost(urlString);
		    String auth = "Basic "+ mAccountInfo;
			request.setHeader("Authorization", auth);
			request.setEntity(ent);
			HttpResponse response = httpClient.execute(request);
			Log.i(TAG, "postSohuBlog http response:" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				InputStream is = resEntity.getContent();
				responseString.append(ConnectionUtil.convertStreamToString(is));
			} else {
				ret = false;
				responseString.append("-1");
				Log.i(TAG,"Server response code is:" + response.getStatusLine().getStatusCode() + " getReasonPhrase = " + response.getStatusLine().getReasonPhrase());
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_LOGOUT, 0, R.string.blogLogout);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_LOGOUT:
			//直接设置为空,重新登录时覆盖原来的值
			PersonalPreference.getInstance(this).setSohuMBlogAccountInfo("");
			PersonalPreference.getInstance(this).setSohuMBlogAccountName("");
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	private void startPublish(final String blog) {
		// Network work runs off the UI thread. Message 0 is sent first so the progress dialog
		// appears before the post, and then 1 or 2 reports the result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
				if(postSohuBlog(ShareToSohuMBlog.this,blog)){
					mHandler.sendEmptyMessage(1);
				}
				else{
					mHandler.sendEmptyMessage(2);
				}
				
			}
		}).start();			
	}
	
	private void createHandler() {
		// Bound to the main looper, so messages sent from the worker thread touch views on the UI
		// thread.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Any exception while updating the UI is printed and swallowed, so a message never
				// crashes the handler.
				try {
					switch (msg.what) {

					// While the post runs, the button is disabled and the non-cancelable dialog is
					// showing, so a second publish cannot start.
					case 0:
						mPublishBtn.setEnabled(false);
						proDialog.show();
						break;
					case 1:
						Toast.makeText(ShareToSohuMBlog.this, getString(R.string.pubSohuBlogSuccess), Toast.LENGTH_LONG).show();
						finish();
						break;
					// Failure re-enables the button and hides the progress dialog, so the user can
					// retry after closing the alert.
					case 2:
						mPublishBtn.setEnabled(true);
						proDialog.dismiss();
						showFailDlg(getString(R.string.shareToSohuMBlog), getString(R.string.publishFailed));
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	/**
	 * Not cancelable, so the user cannot close it with Back; message 2 from the worker is what
	 * dismisses it.
	 */
	private void createDialog(){
		proDialog=new ProgressDialog(this);
		proDialog.setCancelable(false);
		proDialog.setMessage(getString(R.string.onPublishing));
	}
	private void showFailDlg(String title, String msg)
	{
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(msg);
		build.setTitle(title);
		// The confirm listener is empty; an AlertDialog button closes the alert on its own.
		build.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}
}
