/*
 * Lets the user edit and post a short status to the microblog service named by the "weibotype"
 * extra, prefilled from the "weibocontent" extra. onCreate builds the views once, and onResume
 * reloads the stored account and resets the button each time the screen comes back. The button's
 * click handler has two paths: "sinaweibo" posts through SinaWeiboManager with this activity as
 * its RequestListener, and every other type runs share() on a new thread wrapped in a FutureTask.
 * Results come back as numbered messages to mHandler, which updates the UI, dismisses the progress
 * dialog and re-enables the button.
 */
package com.sohu.newsclientyouthdigest.weibo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpStatus;

/**
 * 微博分享
 * 
 */
public class ShareWeiBoActivity extends Activity implements AsyncWeiboRunner.RequestListener
{
	private Button btn;
	/**
	 * Character limit used by the counter and by share(); text longer than this is rejected before
	 * any request is made.
	 */
	private final int maxLen = 140;
	private TextView info;
	private TextView title;
	private EditText edit;
	private TextView editinfo_1;
	private TextView editinfo_2;
	private TextView resultTip;
	/**
	 * Stored account for the current type, reloaded in onResume; index 1 holds the user key or
	 * token and index 2 the secret that share() passes to updateContent.
	 */
	private String[] account = null;
	private String content = "", type = "";
	private ProgressDialog pDialog;

	/**
	 * Handle to the background share, kept so the progress dialog's back key can cancel it; stays
	 * null until the first non-Sina share starts.
	 */
	private FutureTask<Integer> shareFt;
	/**
	 * Delay in milliseconds before most result messages are delivered to mHandler.
	 */
	private static final int DELAY_TIME = 500;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shareweibo);

		// Both extras must be set before initLayout, which sizes the counter and fills the edit
		// box from content.
		type = getIntent().getStringExtra("weibotype");
		content = getIntent().getStringExtra("weibocontent");

		initLayout();
	}

	CharSequence getSavedText()
	{
		return edit.getText();
	}

	void setSavedText(CharSequence text)
	{
		edit.setText(text);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Read again on every resume, so a login finished in WeiboLoginActivity or
		// SinaWeiboLoginActivity is picked up when the user returns.
		account = PersonalPreference.getInstance(getBaseContext()).getWeiboAccount(getBaseContext(), type);
		if ("sinaweibo".equals(type))
		{
			// the Sina login (SinaWeiboLoginActivity) stores a token, not an OAuth 1.0a account
			account[1] = PersonalPreference.getInstance(getBaseContext()).getToken(getBaseContext());
		}

		info = (TextView) findViewById(R.id.shareweibo_info);
		// An empty key at index 1 counts as unbound, the same test the click handler uses before
		// sending message 1.
		if (account != null && !"".equals(account[1]))
		{
			info.setText(getString(R.string.shareweibo_account_bind));
		}
		else
		{
			info.setText(getString(R.string.shareweibo_account_unbind));
		}

		// Clears the tip left by an earlier attempt and re-enables the button, which a non-Sina
		// share disables while it runs.
		resultTip.setText("");
		btn.setEnabled(true);
		btn.setSelected(false);
		btn.setPressed(false);
	}

	/**
	 * Also creates btn and resultTip, which onResume uses, so onCreate must call it before the
	 * first resume.
	 */
	private void initLayout()
	{
		String t = "";
		// A type other than the three known ones leaves the title empty.
		if ("sohuweibo".equals(type))
		{
			t = String.format(getString(R.string.shareweibo_shareto), getString(R.string.shareweibo_sohu));
		}
		else if ("sinaweibo".equals(type))
		{
			t = String.format(getString(R.string.shareweibo_shareto), getString(R.string.shareweibo_sina));
		}
		else if ("weibo163".equals(type))
		{
			t = String.format(getString(R.string.shareweibo_shareto), getString(R.string.shareweibo_163));
		}
		title = ((TextView) findViewById(R.id.txtTitle));
		title.setText(t);

		editinfo_1 = (TextView) findViewById(R.id.shareweibo_editinfo_1);
		editinfo_2 = (TextView) findViewById(R.id.shareweibo_editinfo_2);
		// The counter starts with the remaining room: for example, 100 characters of content show
		// 40.
		editinfo_2.setText(String.valueOf(maxLen - content.length()));

		edit = (EditText) findViewById(R.id.shareweibo_edit);
		edit.setText(content);
		// Puts the cursor after the prefilled text.
		edit.setSelection(content.length());

		edit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				int num = s.length();
				// At exactly 140 characters the over-limit label shows 0. At 150 it shows 10, and
				// at 120 the under-limit label shows 20.
				if (num >= maxLen)
				{
					editinfo_1.setText(getString(R.string.shareweibo_num_out));
					editinfo_2.setText(String.valueOf(num - maxLen));
				}
				else
				{
					editinfo_1.setText(getString(R.string.shareweibo_num_in));
					editinfo_2.setText(String.valueOf(maxLen - num));
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		btn = (Button) findViewById(R.id.shareweibo_btn);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimmed, so whitespace-only input clears the box and shows the empty-content
				// hint instead of posting.
				content = edit.getText().toString().trim();
				if (null == content || "".equals(content.trim()))
				{
					edit.setText("");
					edit.setHint(getString(R.string.weiboContentIsEmpty));
					return;
				}

				if ("sinaweibo".equals(type))
				{

					if (!ConnectionUtil.isConnected(ShareWeiBoActivity.this))
					{
						// When offline, message 6 shows the network tip and re-enables the button.
						mHandler.sendEmptyMessageDelayed(6, DELAY_TIME);
						return;
					}

					String token = PersonalPreference.getInstance(ShareWeiBoActivity.this).getToken(ShareWeiBoActivity.this);
					SinaWeiboManager mWeiboManager = SinaWeiboManager.getInstance();
					// When the no-argument getInstance gives null, the manager is built here with
					// the app key, secret and redirect URL.
					if (mWeiboManager == null)
					{
						mWeiboManager = SinaWeiboManager.getInstance(SinaWeiboConstParam.CONSUMER_KEY, SinaWeiboConstParam.CONSUMER_SECRET,
								SinaWeiboConstParam.REDIRECT_URL);
					}

					AccessToken accessToken = new AccessToken(token, SinaWeiboConstParam.CONSUMER_SECRET);
					mWeiboManager.setAccessToken(accessToken);

					// An invalid session clears the stored token and opens the Sina login; the
					// user must tap share again after logging in.
					if (!mWeiboManager.isSessionValid())
					{
						PersonalPreference.getInstance(ShareWeiBoActivity.this).putToken(ShareWeiBoActivity.this, "");
						goLoginActivity();
						return;
					}
					else
					{
						try
						{
							// This activity is the listener, so its onComplete, onError and
							// onIOException turn the outcome into messages 3, 4 and 5.
							mWeiboManager.update(ShareWeiBoActivity.this, content, ShareWeiBoActivity.this);
							if (pDialog == null)
							{
								pDialog = new CustomProgressDialog(ShareWeiBoActivity.this);
								pDialog.setMessage(getString(R.string.onPublishing));
								pDialog.show();
							}
							else if (!pDialog.isShowing())
							{
								pDialog.show();
							}
							return;
						}
						catch (MalformedURLException e)
						{

							Toast.makeText(ShareWeiBoActivity.this, "分享失败", Toast.LENGTH_LONG).show();
						}
						catch (IOException e)
						{
							Toast.makeText(ShareWeiBoActivity.this, "分享失败", Toast.LENGTH_LONG).show();
						}
						catch (WeiboException e)
						{
							Toast.makeText(ShareWeiBoActivity.this, "分享失败", Toast.LENGTH_LONG).show();
							Log.e("", "e.errcode = " + e.getStatusCode());
						}
						return;
					}
				}
				else
				{
					// A non-Sina type with no bound key sends message 1, which opens
					// WeiboLoginActivity for this type.
					if (account == null || "".equals(account[1]))
					{
						mHandler.sendEmptyMessage(1);
						return;
					}
				}

				// Disabled to block a second share until mHandler re-enables it.
				btn.setEnabled(false);
				if (pDialog == null)
				{
					pDialog = new CustomProgressDialog(ShareWeiBoActivity.this);
					pDialog.setMessage(getString(R.string.onPublishing));
					pDialog.show();
				}
				else if (!pDialog.isShowing())
				{
					pDialog.show();
				}
				// Wrapping the runnable in a FutureTask gives the dialog something it can cancel;
				// the result value 0 is not read anywhere shown.
				shareFt = new FutureTask<Integer>(shareRunable, Integer.valueOf(0));
				new Thread(shareFt).start();
			}
		});
		resultTip = (TextView) findViewById(R.id.shareweibo_result_tip);
	}

	private void goLoginActivity()
	{
		Intent intent = new Intent();

		intent.setClass(ShareWeiBoActivity.this, SinaWeiboLoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void finish()
	{
		super.finish();
		account = null;
		ExpressLog.out("ShareWeiBoActivity", "!!!!ShareWeiBoActivity_finish!!!!!!");
	}

	/**
	 * Progress dialog whose back key cancels the running share task, if there is one.
	 */
	class CustomProgressDialog extends ProgressDialog
	{

		public CustomProgressDialog(Context context)
		{
			super(context);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			// The Sina path shows this dialog without starting a share task
			if (shareFt != null)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK && !shareFt.isDone())
				{
					// cancel(true) also interrupts the thread running share().
					shareFt.cancel(true);
				}
				ExpressLog.out("ShareWeiBoActivity", "shareFt:" + shareFt.isCancelled() + ":" + shareFt.isDone());
			}
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Message codes: 1 opens login, 2 text too long, 3 success then finish, 4 the service answered
	 * 400 or reported an error, 5 any other failure, 6 no network.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				ExpressLog.out("ShareWeiBoActivity", "ShareWeiBoActivity_share:"
						+ ((account == null || "".equals(account[1])) ? true : false));
				Intent intent = new Intent(ShareWeiBoActivity.this, WeiboLoginActivity.class);
				intent.putExtra("weibotype", type);
				startActivity(intent);
				break;
			case 2:
				resultTip.setText(R.string.shareweibo_num_info);
				break;
			case 3:
				ExpressLog.out("ShareWeiBoActivity", "ShareWeiBoActivity_share:OK.200");
				Toast.makeText(getBaseContext(), getString(R.string.shareweibo_success), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 4:
				resultTip.setText(R.string.shareweibo_repeat);
				break;
			case 5:
				resultTip.setText(R.string.shareweibo_failure);
				break;
			case 6:
				resultTip.setText(R.string.networkNotAvailable);
				break;
			}
			// Runs after every code, so each result also closes the dialog and re-enables the
			// button.
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			btn.setEnabled(true);
		}
	};

	/**
	 * Runs on the worker thread started by the click handler. It posts only UI work back through
	 * mHandler.
	 */
	private void share()
	{
		if (ConnectionUtil.isConnected(this))
		{
			content = edit.getText().toString();
			// Checks the untrimmed text, so trailing spaces count toward the limit and a long text
			// yields message 2.
			if (edit.length() > maxLen)
			{
				mHandler.sendEmptyMessageDelayed(2, DELAY_TIME);
			}
			else
			{
				ShareWeibo share = new ShareWeibo(type);
				// Blocks until the HTTP call ends. A result of 200 maps to message 3 and 400 to
				// message 4; anything else, including -1 when no response came, maps to message 5.
				int reStatus = share.updateContent(account[1], account[2], edit.getText().toString());
				if (reStatus == HttpStatus.SC_OK)
				{
					mHandler.sendEmptyMessage(3);
				}
				else if (reStatus == HttpStatus.SC_BAD_REQUEST)
				{
					mHandler.sendEmptyMessageDelayed(4, DELAY_TIME);
				}
				else
				{
					mHandler.sendEmptyMessageDelayed(5, DELAY_TIME);
				}
			}
		}
		else
		{
			mHandler.sendEmptyMessageDelayed(6, DELAY_TIME);
		}
	}

	private Runnable shareRunable = new Runnable()
	{
		public void run()
		{
			share();
		}
	};

	@Override
	public void onComplete(String response)
	{
		// Sina callbacks send the same codes share() uses, so both paths share one result display.
		mHandler.sendEmptyMessage(3);
	}

	@Override
	public void onError(WeiboException e)
	{
		mHandler.sendEmptyMessageDelayed(4, DELAY_TIME);
	}

	@Override
	public void onIOException(IOException e)
	{
		mHandler.sendEmptyMessageDelayed(5, DELAY_TIME);
	}

}
