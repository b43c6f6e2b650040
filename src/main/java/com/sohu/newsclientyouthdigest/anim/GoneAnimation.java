/*
 * Listener that hides its view by setting View.GONE when the animation ends; the start and repeat
 * callbacks do nothing.
 */
package com.sohu.newsclientyouthdigest.anim;

import android.view.View;
import android.view.animation.Animation;

public class GoneAnimation implements Animation.AnimationListener {
	private View view;
	public GoneAnimation(View view) {
		this.view = view;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {	
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
}
