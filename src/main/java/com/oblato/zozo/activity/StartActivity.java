/*
 * Shows a splash view that scales from 1.0 to 1.3 around its centre, starting after 200 ms and
 * lasting 1000 ms. When the animation ends, redirectTo opens the main screen if the auto-login
 * setting in SettingMgr is on, or the login screen otherwise, and then closes the splash.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.oblato.zozo.R;
import com.oblato.zozo.manager.SettingMgr;

public class StartActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("[ZOZO]", "StartActivity start");
		View view = View.inflate(this, R.layout.start_activity, null);
		setContentView(view);
		// 缩放展示启动屏
        ScaleAnimation aa = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        aa.setDuration(1000);
        aa.setRepeatCount(0);//-1表示设置动画循环运行(无限循环)
        // Keeps the view at its enlarged size until the next screen opens, instead of snapping
        // back.
        aa.setFillAfter(true);
        aa.setStartOffset(200);
		view.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Navigation waits for the animation to end, about 1.2 s after it starts.
				redirectTo();
				Log.d("[ZOZO]", "onAnimationEnd");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Log.d("[ZOZO]", "onAnimationRepeat");
			}

			@Override
			public void onAnimationStart(Animation animation) {
				Log.d("[ZOZO]", "onAnimationStart");
			}
		});
	}

	private void redirectTo() {
		// The target screen depends only on the saved auto-login setting.
		boolean bAutoLogin = SettingMgr.instance(this).isAutoLogin();
		Intent intent;
		if (bAutoLogin) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, A1_LoginActivity_.class);
		}
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back on the next screen does not
		// return here.
		finish();
		Log.d("[ZOZO]", "StartActivity call MainActivity");
	}
}
