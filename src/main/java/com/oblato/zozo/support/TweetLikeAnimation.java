/*
 * Plays the like feedback on two views at once: the like button scales up and back, while the +1
 * view is made visible, moves up and fades, and is set GONE when its animation ends.
 */
package com.oblato.zozo.support;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The "+1" shown when a tweet is liked: the like button pops, and the +1 view rises and fades
 * out, then is hidden again.
 */
public class TweetLikeAnimation {

	public static void playAnimation(final View plusOne, View likeButton) {
		// Scales to 1.3 times about the button's center; one reverse repeat of 150 ms makes it
		// grow and then shrink back over 300 ms in all.
		ScaleAnimation pop = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pop.setDuration(150);
		pop.setRepeatCount(1);
		pop.setRepeatMode(Animation.REVERSE);
		likeButton.startAnimation(pop);

		// Passing true shares the accelerate interpolator with both child animations, so the rise
		// of 1.5 view heights and the fade speed up together.
		AnimationSet rise = new AnimationSet(true);
		rise.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.5f));
		rise.addAnimation(new AlphaAnimation(1.0f, 0f));
		rise.setInterpolator(new AccelerateInterpolator());
		rise.setDuration(600);
		rise.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				plusOne.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		plusOne.setVisibility(View.VISIBLE);
		plusOne.startAnimation(rise);
	}
}
