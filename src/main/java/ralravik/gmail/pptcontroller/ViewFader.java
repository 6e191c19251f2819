/*
 * Hides a view with a delayed fade: after 1000 ms a 300 ms alpha animation runs, and when it ends
 * the view is set GONE and the hosting activity's action bar is shown.
 */
package ralravik.gmail.pptcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 缓慢淡出某个视图的驱动对象。
 */
public class ViewFader {
	/** 一秒后在指定的UI上渐渐隐藏，隐藏后显示ActionBar */
	public static void fadeOutAndHide(final View view) {
		final Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@SuppressLint("NewApi")
			@Override
			public void onAnimationEnd(Animation animation) {
				// The alpha change does not last past the animation, so GONE keeps the view from
				// reappearing at full opacity.
				view.setVisibility(View.GONE);
				try {
					((Activity) view.getContext()).getActionBar().show(); // 显示ActionBar
				} catch (NoSuchMethodError e) {
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.startAnimation(animation);
			}
		}, 1000);

	}
}
