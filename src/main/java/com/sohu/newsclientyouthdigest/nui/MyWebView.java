package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells its listener when the page has been scrolled to the bottom, so the reader
 * screens can bring their title and tool bars back.
 */
public class MyWebView extends WebView {

	public interface IToButtomListener extends com.sohu.newsclientyouthdigest.nui.IToButtomListener {
		void onToButtomScrollChanged();
	}

	private IToButtomListener toButtomListener = null;

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setToButtomListener(IToButtomListener listener) {
		this.toButtomListener = listener;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The bottom is reached when the visible part ends at the scaled content height.
		if (toButtomListener != null && getContentHeight() * getScale() - (getHeight() + getScrollY()) <= 1) {
			toButtomListener.onToButtomScrollChanged();
		}
	}
}
