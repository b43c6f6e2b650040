/*
 * Shows a comment entry screen with a text box and submit and cancel buttons. setContentView must
 * run before initCompments, because the view lookups there search the layout it installs and the
 * listeners are then attached to the found buttons.
 */
package com.sohu.newsclientyouthdigest.news;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sohu.newsclientyouthdigest.R;

public class NewsCommActivity extends Activity {

	private EditText mEditText = null;
	private Button mBtnSubmit = null;
	private Button mBtnCancel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_comment);

		initCompments();
	}

	private void initCompments() {
		mEditText = (EditText) findViewById(R.id.txtComment);
		mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);

		// 设置按钮监听事件
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = mEditText.getText().toString();
				// Text that is empty or only whitespace fails this check.
				if(comment != null && !"".equals(comment.trim())) {
				}
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel closes the screen, discarding whatever was typed.
				finish();
			}
		});
	}

}
