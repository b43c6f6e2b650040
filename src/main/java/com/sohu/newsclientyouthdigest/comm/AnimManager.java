/*
 * Toggles a menu view between shown and hidden with an animation. A GONE view is made VISIBLE and
 * plays menu_anim_in. Any other view plays menu_anim_out and is set GONE by the listener when that
 * animation ends.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sohu.newsclientyouthdigest.R;

public class AnimManager {

	/**
	 * 开始菜单运行动画，带有内部异常处理 Description
	 * 
	 * @param view
	 * @param context
	 */
	public static void startMenuAnim(View view, Context context) {
		if (view != null) {
			try {
				Animation animation;
				int visibility;
				// INVISIBLE counts as shown here, so it takes the out branch.
				if (view.getVisibility() == View.GONE) {
					animation = AnimationUtils.loadAnimation(context,
							R.anim.menu_anim_in);
					visibility = View.VISIBLE;
					// The view becomes visible before the in-animation starts so that the
					// animation plays on a drawn view.
					view.setVisibility(View.VISIBLE);
				} else {
					animation = AnimationUtils.loadAnimation(context,
							R.anim.menu_anim_out);
					visibility = View.GONE;
				}
				setAnimListener(animation, view, visibility);
				view.startAnimation(animation);
			} catch (Exception e) {
				e.printStackTrace();
				// If loading or starting the animation throws, the visibility is flipped directly
				// so the toggle still takes effect without animation.
				if (view.getVisibility() == View.GONE) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 增加动画监听器 Description
	 * 
	 * @param anim
	 * @param view
	 * @param visibility
	 */
	private static void setAnimListener(Animation anim, final View view, final int visibility) {
		// Replaces any listener the animation already had. In the out case, this end callback is
		// the only thing that actually hides the view.
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(visibility);
			}
		});
	}
}
