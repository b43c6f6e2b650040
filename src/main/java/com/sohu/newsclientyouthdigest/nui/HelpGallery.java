package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery of the help pages that moves exactly one page per swipe, as HelpActivity counts its
 * page index one step per swipe.
 */
public class HelpGallery extends Gallery {

	private int downPosition = 0;

	public HelpGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		downPosition = getSelectedItemPosition();
		return super.onDown(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A leftward swipe (negative velocity) shows the next page.
		int next = downPosition + (velocityX < 0 ? 1 : -1);
		setSelection(Math.max(0, Math.min(getCount() - 1, next)));
		return true;
	}
}
