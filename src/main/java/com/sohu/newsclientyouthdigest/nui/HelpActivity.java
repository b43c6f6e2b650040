/*
 * Shows help pages in a portrait-only gallery, with a launch mode set by the isfromstart and
 * isfromunread extras. A touch listener counts swipes in index without consuming the events, and
 * in start mode a left swipe past the last page closes the screen. The overridden finish then
 * opens HomeActivity2 in start mode, PaperUnreadActivity in unread mode, and nothing otherwise.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

public class HelpActivity extends Activity {

	private int index = 0;
	private float preX = 0;

	private boolean isFromStart = false;
	private boolean isFromUnread = false;

	private ImageButton imageButton = null;
	private HelpGallery gallery = null;
	private HelpAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// 锁定屏幕竖直方向
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.help);

		adapter = new HelpAdapter(HelpActivity.this);

		isFromStart = getIntent().getBooleanExtra("isfromstart", false);
		isFromUnread = getIntent().getBooleanExtra("isfromunread", false);

		gallery = (HelpGallery) this.findViewById(R.id.help_gallery);
		gallery.setAdapter(adapter);
		gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					preX = event.getX();
					break;
				case MotionEvent.ACTION_UP:

					// A lift to the left of the press point counts as a step forward and a lift to
					// the right as a step back. Equal x changes nothing.
					if (event.getX() < preX) {
						index++;
					} else if (event.getX() > preX) {
						index--;
					}

					// index may reach getCount(), one past the last page, which marks a swipe
					// beyond the end. With three pages, the third left swipe from the start sets
					// index to 3.
					if (index >= gallery.getCount()) {
						index = gallery.getCount();
					} else if (index < 0) {
						index = 0;
					}

					if (isFromStart) {
						if (event.getX() < preX) {
							if (index >= gallery.getCount()) {
								finish();
							}
						}
					}

					break;
				}

				// Returning false lets the gallery still handle the touch and scroll.
				return false;
			}
		});

		imageButton = (ImageButton) this.findViewById(R.id.help_btn);
		imageButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {

				finish();
			}
		});

		if (isFromStart || isFromUnread) {
			imageButton.setVisibility(View.GONE);
		}

		// The init-client flag is cleared on every creation, whatever the launch mode.
		PersonalPreference.getInstance(getBaseContext()).setIsInitClient(false);
	}

	@Override
	public void finish() {
		super.finish();

		// 首次运行
		if (isFromStart) {
			Intent intent = new Intent(HelpActivity.this, HomeActivity2.class);
			int pid = android.os.Process.myPid();
			intent.putExtra("pid", pid);
			// If HomeActivity2 is already in the task, the activities above it are closed and it
			// receives this intent instead of a new instance being created.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			// 过场动画
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				PendingTransition pt = new PendingTransition();

				pt.pendingTransition(this, R.anim.anim_enter,
						R.anim.anim_finish);
			}
		} else if (isFromUnread) {// 未读状态
			Intent intent = new Intent(HelpActivity.this,
					PaperUnreadActivity.class);
			intent.putExtras(getIntent());
			startActivity(intent);
		}
	}

	private class PendingTransition {
		public void pendingTransition(Activity activity, int enterAnim,
				int exitAnim) {

			activity.overridePendingTransition(enterAnim, exitAnim);
		}
	}
}
