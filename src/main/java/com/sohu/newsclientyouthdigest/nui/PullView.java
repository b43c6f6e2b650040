package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.SharedPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pull-to-refresh container around the screen's list (@android:id/list). Its first child is the
 * pull_refresh_bar header, hidden above the top. When the list is at its top, dragging down shows
 * the header; releasing past the header's height starts an update: the header stays shown as
 * "refreshing" and the handle's onUpdate runs, until endUpdate hides it again.
 */
public class PullView extends LinearLayout {

	public interface UpdateHandle {
		void onUpdate();
	}

	private static final int IDLE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int UPDATING = 3;

	private View header;
	private ImageView image;
	private ProgressBar progress;
	private TextView text;
	private TextView updatedAt;
	private int headerHeight;
	private int touchSlop;
	private float downY;
	private int state = IDLE;
	/** While true (the "my subscriptions" tab) pulling does nothing. */
	private boolean ignore = false;
	private UpdateHandle updateHandle;
	/** Preference key of the last update time; without one the time is only kept in memory. */
	private String timeKey;
	private long updateTime = 0;

	public PullView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = LayoutInflater.from(context).inflate(R.layout.pull_refresh_bar, this, false);
		image = (ImageView) header.findViewById(R.id.pull_refresh_bar_image);
		progress = (ProgressBar) header.findViewById(R.id.pull_refresh_bar_progress);
		text = (TextView) header.findViewById(R.id.pull_refresh_bar_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_refresh_bar_updated_at);
		addView(header, 0);
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		setState(IDLE, 0);
	}

	public void setUpdateHandle(UpdateHandle handle) {
		this.updateHandle = handle;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	/** Names the stored "last updated" time of this screen and shows it. */
	public void setUpdateTime(String key) {
		this.timeKey = key;
		updateTime = getContext().getSharedPreferences(SharedPrefs.EXPRESS_PREFS, Context.MODE_PRIVATE)
				.getLong("pullUpdate_" + key, 0);
		showUpdateTime();
	}

	/** Shows the header as refreshing and asks the handle for new data. */
	public void startUpdate() {
		setState(UPDATING, 0);
		if (updateHandle != null) {
			updateHandle.onUpdate();
		}
	}

	/** Ends an update: records its time and hides the header. */
	public void endUpdate() {
		if (state == UPDATING) {
			updateTime = System.currentTimeMillis();
			if (timeKey != null) {
				getContext().getSharedPreferences(SharedPrefs.EXPRESS_PREFS, Context.MODE_PRIVATE).edit()
						.putLong("pullUpdate_" + timeKey, updateTime).commit();
			}
			showUpdateTime();
		}
		setState(IDLE, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ignore || state == UPDATING) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Takes over the gesture only for a downward drag that starts with the list at its top.
			return ev.getY() - downY > touchSlop && isListAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ignore || state == UPDATING) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			return isListAtTop();
		case MotionEvent.ACTION_MOVE:
			int pull = (int) (ev.getY() - downY) / 2;
			if (pull <= 0) {
				setState(IDLE, 0);
			} else {
				setState(pull > headerHeight ? RELEASE : PULL, pull);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == RELEASE) {
				startUpdate();
			} else {
				setState(IDLE, 0);
			}
			return true;
		}
		return false;
	}

	private boolean isListAtTop() {
		AbsListView list = (AbsListView) findViewById(android.R.id.list);
		if (list == null || list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	/** Moves the header so that pull pixels of it show (all of it while updating) and sets its texts. */
	private void setState(int newState, int pull) {
		if (newState == RELEASE && state != RELEASE) {
			image.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up));
		} else if (newState == PULL && state == RELEASE) {
			image.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down));
		} else if (newState == IDLE || newState == UPDATING) {
			image.clearAnimation();
		}
		state = newState;
		image.setVisibility(state == UPDATING ? View.GONE : View.VISIBLE);
		progress.setVisibility(state == UPDATING ? View.VISIBLE : View.GONE);
		text.setText(state == UPDATING ? R.string.pull_to_refresh_refreshing
				: state == RELEASE ? R.string.pull_to_refresh_release : R.string.pull_to_refresh_pull);
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = state == UPDATING ? 0 : Math.min(pull, headerHeight) - headerHeight;
		header.setLayoutParams(lp);
	}

	private void showUpdateTime() {
		if (updateTime > 0) {
			updatedAt.setText(getContext().getString(R.string.pull_to_refresh_at)
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(updateTime)));
		}
	}
}
