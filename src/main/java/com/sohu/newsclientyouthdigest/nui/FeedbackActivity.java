/*
 * Runs the feedback form screen. A tap on commit runs commitMessage on a new thread, which checks
 * the input, posts the text, device model and optional phone number to the feedback url, and
 * parses the reply. The worker never changes the button or shows toasts itself. It posts one of
 * five message codes to a handler on the main looper, and the handler disables or re-enables the
 * button, shows toasts and finishes the screen on success.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.SystemInfoUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 反馈的activity
 */
public class FeedbackActivity extends Activity {

	private TextView device = null;
	private EditText content = null;
	private EditText phoneNum = null;
	private Button commit = null;

	private Handler handler = null;

	/**
	 * These are the message codes for the handler, and their values must stay distinct because
	 * handleMessage switches on them.
	 */
	private final int commitStart = 0, commitTrue = 1, commitFalse = 2,
			commitNull = 3,commintInvalidateNum = 4;

	private String reStatus = "";
	private String returnMsg = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);

		device = (TextView) findViewById(R.id.feedback_text_device);
		// The device model is shown on screen and is also sent in the post as phoneBrand.
		device.setText(String.format(getString(R.string.feedback_device),
				SystemInfoUtil.getInstance(getBaseContext()).getSystemInfo()
						.getModel()));

		content = (EditText) findViewById(R.id.feedback_content);
		phoneNum = (EditText) findViewById(R.id.feedback_phonenum);
		commit = (Button) findViewById(R.id.feedback_commit);

		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				commitMessage();
			}
		});

		((TextView) this.findViewById(R.id.txtTitle))
				.setText(R.string.feedback_title);

		createHandler();
	}

	private void createHandler() {

		handler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case commitStart:

					// Disabling the button here blocks repeat taps while the post runs. Every
					// other case re-enables it, except a "200" reply, which closes the screen
					// instead.
					commit.setEnabled(false);

					Toast.makeText(
							getBaseContext(),
							getBaseContext().getString(
									R.string.feedback_commint_loading),
							Toast.LENGTH_SHORT).show();

					break;
				// A reply that parsed shows returnMsg; only status "200" closes the screen, any
				// other keeps the text so it can be sent again.
				case commitTrue:

					Toast.makeText(getBaseContext(), returnMsg,
							Toast.LENGTH_SHORT).show();

					if (!"200".equals(reStatus)) {
						commit.setEnabled(true);
						break;
					}
					// RESULT_OK tells the launching activity that the feedback was accepted.
					setResult(RESULT_OK);
					finish();
					break;
				case commitFalse:
					commit.setEnabled(true);
					// 网络不可用
					Toast.makeText(
							getBaseContext(),
							getString(R.string.networkNotAvailable),
							Toast.LENGTH_SHORT).show();
					break;
				case commitNull:
					commit.setEnabled(true);

					Toast.makeText(
							getBaseContext(),
							getBaseContext().getString(
									R.string.feedback_none),
							Toast.LENGTH_SHORT).show();
					break;
				case commintInvalidateNum:
					commit.setEnabled(true);

					Utility2_1.showToast(getString(R.string.feedback_commint_phonenumber_error));
					break;
				}
			}
		};
	}

	private void commitMessage() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				String inputcontent = content.getText().toString().trim();
				// The trimmed text must not be empty, and input made only of whitespace posts
				// nothing and sends commitNull.
				if (!"".equals(inputcontent)) {

					// commitStart goes out before the phone check, so an invalid number still
					// briefly shows the loading toast before its own error message re-enables the
					// button.
					handler.sendEmptyMessage(commitStart);

					ArrayList<BasicNameValuePair> arrayList = new ArrayList<BasicNameValuePair>();
					String url = getString(R.string.feedbackUrl);

					arrayList.add(new BasicNameValuePair("productId",
							getString(R.string.productID)));

					arrayList.add(new BasicNameValuePair("content", inputcontent));

					arrayList.add(new BasicNameValuePair("phoneBrand",
							SystemInfoUtil.getInstance(getBaseContext())
									.getSystemInfo().getModel()));
					
					// The phone number is optional: left blank it is left out of the post, and
					// only a non-blank number is validated.
					String num = phoneNum.getText().toString().trim();
					
					if(!"".equals(num)){
						
						if(!Utility2_1.checkPhotoNumber(num)){
							handler.sendEmptyMessage(commintInvalidateNum);
							return;
						}
						
						arrayList.add(new BasicNameValuePair("phone", num));
					}
					
					try {
						// The post carries the cookie value from PersonalPreference along with the
						// name-value pairs. Any exception from the post or the parse ends in
						// commitFalse, which shows the network-unavailable toast.
						String response = ConnectionUtil.postMethod(
								url,
								PersonalPreference.getInstance(getBaseContext())
										.getSCookieVal(), arrayList,
								getBaseContext());

						FeedBackParse feedBackParse = new FeedBackParse(
								getBaseContext(), response);

						feedBackParse.parse();
						// These fields are written on the worker thread before commitTrue is
						// posted, and handleMessage reads them after it.
						reStatus = feedBackParse.getReStatus();
						returnMsg = feedBackParse.getReturnMsg();
						
						handler.sendEmptyMessage(commitTrue);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(commitFalse);
					}

				} else {

					handler.sendEmptyMessage(commitNull);
				}
			}
		}).start();
	}

}
